/*
 * Builds a settings form that shows one category of items at a time and copies the chosen values
 * into app.settings(). The constructor fills every item from the current settings. rebuild() then
 * appends the category chooser and that category's items, and itemStateChanged() calls rebuild()
 * again when the category changes. Save, Check and Pair go through copyFields(), which checks the
 * proxy address/key pairs before writing anything; Back goes through saveQuietly(), which writes
 * the same fields unchecked. Both re-initialise the three caches only when the cache root, limit
 * or thumbs-only flag changed. Clearing the cache, replacing the key and sending or clearing logs
 * ask first through confirm(), while cookie deletion builds its own alert.
 */
package ej.ui;

import ej.App;
import ej.crypto.Hex;
import ej.diag.PhoneLog;
import ej.io.AttachmentCache;
import ej.io.MediaCache;
import ej.io.MediaFileCache;
import ej.io.Storage;
import ej.model.PingInfo;
import ej.net.KeyManager;
import ej.net.ProxyConfig;
import ej.net.ProxyException;
import ej.store.DeviceKeys.Record;
import ej.util.Progress;
import ej.util.TaskBody;
import ej.util.TaskDone;
import ej.util.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.bouncycastle.crypto.digests.SHA256Digest;

// The settings screen - network, cookies, compact text, audio format, and the storage and cache folders.
public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener
{
	// Category names; rebuild() shows only the items of the selected one.
	private static final String[] CATEGORIES =
		{ "Сеть", "Чтение", "Медиа", "Файлы", "Ключ", "Журнал" };

	/**
	 * Parallel to POST_VALUES: the label at index i stands for the value at index i, and "все"
	 * stands for 0. indexOf() maps a stored value to a label index and valueAt() maps it back; for
	 * example a stored 50 selects index 2.
	 */
	private static final String[] POST_LIMITS    = { "10", "25", "50", "100", "все" };
	private static final int[]    POST_VALUES    = {  10,   25,   50,  100,   0 };
	/**
	 * Same parallel layout for threads per load, with 0 behind "все"; the 15 at index 1 is also
	 * the fallback used by the constructor and by valueAt().
	 */
	private static final String[] CATALOG_LIMITS = { "10", "15", "25", "50", "все" };
	private static final int[]    CATALOG_VALUES = {  10 ,  15,   25,  50,   0 };
	/**
	 * Parallel to STEP_VALUES; the last label, a whole page, is stored as 0.
	 */
	private static final String[] STEP_LABELS =
		{ "1 строка", "2 строки", "4 строки", "5 строк", "целая страница" };
	private static final int[] STEP_VALUES = { 1, 2, 4, 5, 0 };

	/**
	 * Source of settings, proxy, cookies and display. On Back, a non-null back screen is shown
	 * again; a null one opens the boards instead.
	 */
	private final App app;
	private final Displayable back;

	/**
	 * Its selected index follows the order of CATEGORIES and picks the branch in rebuild(); it is
	 * appended first every time, so the user can always switch category.
	 */
	private final ChoiceGroup category;

	/**
	 * Read and trimmed in copyFields() and saveQuietly(); both key fields are also lowercased
	 * before they are stored.
	 */
	private final TextField proxy1;
	private final TextField key1;
	private final TextField proxy2;
	private final TextField key2;
	private final TextField epass;

	/**
	 * Every two-entry group here maps index 1 to true and index 0 to false when saved.
	 */
	private final ChoiceGroup thumbsBoard;
	private final ChoiceGroup thumbsThread;
	private final ChoiceGroup progress;
	private final ChoiceGroup warm;
	private final ChoiceGroup postLimit;
	private final ChoiceGroup catalogLimit;
	private final ChoiceGroup scrollStep;
	private final ChoiceGroup compactText;
	/**
	 * The audio groups are stored as one preset string "ext:bitrate" plus a mode number; the video
	 * groups as "WxH:rate" plus a mode number.
	 */
	private final ChoiceGroup audioFormat;
	private final ChoiceGroup audioQuality;
	private final ChoiceGroup audioMode;
	private final ChoiceGroup videoMode;
	private final ChoiceGroup videoSize;
	private final ChoiceGroup videoRate;
	/**
	 * Entry 0 is the automatic choice; the entries after it follow Storage.roots() in order and
	 * line up with storageUrls.
	 */
	private final ChoiceGroup storage;
	private final StringItem  storageInfo;
	/**
	 * Same layout as storage, lined up with cacheUrls.
	 */
	private final ChoiceGroup cache;
	/**
	 * Whole megabytes as typed; cacheKbValue() turns it into kilobytes and caps it at the free
	 * space.
	 */
	private final TextField   cacheMb;
	private final StringItem  cacheInfo;
	private final ChoiceGroup cacheAudioChoice;
	private final ChoiceGroup cacheVideoChoice;
	private final StringItem  status;
	private final ChoiceGroup logChoice;
	private final StringItem  keyInfo;
	private final StringItem  logInfo;
	/**
	 * Each is built by button() and sends its default command to commandAction(Command, Item) when
	 * selected.
	 */
	private final ImageItem   showKeyButton;
	private final ImageItem   newKeyButton;
	private final ImageItem   sendLogsButton;
	private final ImageItem   clearLogsButton;
	private final ImageItem   clearCacheButton;
	// Default commands of the buttons inside the form.
	private final Command     showKeyCommand    = new Command("Показать ключ",   Command.ITEM, 1);
	private final Command     newKeyCommand     = new Command("Новый ключ",     Command.ITEM, 1);
	private final Command     sendLogsCommand   = new Command("Отправить логи",   Command.ITEM, 1);
	private final Command     clearLogsCommand  = new Command("Очистить логи",    Command.ITEM, 1);
	private final Command     clearCacheItemCommand = new Command("Очистить кэш", Command.ITEM, 1);

	// Whether refreshKeyInfo() prints the key itself or only its fingerprint.
	private boolean keyShown;

	/**
	 * Screen commands, handled by commandAction(Command, Displayable).
	 */
	private final Command save  = new Command("Сохранить", Command.OK, 1);
	private final Command test  = new Command("Проверить",  Command.SCREEN, 2);
	private final Command pair  = new Command("Спаривание", Command.SCREEN, 3);
	private final Command clear = new Command("Удалить куки", Command.SCREEN, 4);
	private final Command cacheCommand = new Command("Очистить кэш", Command.SCREEN, 5);
	private final Command backCommand = new Command("Назад",  Command.BACK, 7);

	/**
	 * storageUrls[i] is the root URL behind storage entry i, with "" at index 0 for the automatic
	 * entry; cacheUrls does the same for cache.
	 */
	private final Vector storageUrls = new Vector();
	private final Vector cacheUrls   = new Vector();

	// Set while rebuild() is repacking the items, so itemStateChanged() does not answer its own
	// deleting and inserting.
	private boolean changing;

	/**
	 * The stored video preset uses these "x" strings, while the labels shown use "×"; VIDEO_RATES
	 * lines up with the videoRate labels.
	 */
	private static final String[] VIDEO_SIZES = { "128x96", "176x144", "352x288" };
	private static final String[] VIDEO_RATES = { "64", "96", "128", "160", "320" };

	/**
	 * Lines up with the audioQuality labels; the last entry, "0", is what "без сжатия" is stored
	 * as.
	 */
	private static final String[] AUDIO_VALUES =
		{ "32", "64", "96", "128", "320", "0" };

	/**
	 * Each item is created and preselected from the current settings before rebuild() puts any of
	 * them on screen. The info lines are filled at the end and keep their text when rebuild()
	 * appends them again later.
	 */
	public SettingsForm(App app, Displayable back)
	{
		super("Настройки");

		this.app = app;
		this.back = back;

		category = new ChoiceGroup("Категория", Choice.EXCLUSIVE, CATEGORIES, null);

		proxy1 = new TextField("Прокси 1 (VPS)", app.settings().proxy1Url, 200, TextField.URL);
		// Optional when device keys are enabled; see copyFields().
		key1 = new TextField("Общий ключ 1 (необязательно, 32 hex)",
			app.settings().proxy1Key, 32, TextField.ANY);
		proxy2 = new TextField("Прокси 2 (Worker)", app.settings().proxy2Url, 200, TextField.URL);
		key2 = new TextField("Общий ключ 2 (для Worker, 32 hex)",
			app.settings().proxy2Key, 32, TextField.ANY);
		epass = new TextField("Е-пропуск", app.settings().epass, 64, TextField.PASSWORD);

		thumbsBoard = new ChoiceGroup("Миниатюры на доске", Choice.EXCLUSIVE, new String[] {
			"выключены", "включены" }, null);
		// A stored true selects index 1 ("включены") and false selects index 0.
		thumbsBoard.setSelectedIndex(app.settings().thumbsBoard ? 1 : 0, true);

		thumbsThread = new ChoiceGroup("Миниатюры в треде", Choice.EXCLUSIVE, new String[] {
			"выключены", "включены" }, null);
		thumbsThread.setSelectedIndex(app.settings().thumbsThread ? 1 : 0, true);

		progress = new ChoiceGroup("Индикатор сети", Choice.EXCLUSIVE, new String[] {
			"выключен", "включён" }, null);
		progress.setSelectedIndex(app.settings().progressEnabled ? 1 : 0, true);

		warm = new ChoiceGroup("Сеть наготове (пинг)", Choice.EXCLUSIVE, new String[] {
			"Выключена", "Включена" }, null);
		warm.setSelectedIndex(app.settings().warmNetwork ? 1 : 0, true);

		postLimit = new ChoiceGroup("Постов за раз", Choice.EXCLUSIVE, POST_LIMITS, null);
		// A stored value missing from POST_VALUES falls back to index 1. For example, 30 selects
		// "25", and an unknown catalogue limit selects "15"; an unknown scroll step below selects
		// index 2, "4 строки".
		postLimit.setSelectedIndex(indexOf(POST_VALUES, app.settings().postLimit, 1), true);

		catalogLimit = new ChoiceGroup("Тредов за раз", Choice.EXCLUSIVE, CATALOG_LIMITS, null);
		catalogLimit.setSelectedIndex(indexOf(CATALOG_VALUES, app.settings().catalogLimit, 1), true);

		scrollStep = new ChoiceGroup("Шаг джойстика", Choice.EXCLUSIVE, STEP_LABELS, null);
		scrollStep.setSelectedIndex(indexOf(STEP_VALUES, app.settings().scrollStep, 2), true);

		compactText = new ChoiceGroup("Компактный текст", Choice.EXCLUSIVE, new String[] {
			"выключен", "включён" }, null);
		compactText.setSelectedIndex(app.settings().compactText ? 1 : 0, true);

		audioFormat = new ChoiceGroup("Аудио формат", Choice.EXCLUSIVE, new String[] {
			"MP3", "AAC (m4a)" }, null);
		// A preset starting with "m4a:" selects AAC; anything else, including null, selects MP3.
		audioFormat.setSelectedIndex(audioFormatIndex(app.settings().audioPreset), true);

		audioQuality = new ChoiceGroup("Аудио, кбит/с", Choice.EXCLUSIVE, new String[] {
			"32", "64", "96", "128", "320", "без сжатия" }, null);
		audioQuality.setSelectedIndex(audioIndex(app.settings().audioPreset), true);

		audioMode = new ChoiceGroup("Аудио режим", Choice.EXCLUSIVE, new String[] {
			"потоково", "скачать", "скачать и играть" }, null);
		// Stored modes 1 to 3 map to indexes 0 to 2; anything else selects index 2.
		audioMode.setSelectedIndex(modeIndex(app.settings().audioMode), true);

		videoMode = new ChoiceGroup("Видео режим", Choice.EXCLUSIVE, new String[] {
			"потоково", "скачать", "скачать и играть" }, null);
		videoMode.setSelectedIndex(modeIndex(app.settings().videoMode), true);

		videoSize = new ChoiceGroup("Видео, размер", Choice.EXCLUSIVE, new String[] {
			"128×96", "176×144", "352×288" }, null);
		videoSize.setSelectedIndex(videoSizeIndex(app.settings().videoPreset), true);

		videoRate = new ChoiceGroup("Видео, кбит/с", Choice.EXCLUSIVE, new String[] {
			"64", "96", "128", "160", "320" }, null);
		videoRate.setSelectedIndex(videoRateIndex(app.settings().videoPreset), true);

		storage = new ChoiceGroup("Куда сохранять", Choice.EXCLUSIVE,
			new String[] { "авто (больше всего места)" }, null);
		// The "" entry has to go in before buildStorageList() appends the root URLs, so that
		// storageUrls index i matches storage entry i, counting the "авто" entry at 0.
		storageUrls.addElement("");
		buildStorageList();

		storageInfo = new StringItem("Свободно", "");

		cache = new ChoiceGroup("Кэш: где", Choice.EXCLUSIVE,
			new String[] { "авто" }, null);
		cacheUrls.addElement("");
		buildCacheList();

		// Kilobytes are rounded up to whole megabytes. For example, 1500 KB gives (1500 + 1023) /
		// 1024 = 2, 1024 gives 1, and 0 gives 0.
		int mb = (app.settings().cacheLimitKb + 1023) / 1024;
		// Six numeric digits allow at most 999999 MB, and 999999 × 1024 = 1023998976, which still
		// fits in an int in cacheKbValue().
		cacheMb = new TextField("Кэш, МБ", String.valueOf(mb), 6, TextField.NUMERIC);

		cacheInfo = new StringItem("Кэш", "");
		cacheAudioChoice = new ChoiceGroup("Кэш аудио", Choice.EXCLUSIVE,
			new String[] { "выключено", "включено" }, null);
		cacheAudioChoice.setSelectedIndex(app.settings().cacheAudio ? 1 : 0, true);
		cacheVideoChoice = new ChoiceGroup("Кэш видео", Choice.EXCLUSIVE,
			new String[] { "выключено", "включено" }, null);
		cacheVideoChoice.setSelectedIndex(app.settings().cacheVideo ? 1 : 0, true);

		status = new StringItem("Состояние", "");

		logChoice = new ChoiceGroup("Вести журнал", Choice.EXCLUSIVE,
			new String[] { "Выключен", "Включён" }, null);
		logChoice.setSelectedIndex(app.settings().logEnabled ? 1 : 0, true);

		keyInfo = new StringItem("Ключ устройства", "");
		logInfo = new StringItem("Журнал", "");
		showKeyButton    = button("Показать ключ",    showKeyCommand);
		newKeyButton     = button("Новый ключ",      newKeyCommand);
		sendLogsButton   = button("Отправить логи за 3 дня",   sendLogsCommand);
		clearLogsButton  = button("Очистить локальные логи",    clearLogsCommand);
		clearCacheButton = button("Очистить кэш",  clearCacheItemCommand);

		addCommand(save);
		addCommand(test);
		addCommand(pair);
		addCommand(clear);
		addCommand(cacheCommand);
		addCommand(backCommand);
		setCommandListener(this);
		// Item changes arrive in itemStateChanged() from here on.
		setItemStateListener(this);

		// rebuild() runs only after every item exists, because any branch may append any of them.
		rebuild();

		refreshStatus();
		updateStorageInfo();
		updateCacheInfo();
	}

	/**
	 * The label is rendered into an image by Buttons.render and also set as the alt text. The
	 * NEWLINE_BEFORE and NEWLINE_AFTER layout gives each button its own centred row.
	 */
	private ImageItem button(String label, Command command)
	{
		ImageItem item = new ImageItem(null, Buttons.render(label, false),
			ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_NEWLINE_BEFORE,
			label);
		// Selecting the item runs its command.
		item.setDefaultCommand(command);
		item.setItemCommandListener(this);
		return item;
	}

	// Only the selected category's items are on the screen.
	private void rebuild()
	{
		// The flag stays set across deleteAll() and every append until the end of the method.
		changing = true;
		deleteAll();

		append(category);

		// Indexes 0 to 4 pick the network, reading, media, files and key branches; any other
		// index, the journal at 5 included, falls to the last branch.
		int branch = category.getSelectedIndex();
		if(branch == 0)
		{
			append(proxy1); append(key1); append(proxy2); append(key2); append(epass);
			append(status);
		}
		else if(branch == 1)
		{
			append(thumbsBoard); append(thumbsThread); append(progress); append(warm);
			append(postLimit);
			append(catalogLimit);
			append(scrollStep);
			append(compactText);
		}
		else if(branch == 2)
		{
			append(audioFormat); append(audioQuality); append(audioMode);
			append(videoMode); append(videoSize); append(videoRate);
		}
		else if(branch == 3)
		{
			append(storage); append(storageInfo);
			append(cache); append(cacheMb); append(cacheInfo);
			append(cacheAudioChoice); append(cacheVideoChoice);
			append(clearCacheButton);
		}
		else if(branch == 4)
		{
			// The key and log texts are recomputed each time their category is opened. The network
			// status, storage and cache lines are only refreshed by the constructor and the
			// actions.
			refreshKeyInfo();
			append(keyInfo); append(showKeyButton); append(newKeyButton);
		}
		else
		{
			refreshLogInfo();
			append(logChoice); append(logInfo); append(sendLogsButton); append(clearLogsButton);
		}

		changing = false;
	}

	public void itemStateChanged(Item item)
	{
		if(changing) return;

		// Only these three items react at once; the other items are read only when Save, Check,
		// Pair or Back copies them into the settings.
		if(item == category) rebuild();
		else if(item == storage) updateStorageInfo();
		else if(item == cache)   updateCacheInfo();
	}

	/**
	 * Appends one entry and one URL per storage root, then reselects the saved root. The search
	 * starts at 1 to skip the "" entry, so a saved root that is missing now, or an empty saved
	 * value, leaves "авто" selected.
	 */
	private void buildStorageList()
	{
		Vector roots = Storage.roots();

		for(int i = 0; i < roots.size(); i++)
		{
			Storage.Root root = (Storage.Root) roots.elementAt(i);
			storage.append(root.describe(), null);
			storageUrls.addElement(root.url);
		}

		String saved = app.settings().storageRoot;
		if(saved != null && saved.length() > 0)
		{
			for(int i = 1; i < storageUrls.size(); i++)
			{
				if(saved.equals(storageUrls.elementAt(i)))
				{
					storage.setSelectedIndex(i, true);
					return;
				}
			}
		}

		storage.setSelectedIndex(0, true);
	}

	private void updateStorageInfo()
	{
		// Gets the URL of the current choice, "" for the automatic entry; a null result is shown
		// as no writable memory.
		Storage.Root root = Storage.pick(selectedStorageUrl());

		if(root == null)
		{
			storageInfo.setText("Нет памяти для записи (нужно разрешение на файлы).");
			return;
		}

		StringBuffer info = new StringBuffer();
		info.append(root.describe());
		// Shows where media is saved on that root: the root's name followed by ejmedia and one
		// folder each for images, music and video.
		info.append("\nПапка: ").append(root.name).append("/ejmedia/{image,music,video}");
		storageInfo.setText(info.toString());
	}

	private String selectedStorageUrl()
	{
		int index = storage.getSelectedIndex();
		// Index 0 and any out-of-range index both give "", so the automatic entry and a missing
		// selection are saved the same way.
		if(index <= 0 || index >= storageUrls.size()) return "";

		return (String) storageUrls.elementAt(index);
	}

	/**
	 * Works like buildStorageList(), but each label is the root's label plus its free space, and
	 * the saved value it matches against is cacheRoot.
	 */
	private void buildCacheList()
	{
		Vector roots = Storage.roots();

		for(int i = 0; i < roots.size(); i++)
		{
			Storage.Root root = (Storage.Root) roots.elementAt(i);
			// The free space is formatted by Storage.size and joined to the root's label with " ·
			// ".
			cache.append(root.label() + " · " + Storage.size(root.free), null);
			cacheUrls.addElement(root.url);
		}

		String saved = app.settings().cacheRoot;
		if(saved != null && saved.length() > 0)
		{
			for(int i = 1; i < cacheUrls.size(); i++)
			{
				if(saved.equals(cacheUrls.elementAt(i)))
				{
					cache.setSelectedIndex(i, true);
					return;
				}
			}
		}

		cache.setSelectedIndex(0, true);
	}

	private String selectedCacheUrl()
	{
		int index = cache.getSelectedIndex();
		if(index <= 0 || index >= cacheUrls.size()) return "";

		return (String) cacheUrls.elementAt(index);
	}

	private void updateCacheInfo()
	{
		// The limit comes from the typed field, not from the saved settings, so the text follows
		// what is on screen at the moment it is called.
		int limitKb = parseInt(cacheMb.getString()) * 1024;

		StringBuffer info = new StringBuffer();
		// MediaCache.usedKb() gives the current use; the free-space line is added only when a root
		// is found for the chosen cache URL.
		info.append("Сейчас в кэше: ").append(MediaCache.usedKb()).append(" КБ");

		Storage.Root root = Storage.pick(selectedCacheUrl());
		if(root != null)
		{
			info.append("\nСвободно на носителе: ").append(Storage.size(root.free));
		}

		if(limitKb > 0 && limitKb < 1024)
		{
			info.append("\nМеньше 1 МБ — только миниатюры.");
		}

		cacheInfo.setText(info.toString());
	}

	/**
	 * Converts the typed megabytes to kilobytes and caps them at the chosen root's free space. For
	 * example, 500 MB typed is 512000 KB; with 104857600 free, 104857600 / 1024 = 102400 KB is
	 * used instead. A root with free ≤ 0, or no root, leaves the typed value unchanged.
	 */
	private int cacheKbValue()
	{
		int limitKb = parseInt(cacheMb.getString()) * 1024;

		// Capped at the free space of the chosen root.
		Storage.Root root = Storage.pick(selectedCacheUrl());
		if(root != null && root.free > 0 && limitKb > root.free / 1024L)
		{
			limitKb = (int) (root.free / 1024L);
		}

		return limitKb;
	}

	/**
	 * Any failure becomes 0: an empty field, text that is not a number, or a null string, whose
	 * trim() throws and is caught here.
	 */
	private static int parseInt(String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Back saves without the proxy checks, so empty or half-filled proxy fields never keep the
		// user on this screen.
		if(command == backCommand)
		{
			// Stores the fields without validating the proxy settings.
			saveQuietly();

			if(back != null) app.show(back);
			else app.openBoards();
			return;
		}

		if(command == save)
		{
			// Features are reset and the alert shown only if copyFields() passed; on failure its
			// own error alert is already up and nothing was stored.
			if(copyFields())
			{
				app.proxy().resetFeatures();
				app.alertThen("Настройки", "Сохранено.", this);
				refreshStatus();
			}

			return;
		}

		if(command == cacheCommand)
		{
			confirmClearCache();
			return;
		}

		if(command == test)
		{
			if(!copyFields()) return;
			// Drop the known proxy features so the check asks the proxies again.
			app.proxy().resetFeatures();

			// Each configured proxy of the two gets its own lines. A ProxyException from one is
			// turned into a readable message by app.friendly(), so the other proxy is still
			// checked.
			app.runTask("Проверка прокси", new TaskBody()
			{
				public Object run()
				{
					StringBuffer out = new StringBuffer();

					for(int i = 0; i < 2; i++)
					{
						if(!app.settings().hasProxy(i)) continue;

						// Starts a new line before every proxy after the first, so the result has
						// no leading blank line.
						if(out.length() > 0) out.append('\n');
						out.append("Прокси ").append(i + 1).append(": ");

						try
						{
							PingInfo info = app.proxy().pingAt(i);
							out.append("отвечает\n");
							out.append("Часы: ").append(info.serverTime).append('\n');
							out.append("Умеет: ").append(App.featureLabel(info.features));
						}
						catch(ProxyException e)
						{
							out.append(app.friendly(e));
						}
					}

					// Reached when neither index passes hasProxy().
					if(out.length() == 0) out.append("Прокси не настроен.");
					return out.toString();
				}
			}, new TaskDone()
			{
				// The status line is refreshed first, so the features and last-used proxy from the
				// check show up on this form behind the alert.
				public void done(Object result)
				{
					refreshStatus();
					app.alertThen("Проверка прокси", (String) result, SettingsForm.this);
				}
			});
			return;
		}

		if(command == pair)
		{
			// Pairing opens only after the fields passed the checks and were stored.
			if(copyFields()) app.openPair(this);
			return;
		}

		if(command == clear)
		{
			confirmClear();
		}
	}

	// Stores every field like copyFields(), but without validating the proxy settings.
	private void saveQuietly()
	{
		// The old cache values, to tell whether the caches have to be set up again.
		String oldCacheRoot = app.settings().cacheRoot;
		int oldCacheLimitKb = app.settings().cacheLimitKb;
		boolean oldCacheThumbsOnly = app.settings().cacheThumbsOnly;

		// Nothing is checked here: empty or mismatched proxy URL/key pairs are stored exactly as
		// typed. The log setting is applied right after logEnabled is assigned.
		app.settings().proxy1Url = proxy1.getString().trim();
		app.settings().proxy1Key = key1.getString().trim().toLowerCase();
		app.settings().proxy2Url = proxy2.getString().trim();
		app.settings().proxy2Key = key2.getString().trim().toLowerCase();
		app.settings().epass = epass.getString().trim();
		app.settings().thumbsBoard = thumbsBoard.getSelectedIndex() == 1;
		app.settings().thumbsThread = thumbsThread.getSelectedIndex() == 1;
		app.settings().progressEnabled = progress.getSelectedIndex() == 1;
		app.settings().warmNetwork = warm.getSelectedIndex() == 1;
		app.settings().logEnabled = logChoice.getSelectedIndex() == 1;
		app.applyLogSetting();
		app.settings().postLimit = valueAt(POST_VALUES, postLimit.getSelectedIndex(), 25);
		app.settings().catalogLimit = valueAt(CATALOG_VALUES, catalogLimit.getSelectedIndex(), 15);
		app.settings().scrollStep = valueAt(STEP_VALUES, scrollStep.getSelectedIndex(), 4);
		app.settings().audioPreset = audioValue(audioFormat.getSelectedIndex(), audioQuality.getSelectedIndex());
		// The inverse of modeIndex(): indexes 0 to 2 are stored as modes 1 to 3.
		app.settings().audioMode = audioMode.getSelectedIndex() + 1;
		app.settings().videoMode = videoMode.getSelectedIndex() + 1;
		app.settings().videoPreset = videoValue(videoSize.getSelectedIndex(), videoRate.getSelectedIndex());
		// The automatic entries store "" for both roots.
		app.settings().storageRoot = selectedStorageUrl();
		app.settings().cacheRoot = selectedCacheUrl();
		// thumbs-only comes from the capped limit. For example, 0 MB typed gives 0 KB and thumbs
		// only; 1 MB gives 1024 and not thumbs only.
		int newCacheLimitKb = cacheKbValue();
		app.settings().cacheLimitKb = newCacheLimitKb;
		// Under 1 MB the cache keeps only thumbnails.
		app.settings().cacheThumbsOnly = newCacheLimitKb < 1024;
		app.settings().cacheAudio = cacheAudioChoice.getSelectedIndex() == 1;
		app.settings().cacheVideo = cacheVideoChoice.getSelectedIndex() == 1;
		// Set on every save, whatever the cache choices are.
		app.settings().mediaCacheDefaults = true;
		app.settings().compactText = compactText.getSelectedIndex() == 1;
		// These static fields are updated to match the new values right away.
		SiteTheme.compact = app.settings().compactText;
		Progress.enabled = app.settings().progressEnabled;
		// normalize() runs before the save and before the comparison below, so the comparison sees
		// any values it adjusted.
		app.settings().normalize();
		app.saveSettings();

		// Any one of the three values differing is enough to re-initialise all three caches, in
		// this order.
		if(!equal(oldCacheRoot, app.settings().cacheRoot)
			|| oldCacheLimitKb != app.settings().cacheLimitKb
			|| oldCacheThumbsOnly != app.settings().cacheThumbsOnly)
		{
			MediaCache.init(app.settings());
			AttachmentCache.init(app.settings());
			MediaFileCache.init(app.settings());
		}
	}

	/**
	 * Treats null safely: two nulls are equal, but null and "" are not.
	 */
	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	// Returns false on a bad field, with the alert already shown.
	private boolean copyFields()
	{
		// All four fields are read and checked before any setting is written, so a failed check
		// leaves the settings untouched.
		String url1 = proxy1.getString().trim();
		String key1Value = key1.getString().trim().toLowerCase();
		String url2 = proxy2.getString().trim();
		String key2Value = key2.getString().trim().toLowerCase();

		// With device keys enabled, proxy 1 may go without a shared key.
		boolean keylessProxy1 = app.proxy().keys().enabled() && key1Value.length() == 0;

		// At least one address is needed. A key with no address is caught by the pair checks that
		// follow.
		if(url1.length() == 0 && url2.length() == 0)
		{
			app.showError("Настройки", "Укажи хотя бы один прокси.", this);
			return false;
		}

		// keylessProxy1 skips this pairing check and the ProxyConfig check for proxy 1 only when
		// device keys are on and key 1 is empty. A key typed in with device keys on is still
		// checked in full.
		if(!keylessProxy1 && (url1.length() == 0) != (key1Value.length() == 0))
		{
			app.showError("Настройки", "Для прокси 1 нужны и адрес, и ключ.", this);
			return false;
		}

		// Proxy 2 always needs both parts, whatever the device key state.
		if((url2.length() == 0) != (key2Value.length() == 0))
		{
			app.showError("Настройки", "Для прокси 2 нужны и адрес, и ключ.", this);
			return false;
		}

		try
		{
			// ProxyConfig is built only to check the values and then thrown away. Its
			// IllegalArgumentException message is shown as the error, and nothing has been written
			// at that point.
			if(url1.length() > 0 && !keylessProxy1) new ProxyConfig(url1, key1Value);
			if(url2.length() > 0) new ProxyConfig(url2, key2Value);
		}
		catch(IllegalArgumentException e)
		{
			app.showError("Настройки", e.getMessage(), this);
			return false;
		}

		// The old cache values, to tell whether the caches have to be set up again.
		String oldCacheRoot = app.settings().cacheRoot;
		int oldCacheLimitKb = app.settings().cacheLimitKb;
		boolean oldCacheThumbsOnly = app.settings().cacheThumbsOnly;

		app.settings().proxy1Url = url1;
		app.settings().proxy1Key = key1Value;
		app.settings().proxy2Url = url2;
		app.settings().proxy2Key = key2Value;
		app.settings().epass = epass.getString().trim();
		app.settings().thumbsBoard = thumbsBoard.getSelectedIndex() == 1;
		app.settings().thumbsThread = thumbsThread.getSelectedIndex() == 1;
		app.settings().progressEnabled = progress.getSelectedIndex() == 1;
		app.settings().warmNetwork = warm.getSelectedIndex() == 1;
		app.settings().logEnabled = logChoice.getSelectedIndex() == 1;
		app.applyLogSetting();

		// From here on the writes match saveQuietly(), including the cache comparison against the
		// old values captured just above.
		Progress.enabled = app.settings().progressEnabled;
		app.settings().postLimit = valueAt(POST_VALUES, postLimit.getSelectedIndex(), 25);
		app.settings().catalogLimit = valueAt(CATALOG_VALUES, catalogLimit.getSelectedIndex(), 15);
		app.settings().scrollStep = valueAt(STEP_VALUES, scrollStep.getSelectedIndex(), 4);
		app.settings().audioPreset = audioValue(audioFormat.getSelectedIndex(), audioQuality.getSelectedIndex());
		app.settings().audioMode = audioMode.getSelectedIndex() + 1;
		app.settings().videoMode = videoMode.getSelectedIndex() + 1;
		app.settings().videoPreset = videoValue(videoSize.getSelectedIndex(), videoRate.getSelectedIndex());
		app.settings().storageRoot = selectedStorageUrl();
		app.settings().cacheRoot = selectedCacheUrl();
		int newCacheLimitKb = cacheKbValue();
		app.settings().cacheLimitKb = newCacheLimitKb;
		app.settings().cacheThumbsOnly = newCacheLimitKb < 1024;
		app.settings().cacheAudio = cacheAudioChoice.getSelectedIndex() == 1;
		app.settings().cacheVideo = cacheVideoChoice.getSelectedIndex() == 1;
		app.settings().mediaCacheDefaults = true;
		app.settings().compactText = compactText.getSelectedIndex() == 1;
		SiteTheme.compact = app.settings().compactText;
		app.settings().normalize();
		app.saveSettings();

		if(!equal(oldCacheRoot, app.settings().cacheRoot)
			|| oldCacheLimitKb != app.settings().cacheLimitKb
			|| oldCacheThumbsOnly != app.settings().cacheThumbsOnly)
		{
			MediaCache.init(app.settings());
			AttachmentCache.init(app.settings());
			MediaFileCache.init(app.settings());
		}

		// The cache info is recomputed after any re-initialisation, and before control goes back
		// to the caller.
		updateCacheInfo();
		return true;
	}

	/**
	 * An out-of-range index, such as -1 when nothing is selected, returns the fallback instead of
	 * throwing.
	 */
	private static int valueAt(int[] values, int index, int fallback)
	{
		if(index < 0 || index >= values.length) return fallback;

		return values[index];
	}

	/**
	 * Returns the first matching index, or the fallback when the value is absent.
	 */
	private static int indexOf(int[] values, int value, int fallback)
	{
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] == value) return i;
		}

		return fallback;
	}

	/**
	 * For example, mode 1 gives 0 and mode 3 gives 2, while 0 gives -1, which falls back to 2; 5
	 * also gives 2.
	 */
	private static int modeIndex(int mode)
	{
		int index = mode - 1;
		return index < 0 || index > 2 ? 2 : index;
	}

	private static int audioFormatIndex(String preset)
	{
		return preset != null && preset.startsWith("m4a:") ? 1 : 0;
	}

	/**
	 * Drops everything up to the first ':' and matches the rest against AUDIO_VALUES. "m4a:128"
	 * gives "128" and index 3, and "96" with no colon gives index 2. No match selects index 0.
	 */
	private static int audioIndex(String preset)
	{
		String bitrate = preset == null ? "" : preset;
		int separator = bitrate.indexOf(':');
		if(separator >= 0) bitrate = bitrate.substring(separator + 1);

		for(int i = 0; i < AUDIO_VALUES.length; i++)
		{
			if(AUDIO_VALUES[i].equals(bitrate)) return i;
		}

		return 0;
	}

	/**
	 * The inverse of audioFormatIndex() and audioIndex(). For example, (1, 3) gives "m4a:128"; a
	 * quality out of range gives bitrate "32", and any format other than 1 gives mp3.
	 */
	private static String audioValue(int format, int quality)
	{
		String bitrate = quality >= 0 && quality < AUDIO_VALUES.length
			? AUDIO_VALUES[quality] : "32";
		String extension = format == 1 ? "m4a" : "mp3";
		return extension + ":" + bitrate;
	}

	/**
	 * Matches the "WxH:" prefix; "176x144:96" gives 1. A preset starting with "320x240:" selects
	 * index 2, and anything else selects 0.
	 */
	private static int videoSizeIndex(String preset)
	{
		String value = preset == null ? "" : preset;
		for(int i = 0; i < VIDEO_SIZES.length; i++)
		{
			if(value.startsWith(VIDEO_SIZES[i] + ":")) return i;
		}

		return value.startsWith("320x240:") ? 2 : 0;
	}

	/**
	 * Matches the part after the first ':'. For example, "176x144:96" gives "96" and index 1; a
	 * preset with no colon, or null, gives "" and index 0.
	 */
	private static int videoRateIndex(String preset)
	{
		int separator = preset == null ? -1 : preset.indexOf(':');
		String bitrate = separator >= 0 ? preset.substring(separator + 1) : "";
		for(int i = 0; i < VIDEO_RATES.length; i++)
		{
			if(VIDEO_RATES[i].equals(bitrate)) return i;
		}

		return 0;
	}

	/**
	 * For example, (1, 2) gives "176x144:128"; an out-of-range index uses the first size or rate.
	 */
	private static String videoValue(int size, int bitrate)
	{
		String frame = size >= 0 && size < VIDEO_SIZES.length ? VIDEO_SIZES[size] : VIDEO_SIZES[0];
		String rate = bitrate >= 0 && bitrate < VIDEO_RATES.length
			? VIDEO_RATES[bitrate] : VIDEO_RATES[0];
		return frame + ":" + rate;
	}

	/**
	 * The alert waits for an answer, since its timeout is FOREVER. "Да" clears the cookies, shows
	 * the form again and updates the cookie count in the status; "Нет" only returns to the form.
	 */
	private void confirmClear()
	{
		Alert alert = new Alert("Куки", "Удалить все куки на телефоне?", null,
			AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);

		final Command yes = new Command("Да", Command.OK, 1);
		final Command no = new Command("Нет", Command.BACK, 2);
		alert.addCommand(yes);
		alert.addCommand(no);
		alert.setCommandListener(new CommandListener()
		{
			public void commandAction(Command command, Displayable current)
			{
				if(command == yes)
				{
					app.cookies().clear();
					app.show(SettingsForm.this);
					refreshStatus();
				}
				else app.show(SettingsForm.this);
			}
		});
		app.display().setCurrent(alert);
	}

	/**
	 * A negative lastUsedProxy() shows "—", and any other value is shown counting from 1. A
	 * non-empty pairedUA shows the user agent as coming from pairing.
	 */
	private void refreshStatus()
	{
		StringBuffer out = new StringBuffer();
		out.append("Прокси 1: ").append(app.settings().hasProxy(0) ? "есть" : "нет");
		out.append("\nПрокси 2: ").append(app.settings().hasProxy(1) ? "есть" : "нет");
		out.append("\nПоследний: ").append(app.proxy().lastUsedProxy() < 0 ? "—"
			: String.valueOf(app.proxy().lastUsedProxy() + 1));
		out.append("\nКуки: ").append(app.cookies().size());
		out.append("\nUA: ").append(app.settings().pairedUA.length() > 0
			? "из спаривания" : "по умолчанию");
		out.append("\nВозможности 1: ").append(App.featureLabel(app.proxy().features(0)));
		out.append("\nВозможности 2: ").append(App.featureLabel(app.proxy().features(1)));
		status.setText(out.toString());
	}

	/**
	 * Receives the default commands of the buttons built by button().
	 */
	public void commandAction(Command command, Item item)
	{
		if(command == clearCacheItemCommand)
		{
			confirmClearCache();
			return;
		}

		if(command == showKeyCommand)
		{
			// Each press flips between showing the full key and showing its fingerprint, then
			// rewrites the key text.
			keyShown = !keyShown;
			refreshKeyInfo();
			return;
		}

		if(command == newKeyCommand)
		{
			confirmNewKey();
			return;
		}

		if(command == sendLogsCommand)
		{
			confirmSendLogs();
			return;
		}

		if(command == clearLogsCommand)
		{
			confirmClearLogs();
		}
	}

	/**
	 * Used by the cache, key and log actions. The form is shown again before the action runs, so
	 * any alert or task screen the action opens comes up over the form. "Нет" just returns to the
	 * form.
	 */
	private void confirm(String title, String text, final Runnable action)
	{
		Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);

		final Command yes = new Command("Да", Command.OK, 1);
		final Command no = new Command("Нет", Command.BACK, 2);
		alert.addCommand(yes);
		alert.addCommand(no);
		alert.setCommandListener(new CommandListener()
		{
			public void commandAction(Command command, Displayable current)
			{
				app.show(SettingsForm.this);
				if(command == yes) action.run();
			}
		});
		app.display().setCurrent(alert);
	}

	private void confirmClearCache()
	{
		// A count of zero means "Кэш пуст." is shown with no confirmation; otherwise the prompt
		// shows the count and AttachmentCache.bytesUsed() formatted by Storage.size.
		final int files = AttachmentCache.fileCount();

		if(files == 0)
		{
			app.alertThen("Кэш", "Кэш пуст.", this);
			return;
		}

		confirm("Очистить кэш",
			"Удалить " + files + " файлов (" + Storage.size(AttachmentCache.bytesUsed())
				+ ")? Это займёт время, будет виден прогресс.",
			new Runnable()
			{
				public void run()
				{
					new ClearCacheScreen(app, SettingsForm.this).start();
				}
			});
	}

	private void confirmNewKey()
	{
		// Two early exits come before the prompt: device keys turned off, or keys.unsupported().
		final KeyManager keys = app.proxy().keys();

		if(!keys.enabled())
		{
			app.alertThen("Ключ", "В этой сборке ключ устройства не используется.", this);
			return;
		}

		if(keys.unsupported())
		{
			app.alertThen("Ключ", "Этот прокси не умеет ключи устройства.", this);
			return;
		}

		confirm("Новый ключ", "Старый ключ перестанет работать. Продолжить?",
			new Runnable()
			{
				public void run()
				{
					app.runTask("Новый ключ", new TaskBody()
					{
						public Object run()
						{
							// The replacement is requested with the saved proxy 1 URL. A false
							// result shows keys.statusText() and says the old key stayed.
							return keys.replace(app.settings().proxy1Url)
								? "Новый ключ создан и сохранён на сервере."
								: "Не получилось: " + keys.statusText() + ". Старый ключ остался.";
						}
					}, new TaskDone()
					{
						public void done(Object result)
						{
							refreshKeyInfo();
							app.alertThen("Ключ", (String) result, SettingsForm.this);
						}
					});
				}
			});
	}

	/**
	 * With device keys off, only the note about the shared key is shown. Otherwise the explanation
	 * comes first, then the record lines if keys.current() is not null, and the status line last
	 * in both cases.
	 */
	private void refreshKeyInfo()
	{
		KeyManager keys = app.proxy().keys();

		StringBuffer out = new StringBuffer();

		if(!keys.enabled())
		{
			out.append("В этой сборке нет открытого ключа прокси, ключ устройства не используется: ")
				.append("работает общий ключ из раздела «Сеть».");
			keyInfo.setText(out.toString());
			return;
		}

		out.append("Ключ шифрует весь обмен с прокси, чтобы на телефоне без HTTPS трафик нельзя было ")
			.append("прочитать в сети. Он создаётся на телефоне и хранится только здесь. ")
			.append("Прокси его знает, потому что расшифровывает запросы.\n");

		Record key = keys.current();
		if(key != null)
		{
			// Shows the first 4 bytes of the id, as 8 hex characters followed by "…".
			out.append("Устройство: ").append(hex(key.id, 4)).append("…\n");

			if(keyShown) out.append("Ключ: ").append(hex(key.key, 16)).append('\n');
			else out.append("Ключ: скрыт, отпечаток ").append(fingerprint(key.key)).append('\n');

			long now = keys.nowSeconds();
			out.append("Создан: ").append(TextUtil.date((int) key.created)).append('\n');
			// The days left round up: 90000 s gives 90000 / 86400 + 1 = 2 days, and 1 s gives 1
			// day. Zero or less says the key will be replaced at the next start.
			long left = keys.secondsToRotation(now);
			out.append(left > 0 ? "Замена через " + (left / 86400 + 1) + " дн.\n"
				: "Пора заменить, это произойдёт при запуске.\n");
		}

		out.append("Статус: ").append(keys.statusText());
		keyInfo.setText(out.toString());
	}

	/**
	 * Returns the first count bytes as 2 × count hex characters, or the whole encoding when it is
	 * shorter. For example, count 4 gives 8 characters.
	 */
	private static String hex(byte[] bytes, int count)
	{
		String all = Hex.encode(bytes);
		return all.length() > count * 2 ? all.substring(0, count * 2) : all;
	}

	/**
	 * Hashes the key with SHA-256 into 32 bytes and shows the first 2 of them as 4 hex characters,
	 * so the key itself stays off the screen.
	 */
	private static String fingerprint(byte[] key)
	{
		SHA256Digest digest = new SHA256Digest();
		digest.update(key, 0, key.length);

		byte[] out = new byte[32];
		digest.doFinal(out, 0);

		return hex(out, 2);
	}

	private void confirmSendLogs()
	{
		// Sends at most the three files that chosenLogs() returns; none at all stops here with a
		// hint to turn the journal on.
		final Vector picked = chosenLogs();

		if(picked.size() == 0)
		{
			app.alertThen("Журнал", "Логов нет. Включите журнал и поработайте с приложением.", this);
			return;
		}

		long size = 0;
		for(int i = 0; i < picked.size(); i++)
		{
			size += PhoneLog.size((String) picked.elementAt(i));
		}

		// The size is shown as bytes / 1024 + 1 KB, so 2048 bytes shows as 3 KB and 0 bytes as 1
		// KB.
		confirm("Отправить логи", picked.size() + " файл(а), " + (size / 1024 + 1)
			+ " КБ. В них нет куки, ключей и текстов постов. Отправить?",
			new Runnable()
			{
				public void run()
				{
					app.runTask("Отправка логов", new TaskBody()
					{
						public Object run() throws ProxyException
						{
							PhoneLog.flush();

							// The upload is capped at 500 KB in total; files past it are skipped.
							final int maxBytes = 500 * 1024;

							// Kept files are packed from index 0, and count says how many are
							// used. For example, with files of 300, 250 and 100 KB, the second
							// would reach 550 KB, so it is skipped and the third is kept, giving
							// count 2 and 400 KB.
							String[] days = new String[picked.size()];
							byte[][] files = new byte[picked.size()][];
							int count = 0;
							int total = 0;

							for(int i = 0; i < picked.size(); i++)
							{
								byte[] bytes = PhoneLog.read((String) picked.elementAt(i));
								// Files with no content, or none readable, are skipped and take no
								// slot.
								if(bytes == null || bytes.length == 0) continue;
								// A file that does not fit is skipped without stopping the loop,
								// so a later, smaller file can still be sent.
								if(total + bytes.length > maxBytes) continue;

								days[count] = PhoneLog.dayOf((String) picked.elementAt(i));
								files[count] = bytes;
								total += bytes.length;
								count++;
							}

							// The arrays are cut down to count entries. count can be 0, and
							// sendTelemetry is then called with empty arrays.
							String[] useDays = new String[count];
							byte[][] useFiles = new byte[count][];
							System.arraycopy(days, 0, useDays, 0, count);
							System.arraycopy(files, 0, useFiles, 0, count);

							// counts[0]: new files, counts[1]: files the server already had.
							int[] counts = app.proxy().sendTelemetry(useDays, useFiles);

							// The send time is recorded and saved only when sendTelemetry returns;
							// a ProxyException leaves run() before this line and logSentAt stays
							// as it was.
							app.settings().logSentAt = app.proxy().keys().nowSeconds();
							app.saveSettings();

							PhoneLog.note("telemetry", "sent files=" + count + " kb=" + total / 1024
								+ " new=" + counts[0] + " dup=" + counts[1]);

							return "Отправлено. Новых файлов: " + counts[0]
								+ ", уже были: " + counts[1] + ".";
						}
					}, new TaskDone()
					{
						public void done(Object result)
						{
							refreshLogInfo();
							app.alertThen("Журнал", (String) result, SettingsForm.this);
						}
					});
				}
			});
	}

	// The first three log files, in the order PhoneLog lists them.
	private Vector chosenLogs()
	{
		Vector all = PhoneLog.files();
		Vector out = new Vector();

		// With fewer than three files, all of them are returned.
		for(int i = 0; i < all.size() && i < 3; i++)
		{
			out.addElement(all.elementAt(i));
		}

		return out;
	}

	private void confirmClearLogs()
	{
		confirm("Очистить логи", "Удалить все сохранённые файлы журнала на телефоне?",
			new Runnable()
			{
				public void run()
				{
					// The files are removed before the log info is recomputed, so the text shows
					// the emptied state.
					PhoneLog.clear();
					refreshLogInfo();
					app.alertThen("Журнал", "Локальные логи удалены.", SettingsForm.this);
				}
			});
	}

	private void refreshLogInfo()
	{
		StringBuffer out = new StringBuffer();

		out.append("Журнал помогает находить ошибки на разных телефонах. ")
			.append("В нём нет куки, ключей и текстов постов, только действия, тайминги и ошибки. ")
			.append("Отправляется только по вашей команде.\n");

		// Sums every file PhoneLog lists, not only the three that would be sent, and shows the
		// total as bytes / 1024 + 1 KB.
		Vector files = PhoneLog.files();
		long size = 0;
		for(int i = 0; i < files.size(); i++)
		{
			size += PhoneLog.size((String) files.elementAt(i));
		}

		out.append(files.size() == 0 ? "Файлов нет." : "Файлов: " + files.size() + ", " + (size / 1024 + 1) + " КБ.");

		long sent = app.settings().logSentAt;
		// A logSentAt of 0 or less means the logs were never sent; otherwise its seconds are cast
		// to int and formatted by TextUtil.date.
		out.append("\nОтправлено: ").append(sent > 0 ? TextUtil.date((int) sent) : "ещё не отправляли");

		logInfo.setText(out.toString());
	}
}
