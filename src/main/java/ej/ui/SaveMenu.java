/*
 * Lets the user save one attachment of a post in up to three steps: choose the attachment (skipped
 * when there is only one), choose a variant labelled with its size, then save it. The sizes and
 * the save itself each run through app.runTask, with one callback for the result and one for
 * failure. The variants chosen in variants() are captured by both callbacks, so the menu items and
 * the chosen index stay aligned with that array. Every error, and the final confirmation, returns
 * to the `back` screen.
 */
package ej.ui;

import ej.App;
import ej.io.AttachmentSaver;
import ej.io.Storage;
import ej.io.Storage.Root;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.net.ProxyException;
import ej.util.Progress;
import ej.util.TaskBody;
import ej.util.TaskDone;
import ej.util.TaskFail;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Save a post attachment to the chosen storage root. When there's more than
 * one attachment to choose from, list them first.
 */
public final class SaveMenu {
    private SaveMenu() {}

    public static void open(final App app, final Displayable back, final Board board,
                            final Vector images, int index) {
        // A null or empty list only shows an error that leads back to `back`; no menu is built.
        if (images == null || images.size() == 0) {
            app.showError("Сохранить",
                    "В этом посте нет вложений.", back);
            return;
        }
        if (images.size() == 1) {
            variants(app, back, board, (ImageMeta) images.elementAt(0));
            return;
        }
        // titles[i] describes images.elementAt(i), so the listener's choice index selects the same
        // attachment directly.
        String[] titles = new String[images.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = label((ImageMeta) images.elementAt(i), i);
        }
        app.show(new ChoiceMenu(app, back, "Что сохранить", titles,
                new ChoiceMenu.Listener() {
                    public void chosen(int choice) {
                        variants(app, back, board,
                                (ImageMeta) images.elementAt(choice));
                    }
                }));
    }

    /** Second step: pick the variant to save (sizes are fetched first). */
    private static void variants(final App app, final Displayable back,
                                 final Board board, final ImageMeta meta) {
        // Kinds 0 and 1 offer the compressed and original variants, and any other kind offers only
        // the compressed one. This array's order fixes the order of both the size requests and the
        // menu items.
        final int[] variants;
        if (meta.kind == 0) {
            variants = new int[] { AttachmentSaver.COMPRESSED, AttachmentSaver.ORIGINAL };
        } else if (meta.kind == 1) {
            variants = new int[] { AttachmentSaver.COMPRESSED, AttachmentSaver.ORIGINAL };
        } else {
            variants = new int[] { AttachmentSaver.COMPRESSED };
        }
        // The task body returns an int array holding one total size per variant, in variants
        // order, and done() receives that array as its result.
        app.runTask("Готовлю файл", new TaskBody() {
            public Object run() throws ProxyException {
                int[] sizes = new int[variants.length];
                for (int i = 0; i < variants.length; i++) {
                    Progress.check();
                    sizes[i] = AttachmentSaver.info(
                            app.proxy(), board.code, meta,
                            variants[i], app.settings()).total;
                }
                return sizes;
            }
        }, new TaskDone() {
            public void done(Object result) {
                // sizes[i] belongs to variants[i], so for kind 0 the menu reads as two lines:
                // "Сжатое — size" and "Оригинал — size".
                int[] sizes = (int[]) result;
                String[] items = new String[variants.length];
                for (int i = 0; i < variants.length; i++) {
                    items[i] = variantLabel(app, meta, variants[i])
                            + " — " + Storage.size(sizes[i]);
                }
                // Name the destination in the title when a storage root is available.
                Root root = Storage.pickFor(
                        AttachmentSaver.rootFolder(meta.kind),
                        app.settings().storageRoot);
                // When pickFor finds no root, the title carries no destination.
                String title = root == null
                        ? "Сохранить"
                        : "Сохранить: " + root.describe();
                app.show(new ChoiceMenu(app, back, title,
                        items, new ChoiceMenu.Listener() {
                            public void chosen(int choice) {
                                // The choice indexes items, which was built in variants order, so
                                // variants[choice] is the variant the user picked.
                                save(app, back, board, meta, variants[choice]);
                            }
                        }));
            }
        }, new TaskFail() {
            public void failed(Exception e) {
                app.showError("Сохранить", app.friendly(e), back);
            }
        });
    }

    private static void save(final App app, final Displayable back,
                             final Board board, final ImageMeta meta,
                             final int variant) {
        app.runTask("Сохраняю", new TaskBody() {
            public Object run() {
                return AttachmentSaver.save(app.proxy(), app.settings(),
                        board.code, meta, variant);
            }
        }, new TaskDone() {
            public void done(Object result) {
                // The task result is the saved path, which is shown through Storage.displayName
                // before returning to `back`.
                String path = (String) result;
                app.alertThen("Сохранено", Storage.displayName(path), back);
            }
        }, new TaskFail() {
            public void failed(Exception e) {
                app.showError("Не сохранено", app.friendly(e), back);
            }
        });
    }

    /**
     * Kind 0 gives Оригинал/Сжатое, and kind 1 describes the compressed variant from the audio
     * preset. Every other kind is described from the video preset.
     */
    private static String variantLabel(App app, ImageMeta meta, int variant) {
        if (meta.kind == 0) {
            return variant == AttachmentSaver.ORIGINAL ? "Оригинал" : "Сжатое";
        }
        if (meta.kind == 1) {
            return variant == AttachmentSaver.ORIGINAL
                    ? "Без сжатия"
                    : "Сжатое " + audioLabel(app.settings().audioPreset);
        }
        return "Сжатое " + videoLabel(app.settings().videoPreset);
    }

    /**
     * The preset is read as "codec:bitrate". Null becomes "mp3:32", giving "MP3 32 кбит", while
     * "m4a:0" gives "AAC без сжатия". Without a colon, "m4a" falls back to 64 and gives "AAC 64
     * кбит". Any codec other than m4a is labelled MP3.
     */
    private static String audioLabel(String preset) {
        String value = preset == null ? "mp3:32" : preset;
        int colon = value.indexOf(':');
        String codec = colon > 0 ? value.substring(0, colon) : value;
        String bitrate = colon > 0 ? value.substring(colon + 1) : "64";
        String name = "m4a".equals(codec) ? "AAC" : "MP3";
        if ("0".equals(bitrate)) {
            return name + " без сжатия";
        }
        return name + " " + bitrate + " кбит";
    }

    /**
     * Null becomes "128x96:64", giving "128×96, 64 кбит". Without a colon, "176x144" falls back to
     * 128 and gives "176×144, 128 кбит".
     */
    private static String videoLabel(String preset) {
        String value = preset == null ? "128x96:64" : preset;
        int colon = value.indexOf(':');
        String size = colon > 0 ? value.substring(0, colon) : value;
        String bitrate = colon > 0 ? value.substring(colon + 1) : "128";
        String px = size.replace('x', '×');
        return px + ", " + bitrate + " кбит";
    }

    /**
     * Audio and video entries use their file name, and every other kind is numbered from one, so
     * index 0 reads "Картинка 1".
     */
    private static String label(ImageMeta meta, int index) {
        if (meta.kind == 1) {
            return "Аудио: " + name(meta, index);
        }
        if (meta.kind == 2) {
            return "Видео: " + name(meta, index);
        }
        return "Картинка " + (index + 1);
    }

    private static String name(ImageMeta meta, int index) {
        // A null or empty filename gives a 1-based number instead, so index 2 becomes "#3".
        if (meta.filename == null || meta.filename.length() <= 0) {
            return "#" + (index + 1);
        }
        return meta.filename;
    }
}
