package ej.ui;

import ej.diag.PhoneLog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * <p>
 * Local video-attachment preview: a thin, self-contained wrapper around MMAPI.
 * Give it a URL, the canvas and the vertical strips to stay out of (header
 * above, button bar below) and it plays the clip fitted inside that band.
 * </p>
 *
 * <p>
 * The video is drawn by the player over the canvas, so a band at the top and
 * at the bottom is reserved via {@code top}/{@code bottom}; the video is
 * letterboxed inside it. The rect it actually occupies (videoX/Y/W/H) is kept
 * so the canvas can paint its own controls on top of it.
 * </p>
 *
 * <p>
 * The player is opened on its own thread with
 * {@link Manager#createPlayer(String)} and rendered through
 * {@link VideoControl#initDisplayMode}. Every MMAPI failure ends in a readable
 * status instead of an exception. The position is derived from our own clock
 * since playback started and shown against the reported duration.
 * </p>
 *
 * <p>
 * {@link #start()} kicks off the open; {@link #stopPlaying()} stops (keeps the
 * frame); {@link #release()} deallocates and closes the Player.
 * </p>
 */
final class LocalVideo implements Runnable, PlayerListener {

	/** Repaint target once the frame or state changes. */
	private final Canvas canvas;

	/** URL of the clip to play. */
	private final String url;

	/** Top band kept clear of the overlay (the thread header). */
	private final int top;

	/** Bottom band kept clear of the overlay (the action buttons). */
	private final int bottom;

	private Player player;    // guarded by this

	private VideoControl control; // guarded by this

	private boolean busy;     // opening thread active

	private boolean closed;   // stopPlaying()/release() called: the open aborts

	/** Set when the viewer is gone for good, so an in-flight open releases. */
	private boolean torn;     // guarded by this

	/** True once the player has been started at least once. */
	private volatile boolean started;
	private volatile boolean playing; // currently playing
	private volatile boolean ended;   // reached end of media
	private volatile boolean failed;  // open or playback error
	private volatile String status = "Открываю…";

	/** Wall-clock ms at the successful player.start(); 0 until started. */
	private volatile long startedAt;

	/** Media duration in ms; 0 when unknown. */
	private volatile long durationMs;

	/** Video rect actually on screen (valid once started). */
	private volatile int videoX, videoY, videoW, videoH;

	/**
	 * Build a preview for the clip at {@code url}, reserving {@code top}/
	 * {@code bottom} horizontal-strip heights that the video must never cover
	 * (thread header + action buttons). Pure: nothing is opened until
	 * {@link #start()}.
	 */
	LocalVideo(Canvas canvas, String url, int top, int bottom) {
		this.canvas = canvas;
		this.url = url;
		this.top = top;
		this.bottom = bottom;
	}

	/** Kick off the open on a background thread. */
	void start() {
		synchronized (this) {
			// busy is set before the thread exists so isBusy() is already true when start()
			// returns.
			busy = true;
		}
		new Thread(this).start();
	}

	/** True while the clip is actively playing (auto-started on open). */
	boolean playing() {
		return playing;
	}

	/** True once the clip played through to its end. */
	boolean ended() {
		return ended;
	}

	/** True if the open or playback failed. */
	boolean failed() {
		return failed;
	}

	/** Russian status line for the stopped/loading/error states. */
	String status() {
		return status;
	}

	/** True while the background open is still in flight. */
	synchronized boolean isBusy() {
		return busy;
	}

	/** True once the viewer was torn down (release called). */
	synchronized boolean isTorn() {
		return torn;
	}

	/** True once release()/stopPlaying() aborted this preview. */
	private synchronized boolean isClosed() {
		return closed;
	}

	/** On-screen video left (valid when started). */
	int videoX() {
		return videoX;
	}

	/** On-screen video top (valid when started). */
	int videoY() {
		return videoY;
	}

	/** On-screen video width (valid when started). */
	int videoW() {
		return videoW;
	}

	/** On-screen video height (valid when started). */
	int videoH() {
		return videoH;
	}

	/** Ms elapsed since playback started (our own clock; 0 before start). */
	long positionMs() {
		final long t0 = startedAt;
		// This returns 0 once playback stops, ends or fails, rather than the last position.
		if (t0 == 0 || !playing) {
			return 0;
		}
		return System.currentTimeMillis() - t0;
	}

	/** Media duration in ms, or 0 when unknown. */
	long durationMs() {
		return durationMs;
	}

	public void run() {
		final long t0 = System.currentTimeMillis();
		final long heapBefore = Runtime.getRuntime().freeMemory();
		try {
			if (isClosed()) {
				return; // clip torn down before we even started
			}
			final Player p = Manager.createPlayer(url);
			// Hand the player back to the UI: if the viewer is already gone
			// (torn down mid-open) close it right here, otherwise publish it
			// so a later stopPlaying()/release() can reach it.
			final boolean wasTorn;
			// Reading torn and publishing the player under one lock means release() either finds
			// the player or this thread sees torn and closes it, so the player is never left open
			// with nothing holding it.
			synchronized (this) {
				wasTorn = torn;
				if (!wasTorn) {
					player = p;
				}
			}
			if (wasTorn) {
				try {
					p.close();
				} catch (Throwable ignored) {
					// best-effort release
				}
				return;
			}
			// Attach the listener before realize() so an asynchronous media
			// error is not missed.
			p.addPlayerListener(this);
			p.realize();

			// closed is rechecked after each slow step (realize, fit, prefetch) so a stop or
			// release arriving mid-open ends it early.
			if (isClosed()) {
				return;
			}

			// lcdui-only display route: VideoControl renders into the Canvas.
			final VideoControl vc = (VideoControl) p.getControl("VideoControl");
			if (vc == null) {
				throw new MediaException("no VideoControl");
			}
			synchronized (this) {
				control = vc;
			}
			vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);

			fit(vc);

			if (isClosed()) {
				return;
			}

			p.prefetch();
			// Re-check the abort flag right before starting, so a clip that
			// was stopped or released meanwhile is not started.
			if (isClosed()) {
				return;
			}
			p.start();

			// This is set only after start() returns, so positionMs() counts from actual playback.
			startedAt = System.currentTimeMillis();
			try {
				// getDuration() reports microseconds, or a negative value when unknown
				final long ms = p.getDuration() / 1000;
				durationMs = ms > 0 ? ms : 0;
			} catch (Throwable t) {
				durationMs = 0;
			}
			started = true;
			// stopPlaying() may have run between start() and here, and then the clip must not be
			// reported as playing.
			playing = !isClosed();
			status = "";
			PhoneLog.note("video", "preview ok "
					            + "open=" + (startedAt - t0) + "ms "
					            + "heapFree=" + heapBefore / 1024 + "->"
					            + Runtime.getRuntime().freeMemory() / 1024 + "KB");
			canvas.repaint();
		} catch (OutOfMemoryError out) {
			fail("Не хватило памяти для превью."
					         + " Файл всё равно можно прикрепить.");
			PhoneLog.note("video-fail", "preview OutOfMemoryError free="
					            + Runtime.getRuntime().freeMemory() / 1024 + "KB");
		} catch (MediaException media) {
			fail("Телефон не умеет этот формат"
					         + " (нужен 3GP/H.263 или MP4/MPEG-4)."
					         + " Файл всё равно можно прикрепить.");
			PhoneLog.note("video-fail", "preview " + PhoneLog.describe(media));
		} catch (Throwable any) {
			fail("Видео не открывается."
					         + " Файл всё равно можно прикрепить.");
			PhoneLog.note("video-fail", "preview " + PhoneLog.describe(any));
		} finally {
			// busy is cleared in finally so every exit, including the early returns, ends the busy
			// state.
			synchronized (this) {
				busy = false;
			}
		}
	}

	/** Mark the preview as failed with the given status and repaint. */
	private void fail(String message) {
		status = message;
		failed = true;
		playing = false;
		canvas.repaint();
	}

	/**
	 * Letterbox the clip into the reserved canvas band, center it, and ensure it
	 * is visible. Each VideoControl call is guarded independently so an
	 * unsupported call never aborts playback.
	 */
	private void fit(VideoControl vc) {
		int aw = canvas.getWidth();
		int ah = canvas.getHeight() - top - bottom;
		// A band under 16 px falls back to 176x144 rather than a zero or negative size.
		if (aw < 16 || ah < 16) {
			aw = 176;
			ah = 144;
		}

		int sw;
		int sh;
		try {
			sw = vc.getSourceWidth();
			sh = vc.getSourceHeight();
		} catch (Throwable t) {
			sw = sh = 0;
		}
		// An unknown source size is treated as 4:3 so the ratio math never divides by zero.
		if (sw <= 0 || sh <= 0) {
			sw = 4;
			sh = 3;
		}

		int w;
		int h;
		// Compares aspect ratios by cross-multiplying in long, so there is no division and no int
		// overflow. Example: a 176x144 clip in a 240x200 band gives 176*200=35200 > 144*240=34560,
		// so width binds: w=240, h=240*144/176=196.
		if ((long) sw * ah > (long) sh * aw) {
			w = aw;
			h = (int) ((long) aw * sh / sw);
		} else {
			h = ah;
			w = (int) ((long) ah * sw / sh);
		}
		if (w < 16) {
			w = 16;
		}
		if (h < 16) {
			h = 16;
		}

		try {
			vc.setDisplaySize(w, h);
		} catch (Throwable t) {
			// not supported: adopt whatever size the device reports
			try {
				w = vc.getDisplayWidth();
				h = vc.getDisplayHeight();
			} catch (Throwable t2) {
				w = aw;
				h = ah;
			}
		}
		// The device-reported size can exceed the band, so it is clamped to keep the header and
		// buttons uncovered.
		if (w > aw) {
			w = aw;
		}
		if (h > ah) {
			h = ah;
		}

		final int x = (aw - w) / 2;
		// The video is centred inside the band and offset by top so it starts below the header.
		final int y = top + (ah - h) / 2;

		try {
			vc.setDisplayLocation(x, y);
		} catch (Throwable t) {
			// non-fatal: the defaults still land the video in the band
		}
		try {
			vc.setVisible(true);
		} catch (Throwable t) {
			// non-fatal
		}

		videoX = x;
		videoY = y;
		videoW = w;
		videoH = h;
	}

	/**
	 * Any other event still triggers a repaint.
	 */
	public void playerUpdate(Player p, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			ended = true;
			playing = false;
			status = "Воспроизведено до конца";
		} else if (PlayerListener.ERROR.equals(event)) {
			failed = true;
			playing = false;
			status = "Ошибка воспроизведения";
			PhoneLog.note("video-fail", "preview player error");
		}
		canvas.repaint();
	}

	/**
	 * Stop playback (keep the frame on screen) and abort a pending open.
	 * Safe when the open failed or never produced a player.
	 */
	void stopPlaying() {
		final Player p;
		synchronized (this) {
			closed = true;
			p = player;
		}
		playing = false;
		// stop() is issued only on a player that reached start().
		if (p != null && started) {
			try {
				p.stop();
			} catch (Throwable ignored) {
				// best-effort: the frame may already be gone
			}
		}
		// An end-of-media or error message is kept instead of being overwritten.
		if (!failed && !ended) {
			status = "Остановлено";
		}
	}

	/**
	 * Fully release the player + control so the decoder and its memory are
	 * freed promptly. Idempotent.
	 */
	void release() {
		final Player p;
		final VideoControl vc;
		// The fields are nulled under the lock so a repeated call finds nothing and does nothing.
		// Teardown runs outside the lock in this order: hide, stop, deallocate, detach, close.
		// Each step is caught separately so one failure never skips the rest.
		synchronized (this) {
			closed = true;
			torn = true;
			p = player;
			vc = control;
			player = null;
			control = null;
		}
		playing = false;
		if (vc != null) {
			try {
				vc.setVisible(false);
			} catch (Throwable ignored) {
				// best-effort: dropping the reference below still frees the view
			}
		}
		if (p != null) {
			try {
				p.stop();
			} catch (Throwable ignored) {
				// may already be stopped/closed
			}
			try {
				p.deallocate();
			} catch (Throwable ignored) {
				// best-effort
			}
			try {
				p.removePlayerListener(this);
			} catch (Throwable ignored) {
				// removal is advisory
			}
			try {
				p.close();
			} catch (Throwable ignored) {
				// best-effort
			}
		}
	}
}
