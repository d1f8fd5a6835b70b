package ej.ui;

import ej.App;
import ej.diag.PhoneLog;
import ej.io.PhotoUpload;
import ej.model.Board;
import ej.model.UploadResult;
import ej.net.ProxyException;
import ej.protocol.Protocol;
import ej.util.Progress;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Форма нового поста (тред или ответ).
 */
public final class PostForm extends Form
        implements CaptchaTicketListener, FileBrowserCanvas.Listener, CommandListener, ItemCommandListener {

    final App navigator;
    final Board board;
    final int threadId;
    private final int replyToNumber;
    /** Текст поста для цитирования (если пуст — пункт «Цитата» не показывается). */
    private final String quoteText;
    private final Displayable returnTo;

    private final TextField nameField;
    private final TextField subjectField;
    private final TextField emailField;
    private final ImageItem messageItem;
    private final ImageItem sendItem;
    private final ImageItem attachItem;
    private final StringItem modeItem;

    private final Command sendCommand = new Command("Отправить", Command.OK, 1);
    private final Command messageCommand = new Command("Сообщение", Command.SCREEN, 2);
    private final Command fileCommand = new Command("Файл", Command.SCREEN, 4);
    private final Command quoteCommand = new Command("Цитата", Command.SCREEN, 3);
    private final Command sageCommand = new Command("Sage", Command.SCREEN, 5);
    private final Command backCommand = new Command("Назад", Command.BACK, 6);
    /** Кнопка «Изменить» в строке сообщения — открывает редактор. */
    private final Command editCommand = new Command("Изменить", Command.ITEM, 1);
    /** Команда кнопки «Отправить пост». */
    private final Command sendItemCommand = new Command("Отправить", Command.ITEM, 1);
    /** Кнопка «Выбрать файл» в строке вложения. */
    private final Command attachCommand = new Command("Выбрать файл", Command.ITEM, 1);

    /**
     * Shared with QuoteInserter and BodyTextListener, which append to or replace it. Call
     * updateMessagePreview after every change so the message row matches the text.
     */
    String body = "";
    private String captcha = "";
    private String attachPath = "";
    private String attachName = "";
    private int attachSize;
    /**
     * Set on the first pass check, so handleError tries it at most once per form. It is never
     * reset, so the same rejection a second time goes straight to the passcode screen.
     */
    private boolean passTried;

    public PostForm(App navigator, Board board, int threadId,
                     Displayable returnTo, int replyToNumber, String quoteText) {
        // A threadId of 0 starts a new thread. Any other value is the thread being answered.
        super(threadId == 0
                ? "/" + board.code + "/ — новый тред"
                : "Ответ в #" + threadId);
        this.navigator = navigator;
        this.board = board;
        this.threadId = threadId;
        this.replyToNumber = replyToNumber;
        // Null becomes empty so later length checks need no null test. An empty quote text hides
        // the quote command.
        this.quoteText = quoteText == null ? "" : quoteText;
        this.returnTo = returnTo;

        // Prefills a reply link. For example, 123 gives ">>123" and a newline. Zero or a negative
        // number leaves the body empty.
        if (replyToNumber > 0) {
            body = ">>" + replyToNumber + "\n";
        }

        nameField = new TextField("Имя", "", 64, TextField.ANY);
        subjectField = new TextField("Тема", "", 200, TextField.ANY);
        emailField = new TextField("Почта (sage)", "", 100, TextField.ANY);
        // Строка сообщения — ImageItem (как кнопка), по нажатию открывает редактор.
        messageItem = new ImageItem(null, Buttons.render("Сообщение: (пусто)", false),
                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
                "Сообщение");
        messageItem.setDefaultCommand(editCommand);
        messageItem.setItemCommandListener(this);
        // Кнопка отправки — баннерный ImageItem по центру формы.
        sendItem = new ImageItem(null, Buttons.render("Отправить пост", true),
                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
                "Отправить");
        sendItem.setDefaultCommand(sendItemCommand);
        sendItem.setItemCommandListener(this);
        // Строка «Вложение: …» — ImageItem: tap = «Выбрать файл», по центру под строкой сообщения.
        attachItem = new ImageItem(null, Buttons.render("Вложение: не выбран", false),
                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
                "Вложение");
        attachItem.setDefaultCommand(attachCommand);
        attachItem.setItemCommandListener(this);
        // toggleSage rebuilds this same string with a sage suffix, so keep both in step.
        modeItem = new StringItem("Режим", board.modeLabel()
                + (board.captchaEnabled() ? " · капча" : ""));

        append(nameField);
        append(subjectField);
        append(emailField);
        append(messageItem);
        append(attachItem);
        append(modeItem);
        // sendItem must stay last, because picked inserts previews before the last item.
        append(sendItem);

        addCommand(sendCommand);
        addCommand(messageCommand);
        if (this.quoteText.length() > 0) addCommand(quoteCommand);
        addCommand(fileCommand);
        addCommand(sageCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // Renders the prefilled reply link, if any, into the message row.
        updateMessagePreview();
    }

    public void commandAction(Command c, Item item) {
        if (c == editCommand) openEditor();
        else if (c == sendItemCommand) submit();
        else if (c == attachCommand) chooseFile();
    }

    /** Окно цитирования: первый OK отмечает начало выделения, второй —
     *  добавляет выделенный текст в тело ответа. */
    private void openQuote() {
        navigator.show(new QuoteSelectCanvas(navigator, this, quoteText, new QuoteInserter(this)));
    }

    /** Открывает редактор текста сообщения. */
    private void openEditor() {
        // Editor limit is board.maxBody when positive, else 20000, then capped at 8000. A limit of
        // 15000 gives 8000, 5000 gives 5000, and 0 gives 8000.
        int max = board.maxBody > 0 ? board.maxBody : 20000;
        if (max > 8000) max = 8000;
        navigator.show(new TextEditor(navigator, this, "Сообщение", body, max,
                new BodyTextListener(this), true));
    }

    /** Обновляет подпись ImageItem-сообщения кратким превью текста. */
    void updateMessagePreview() {
        String preview = body.length() == 0 ? "(пусто)" : body;
        // Long bodies show their first 40 characters plus an ellipsis. A 100-character body shows
        // only the first 40.
        if (preview.length() > 40) preview = preview.substring(0, 40) + "…";
        // Убираем переводы строк из превью.
        preview = preview.replace('\n', ' ');
        messageItem.setImage(Buttons.render("Сообщение: " + preview, false));
    }

    void submit() {
        // The trimmed text is both length-checked and sent.
        String text = body.trim();
        // Диагностика — только наличие признаков разметки, не содержимое.
        PhoneLog.note("body", "len=" + text.length()
                + " gt=" + (text.indexOf('>') >= 0)
                + " bold=" + (text.indexOf("**") >= 0)
                + " pct=" + (text.indexOf("%%") >= 0));
        // Minimum length is board.minBody when positive, else 1, so an empty or all-blank body is
        // always refused.
        int minSize = board.minBody > 0 ? board.minBody : 1;
        if (text.length() < minSize) {
            navigator.showError("Пост",
                    "Слишком короткий текст (минимум " + minSize + ").", this);
            return;
        }
        final String message = text;
        final String name = nameField.getString().trim();
        final String subject = subjectField.getString().trim();
        final String email = emailField.getString().trim();
        // Every value is read here on the UI thread before the background task starts.
        final String captchaInput = captcha;
        // An attachment counts only once picked has set a non-empty path.
        final boolean hasFile = attachPath.length() > 0;

        navigator.runTask(hasFile ? "Отправляю файл и пост" : "Отправляю пост",
                new PostLoader(this, hasFile, name, subject, message, email, captchaInput),
                new PostSentListener(this),
                new PostErrorListener(this));
    }

    /** Загружает файл вложения частями (с показом прогресса) и возвращает присвоенное сервером имя. */
    String upload() {
        // Needs attachPath and attachName set by picked.
        PhotoUpload reader = new PhotoUpload(attachPath);
        try {
            int size = reader.size();
            String ext = getExtension(attachName);
            String sid = navigator.proxy().uploadBegin(board.code, threadId, size, ext);
            Progress.begin("Отправлено", size);
            // Sends 32 KB chunks. A shorter final read is copied into an array of exact size so
            // only the bytes read are sent. A 70000-byte file goes as 32768, 32768 and 4464 bytes.
            byte[] chunk = new byte[32 * 1024];
            int sent = 0;
            while (true) {
                int read = reader.readChunk(chunk);
                if (read < 0) break;
                byte[] portion = chunk;
                if (read != chunk.length) {
                    portion = new byte[read];
                    System.arraycopy(chunk, 0, portion, 0, read);
                }
                // uploadChunk's return value becomes the offset passed with the next chunk.
                sent = navigator.proxy().uploadChunk(sid, sent, portion);
                Progress.done = sent;
                // Cancellation is checked once per chunk, after progress is updated.
                Progress.check();
            }
            UploadResult info = navigator.proxy().uploadEnd(sid);
            Progress.end();
            return info.id;
        } finally {
            Progress.end();
            reader.close();
        }
    }

    Displayable getReturnDisplayable() {
        // A ThreadCanvas may supply its own displayable. Otherwise, or when it gives null,
        // returnTo itself is used.
        if (returnTo instanceof ThreadCanvas) {
            Displayable displayable = ((ThreadCanvas) returnTo).backScreen();
            if (displayable != null) {
                return displayable;
            }
        }
        return returnTo;
    }

    /**
     * Lower-cased and including the dot, at most 6 characters. "Photo.PNG" gives ".png" and
     * "a.tar.gz" gives ".gz". "file.", "noext" and "x.verylong" all fall back to ".jpg".
     */
    private static String getExtension(String name) {
        String s = name == null ? "" : name.toLowerCase();
        int dot = s.lastIndexOf('.');
        if (dot >= 0 && dot < s.length() - 1) {
            String ext = s.substring(dot);
            if (ext.length() <= 6) return ext;
        }
        return ".jpg";
    }

    void handleError(Exception e) {
        if (e instanceof ProxyException) {
            ProxyException pe = (ProxyException) e;
            if (pe.status == Protocol.ST_NEED_PASSCODE) {
                // Проверку Е-пропуска пробуем один раз и только если он задан в настройках.
                if (!passTried && navigator.settings().epass.length() > 0) {
                    passTried = true;
                    navigator.runTask("Е-пропуск", new CaptchaSupplier(this),
                            new SageConfirmListener(this), new SageDeclineListener(this));
                    return;
                }
                navigator.openPasscode(this);
                return;
            }
            // This form is passed as the callback, so a later captchaTicket call brings the user back
            // here.
            if (pe.status == Protocol.ST_NEED_CAPTCHA) {
                navigator.openCaptcha(this, board, threadId, this);
                return;
            }
        }
        // Any other failure keeps the form and its input, so the user can retry.
        navigator.showError("Пост не отправлен", navigator.friendly(e), this);
    }

    public void captchaTicket(String value) {
        // The value is only stored. It goes out with the next submit, which the user must start.
        captcha = value == null ? "" : value;
        navigator.show(this);
    }

    /** Открывает файловый браузер для выбора вложения. */
    private void chooseFile() {
        try {
            // Probes for the JSR-75 file API by class name. Throwable is caught so that both a
            // missing class and a linkage error count as no file access.
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
        } catch (Throwable t) {
            navigator.showError("Файл", "На этом телефоне нет доступа к файлам (JSR-75).", this);
            return;
        }
        navigator.show(new FileBrowserCanvas(navigator, this, this));
    }

    /** Колбэк файлового браузера: путь к файлу, имя, размер, превью. */
    public void picked(String path, String name, int size, Image preview) {
        attachPath = path;
        attachName = name;
        attachSize = size;
        // Size uses integer division: 1500 bytes shows 1 KB, and anything under 1024 shows 0 KB.
        attachItem.setImage(Buttons.render(
                "Вложение: " + name + " (" + (size / 1024) + " КБ)", false));

        // Превью вставляем в форму перед последним элементом.
        if (preview != null) {
            // Inserts before sendItem. Earlier previews are not removed, so each choice adds
            // another.
            int idx = size() - 1;
            if (idx < 0) idx = 0;
            insert(idx, new ImageItem(null, preview, ImageItem.LAYOUT_CENTER, name));
        }
    }

    // ---- команды ----

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // With no screen to return to, falls back to the board list.
            if (returnTo != null) navigator.show(returnTo);
            else navigator.openBoards();
        } else if (c == sendCommand) {
            submit();
        } else if (c == messageCommand) {
            openEditor();
        } else if (c == quoteCommand) {
            openQuote();
        } else if (c == fileCommand) {
            chooseFile();
        } else if (c == sageCommand) {
            toggleSage();
        }
    }

    /** Переключает sage прямо в поле «Почта», без модальных диалогов. */
    private void toggleSage() {
        // Only an exact "sage" (ignoring spaces) is cleared. Any other text is replaced by "sage".
        if ("sage".equals(emailField.getString().trim())) {
            emailField.setString("");
        } else {
            emailField.setString("sage");
        }
        modeItem.setText(board.modeLabel()
                + (board.captchaEnabled() ? " · капча" : "")
                + ("sage".equals(emailField.getString().trim()) ? " · sage" : ""));
    }
}
