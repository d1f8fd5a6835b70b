/*
 * A full-screen canvas that shows one image at a time from a list of FileInfo items. loadImage
 * first looks in ImageCache, and failing that shows a cached thumbnail as a placeholder and hands
 * an ImageFetchTask to the app. The callbacks then write image, placeholder, message and loading
 * back into this canvas and repaint. Keys change zoom between 1 and 4, pan while zoomed, or step
 * through the items with wrap-around. paint chooses between a message, the placeholder, the fitted
 * image and drawZoomed, all sharing the zoom, pan and index state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListTask extends Canvas implements CommandListener {
    final MainApp app;
	private final Displayable displayable;
    final AccessState access;
    /**
     * This is the canvas's own copy of the caller's elements, so adding to or removing from the
     * caller's vector later does not change navigation.
     */
    private final Vector items = new Vector();
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 20);
    private final Command saveCommand = new Command("Сохранить", Command.SCREEN, 2);
    private final Command backCommand = new Command("Назад", Command.BACK, 1);
    private int index;
    // Zoom and pan
    private int zoom = 1;   // 1 = fit, up to 4
    private int panX, panY; // top-left of visible window in source image coordinates
    /**
     * These four fields are also written by ImageLoadCallback and ImageErrorCallback, which then
     * repaint.
     */
    Image image;
    Image placeholder;
    String message;
    boolean loading;

    public ListTask(MainApp app, Displayable displayable, AccessState access,
                          Vector itemsFromList, int startIndex) {
        this.app = app;
		this.displayable = displayable;
        this.access = access;
        if (itemsFromList != null) {
            for (int i = 0; i < itemsFromList.size(); i++) {
                items.addElement(itemsFromList.elementAt(i));
            }
        }
        this.index = startIndex;
        // With an empty list the index ends at 0, where currentItem returns null and loadImage
        // shows the no-data message.
        clampIndex();
        addCommand(saveCommand);
        addCommand(settingsCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void loadImage() {
        FileInfo info = currentItem();
        if (info == null || info.folder == null || info.folder.length() == 0
                || info.name == null || info.name.length() == 0) {
            message = "В посте нет данных картинки.";
            repaint();
            return;
        }

        // State is cleared before the cache lookup so the previous item's picture or error is not
        // painted while this one loads.
        loading = true;
        image = null;
        placeholder = null;
        message = null;
        final String folder = info.folder;
        final String name = info.name;

        final int sizeClass = sizeClass();
        // The key includes the size name, so each screen-width variant of the same file is cached
        // separately.
        final String cacheKey = ImageCache.buildCacheKey(access.label, folder, name,
                sizeName(sizeClass));
        final String imageUrlForDebug = ImageCache.buildUrl(access.label, folder, name);
        Image cached = ImageCache.getImage(cacheKey, imageUrlForDebug);
        if (cached != null) {
            loading = false;
            image = cached;
            repaint();
            return;
        }

        // The placeholder comes only from the cache under the "t56" key; no fetch is started for
        // it, so it may be null.
        placeholder = ImageCache.getImage(ImageCache.buildCacheKey(access.label, folder, name, "t56"),
                imageUrlForDebug);
        repaint();

        app.runWaitingTaskCallback(
                "Загрузка картинки",
                new ImageFetchTask(this, cacheKey, imageUrlForDebug, folder, name, sizeClass),
                new ImageLoadCallback(this, cacheKey),
                new ImageErrorCallback(this)
        );
    }

    /**
     * The size class follows screen width; for example, a width of 200 is at least 168 but under
     * 232, so it returns 5, which sizeName maps to "full176".
     */
    private static int sizeClass() {
        if (UiUtils.screenWidth >= 232) return 1; // large 240
        if (UiUtils.screenWidth >= 168) return 5; // medium 176
        return 6;                                 // small 128
    }

    private static String sizeName(int size) {
        if (size == 5) return "full176";
        if (size == 6) return "full128";
        return "full240";
    }

    private FileInfo currentItem() {
        if (index < 0 || index >= items.size()) return null;
        return (FileInfo) items.elementAt(index);
    }

    private void clampIndex() {
        if (index < 0) index = 0;
        // The second check in this method turns an index past the end into the last item; the
        // third check catches an empty list, where size minus one is -1.
        if (index >= items.size()) index = items.size() - 1;
        if (index < 0) index = 0;
    }

    /**
     * With fewer than two items this does nothing; otherwise it wraps around, so with 3 items
     * index 2 plus 1 becomes 0 and index 0 minus 1 becomes 2, and zoom is reset before the new
     * image loads.
     */
    private void step(int delta) {
        if (items.size() < 2) return;
        index += delta;
        resetPan();
        if (index < 0) index = items.size() - 1;
        if (index >= items.size()) index = 0;
        loadImage();
    }

    private void resetPan() {
        zoom = 1;
        panX = 0;
        panY = 0;
    }

    /**
     * The zoom is clamped to 1..4 and ignored when no image is loaded, and any actual change moves
     * the view back to the top-left corner.
     */
    private void setZoom(int newZoom) {
        if (image == null) return;
        if (newZoom < 1) newZoom = 1;
        if (newZoom > 4) newZoom = 4;
        if (newZoom == zoom) return;
        zoom = newZoom;
        panX = 0;
        panY = 0;
        repaint();
    }

    /**
     * Pan is bounded so the visible window stays inside the image: at width 240 and zoom 2 the
     * window is 120 source pixels, so a 300-pixel-wide image allows panX up to 180, and an image
     * narrower than the window pins it at 0.
     */
    private void pan(int dx, int dy) {
        if (image == null || zoom <= 1) return;
        int viewW = getWidth() / zoom;
        int viewH = contentHeight() / zoom;
        int maxX = image.getWidth() - viewW;
        int maxY = image.getHeight() - viewH;
        panX += dx;
        panY += dy;
        if (panX < 0) panX = 0;
        if (panY < 0) panY = 0;
        if (panX > maxX) panX = maxX > 0 ? maxX : 0;
        if (panY > maxY) panY = maxY > 0 ? maxY : 0;
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // Repeats are handled only while zoomed, so holding a direction at fit zoom does not flip
        // rapidly through the items.
        if (zoom <= 1) return;
        if (KeyRepeatPolicy.shouldRepeat(this, keyCode)) keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        IdleWatchdog.touch();
        int action = 0;
        try {
            // action stays 0 when the code has no game action, leaving only the digit-key checks
            // able to match.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        if (keyCode == KEY_STAR) {
            setZoom(zoom - 1);
        } else {
            // The character '#' has the same value as KEY_POUND, so this is the pound key.
            if (keyCode == '#') {
                setZoom(zoom + 1);
            } else if (action == LEFT || keyCode == KEY_NUM0 + 4) {
                if (zoom > 1) {
                    pan(-panStepX(), 0);
                } else {
                    step(-1);
                }
            } else if (action == RIGHT || keyCode == KEY_NUM0 + 6) {
                if (zoom > 1) {
                    pan(panStepX(), 0);
                } else if (items.size() > 1) {
                    step(1);
                }
            } else if (action == UP || keyCode == KEY_NUM0 + 2) {
                // Up and down always call pan, which ignores them at fit zoom.
                pan(0, -panStepY());
            } else if (action == DOWN || keyCode == KEY_NUM0 + 8) {
                pan(0, panStepY());
            }
        }
    }

    /**
     * Each pan step is a fifth of the visible source width, with a minimum of 8; for example, 240
     * pixels at zoom 2 gives 24 and at zoom 4 gives 12.
     */
    private int panStepX() {
        int s = getWidth() / zoom / 5;
        return s > 8 ? s : 8;
    }

    private int panStepY() {
        int s = contentHeight() / zoom / 5;
        return s > 8 ? s : 8;
    }

    /**
     * Back first leaves zoom, and only at fit zoom does it leave the viewer, returning to the
     * given screen or, when that is null, calling runBackgroundTask.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == backCommand) {
            if (zoom > 1) {
                resetPan();
                repaint();
                return;
            }
            if (displayable != null) {
                app.setScreen(displayable);
            } else {
                app.runBackgroundTask();
            }
        } else if (command == settingsCommand) {
            app.openMainMenu(this);
        } else if (command == saveCommand) {
            AttachmentMenu.open(app, this, access, items, index);
        }
    }

    /**
     * This is the area that images are fitted and zoomed into, which is the canvas height minus
     * one font line and 6 pixels.
     */
    private int contentHeight() {
        return getHeight() - UiUtils.getNormalFont().getHeight() - 6;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x3A3852);
        g.fillRect(0, 0, w, h);
        TextFont font = UiUtils.getNormalFont();
        FileInfo item = currentItem();
        String title = "Картинка";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) title = item.title;
            else if (item.folder != null && item.folder.length() > 0) title = item.folder;
        }
        if (items.size() > 1) {
            title = (index + 1) + "/" + items.size() + "  " + title;
        }
        if (zoom > 1) {
            // With two or more items and zoom 2, the title reads, for example, "×2  3/5  name".
            title = "×" + zoom + "  " + title;
        }
        // The header is drawn unless the fitted image would reach into it.
        boolean floatingTitle = true;
        if (image != null) {
            // The header is hidden only when the fitted image would overlap it; for example, with
            // a content height of 280 and a font height of 16, a 200-pixel image sits at y 40 and
            // keeps the header, but a 260-pixel image sits at y 10 and hides it. Without an image,
            // the header is always drawn.
            int fittedHeight = contentHeight();
            int fittedY = (fittedHeight - image.getHeight()) / 2;
            if (fittedY < font.getHeight() + 4) {
                floatingTitle = false;
            } else {
                floatingTitle = true;
            }
        }
        if (floatingTitle) {
            int headerHeight = font.getHeight() + 4;
            g.setColor(0x454362);
            g.fillRect(0, 0, w, headerHeight);
            g.setColor(0xE8E1E1);
            font.drawText(g, UiUtils.ellipsize(font, title, w - 12), w / 2, 2, Graphics.TOP | Graphics.HCENTER);
            UiUtils.drawEmptyHeader(g, w, 0);
        }
        // A message takes precedence over any image or placeholder and also skips the status bar.
        if (message != null) {
            g.setColor(0xD05C5C);
            font.drawText(g, message, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (image == null) {
            if (placeholder != null) {
                int x = (w - placeholder.getWidth()) / 2;
                int y = (contentHeight() - placeholder.getHeight()) / 2;
                if (x < 0) x = 0; if (y < 0) y = 0;
                g.drawImage(placeholder, x, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xE8E1E1);
                font.drawText(g, "Загрузка...", w / 2, y + placeholder.getHeight() + 6, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            g.setColor(0xE8E1E1);
            font.drawText(g, loading ? "Загрузка..." : "Нет картинки", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (zoom <= 1) {
            int x = (w - image.getWidth()) / 2;
            int y = (contentHeight() - image.getHeight()) / 2;
            // When an image is larger than the content area, clamping to 0 draws it from its
            // top-left corner, and the rest is cut off.
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawZoomed(g, image, w, contentHeight());
        }
        // Controls hint in the status bar.
        UiUtils.drawStatusBar(g, w, h, items.size() > 1
                ? "влево/вправо — листать · * / # — масштаб"
                : "* / # — масштаб · джойстик — сдвиг");
    }

    // Draws the part of the source image selected by zoom & pan over
    // the content area, scaled nearest-neighbour, in horizontal strips
    // of 24 destination rows.
    private void drawZoomed(Graphics g, Image img, int w, int h) {
        // The source window is the content size divided by zoom, limited to the image size and to
        // at least 1 pixel.
        int srcW = w / zoom;
        int srcH = h / zoom;
        if (srcW > img.getWidth()) srcW = img.getWidth();
        if (srcH > img.getHeight()) srcH = img.getHeight();
        if (srcW < 1) srcW = 1;
        if (srcH < 1) srcH = 1;
        int maxX = img.getWidth() - srcW;
        int maxY = img.getHeight() - srcH;
        // Pan is clamped again here because the image or the window may have changed since pan
        // last ran.
        if (panX > maxX) panX = maxX > 0 ? maxX : 0;
        if (panY > maxY) panY = maxY > 0 ? maxY : 0;
        final int STRIP_DST = 24;
        // These are the source rows that 24 destination rows need, rounded up plus one spare; zoom
        // 2 gives 13 and zoom 3 gives 9.
        int srcStripRows = (STRIP_DST + zoom - 1) / zoom + 1;
        // One source buffer is reused for every strip, while each strip allocates its own
        // destination array.
        int[] src = new int[srcW * srcStripRows];
        for (int y0 = 0; y0 < h; y0 += STRIP_DST) {
            int dstRows = STRIP_DST;
            if (y0 + dstRows > h) dstRows = h - y0;
            int sy0 = panY + y0 / zoom;
            int srRows = srcStripRows;
            // The last strip is cut short at the image bottom, and the loop stops once the pan
            // position leaves no source rows.
            if (sy0 + srRows > img.getHeight()) srRows = img.getHeight() - sy0;
            if (srRows <= 0) break;
            try {
                img.getRGB(src, 0, srcW, panX, sy0, srcW, srRows);
            } catch (Throwable t) {
                // e.g. out of memory: show whatever is already painted
                return;
            }
            int[] strip = new int[w * dstRows];
            for (int dy = 0; dy < dstRows; dy++) {
                // This is a nearest-neighbour mapping: destination row dy reads source row
                // dy/zoom, so at zoom 3 rows 0 to 2 all repeat source row 0, and the clamps guard
                // against the shortened last strip and the window's right edge.
                int syr = dy / zoom;
                if (syr >= srRows) syr = srRows - 1;
                int srcOff = syr * srcW;
                int dstOff = dy * w;
                for (int dx = 0; dx < w; dx++) {
                    int sxr = dx / zoom;
                    if (sxr >= srcW) sxr = srcW - 1;
                    strip[dstOff + dx] = src[srcOff + sxr];
                }
            }
            g.drawImage(Image.createRGBImage(strip, w, dstRows, true), 0, y0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
