/*
 * A settings screen built as a single Form, where an exclusive category selector decides which
 * group of widgets is visible at any moment. The constructor reads every current value from
 * app.getSettings() into text fields and choice groups, then rebuildItems fills the form, and
 * itemStateChanged rebuilds it or refreshes info texts as the user changes selections. Commands
 * write the widgets back into the shared settings object, either checked through validateAndSave
 * or unchecked through applySettings on Back; both commit, persist and reopen the caches when the
 * cache configuration changed. Destructive or key actions go through yes/no alerts that run
 * Runnable tasks, and the static accessors at the end let those outside helpers reach the app and
 * refresh the info texts.
 */
package unnamed;

import ej.crypto.Hex;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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

/**
 * Acts as its own command listener for screen commands, as item command listener for the image
 * buttons and as item state listener for selection changes, so all user input arrives at the three
 * callback methods below.
 */
public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {
   /**
    * The index of each category is the branch number tested in rebuildItems, so reordering this
    * array changes which widgets each entry shows.
    */
   private static final String[] CATEGORIES = new String[]{"Сеть", "Чтение", "Медиа", "Файлы", "Ключ", "Журнал"};
   private static final String[] POSTS_LABELS = new String[]{"10", "25", "50", "100", "все"};
   /**
    * Parallel to POSTS_LABELS; the last value 0 pairs with the label for all posts, and intValue
    * and value translate between a stored count and a list index through this array.
    */
   private static final int[] POSTS_VALUES = new int[]{10, 25, 50, 100, 0};
   private static final String[] THREADS_LABELS = new String[]{"10", "15", "25", "50", "все"};
   private static final int[] THREADS_VALUES = new int[]{10, 15, 25, 50, 0};
   private static final String[] STEP_LABELS = new String[]{"1 строка", "2 строки", "4 строки", "5 строк", "целая страница"};
   /**
    * Scroll step in lines, parallel to STEP_LABELS; 0 pairs with the whole-page label.
    */
   private static final int[] STEP_VALUES = new int[]{1, 2, 4, 5, 0};
   private final MainApp app;
   /**
    * Screen to return to on Back; when null, Back starts the app's background task instead.
    */
   private final Displayable previous;
   private final ChoiceGroup categoryGroup;
   private final TextField proxy1Field;
   private final TextField key1Field;
   private final TextField proxy2Field;
   private final TextField key2Field;
   private final TextField passField;
   private final ChoiceGroup boardThumbsGroup;
   private final ChoiceGroup threadThumbsGroup;
   private final ChoiceGroup networkIndicatorGroup;
   private final ChoiceGroup pingGroup;
   private final ChoiceGroup postsGroup;
   private final ChoiceGroup threadsGroup;
   private final ChoiceGroup stepGroup;
   private final ChoiceGroup compactGroup;
   private final ChoiceGroup audioFormatGroup;
   private final ChoiceGroup audioBitrateGroup;
   private final ChoiceGroup audioModeGroup;
   private final ChoiceGroup videoModeGroup;
   private final ChoiceGroup videoSizeGroup;
   private final ChoiceGroup videoBitrateGroup;
   private final ChoiceGroup saveLocationGroup;
   private final StringItem saveInfoItem;
   private final ChoiceGroup cacheLocationGroup;
   private final TextField cacheSizeField;
   private final StringItem cacheInfoItem;
   private final ChoiceGroup audioCacheGroup;
   private final ChoiceGroup videoCacheGroup;
   private final StringItem statusItem;
   private final ChoiceGroup loggingGroup;
   private final StringItem keyInfoItem;
   private final StringItem journalInfoItem;
   private final ImageItem showKeyItem;
   private final ImageItem newKeyItem;
   private final ImageItem sendLogsItem;
   private final ImageItem clearLogsItem;
   private final ImageItem clearCacheItem;
   private final Command showKeyCommand = new Command("Показать ключ", 8, 1);
   private final Command newKeyCommand = new Command("Новый ключ", 8, 1);
   private final Command sendLogsCommand = new Command("Отправить логи", 8, 1);
   private final Command clearLogsCommand = new Command("Очистить логи", 8, 1);
   private final Command clearCacheItemCommand = new Command("Очистить кэш", 8, 1);
   /**
    * Toggled by the show-key button and read by updateKeyInfo to choose between the key hex and
    * its fingerprint.
    */
   private boolean keyVisible;
   private final Command saveCommand = new Command("Сохранить", 4, 1);
   private final Command checkCommand = new Command("Проверить", 1, 2);
   private final Command pairCommand = new Command("Спаривание", 1, 3);
   private final Command deleteCookiesCommand = new Command("Удалить куки", 1, 4);
   private final Command clearCacheCommand = new Command("Очистить кэш", 1, 5);
   private final Command backCommand = new Command("Назад", 2, 7);
   /**
    * Parallel to the entries of saveLocationGroup: element 0 is the empty string for the automatic
    * entry, and each later element is the volume URL appended alongside its label.
    */
   private final Vector saveLocationUrls = new Vector();
   private final Vector cacheLocationUrls = new Vector();
   /**
    * True only while rebuildItems is clearing and refilling the form, so itemStateChanged ignores
    * anything reported during that window.
    */
   private boolean rebuilding;
   /**
    * Parallel to the audio bitrate labels; the stored "0" pairs with the label for no compression,
    * and these strings are what ends up after the colon in the audio setting.
    */
   private static final String[] AUDIO_BITRATES = new String[]{"32", "64", "96", "128", "320", "0"};
   /**
    * Stored sizes use a plain letter x, while the visible labels use a multiplication sign, so
    * only these strings are written to and matched against the video setting.
    */
   private static final String[] VIDEO_SIZES = new String[]{"128x96", "176x144", "352x288"};
   private static final String[] VIDEO_BITRATES = new String[]{"64", "96", "128", "160", "320"};

   /**
    * Every widget is created and preselected from the settings before rebuildItems runs, because
    * rebuildItems appends the finished objects and later branches only reuse them; the info texts
    * are filled last since they read the location groups and the cache size field.
    */
   public SettingsForm(MainApp app, Displayable previous) {
      super("Настройки");
      this.app = app;
      this.previous = previous;
      // Type 1 is an exclusive choice group, used for every selector here; with no later
      // setSelectedIndex the first category starts selected.
      this.categoryGroup = new ChoiceGroup("Категория", 1, CATEGORIES, null);
      // Constraint 4 restricts entry to a URL; the key fields use 0 for any text with a
      // 32-character limit, and the pass field uses the password flag 65536 to mask input.
      this.proxy1Field = new TextField("Прокси 1 (VPS)", app.getSettings().proxy1Url, 200, 4);
      this.key1Field = new TextField("Общий ключ 1 (необязательно, 32 hex)", app.getSettings().proxy1Key, 32, 0);
      this.proxy2Field = new TextField("Прокси 2 (Worker)", app.getSettings().proxy2Url, 200, 4);
      this.key2Field = new TextField("Общий ключ 2 (для Worker, 32 hex)", app.getSettings().proxy2Key, 32, 0);
      this.passField = new TextField("Е-пропуск", app.getSettings().ePass, 64, 65536);
      this.boardThumbsGroup = new ChoiceGroup("Миниатюры на доске", 1, new String[]{"выключены", "включены"}, null);
      this.boardThumbsGroup.setSelectedIndex(app.getSettings().boardThumbnails?1:0, true);
      this.threadThumbsGroup = new ChoiceGroup("Миниатюры в треде", 1, new String[]{"выключены", "включены"}, null);
      this.threadThumbsGroup.setSelectedIndex(app.getSettings().threadThumbnails?1:0, true);
      this.networkIndicatorGroup = new ChoiceGroup("Индикатор сети", 1, new String[]{"выключен", "включён"}, null);
      this.networkIndicatorGroup.setSelectedIndex(app.getSettings().networkIndicator?1:0, true);
      this.pingGroup = new ChoiceGroup("Сеть наготове (пинг)", 1, new String[]{"Выключена", "Включена"}, null);
      this.pingGroup.setSelectedIndex(app.getSettings().keepAlivePing?1:0, true);
      this.postsGroup = new ChoiceGroup("Постов за раз", 1, POSTS_LABELS, null);
      // Unknown stored values fall back to index 1, the label "25", matching the fallback value 25
      // used when saving.
      this.postsGroup.setSelectedIndex(intValue(POSTS_VALUES, app.getSettings().postsPerPage, 1), true);
      this.threadsGroup = new ChoiceGroup("Тредов за раз", 1, THREADS_LABELS, null);
      this.threadsGroup.setSelectedIndex(intValue(THREADS_VALUES, app.getSettings().threadsPerPage, 1), true);
      this.stepGroup = new ChoiceGroup("Шаг джойстика", 1, STEP_LABELS, null);
      // Fallback index 2 selects the 4-line step, the same value value() returns when the index is
      // out of range.
      this.stepGroup.setSelectedIndex(intValue(STEP_VALUES, app.getSettings().scrollStep, 2), true);
      this.compactGroup = new ChoiceGroup("Компактный текст", 1, new String[]{"выключен", "включён"}, null);
      this.compactGroup.setSelectedIndex(app.getSettings().compactText?1:0, true);
      this.audioFormatGroup = new ChoiceGroup("Аудио формат", 1, new String[]{"MP3", "AAC (m4a)"}, null);
      // Both audio groups read the same combined audioFormat string, one looking at its prefix and
      // the other at the part after the colon.
      this.audioFormatGroup.setSelectedIndex(getAudioFormat(app.getSettings().audioFormat), true);
      this.audioBitrateGroup = new ChoiceGroup("Аудио, кбит/с", 1, new String[]{"32", "64", "96", "128", "320", "без сжатия"}, null);
      this.audioBitrateGroup.setSelectedIndex(getAudioBitrate(app.getSettings().audioFormat), true);
      this.audioModeGroup = new ChoiceGroup("Аудио режим", 1, new String[]{"потоково", "скачать", "скачать и играть"}, null);
      this.audioModeGroup.setSelectedIndex(modeIndex(app.getSettings().audioMode), true);
      this.videoModeGroup = new ChoiceGroup("Видео режим", 1, new String[]{"потоково", "скачать", "скачать и играть"}, null);
      this.videoModeGroup.setSelectedIndex(modeIndex(app.getSettings().videoMode), true);
      this.videoSizeGroup = new ChoiceGroup("Видео, размер", 1, new String[]{"128×96", "176×144", "352×288"}, null);
      this.videoSizeGroup.setSelectedIndex(getVideoSize(app.getSettings().videoFormat), true);
      this.videoBitrateGroup = new ChoiceGroup("Видео, кбит/с", 1, new String[]{"64", "96", "128", "160", "320"}, null);
      this.videoBitrateGroup.setSelectedIndex(getVideoBitrate(app.getSettings().videoFormat), true);
      this.saveLocationGroup = new ChoiceGroup("Куда сохранять", 1, new String[]{"авто (больше всего места)"}, null);
      // The automatic entry is added to the URL list before fillSaveLocations appends volumes,
      // keeping list position i aligned with choice index i.
      this.saveLocationUrls.addElement("");
      this.fillSaveLocations();
      this.saveInfoItem = new StringItem("Свободно", "");
      this.cacheLocationGroup = new ChoiceGroup("Кэш: где", 1, new String[]{"авто"}, null);
      this.cacheLocationUrls.addElement("");
      this.fillCacheLocations();
      // Rounds the stored kilobytes up to whole megabytes: 1500 KB shows as 2, 1024 KB as 1, and 0
      // stays 0.
      int cacheMb = (app.getSettings().cacheSizeKb + 1023) / 1024;
      // Constraint 2 allows numeric input only; with at most 6 characters the largest value,
      // 999999 MB, times 1024 is 1023998976 KB and still fits in an int.
      this.cacheSizeField = new TextField("Кэш, МБ", String.valueOf(cacheMb), 6, 2);
      this.cacheInfoItem = new StringItem("Кэш", "");
      this.audioCacheGroup = new ChoiceGroup("Кэш аудио", 1, new String[]{"выключено", "включено"}, null);
      this.audioCacheGroup.setSelectedIndex(app.getSettings().audioCache?1:0, true);
      this.videoCacheGroup = new ChoiceGroup("Кэш видео", 1, new String[]{"выключено", "включено"}, null);
      this.videoCacheGroup.setSelectedIndex(app.getSettings().videoCache?1:0, true);
      this.statusItem = new StringItem("Состояние", "");
      this.loggingGroup = new ChoiceGroup("Вести журнал", 1, new String[]{"Выключен", "Включён"}, null);
      this.loggingGroup.setSelectedIndex(app.getSettings().loggingEnabled?1:0, true);
      this.keyInfoItem = new StringItem("Ключ устройства", "");
      this.journalInfoItem = new StringItem("Журнал", "");
      // Each button is bound to an ITEM-type command (type 8), which commandAction(Command, Item)
      // dispatches on.
      this.showKeyItem = this.createButton("Показать ключ", this.showKeyCommand);
      this.newKeyItem = this.createButton("Новый ключ", this.newKeyCommand);
      this.sendLogsItem = this.createButton("Отправить логи за 3 дня", this.sendLogsCommand);
      this.clearLogsItem = this.createButton("Очистить локальные логи", this.clearLogsCommand);
      this.clearCacheItem = this.createButton("Очистить кэш", this.clearCacheItemCommand);
      // Type 4 is OK, type 1 is SCREEN with priorities 2 to 5 ordering the menu, and type 2 is
      // BACK; all of them are dispatched by commandAction(Command, Displayable).
      this.addCommand(this.saveCommand);
      this.addCommand(this.checkCommand);
      this.addCommand(this.pairCommand);
      this.addCommand(this.deleteCookiesCommand);
      this.addCommand(this.clearCacheCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      this.setItemStateListener(this);
      // Fills the form for the first category; updateStatus and the other info updates follow so
      // the shown texts reflect the loaded settings.
      this.rebuildItems();
      this.updateStatus();
      this.updateSaveInfo();
      this.updateCacheInfo();
   }

   // Image button with a rendered label that fires the given command
   private ImageItem createButton(String label, Command command) {
      // Layout 771 combines centre alignment with newline-before and newline-after, so every
      // button sits on its own row; the label doubles as alternative text.
      ImageItem item = new ImageItem(null, LabelImages.render(label, false), 771, label);
      item.setDefaultCommand(command);
      item.setItemCommandListener(this);
      return item;
   }

   // Shows only the items of the selected category
   private void rebuildItems() {
      // Set before deleteAll so that any state change raised while the form is emptied and
      // refilled is ignored by itemStateChanged.
      this.rebuilding = true;
      this.deleteAll();
      // The category selector is appended first in every branch so the user can always switch
      // categories.
      this.append(this.categoryGroup);
      int category = this.categoryGroup.getSelectedIndex();
      if(category == 0) {
         this.append(this.proxy1Field);
         this.append(this.key1Field);
         this.append(this.proxy2Field);
         this.append(this.key2Field);
         this.append(this.passField);
         this.append(this.statusItem);
      } else if(category == 1) {
         this.append(this.boardThumbsGroup);
         this.append(this.threadThumbsGroup);
         this.append(this.networkIndicatorGroup);
         this.append(this.pingGroup);
         this.append(this.postsGroup);
         this.append(this.threadsGroup);
         this.append(this.stepGroup);
         this.append(this.compactGroup);
      } else if(category == 2) {
         this.append(this.audioFormatGroup);
         this.append(this.audioBitrateGroup);
         this.append(this.audioModeGroup);
         this.append(this.videoModeGroup);
         this.append(this.videoSizeGroup);
         this.append(this.videoBitrateGroup);
      } else if(category == 3) {
         this.append(this.saveLocationGroup);
         this.append(this.saveInfoItem);
         this.append(this.cacheLocationGroup);
         this.append(this.cacheSizeField);
         this.append(this.cacheInfoItem);
         this.append(this.audioCacheGroup);
         this.append(this.videoCacheGroup);
         this.append(this.clearCacheItem);
      } else if(category == 4) {
         // Key text and journal text are recomputed each time their category is opened, since
         // registration state and log files can change between visits.
         this.updateKeyInfo();
         this.append(this.keyInfoItem);
         this.append(this.showKeyItem);
         this.append(this.newKeyItem);
      } else {
         this.updateJournalInfo();
         this.append(this.loggingGroup);
         this.append(this.journalInfoItem);
         this.append(this.sendLogsItem);
         this.append(this.clearLogsItem);
      }

      this.rebuilding = false;
   }

   public void itemStateChanged(Item item) {
      // Only three items react to changes; the other widgets are read when saving and need no
      // immediate update.
      if(!this.rebuilding) {
         if(item == this.categoryGroup) {
            this.rebuildItems();
         } else if(item == this.saveLocationGroup) {
            this.updateSaveInfo();
         } else if(item == this.cacheLocationGroup) {
            this.updateCacheInfo();
         }
      }

   }

   private void fillSaveLocations() {
      // Each volume adds one choice entry and one URL in the same order, so the lists stay
      // parallel.
      Vector volumes = FileStorage.listUserVolumes();

      for(int i = 0; i < volumes.size(); ++i) {
         StorageVolume v = (StorageVolume)volumes.elementAt(i);
         this.saveLocationGroup.append(v.describe(), null);
         this.saveLocationUrls.addElement(v.url);
      }

      String saved = this.app.getSettings().saveLocation;
      if(saved != null && saved.length() > 0) {
         // The search starts at 1 because index 0 is the automatic entry; an empty or unmatched
         // saved URL falls through to selecting automatic, for example when the saved card is no
         // longer listed.
         for(int i = 1; i < this.saveLocationUrls.size(); ++i) {
            if(saved.equals(this.saveLocationUrls.elementAt(i))) {
               this.saveLocationGroup.setSelectedIndex(i, true);
               return;
            }
         }
      }

      this.saveLocationGroup.setSelectedIndex(0, true);
   }

   private void updateSaveInfo() {
      // The selected URL, or the empty string for automatic, is passed on and FileStorage picks
      // the volume; a null result means no writable location was found and a hint is shown
      // instead.
      StorageVolume v = FileStorage.findWritableVolume(this.getSaveLocation());
      if(v == null) {
         this.saveInfoItem.setText("Нет памяти для записи (нужно разрешение на файлы).");
      } else {
         StringBuffer buffer = new StringBuffer();
         buffer.append(v.describe());
         // Shows the volume name followed by the media subfolder layout where saved files go.
         buffer.append("\nПапка: ").append(v.name).append("/ejmedia/{image,music,video}");
         this.saveInfoItem.setText(buffer.toString());
      }
   }

   private String getSaveLocation() {
      int index = this.saveLocationGroup.getSelectedIndex();
      // Index 0 (automatic) and any index outside the URL list both yield the empty string, which
      // the settings store as no fixed location.
      return index > 0 && index < this.saveLocationUrls.size()?(String)this.saveLocationUrls.elementAt(index):"";
   }

   /**
    * Same scheme as fillSaveLocations, but each label is the volume's display name plus its free
    * space; the saved cacheLocation is matched from index 1 and otherwise the automatic entry is
    * selected.
    */
   private void fillCacheLocations() {
      Vector volumes = FileStorage.listUserVolumes();

      for(int i = 0; i < volumes.size(); ++i) {
         StorageVolume v = (StorageVolume)volumes.elementAt(i);
         this.cacheLocationGroup.append(v.displayName() + " · " + FileStorage.formatSize(v.availableBytes), null);
         this.cacheLocationUrls.addElement(v.url);
      }

      String saved = this.app.getSettings().cacheLocation;
      if(saved != null && saved.length() > 0) {
         for(int i = 1; i < this.cacheLocationUrls.size(); ++i) {
            if(saved.equals(this.cacheLocationUrls.elementAt(i))) {
               this.cacheLocationGroup.setSelectedIndex(i, true);
               return;
            }
         }
      }

      this.cacheLocationGroup.setSelectedIndex(0, true);
   }

   private String getCacheLocation() {
      int index = this.cacheLocationGroup.getSelectedIndex();
      return index > 0 && index < this.cacheLocationUrls.size()?(String)this.cacheLocationUrls.elementAt(index):"";
   }

   private void updateCacheInfo() {
      // The field holds megabytes, so "3" becomes 3072 KB; text that does not parse counts as 0.
      int sizeKb = parseNumber(this.cacheSizeField.getString()) * 1024;
      StringBuffer buffer = new StringBuffer();
      // The current cache total comes from ImageCache2 in bytes and is shown in whole kilobytes,
      // rounded down.
      buffer.append("Сейчас в кэше: ").append(ImageCache2.getTotalBytes() / 1024).append(" КБ");
      StorageVolume v = FileStorage.findWritableVolume(this.getCacheLocation());
      if(v != null) {
         buffer.append("\nСвободно на носителе: ").append(FileStorage.formatSize(v.availableBytes));
      }

      if(sizeKb > 0 && sizeKb < 1024) {
         buffer.append("\nМеньше 1 МБ — только миниатюры.");
      }

      this.cacheInfoItem.setText(buffer.toString());
   }

   // Requested cache size in KB, limited by the free space on the chosen volume
   private int getCacheSizeKb() {
      int sizeKb = parseNumber(this.cacheSizeField.getString()) * 1024;
      StorageVolume v = FileStorage.findWritableVolume(this.getCacheLocation());
      // The request is clamped to the free space of the chosen volume only when that volume is
      // known and reports more than 0 bytes: asking for 100 MB (102400 KB) on a volume with
      // 50000000 bytes free yields 48828 KB; otherwise the requested value is returned unchanged.
      return v != null && v.availableBytes > 0L && sizeKb > v.availableBytes / 1024L?(int)(v.availableBytes / 1024L):sizeKb;
   }

   private static int parseNumber(String text) {
      try {
         // Surrounding spaces are trimmed first; empty, non-numeric or out-of-range text makes
         // parseInt throw, and the catch turns that into 0.
         return Integer.parseInt(text.trim());
      } catch (Exception e) {
         return 0;
      }
   }

   public void commandAction(Command command, Displayable displayable) {
      if(command == this.backCommand) {
         // Back stores the form as-is, without the proxy checks of validateAndSave, so leaving the
         // screen never loses edits.
         this.applySettings();
         if(this.previous != null) {
            this.app.setScreen(this.previous);
         } else {
            this.app.runBackgroundTask();
         }
      } else if(command == this.saveCommand) {
         if(this.validateAndSave()) {
            // After a successful save the request queue state is reset before confirming, so later
            // requests start from the new proxy settings.
            this.app.getRequestQueue().resetState();
            this.app.showInfo("Настройки", "Сохранено.", this);
            // The status text is refreshed after the info alert is requested so proxy presence and
            // capabilities reflect the saved values.
            this.updateStatus();
         }
      } else if(command == this.clearCacheCommand) {
         this.clearCache();
      } else if(command == this.checkCommand) {
         // The check runs only against saved settings; a failed validation has already shown its
         // error, so the method just returns.
         if(!this.validateAndSave()) {
            return;
         }

         this.app.getRequestQueue().resetState();
         // The proxy status task runs behind a waiting screen titled for the proxy check, and its
         // outcome is handed to the check handler bound to this form.
         this.app.runWaitingTask("Проверка прокси", new ProxyStatusTask(this), new ProxyCheckHandler(this));
      } else if(command == this.pairCommand) {
         if(this.validateAndSave()) {
            // Pairing opens the account screen only after the current values are validated and
            // stored.
            this.app.openAccount(this);
         }
      } else if(command == this.deleteCookiesCommand) {
         this.confirmDeleteCookies();
      }

   }

   // Stores the form values without validation
   private void applySettings() {
      // The old cache location, size and thumbnail-only flag are captured before the fields are
      // overwritten, so the comparison at the end can tell whether the caches must be reopened.
      String oldCacheLocation = this.app.getSettings().cacheLocation;
      int oldCacheSize = this.app.getSettings().cacheSizeKb;
      boolean oldThumbnailsOnly = this.app.getSettings().thumbnailsOnly;
      this.app.getSettings().proxy1Url = this.proxy1Field.getString().trim();
      this.app.getSettings().proxy1Key = this.key1Field.getString().trim().toLowerCase();
      this.app.getSettings().proxy2Url = this.proxy2Field.getString().trim();
      this.app.getSettings().proxy2Key = this.key2Field.getString().trim().toLowerCase();
      this.app.getSettings().ePass = this.passField.getString().trim();
      this.app.getSettings().boardThumbnails = this.boardThumbsGroup.getSelectedIndex() == 1;
      this.app.getSettings().threadThumbnails = this.threadThumbsGroup.getSelectedIndex() == 1;
      this.app.getSettings().networkIndicator = this.networkIndicatorGroup.getSelectedIndex() == 1;
      this.app.getSettings().keepAlivePing = this.pingGroup.getSelectedIndex() == 1;
      this.app.getSettings().loggingEnabled = this.loggingGroup.getSelectedIndex() == 1;
      // Called right after loggingEnabled is updated, so the app's logging state follows the new
      // choice.
      this.app.logStatus();
      this.app.getSettings().postsPerPage = value(POSTS_VALUES, this.postsGroup.getSelectedIndex(), 25);
      this.app.getSettings().threadsPerPage = value(THREADS_VALUES, this.threadsGroup.getSelectedIndex(), 15);
      this.app.getSettings().scrollStep = value(STEP_VALUES, this.stepGroup.getSelectedIndex(), 4);
      // Audio format and bitrate are two widgets but one stored string, combined by audioSetting.
      this.app.getSettings().audioFormat = audioSetting(this.audioFormatGroup.getSelectedIndex(), this.audioBitrateGroup.getSelectedIndex());
      // Mode indices 0 to 2 are stored as 1 to 3, the inverse of modeIndex.
      this.app.getSettings().audioMode = this.audioModeGroup.getSelectedIndex() + 1;
      this.app.getSettings().videoMode = this.videoModeGroup.getSelectedIndex() + 1;
      this.app.getSettings().videoFormat = getCacheSetting(this.videoSizeGroup.getSelectedIndex(), this.videoBitrateGroup.getSelectedIndex());
      this.app.getSettings().saveLocation = this.getSaveLocation();
      this.app.getSettings().cacheLocation = this.getCacheLocation();
      int cacheSize = this.getCacheSizeKb();
      this.app.getSettings().cacheSizeKb = cacheSize;
      // Any cache size below 1024 KB, including 0 from an empty field or a negative number,
      // switches the cache to thumbnails only.
      this.app.getSettings().thumbnailsOnly = cacheSize < 1024;
      this.app.getSettings().audioCache = this.audioCacheGroup.getSelectedIndex() == 1;
      this.app.getSettings().videoCache = this.videoCacheGroup.getSelectedIndex() == 1;
      this.app.getSettings().userConfigured = true;
      this.app.getSettings().compactText = this.compactGroup.getSelectedIndex() == 1;
      // Static UI flags are updated here as well, so screens that read UiUtils.dark and
      // TransferStatus.enabled pick up the change without reading the settings again.
      UiUtils.dark = this.app.getSettings().compactText;
      TransferStatus.enabled = this.app.getSettings().networkIndicator;
      // Settings are committed and persisted before the caches are reopened, so the caches are
      // initialised from the stored values.
      this.app.getSettings().commit();
      this.app.persistSettings();
      // Only a change of location, size or thumbnail-only mode triggers reopening; the three
      // caches are then reinitialised in order from the same settings object.
      if(!equalStrings(oldCacheLocation, this.app.getSettings().cacheLocation) || oldCacheSize != this.app.getSettings().cacheSizeKb || oldThumbnailsOnly != this.app.getSettings().thumbnailsOnly) {
         ImageCache2.open(this.app.getSettings());
         CacheManager.initFromSettings(this.app.getSettings());
         MediaCache.init(this.app.getSettings());
      }

   }

   private static boolean equalStrings(String first, String second) {
      // Null-aware comparison: two nulls are equal, and null never equals a non-null string.
      return first == null?second == null:first.equals(second);
   }

   private boolean validateAndSave() {
      String proxy1 = this.proxy1Field.getString().trim();
      String key1 = this.key1Field.getString().trim().toLowerCase();
      String proxy2 = this.proxy2Field.getString().trim();
      String key2 = this.key2Field.getString().trim().toLowerCase();
      // With a device key the first proxy may go without a shared key
      boolean deviceKeyOnly = this.app.getRequestQueue().getRegistration().isConfigured() && key1.length() == 0;
      // Rules are checked in order and stop at the first failure, each showing its own error and
      // returning false without changing any setting.
      if(proxy1.length() == 0 && proxy2.length() == 0) {
         this.app.showError("Настройки", "Укажи хотя бы один прокси.", this);
         return false;
      } else if(!deviceKeyOnly && (proxy1.length() == 0) != (key1.length() == 0)) {
         this.app.showError("Настройки", "Для прокси 1 нужны и адрес, и ключ.", this);
         return false;
      } else if((proxy2.length() == 0) != (key2.length() == 0)) {
         this.app.showError("Настройки", "Для прокси 2 нужны и адрес, и ключ.", this);
         return false;
      } else {
         try {
            // Constructing ProxyEndpoint is used purely as a check: its IllegalArgumentException
            // message is shown to the user as the error and the save is abandoned.
            if(proxy1.length() > 0 && !deviceKeyOnly) {
               new ProxyEndpoint(proxy1, key1);
            }

            if(proxy2.length() > 0) {
               new ProxyEndpoint(proxy2, key2);
            }
         } catch (IllegalArgumentException e) {
            this.app.showError("Настройки", e.getMessage(), this);
            return false;
         }

         // From here on the method performs the same store, commit, persist and cache-reopen
         // sequence as applySettings, using the already trimmed and lowercased proxy values.
         String oldCacheLocation = this.app.getSettings().cacheLocation;
         int oldCacheSize = this.app.getSettings().cacheSizeKb;
         boolean oldThumbnailsOnly = this.app.getSettings().thumbnailsOnly;
         this.app.getSettings().proxy1Url = proxy1;
         this.app.getSettings().proxy1Key = key1;
         this.app.getSettings().proxy2Url = proxy2;
         this.app.getSettings().proxy2Key = key2;
         this.app.getSettings().ePass = this.passField.getString().trim();
         this.app.getSettings().boardThumbnails = this.boardThumbsGroup.getSelectedIndex() == 1;
         this.app.getSettings().threadThumbnails = this.threadThumbsGroup.getSelectedIndex() == 1;
         this.app.getSettings().networkIndicator = this.networkIndicatorGroup.getSelectedIndex() == 1;
         this.app.getSettings().keepAlivePing = this.pingGroup.getSelectedIndex() == 1;
         this.app.getSettings().loggingEnabled = this.loggingGroup.getSelectedIndex() == 1;
         this.app.logStatus();
         // Unlike applySettings, the network indicator flag is pushed to TransferStatus before the
         // rest of the fields are stored; the end result is the same.
         TransferStatus.enabled = this.app.getSettings().networkIndicator;
         this.app.getSettings().postsPerPage = value(POSTS_VALUES, this.postsGroup.getSelectedIndex(), 25);
         this.app.getSettings().threadsPerPage = value(THREADS_VALUES, this.threadsGroup.getSelectedIndex(), 15);
         this.app.getSettings().scrollStep = value(STEP_VALUES, this.stepGroup.getSelectedIndex(), 4);
         this.app.getSettings().audioFormat = audioSetting(this.audioFormatGroup.getSelectedIndex(), this.audioBitrateGroup.getSelectedIndex());
         this.app.getSettings().audioMode = this.audioModeGroup.getSelectedIndex() + 1;
         this.app.getSettings().videoMode = this.videoModeGroup.getSelectedIndex() + 1;
         this.app.getSettings().videoFormat = getCacheSetting(this.videoSizeGroup.getSelectedIndex(), this.videoBitrateGroup.getSelectedIndex());
         this.app.getSettings().saveLocation = this.getSaveLocation();
         this.app.getSettings().cacheLocation = this.getCacheLocation();
         int cacheSize = this.getCacheSizeKb();
         this.app.getSettings().cacheSizeKb = cacheSize;
         this.app.getSettings().thumbnailsOnly = cacheSize < 1024;
         this.app.getSettings().audioCache = this.audioCacheGroup.getSelectedIndex() == 1;
         this.app.getSettings().videoCache = this.videoCacheGroup.getSelectedIndex() == 1;
         this.app.getSettings().userConfigured = true;
         this.app.getSettings().compactText = this.compactGroup.getSelectedIndex() == 1;
         UiUtils.dark = this.app.getSettings().compactText;
         this.app.getSettings().commit();
         this.app.persistSettings();
         if(!equalStrings(oldCacheLocation, this.app.getSettings().cacheLocation) || oldCacheSize != this.app.getSettings().cacheSizeKb || oldThumbnailsOnly != this.app.getSettings().thumbnailsOnly) {
            ImageCache2.open(this.app.getSettings());
            CacheManager.initFromSettings(this.app.getSettings());
            MediaCache.init(this.app.getSettings());
         }

         // The cache info is refreshed because the saved size may have been clamped to the free
         // space on the volume.
         this.updateCacheInfo();
         return true;
      }
   }

   private static int value(int[] values, int index, int fallback) {
      // Maps a list index to its stored value, for example index 3 in POSTS_VALUES gives 100; an
      // index outside the array, such as -1 when nothing is selected, gives the fallback.
      return index >= 0 && index < values.length?values[index]:fallback;
   }

   private static int intValue(int[] values, int value, int fallback) {
      // Reverse of value: finds the list index of a stored value, so 50 in THREADS_VALUES gives
      // index 3; a value not in the array, such as 30, gives the fallback index.
      for(int i = 0; i < values.length; ++i) {
         if(values[i] == value) {
            return i;
         }
      }

      return fallback;
   }

   // Modes are stored 1-based
   private static int modeIndex(int mode) {
      // Stored mode 1 becomes index 0 and 3 becomes 2; anything outside 1 to 3, such as 0 or 7,
      // selects the last option at index 2.
      int index = mode - 1;
      return index >= 0 && index <= 2?index:2;
   }

   private static int getAudioFormat(String setting) {
      // Only a setting starting with the m4a prefix selects the second format; null and every
      // other prefix select MP3.
      return setting != null && setting.startsWith("m4a:")?1:0;
   }

   private static int getAudioBitrate(String setting) {
      String bitrate = setting == null?"":setting;
      // Character 58 is the colon separating format from bitrate; without a colon the whole string
      // is compared as the bitrate.
      int colon = bitrate.indexOf(58);
      if(colon >= 0) {
         bitrate = bitrate.substring(colon + 1);
      }

      // For "m4a:128" the part after the colon is "128", which matches index 3; a null setting
      // becomes the empty string, matches nothing and returns 0, the 32 kbit/s entry.
      for(int i = 0; i < AUDIO_BITRATES.length; ++i) {
         if(AUDIO_BITRATES[i].equals(bitrate)) {
            return i;
         }
      }

      return 0;
   }

   // Audio setting has the form "format:bitrate"
   private static String audioSetting(int formatIndex, int bitrateIndex) {
      // An out-of-range bitrate index falls back to "32"; for example format index 1 with bitrate
      // index 5 produces "m4a:0", and format index 0 with 3 produces "mp3:128".
      String bitrate = bitrateIndex >= 0 && bitrateIndex < AUDIO_BITRATES.length?AUDIO_BITRATES[bitrateIndex]:"32";
      String format = formatIndex == 1?"m4a":"mp3";
      return format + ":" + bitrate;
   }

   private static int getVideoSize(String setting) {
      String text = setting == null?"":setting;

      for(int i = 0; i < VIDEO_SIZES.length; ++i) {
         // The size must be followed by a colon, so "176x144:96" selects index 1 while a bare
         // "176x144" matches nothing here.
         if(text.startsWith(VIDEO_SIZES[i] + ":")) {
            return i;
         }
      }

      // A stored 320x240 size, which has no entry of its own, is shown as the largest size at
      // index 2; any other unknown or null setting selects index 0.
      if(text.startsWith("320x240:")) {
         return 2;
      } else {
         return 0;
      }
   }

   private static int getVideoBitrate(String setting) {
      // Takes everything after the first colon, so "352x288:160" gives "160" and index 3; a null
      // setting or one without a colon compares the empty string and returns 0.
      int colon = setting == null?-1:setting.indexOf(58);
      String bitrate = colon >= 0?setting.substring(colon + 1):"";

      for(int i = 0; i < VIDEO_BITRATES.length; ++i) {
         if(VIDEO_BITRATES[i].equals(bitrate)) {
            return i;
         }
      }

      return 0;
   }

   // Video setting has the form "size:bitrate"
   private static String getCacheSetting(int sizeIndex, int bitrateIndex) {
      // Each out-of-range index falls back to the first entry, so indices 2 and 4 give
      // "352x288:320" while -1 and -1 give "128x96:64".
      String size = sizeIndex >= 0 && sizeIndex < VIDEO_SIZES.length?VIDEO_SIZES[sizeIndex]:VIDEO_SIZES[0];
      String bitrate = bitrateIndex >= 0 && bitrateIndex < VIDEO_BITRATES.length?VIDEO_BITRATES[bitrateIndex]:VIDEO_BITRATES[0];
      return size + ":" + bitrate;
   }

   private void confirmDeleteCookies() {
      Alert alert = new Alert("Куки", "Удалить все куки на телефоне?", null, AlertType.CONFIRMATION);
      // Timeout -2 keeps the alert up until the user picks a command; the yes command is passed to
      // the listener so it can tell the answers apart.
      alert.setTimeout(-2);
      Command yes = new Command("Да", 4, 1);
      Command no = new Command("Нет", 2, 2);
      alert.addCommand(yes);
      alert.addCommand(no);
      alert.setCommandListener(new CookieConfirmListener(this, yes));
      this.app.getDisplay().setCurrent(alert);
   }

   private void updateStatus() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Прокси 1: ").append(this.app.getSettings().hasProxy(0)?"есть":"нет");
      buffer.append("\nПрокси 2: ").append(this.app.getSettings().hasProxy(1)?"есть":"нет");
      // The queue's last proxy index is 0-based with negative meaning none yet, so it is shown as
      // a dash, or as 1 or 2.
      buffer.append("\nПоследний: ").append(this.app.getRequestQueue().lastProxyIndex() < 0?"—":String.valueOf(this.app.getRequestQueue().lastProxyIndex() + 1));
      buffer.append("\nКуки: ").append(this.app.getCookieJar().count());
      // A non-empty user agent in the settings is reported as coming from pairing; an empty one as
      // the default.
      buffer.append("\nUA: ").append(this.app.getSettings().userAgent.length() > 0?"из спаривания":"по умолчанию");
      buffer.append("\nВозможности 1: ").append(MainApp.describePermissions(this.app.getRequestQueue().getCapabilities(0)));
      buffer.append("\nВозможности 2: ").append(MainApp.describePermissions(this.app.getRequestQueue().getCapabilities(1)));
      this.statusItem.setText(buffer.toString());
   }

   public void commandAction(Command command, Item item) {
      if(command == this.clearCacheItemCommand) {
         this.clearCache();
      } else if(command == this.showKeyCommand) {
         // Each press flips between showing the key and its fingerprint, and the text is rebuilt
         // at once.
         this.keyVisible = !this.keyVisible;
         this.updateKeyInfo();
      } else if(command == this.newKeyCommand) {
         this.newKey();
      } else if(command == this.sendLogsCommand) {
         this.sendLogs();
      } else if(command == this.clearLogsCommand) {
         this.clearLogs();
      }

   }

   // Asks a yes/no question and runs the action on "yes"
   private void confirm(String title, String text, Runnable action) {
      Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
      // Like confirmDeleteCookies, the alert waits for a choice; the listener receives the yes
      // command and the action so the action runs only on that answer.
      alert.setTimeout(-2);
      Command yes = new Command("Да", 4, 1);
      Command no = new Command("Нет", 2, 2);
      alert.addCommand(yes);
      alert.addCommand(no);
      alert.setCommandListener(new ConfirmListener(this, yes, action));
      this.app.getDisplay().setCurrent(alert);
   }

   private void clearCache() {
      int count = CacheManager.count();
      // An empty cache gets a plain info message instead of a confirmation, so the task is never
      // started for nothing.
      if(count == 0) {
         this.app.showInfo("Кэш", "Кэш пуст.", this);
      } else {
         // The message includes the file count and total size from CacheManager; the task runs
         // only if the user confirms.
         this.confirm("Очистить кэш", "Удалить " + count + " файлов (" + FileStorage.formatSize(CacheManager.sizeBytes()) + ")? Это займёт время, будет виден прогресс.", new OpenUploaderTask(this));
      }
   }

   private void newKey() {
      ProxyRegistration registration = this.app.getRequestQueue().getRegistration();
      // A new key is offered only when registration is configured and the device has not been
      // rejected; both other cases just inform the user.
      if(!registration.isConfigured()) {
         this.app.showInfo("Ключ", "В этой сборке ключ устройства не используется.", this);
      } else if(registration.isDeviceRejected()) {
         this.app.showInfo("Ключ", "Этот прокси не умеет ключи устройства.", this);
      } else {
         this.confirm("Новый ключ", "Старый ключ перестанет работать. Продолжить?", new NewKeyTask(this, registration));
      }
   }

   private void updateKeyInfo() {
      ProxyRegistration registration = this.app.getRequestQueue().getRegistration();
      StringBuffer buffer = new StringBuffer();
      if(!registration.isConfigured()) {
         // Without a configured registration the text explains that the shared key from the
         // network category is used and no key details are shown.
         buffer.append("В этой сборке нет открытого ключа прокси, ключ устройства не используется: работает общий ключ из раздела «Сеть».");
         this.keyInfoItem.setText(buffer.toString());
      } else {
         buffer.append("Ключ шифрует весь обмен с прокси, чтобы на телефоне без HTTPS трафик нельзя было прочитать в сети. Он создаётся на телефоне и хранится только здесь. Прокси его знает, потому что расшифровывает запросы.\n");
         // A null record means no stored key yet; the device, key and age lines are then skipped
         // and only the status follows.
         KeyRecord record = registration.loadKey();
         if(record != null) {
            // Shows the first 4 bytes of the IV as 8 hex characters followed by an ellipsis.
            buffer.append("Устройство: ").append(tagText(record.iv, 4)).append("…\n");
            if(this.keyVisible) {
               buffer.append("Ключ: ").append(tagText(record.key, 16)).append('\n');
            } else {
               // When hidden, only the 4-hex-character fingerprint from sha8cHex is shown; when
               // visible, the first 16 bytes as 32 hex characters.
               buffer.append("Ключ: скрыт, отпечаток ").append(sha8cHex(record.key)).append('\n');
            }

            long serverTime = registration.getServerTime();
            // The stored record.expires value is cast to int before formatting.
            buffer.append("Создан: ").append(DateFormatter.formatTimestamp((int)record.expires)).append('\n');
            long timeLeft = registration.getKeyTimeLeft(serverTime);
            // Remaining seconds are turned into days rounding up: 90000 seconds gives 1 plus 1, so
            // 2 days, and 1 second gives 1 day; zero or less shows the message that replacement
            // happens at startup.
            buffer.append(timeLeft > 0L?"Замена через " + (timeLeft / 86400L + 1L) + " дн.\n":"Пора заменить, это произойдёт при запуске.\n");
         }

         buffer.append("Статус: ").append(registration.getStatusText());
         this.keyInfoItem.setText(buffer.toString());
      }
   }

   // Hex of at most the first byteCount bytes
   private static String tagText(byte[] data, int byteCount) {
      String hex = Hex.encode(data);
      // Each byte encodes to two hex characters, so the limit is byteCount times 2 characters;
      // shorter data is returned whole.
      return hex.length() > byteCount * 2?hex.substring(0, byteCount * 2):hex;
   }

   // Short SHA-256 fingerprint of the key
   private static String sha8cHex(byte[] data) {
      // Hashes the full key with SHA-256 into a 32-byte buffer and keeps only the first 2 bytes as
      // 4 hex characters.
      SHA256Digest digest = new SHA256Digest();
      digest.update(data, 0, data.length);
      byte[] hash = new byte[32];
      digest.doFinal(hash, 0);
      return tagText(hash, 2);
   }

   private void sendLogs() {
      Vector files = this.recentLogFiles();
      // An empty list from recentLogFiles shows a hint to enable logging instead of a
      // confirmation.
      if(files.size() == 0) {
         this.app.showInfo("Журнал", "Логов нет. Включите журнал и поработайте с приложением.", this);
      } else {
         long totalBytes = 0L;

         // Sizes of only the selected files are summed; the shown kilobytes are the total divided
         // by 1024 plus one, so 0 bytes shows 1 KB and 2048 bytes shows 3 KB.
         for(int i = 0; i < files.size(); ++i) {
            totalBytes += DiagLog.fileSize((String)files.elementAt(i));
         }

         this.confirm("Отправить логи", files.size() + " файл(а), " + (totalBytes / 1024L + 1L) + " КБ. В них нет куки, ключей и текстов постов. Отправить?", new SendLogsTask(this, files));
      }
   }

   // At most the first three log files
   private Vector recentLogFiles() {
      Vector files = DiagLog.listFiles();
      Vector result = new Vector();

      // Copies whichever files DiagLog.listFiles returns first, stopping at three or at the end of
      // a shorter list.
      for(int i = 0; i < files.size() && i < 3; ++i) {
         result.addElement(files.elementAt(i));
      }

      return result;
   }

   private void clearLogs() {
      // Deletion runs only after confirmation, through the clear task bound to this form.
      this.confirm("Очистить логи", "Удалить все сохранённые файлы журнала на телефоне?", new ClearLocalLogsTask(this));
   }

   private void updateJournalInfo() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Журнал помогает находить ошибки на разных телефонах. В нём нет куки, ключей и текстов постов, только действия, тайминги и ошибки. Отправляется только по вашей команде.\n");
      Vector files = DiagLog.listFiles();
      long totalBytes = 0L;

      // Unlike sendLogs this sums every log file, not only the first three; the same plus-one
      // kilobyte rounding is used.
      for(int i = 0; i < files.size(); ++i) {
         totalBytes += DiagLog.fileSize((String)files.elementAt(i));
      }

      buffer.append(files.size() == 0?"Файлов нет.":"Файлов: " + files.size() + ", " + (totalBytes / 1024L + 1L) + " КБ.");
      long sentAt = this.app.getSettings().logsSentAt;
      // A logsSentAt of 0 or less means logs have never been sent; any positive value is cast to
      // int and formatted as a timestamp.
      buffer.append("\nОтправлено: ").append(sentAt > 0L?DateFormatter.formatTimestamp((int)sentAt):"ещё не отправляли");
      this.journalInfoItem.setText(buffer.toString());
   }

   /**
    * These package-level static accessors let code outside the class that holds a form reach the
    * app and re-run the private status, key and journal updates.
    */
   static MainApp getApp(SettingsForm form) {
      return form.app;
   }

   static void refreshStatus(SettingsForm form) {
      form.updateStatus();
   }

   static void refreshKeyInfo(SettingsForm form) {
      form.updateKeyInfo();
   }

   static void refreshJournalInfo(SettingsForm form) {
      form.updateJournalInfo();
   }
}
