/*
 * Full-screen image viewer over a private copy of the post's image list. load() first looks for
 * the full variant chosen by screen width in AttachmentCache; on a miss it shows the cached t56
 * thumbnail, if any, and runs a background task that fetches the image through the proxy, decodes
 * it and remembers it in the cache. Key handling switches images with wrap-around at zoom 1, or
 * changes zoom (1 to 4) and pans the magnified window otherwise; every image change goes back
 * through load(). paint() draws an error, the preview, the centred image, or the zoomed window in
 * horizontal bands.
 */
package ej.ui;

import ej.App;
import ej.io.AttachmentCache;
import ej.model.Board;
import ej.model.ImageMeta;
import ej.net.NetWarmer;
import ej.net.ProxyException;
import ej.protocol.Protocol;
import ej.util.TaskBody;
import ej.util.TaskDone;
import ej.util.TaskFail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Полноэкранный просмотр картинок на {@link Canvas}.
 *
 * <p>Пока полная картинка грузится, показывается миниатюра t56 (если она есть
 * в кэше). Картинки можно листать влево/вправо и масштабировать клавишами
 * * и # (до ×4), сдвигая увеличенное окно джойстиком.
 */
public final class ImageCanvas extends Canvas implements CommandListener {

    private final App app;
    private final Displayable back;
    private final Board board;
    /**
     * Filled from the caller's vector in the constructor, so later additions or removals there do
     * not affect navigation here.
     */
    private final java.util.Vector images = new java.util.Vector();
    private final Command settingsCommand = new Command("Настройки", Command.SCREEN, 20);
    private final Command saveCommand = new Command("Сохранить", Command.SCREEN, 2);
    private final Command backCommand = new Command("Назад", Command.BACK, 1);

    private int index;
    /**
     * zoom runs from 1 to MAX_ZOOM; panX/panY are the top-left corner of the visible window in
     * source-image pixels.
     */
    private int zoom = 1, panX, panY;
    private Image image;        // полная картинка
    private Image preview;      // миниатюра, пока полная ещё грузится
    private String error;
    private boolean loading;

    /** Максимум кратности масштаба: ×1 (впис) … ×4 крупного плана. */
    private static final int MAX_ZOOM = 4;

    public ImageCanvas(App app, Displayable back, Board board, java.util.Vector images, int index) {
        this.app = app;
        this.back = back;
        this.board = board;
        if (images != null) {
            for (int i = 0; i < images.size(); i++) this.images.addElement(images.elementAt(i));
        }
        this.index = index;
        // With an empty list the index ends up 0, and current() still returns null because it
        // checks the size.
        clampIndex();
        addCommand(saveCommand);
        addCommand(settingsCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** Запускает загрузку текущей картинки: сначала из кэша, иначе preview и фоновая загрузка. */
    public void load() {
        final ImageMeta meta = current();
        // Without both tim and ext no cache key or URL can be built, so only an error message is
        // shown.
        if (meta == null || meta.tim == null || meta.tim.length() == 0 || meta.ext == null || meta.ext.length() == 0) {
            error = "В посте нет данных картинки.";
            repaint();
            return;
        }
        loading = true;
        // Clears the previous image's state so paint() does not show stale content while the new
        // one loads.
        image = null;
        preview = null;
        error = null;

        final String tim = meta.tim;
        final String ext = meta.ext;
        // Вариант полной картинки зависит от ширины экрана.
        final int mode = fullMode();
        final String key = AttachmentCache.key(board.code, tim, ext, variantFor(mode));
        final String url = AttachmentCache.originUrl(board.code, tim, ext);

        // сначала пробуем взять готовую полную картинку из кэша.
        Image cached = AttachmentCache.getImageQuiet(key, url);
        if (cached != null) {
            loading = false;
            image = cached;
            repaint();
            return;
        }

        // иначе показываем миниатюру t56, если она уже есть, пока полная грузится в фоне.
        preview = AttachmentCache.getImageQuiet(AttachmentCache.key(board.code, tim, ext, "t56"), url);
        repaint();

        // Both callbacks clear loading and preview and re-show this canvas once the task ends.
        app.runTask("Загрузка картинки", new TaskBody() {
            public Object run() throws ProxyException {
                return AttachmentCache.fetch(key, url, new AttachmentCache.Loader() {
                    public byte[] load() throws ProxyException {
                        return app.proxy().fetchImage(board.code, tim, ext, mode, Protocol.FMT_JPEG);
                    }
                });
            }
        }, new TaskDone() {
            public void done(Object result) {
                loading = false;
                preview = null;
                byte[] data = (byte[]) result;
                try {
                    // A decode failure leaves image null and sets the error text, so nothing
                    // undecodable is remembered in the cache.
                    image = Image.createImage(data, 0, data.length);
                    // в кэш кладём только успешно декодированную картинку.
                    AttachmentCache.remember(key, image);
                } catch (RuntimeException e) {
                    error = "Картинка повреждена или формат не поддерживается.";
                }
                repaint();
                app.show(ImageCanvas.this);
            }
        }, new TaskFail() {
            public void failed(Exception e) {
                loading = false;
                preview = null;
                error = app.friendly(e);
                repaint();
                app.show(ImageCanvas.this);
            }
        });
    }

    /** Режим загрузки полной картинки по ширине экрана: 1 -> full240, 5 -> full176, 6 -> full128. */
    private static int fullMode() {
        // Example: a 200-pixel-wide screen is below 232 but at least 168, so it gets IMG_FULL_176.
        int w = SiteTheme.screenWidth;
        if (w >= 232) return Protocol.IMG_FULL;     // full240
        if (w >= 168) return Protocol.IMG_FULL_176; // full176
        return Protocol.IMG_FULL_128;               // full128
    }

    /** Возвращает имя варианта кэша по режиму загрузки полной картинки. */
    private static String variantFor(int mode) {
        // Any mode other than the two smaller ones maps to "full240", matching the IMG_FULL case
        // of fullMode().
        return mode == Protocol.IMG_FULL_176 ? "full176" : mode == Protocol.IMG_FULL_128 ? "full128" : "full240";
    }

    private ImageMeta current() {
        return index >= 0 && index < images.size() ? (ImageMeta) images.elementAt(index) : null;
    }

    /**
     * Example: size 3 and index 5 give 2; an empty list gives -1 and then 0.
     */
    private void clampIndex() {
        if (index < 0) index = 0;
        if (index >= images.size()) index = images.size() - 1;
        if (index < 0) index = 0;
    }

    /**
     * Wraps around: with 3 images, index 2 plus 1 becomes 0 and index 0 minus 1 becomes 2. Zoom is
     * reset before the new image starts loading.
     */
    private void step(int delta) {
        if (images.size() < 2) return;
        index += delta;
        resetZoom();
        if (index < 0) index = images.size() - 1;
        if (index >= images.size()) index = 0;
        load();
    }

    private void resetZoom() { zoom = 1; panX = 0; panY = 0; }

    /**
     * Changing the level moves the window back to the top-left corner; requests at a limit return
     * without repainting.
     */
    private void setZoom(int level) {
        if (image == null) return;                // без загруженной картинки масштаб не меняем
        if (level < 1) level = 1;
        if (level > MAX_ZOOM) level = MAX_ZOOM;
        if (level == zoom) return;
        zoom = level;
        panX = 0; panY = 0;
        repaint();
    }

    /** Сдвигает увеличенное окно, не выходя за края картинки. */
    private void pan(int dx, int dy) {
        if (image == null || zoom <= 1) return;
        // Example: a 240-wide canvas at zoom 2 shows 120 source pixels, so a 320-wide image allows
        // panX up to 200; a narrower image gives a negative limit, which is clamped to 0.
        int sw = getWidth() / zoom, sh = viewHeight() / zoom;
        int maxX = image.getWidth() - sw, maxY = image.getHeight() - sh;
        panX += dx; panY += dy;
        if (panX < 0) panX = 0;
        if (panY < 0) panY = 0;
        if (panX > maxX) panX = maxX > 0 ? maxX : 0;
        if (panY > maxY) panY = maxY > 0 ? maxY : 0;
        repaint();
    }

    /** Удержание стрелки при увеличении продолжает сдвиг. */
    protected void keyRepeated(int keyCode) {
        // Repeats only arrows and only when zoomed, so holding a key at zoom 1 does not flick
        // through images.
        if (zoom > 1 && Keys.isArrow(this, keyCode)) keyPressed(keyCode);
    }

    /** Листание, масштаб и сдвиг; каждое нажатие отмечается в NetWarmer. */
    protected void keyPressed(int keyCode) {
        NetWarmer.touch();
        int ga;
        // Invalid key codes make getGameAction throw; they are treated as having no game action.
        try { ga = getGameAction(keyCode); } catch (IllegalArgumentException e) { ga = 0; }
        // The zoom keys are checked before game actions, and the digit keys 4/6/2/8 act as arrows.
        if (keyCode == Canvas.KEY_POUND || keyCode == '#') {
            setZoom(zoom + 1);
        } else if (keyCode == Canvas.KEY_STAR || keyCode == '*') {
            setZoom(zoom - 1);
        } else if (ga == Canvas.LEFT || keyCode == '4') {
            if (zoom > 1) pan(-panStepX(), 0); else step(-1);
        } else if (ga == Canvas.RIGHT || keyCode == '6') {
            if (zoom > 1) pan(panStepX(), 0); else if (images.size() > 1) step(1);
        } else if (ga == Canvas.UP || keyCode == '2') {
            // Up and down only pan; pan() ignores them at zoom 1.
            pan(0, -panStepY());
        } else if (ga == Canvas.DOWN || keyCode == '8') {
            pan(0, panStepY());
        }
    }

    /** Шаг панорамы за нажатие — 1/5 видимого окна, минимум 8 пикселей. */
    private int panStepX() {
        // Example: width 240 at zoom 2 gives 120 / 5 = 24; width 128 at zoom 4 gives 32 / 5 = 6,
        // raised to 8.
        int s = (getWidth() / zoom) / 5;
        return s > 8 ? s : 8;
    }

    private int panStepY() {
        int s = (viewHeight() / zoom) / 5;
        return s > 8 ? s : 8;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // While zoomed, Back first returns to zoom 1 instead of leaving the viewer.
            if (zoom > 1) { resetZoom(); repaint(); return; }
            if (back != null) {
                app.show(back);
            } else {
                app.openBoards();
            }
        } else if (c == settingsCommand) {
            app.openSettings(this);
        } else if (c == saveCommand) {
            SaveMenu.open(app, this, board, images, index);
        }
    }

    /** Высота области картинки — без полосы подсказки внизу. */
    private int viewHeight() {
        // Reserves one body-font line plus 6 pixels at the bottom for the hint bar that paint()
        // draws.
        return getHeight() - SiteTheme.body().getHeight() - 6;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(SiteTheme.BG);
        g.fillRect(0, 0, w, h);

        BitmapFont f = SiteTheme.body();
        ImageMeta metaForTitle = current();
        String title = (metaForTitle != null && metaForTitle.filename != null
                && metaForTitle.filename.length() > 0) ? metaForTitle.filename
                : (metaForTitle != null && metaForTitle.tim != null && metaForTitle.tim.length() > 0 ? metaForTitle.tim : "Картинка");
        if (images.size() > 1) title = (index + 1) + "/" + images.size() + "  " + title;
        if (zoom > 1) title = "×" + zoom + "  " + title;
        // Example: view height 300 and an image 240 high leave a 30-pixel margin above it; with a
        // 12-pixel font the 16 pixels needed fit, so the bar is drawn.
        boolean titleReadable = image == null || (viewHeight() - image.getHeight()) / 2 >= f.getHeight() + 4;
        // полоса заголовка сверху — только когда над картинкой есть свободное место.
        if (titleReadable) {
            int barHeight = f.getHeight() + 4;
            g.setColor(SiteTheme.PANEL);
            g.fillRect(0, 0, w, barHeight);
            g.setColor(SiteTheme.TEXT);
            f.draw(g, SiteTheme.ellipsize(f, title, w - 12), w / 2, 2, Graphics.TOP | Graphics.HCENTER);
            SiteTheme.corner(g, w, 0);
        }

        // An error replaces all other content below the title, including the hint.
        if (error != null) {
            g.setColor(SiteTheme.DANGER);
            f.draw(g, error, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (image == null) {
            // показываем preview если есть, иначе — текст "Загрузка...".
            if (preview != null) {
                int px = (w - preview.getWidth()) / 2;
                int py = (viewHeight() - preview.getHeight()) / 2;
                if (px < 0) px = 0;
                if (py < 0) py = 0;
                g.drawImage(preview, px, py, Graphics.TOP | Graphics.LEFT);
                g.setColor(SiteTheme.TEXT);
                f.draw(g, "Загрузка...", w / 2, py + preview.getHeight() + 6, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(SiteTheme.TEXT);
                f.draw(g, loading ? "Загрузка..." : "Нет картинки", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        // At zoom 1 the image is centred in the view area; larger images are drawn from the
        // top-left corner and cropped.
        if (zoom <= 1) {
            int x = (w - image.getWidth()) / 2;
            int y = (viewHeight() - image.getHeight()) / 2;
            if (x < 0) x = 0;  // если шире экрана — прижимаем к левому краю
            if (y < 0) y = 0;  // и к верхнему
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // увеличение рисуется полосами, без буфера размером с экран.
            drawZoom(g, image, w, viewHeight());
        }

        // The hint only mentions switching images when there is more than one.
        String hint = images.size() > 1 ? "влево/вправо — листать · * / # — масштаб" : "* / # — масштаб · джойстик — сдвиг";
        SiteTheme.hint(g, w, h, hint);
    }

    /**
     * Рисует окно исходника {@code img} со смещением {@code panX/panY}, увеличенное в
     * {@code zoom} раз, полосами по 24 пикселя вывода, без изображения размером с экран.
     */
    private void drawZoom(Graphics g, Image img, int w, int h) {
        // Example: width 240 at zoom 3 needs an 80-pixel-wide source window, capped at the image
        // width.
        int srcW = w / zoom, srcH = h / zoom;
        if (srcW > img.getWidth())  srcW = img.getWidth();
        if (srcH > img.getHeight()) srcH = img.getHeight();
        if (srcW < 1) srcW = 1;
        if (srcH < 1) srcH = 1;
        // возвращаем panX/panY в границы картинки
        int maxPanX = img.getWidth() - srcW, maxPanY = img.getHeight() - srcH;
        if (panX > maxPanX) panX = maxPanX > 0 ? maxPanX : 0;
        if (panY > maxPanY) panY = maxPanY > 0 ? maxPanY : 0;

        final int dstBand = 24;
        // ceil(24 / zoom) + 1 source rows per band; zoom 3 gives 9.
        final int srcBand = (dstBand + zoom - 1) / zoom + 1; // строк исходника на полосу вывода
        int[] srcBuf = new int[srcW * srcBand];
        for (int dy = 0; dy < h; dy += dstBand) {
            int dBand = dstBand;
            if (dy + dBand > h) dBand = h - dy;
            // Each output band starts at panY plus its output offset divided by zoom; bands past
            // the bottom of the image are shortened or end the loop.
            int sy = panY + (dy / zoom);
            int sBand = srcBand;
            if (sy + sBand > img.getHeight()) sBand = img.getHeight() - sy;
            if (sBand <= 0) break;
            try {
                img.getRGB(srcBuf, 0, srcW, panX, sy, srcW, sBand);
            } catch (Throwable oom) {
                return; // молча прекращаем отрисовку
            }
            int[] dstBuf = new int[w * dBand];
            for (int y = 0; y < dBand; y++) {
                // Nearest-neighbour scaling: each source pixel fills a zoom-by-zoom block, and the
                // indices are clamped to the rows and columns actually read.
                int sr = y / zoom;
                if (sr >= sBand) sr = sBand - 1;
                int srcRow = sr * srcW;
                int dstRow = y * w;
                for (int x = 0; x < w; x++) {
                    // Example: a 50-pixel-wide image at zoom 4 on a 240-wide screen repeats column
                    // 49 for every x from 200 on.
                    int sx = x / zoom;
                    if (sx >= srcW) sx = srcW - 1;
                    dstBuf[dstRow + x] = srcBuf[srcRow + sx];
                }
            }
            // Each band becomes a small image of w × dBand pixels, so no screen-sized image is
            // ever created.
            Image band = Image.createRGBImage(dstBuf, w, dBand, true);
            g.drawImage(band, 0, dy, Graphics.TOP | Graphics.LEFT);
        }
    }
}
