/*
 * Entry point for saving a post's attachments. show saves a single file directly, or offers a
 * SelectionList whose AttachmentSelector calls back into saveOne. saveOne picks the option codes
 * for the file's kind and runs SizeTask behind a waiting screen. SaveResultHandler then lists each
 * option with its size, and SaveChoiceHandler calls saveFile, which runs SaveTask and reports
 * through SavedHandler or SaveFailHandler. Option codes 0 and 1 mean the same thing in saveOne and
 * optionLabel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class AttachmentMenu {

    public static void show(MainApp app, Displayable parent, AccessState sourceBoard, Vector attachments, int visibleIndex) {
        // A null or empty list shows an error that returns to parent; exactly one file skips the
        // selection list.
        if (attachments == null || attachments.size() == 0) {
            app.showError("Сохранить", "В этом посте нет вложений.", parent);
        } else if (attachments.size() == 1) {
            saveOne(app, parent, sourceBoard, (FileInfo) attachments.elementAt(0));
        } else {
            String[] items = new String[attachments.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = describeItem((FileInfo) attachments.elementAt(i), i);
            }
            app.setScreen(new SelectionList(app, parent, "Что сохранить", items, new AttachmentSelector(app, parent, sourceBoard, attachments)));
        }
    }

    static void saveOne(MainApp app, Displayable parent, AccessState board, FileInfo file) {
        int[] options;
        // Kinds 0 and 1 offer codes 0 and 1; every other kind offers only 0. This array order
        // fixes the order of the sizes from SizeTask and of the menu rows, so a selected row index
        // maps back through it.
        if (file.kind == 0) options = new int[]{0, 1};
        else if (file.kind == 1) options = new int[]{0, 1};
        else options = new int[]{0};
        app.runWaitingTaskCallback("Готовлю файл", new SizeTask(options, app, board, file), new SaveResultHandler(options, app, file, parent, board), new SaveErrorHandler(app, parent));
    }

    static void saveFile(MainApp app, Displayable parent, AccessState board, FileInfo file, int option) {
        app.runWaitingTaskCallback("Сохраняю", new SaveTask(app, board, file, option), new SavedHandler(app, parent), new SaveFailHandler(app, parent));
    }

    /**
     * Kind 0 labels code 1 as the original. Kind 1 labels code 1 as uncompressed and anything else
     * with the configured audio format. Any other kind always describes the configured video
     * format.
     */
    static String optionLabel(MainApp app, FileInfo file, int option) {
        if (file.kind == 0) return option == 1 ? "Оригинал" : "Сжатое";
        if (file.kind == 1) return option == 1 ? "Без сжатия" : "Сжатое " + describeAudio(app.getSettings().audioFormat);
        return "Сжатое " + describeVideo(app.getSettings().videoFormat);
    }

    private static String describeAudio(String spec) {
        // A null spec becomes "mp3:32". With no colon, or a colon at index 0, the whole string is
        // the codec and the bitrate defaults to 64. For example, "m4a:0" gives AAC without
        // compression and "mp3:32" gives "MP3 32 кбит".
        String s = spec == null ? "mp3:32" : spec;
        int colon = s.indexOf(':');
        String codec = colon > 0 ? s.substring(0, colon) : s;
        String bitrate = colon > 0 ? s.substring(colon + 1) : "64";
        String label = "m4a".equals(codec) ? "AAC" : "MP3";
        if ("0".equals(bitrate)) return label + " без сжатия";
        return label + " " + bitrate + " кбит";
    }

    private static String describeVideo(String spec) {
        // Parsed like describeAudio: "128x96:64" becomes "128×96, 64 кбит", and without a colon
        // the bitrate defaults to 128.
        String s = spec == null ? "128x96:64" : spec;
        int colon = s.indexOf(':');
        String size = colon > 0 ? s.substring(0, colon) : s;
        String bitrate = colon > 0 ? s.substring(colon + 1) : "128";
        String label = size.replace('x', '×');
        return label + ", " + bitrate + " кбит";
    }

    /**
     * Labels are 1-based. Kinds 1 and 2 use the title or "#n", and any other kind gives "Картинка
     * n", so index 0 becomes "Картинка 1".
     */
    private static String describeItem(FileInfo file, int index) {
        if (file.kind == 1) {
            return "Аудио: " + itemTitle(file, index);
        } else if (file.kind == 2) {
            return "Видео: " + itemTitle(file, index);
        } else {
            return "Картинка " + (index + 1);
        }
    }

    private static String itemTitle(FileInfo file, int index) {
        if (file.title != null && file.title.length() > 0) return file.title;
        return "#" + (index + 1);
    }
}
