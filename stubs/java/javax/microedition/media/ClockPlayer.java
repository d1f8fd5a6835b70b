/*
 * Stand-in (stubs/): the Player that the stand-in Manager makes. The device's decoders are not rebuilt:
 * it reads the whole content at realize (a failed read is an ERROR event and a MediaException), walks the
 * JSR-135 states, keeps media time by the wall clock while started, knows the duration where the content
 * states it (a WAV header) and sends the listener events from its own thread. No sound, no picture.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class ClockPlayer implements Player, Runnable {
    private static final String CONTROLS = "javax.microedition.media.control.";

    private final String type;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector(); // {event, data} pairs, sent in order by run()
    private final Volume volume = new Volume();
    private final Video video;
    private InputStream source;
    private Connection connection;
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long base;       // media time (µs) at the last start, stop or seek
    private long startedAt;  // wall clock (ms) at the last start or seek while started
    private int loops = 1;

    ClockPlayer(InputStream source, String type, Connection connection) {
        int semicolon = type == null ? -1 : type.indexOf(';');
        this.type = type == null ? "" : (semicolon < 0 ? type : type.substring(0, semicolon)).trim();
        this.source = source;
        this.connection = connection;
        video = this.type.startsWith("video/") ? new Video() : null;
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void realize() throws MediaException {
        InputStream in;
        synchronized (this) {
            live();
            if (state != UNREALIZED) return;
            if (source == null) throw new MediaException("No content");
            in = source;
            post(PlayerListener.BUFFERING_STARTED, new Long(0));
        }
        byte[] head = new byte[4096]; // enough for the chunks ahead of a WAV's "data"
        long total = 0;
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; total += n) {
                if (total < head.length) {
                    System.arraycopy(buffer, 0, head, (int) total, (int) Math.min(n, head.length - total));
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                post(PlayerListener.ERROR, e.toString());
            }
            throw new MediaException(e.toString());
        } finally {
            release();
        }
        synchronized (this) {
            live();
            duration = wavDuration(head, (int) Math.min(total, head.length), total);
            state = REALIZED;
            post(PlayerListener.BUFFERING_STOPPED, new Long(0));
        }
    }

    /** Not synchronized: the read in realize must not hold the lock that run() and close() take. */
    public void prefetch() throws MediaException {
        realize();
        synchronized (this) {
            live();
            if (state == REALIZED) state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            live();
            if (state == STARTED) return;
            if (duration != TIME_UNKNOWN && base >= duration) base = 0; // after the end it plays again
            state = STARTED;
            startedAt = System.currentTimeMillis();
            post(PlayerListener.STARTED, new Long(base));
        }
    }

    public synchronized void stop() throws MediaException {
        live();
        if (state != STARTED) return;
        base = time();
        state = PREFETCHED;
        post(PlayerListener.STOPPED, new Long(base));
    }

    public synchronized void deallocate() {
        live();
        if (state == STARTED) {
            base = time();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(base));
        }
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) return;
        if (state == STARTED) base = time();
        post(PlayerListener.CLOSED, null);
        state = CLOSED;
        release();
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        live();
        if (state == UNREALIZED) throw new IllegalStateException("unrealized");
        base = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return base;
    }

    public synchronized long getMediaTime() {
        return time();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /** -1 loops for ever; n plays n times, sending END_OF_MEDIA at each end. */
    public synchronized void setLoopCount(int count) {
        if (count == 0) throw new IllegalArgumentException("0");
        loops = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        live();
        return video == null ? new Control[] {volume} : new Control[] {volume, video};
    }

    /** Takes "VolumeControl" or the full name; VideoControl only for video types. */
    public synchronized Control getControl(String name) {
        live();
        if (state == UNREALIZED) throw new IllegalStateException("unrealized");
        if (name.indexOf('.') < 0) name = CONTROLS + name;
        if (name.equals(CONTROLS + "VolumeControl")) return volume;
        return name.equals(CONTROLS + "VideoControl") ? video : null;
    }

    /** Sends the queued events in order and ends the media when the clock reaches the duration. */
    public void run() {
        while (true) {
            Object[] event;
            PlayerListener[] targets;
            synchronized (this) {
                while (events.isEmpty()) {
                    if (state == CLOSED) return;
                    long rest = state == STARTED && duration != TIME_UNKNOWN ? duration - time() : -1;
                    if (rest == 0) {
                        endOfMedia();
                        continue;
                    }
                    try {
                        wait(rest < 0 ? 0 : (rest + 999) / 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                targets = new PlayerListener[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                targets[i].playerUpdate(this, (String) event[0], event[1]);
            }
        }
    }

    private void endOfMedia() {
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
        if (loops > 1 || loops == -1) {
            if (loops > 1) loops--;
            base = 0;
            startedAt = System.currentTimeMillis();
        } else {
            base = duration;
            state = PREFETCHED;
        }
    }

    /** Media time in µs, held at the duration when that is known. */
    private long time() {
        long t = state == STARTED ? base + (System.currentTimeMillis() - startedAt) * 1000L : base;
        return duration == TIME_UNKNOWN ? t : Math.min(t, duration);
    }

    /** Queues an event for run(); nothing follows CLOSED. Called holding the lock. */
    private void post(String event, Object data) {
        if (state == CLOSED) return;
        events.addElement(new Object[] {event, data});
        notifyAll();
    }

    private void live() {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    private synchronized void release() {
        try {
            if (source != null) source.close();
            if (connection != null) connection.close();
        } catch (IOException ignored) {
        }
        source = null;
        connection = null;
    }

    /** µs of sound in a RIFF/WAVE header: the "data" length over the "fmt " byte rate, else TIME_UNKNOWN. */
    private static long wavDuration(byte[] h, int length, long total) {
        if (length < 12 || !"RIFFWAVE".equals(new String(h, 0, 4) + new String(h, 8, 4))) return TIME_UNKNOWN;
        long rate = 0;
        for (long p = 12; p + 8 <= length; p += 8 + le(h, (int) p + 4) + (le(h, (int) p + 4) & 1)) {
            String id = new String(h, (int) p, 4);
            if (id.equals("fmt ") && p + 20 <= length) rate = le(h, (int) p + 16);
            if (id.equals("data") && rate > 0) return Math.min(le(h, (int) p + 4), total - p - 8) * 1000000L / rate;
        }
        return TIME_UNKNOWN;
    }

    private static long le(byte[] b, int o) {
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }

    /** Level 0..100 and mute, kept and reported; there is no sound to scale. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public int setLevel(int value) {
            value = Math.max(0, Math.min(100, value));
            synchronized (ClockPlayer.this) {
                if (value != level) post(PlayerListener.VOLUME_CHANGED, this);
                level = value;
            }
            return value;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            synchronized (ClockPlayer.this) {
                if (mute != muted) post(PlayerListener.VOLUME_CHANGED, this);
                muted = mute;
            }
        }

        public boolean isMuted() {
            return muted;
        }
    }

    /** The display area on the canvas, laid out as asked; nothing is drawn in it. */
    private static final class Video implements VideoControl {
        private int x, y, width = 176, height = 144;
        private boolean visible;

        public Object initDisplayMode(int mode, Object canvas) {
            if (mode != USE_DIRECT_VIDEO || !(canvas instanceof Canvas)) throw new IllegalArgumentException("mode");
            return null;
        }

        /** No decoder reads the frame size, so the source is taken as QCIF 176x144, common for 3GP. */
        public int getSourceWidth() {
            return 176;
        }

        public int getSourceHeight() {
            return 144;
        }

        public void setDisplaySize(int w, int h) throws MediaException {
            if (w <= 0 || h <= 0) throw new IllegalArgumentException("size");
            width = w;
            height = h;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public void setDisplayLocation(int left, int top) {
            x = left;
            y = top;
        }

        public void setVisible(boolean shown) {
            visible = shown;
        }
    }
}
