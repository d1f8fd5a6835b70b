/*
 * Picks a "media" folder on the configured cache root, builds file urls there for audio and video
 * that callers can write and later find again, and trims that folder by file age. init must run
 * first; until it finds a root, dir stays empty and urlFor returns "". Whether a kind is cached
 * comes from the cacheAudio and cacheVideo flags, while prune reuses cacheLimitKb and works from
 * the folder listing rather than an index.
 */
package ej.io;

import ej.diag.PhoneLog;
import ej.store.Settings;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Дисковый кэш аудио/видео-файлов на карте (папка "media"). Картинки
 * кэшируются через MediaCache.
 *
 * Кэш опциональный: если корень недоступен, urlFor возвращает пустую строку.
 * При превышении лимита удаляются самые старые файлы.
 */
public final class MediaFileCache {

	/**
	 * prune leaves the folder alone while it holds this many files or fewer, whatever their size.
	 */
	private static final int MIN_KEEP_FILES = 16;
	/**
	 * Empty means no usable root; urlFor and prune treat that as disabled.
	 */
	private static String dir = "";

	private MediaFileCache() {}

	public static void init(Settings s) {
		try {
			Storage.Root root = Storage.pick(s.cacheRoot);
			dir = root == null ? "" : Storage.folderUrl(root, "media");
			PhoneLog.note("media-cache-init", dir.length() == 0 ? "no root" : dir);
		} catch (Throwable t) {
			dir = "";
			PhoneLog.note("media-cache-init", PhoneLog.describe(t));
		}
	}

	public static boolean enabled(Settings s, boolean video) {
		return s != null && (video ? s.cacheVideo : s.cacheAudio);
	}

	public static String urlFor(Settings s, String board, String tim,
			String preset, boolean video, String mimeType) {
		if (!enabled(s, video)) return "";
		if (dir.length() == 0) return "";
		try {
			String ext = extension(video, mimeType);
			// Example: board "b", tim "123", preset "low" and "audio/mpeg" give "m_" plus
			// sanitized "b_123_low" plus ".mp3"; the same inputs always give the same url, which
			// is what lets exists find an earlier copy.
			String name = "m_" + Storage.sanitize(board + "_" + tim + "_" + preset)
					+ ext;
			return dir + name;
		} catch (Throwable t) {
			PhoneLog.note("media-cache-path", PhoneLog.describe(t));
			return "";
		}
	}

	public static boolean exists(String url) {
		if (url == null || url.length() == 0) return false;
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open(url, Connector.READ);
			return f.exists() && f.fileSize() > 0;
		} catch (Throwable t) {
			return false;
		} finally {
			close(f);
		}
	}

	public static void prune(Settings s) {
		if (s == null || s.cacheLimitKb <= 0) return;
		FileConnection f = null;
		try {
			if (dir.length() == 0) return;
			String base = dir;
			f = (FileConnection) Connector.open(base, Connector.READ_WRITE);
			if (!f.exists() || !f.isDirectory()) return;
			Vector names = new Vector();
			Enumeration en = f.list();
			while (en != null && en.hasMoreElements()) {
				String n = String.valueOf(en.nextElement());
				// Names ending in "/" are subfolders and are neither counted nor removed.
				if (!n.endsWith("/")) names.addElement(n);
			}
			if (names.size() <= MIN_KEEP_FILES) return;
			Vector sizes = new Vector();
			Vector times = new Vector();
			long total = 0;
			for (int i = 0; i < names.size(); i++) {
				String u = base + (String) names.elementAt(i);
				FileConnection g = null;
				try {
					g = (FileConnection) Connector.open(u, Connector.READ);
					long size = g.fileSize();
					sizes.addElement(new Long(size));
					times.addElement(new Long(g.lastModified()));
					total += size;
				} catch (Throwable ignored) {
				} finally {
					close(g);
				}
			}
			// Example: a 10240 KB limit is 10485760 bytes; once exceeded, the oldest files go
			// until total is at most 8912896 bytes.
			long limit = s.cacheLimitKb * 1024L;
			if (total <= limit) return;
			// удаляем самые старые файлы до 85% лимита
			while (total > limit * 85L / 100L && names.size() > 1) {
				// The oldest is chosen by lastModified, ties going to the earliest in the listing,
				// and the loop always leaves at least one file.
				int oldest = 0;
				long t = Long.MAX_VALUE;
				for (int i = 0; i < times.size(); i++) {
					long v = ((Long) times.elementAt(i)).longValue();
					if (v < t) {
						t = v;
						oldest = i;
					}
				}
				String u = (String) names.elementAt(oldest);
				long size = ((Long) sizes.elementAt(oldest)).longValue();
				Storage.remove(base + u);
				names.removeElementAt(oldest);
				sizes.removeElementAt(oldest);
				times.removeElementAt(oldest);
				total -= size;
			}
		} catch (Throwable t) {
			PhoneLog.note("media-cache-prune", PhoneLog.describe(t));
		} finally {
			close(f);
		}
	}

	private static String extension(boolean video, String mimeType) {
		// Video always gets .3gp whatever the mimeType; the audio checks run in order, so
		// "audio/ogg; codecs=opus" gives .ogg and an unknown type gives .bin.
		if (video) return ".3gp";
		String mt = mimeType == null ? "" : mimeType.toLowerCase();
		if (mt.indexOf("mp4") >= 0 || mt.indexOf("m4a") >= 0) return ".m4a";
		if (mt.indexOf("mpeg") >= 0 || mt.indexOf("mp3") >= 0) return ".mp3";
		if (mt.indexOf("ogg") >= 0 || mt.indexOf("opus") >= 0) return ".ogg";
		if (mt.indexOf("aac") >= 0) return ".aac";
		return ".bin";
	}

	private static void close(FileConnection f) {
		if (f != null) try { f.close(); } catch (Throwable ignored) {}
	}
}
