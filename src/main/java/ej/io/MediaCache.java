/*
 * Keeps small images as raw RGB files in a "cache" folder on a storage root, with an in-memory
 * Hashtable of entries mirrored to a tab-separated index file. init must run first: it picks the
 * root and limit, loads the index and sets ready, and every public read or write returns early
 * until then. put encodes an image, writes its file, updates the entry and the running byte total,
 * then prune evicts and saveIndex rewrites the whole index. get decodes a file back into an Image
 * and refreshes its use time. All state is static and shared by every caller.
 */
package ej.io;

import ej.store.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import lombok.SneakyThrows;

/**
 * Дисковый кэш изображений (не больше 240x240) на карте памяти.
 *
 * Возможности:
 *  - thumbs_only: кэшируем только миниатюры ("thumb");
 *  - вытеснение по давности использования и размеру при превышении лимита;
 *  - индекс на карте (index.txt).
 *
 * Кэшированные изображения хранятся в простом RGB-формате (ширина, высота,
 * по 3 байта на пиксель) — Image создаётся сразу, без декодера PNG.
 */
public final class MediaCache {

	private static final String INDEX = "index.txt";
	/**
	 * Limit in KB below which only thumbs are cached; both init and chooseDefaults compare against
	 * it, so any limit under 1024 KB forces thumbs-only.
	 */
	private static final int PREVIEW_MIN_KB = 1024; // при меньшем лимите — только миниатюры

	/**
	 * Maps key to MediaCacheEntry; total has to equal the sum of the sizes held here, so each add
	 * or removal adjusts both together.
	 */
	private static final Hashtable entries = new Hashtable();
	private static Settings settings;
	private static String dir;           // folderUrl(root, "cache")
	private static int limitKb;
	private static boolean thumbsOnly;
	private static int total;            // суммарный размер, байт
	/**
	 * Set only at the end of a successful init; get, put and saveIndex do nothing while it is
	 * false.
	 */
	private static boolean ready;

	private MediaCache() {}

	/** Инициализация по настройкам. Если лимит или корень ещё не заданы —
	 *  выбирает их по умолчанию. Возвращает false, если корень недоступен. */
	public static boolean init(Settings s) {
		settings = s;
		// Resetting before anything can fail means a failed init leaves an empty, not-ready cache
		// instead of entries from an earlier root.
		entries.clear(); total = 0; ready = false; dir = null;
		try {
			// Defaults are chosen when either setting is missing; chooseDefaults writes both back
			// into settings.
			if (settings.cacheLimitKb <= 0 || settings.cacheRoot.length() == 0) {
				chooseDefaults();
			}
			Storage.Root root = Storage.pick(settings.cacheRoot);
			if (root == null) {
				// Falls back to pick with an empty name and stores that root's url in settings, so
				// later runs ask for it by name.
				root = Storage.pick("");
				if (root != null) settings.cacheRoot = root.url;
			}
			if (root == null) return false;
			dir = Storage.folderUrl(root, "cache");
			limitKb = settings.cacheLimitKb;
			// Thumbs-only is forced whenever the limit is under PREVIEW_MIN_KB, even if the
			// setting says otherwise, e.g. with a 512 KB limit.
			thumbsOnly = settings.cacheThumbsOnly || limitKb < PREVIEW_MIN_KB;
			loadIndex();
			ready = true;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** Выбрать корень и лимит по умолчанию: на карте с более чем 1 Гб
	 *  свободного места — 256 Мб, иначе 10% свободного места. */
	private static void chooseDefaults() {
		Storage.Root root = Storage.pick(settings.cacheRoot);
		if (root == null) root = Storage.pick("");
		if (root == null) {
			settings.cacheLimitKb = 0;
			return;
		}
		long free = root.free;
		int kb;
		// Example: 2 GB free on a card gives 262144 KB; 500 MB free (524288000 bytes) gives
		// 524288000/10/1024 = 51200 KB; 5 MB free gives 512 KB, which also turns on thumbs-only.
		// Roots that are not cards always use the 10% rule.
		if (root.card && free > 1073741824L) {
			kb = 262144;
		} else {
			kb = (int) (free / 10L / 1024L); // 10% свободного места
		}
		// With 0, prune never evicts, and the next init runs chooseDefaults again because the
		// limit is still not positive.
		if (kb < 1) kb = 0;
		settings.cacheRoot = root.url;
		settings.cacheLimitKb = kb;
		settings.cacheThumbsOnly = kb < PREVIEW_MIN_KB;
	}

	public static boolean thumbsOnly() { return thumbsOnly; }

	public static int limitKb() { return limitKb; }

	/**
	 * Rounds down, so 1500 bytes reports 1 KB.
	 */
	public static int usedKb() { return total / 1024; }

	/**
	 * Rebuilds entries and total from the index; a missing file leaves the cache empty, and a read
	 * error keeps the lines already parsed.
	 */
	private static void loadIndex() {
		if (dir == null) return;
		FileConnection f = null; InputStream in = null;
		try {
			f = (FileConnection) Connector.open(dir + INDEX, Connector.READ);
			if (!f.exists()) return;
			in = f.openInputStream();
			String text = readAll(in);
			int pos = 0;
			while (pos < text.length()) {
				int nl = text.indexOf('\n', pos);
				// The last line may lack a trailing newline, so the end of text closes it.
				if (nl < 0) nl = text.length();
				String line = text.substring(pos, nl);
				pos = nl + 1;
				// формат: key\tfile\tsize\tlastUsed\ttype
				int t0 = line.indexOf('\t');
				if (t0 < 0) continue;
				int t1 = line.indexOf('\t', t0 + 1);
				int t2 = line.indexOf('\t', t1 + 1);
				int t3 = line.indexOf('\t', t2 + 1);
				// Lines with fewer than four tabs are skipped; a malformed size or time parses as
				// 0 instead of dropping the line.
				if (t1 < 0 || t2 < 0 || t3 < 0) continue;
				MediaCacheEntry e = new MediaCacheEntry();
				e.key = line.substring(0, t0);
				e.file = line.substring(t0 + 1, t1);
				e.size = parseInt(line.substring(t1 + 1, t2));
				e.lastUsed = parseLong(line.substring(t2 + 1, t3));
				e.type = line.substring(t3 + 1);
				entries.put(e.key, e);
				total += e.size;
			}
		} catch (Throwable t) {
			// ошибку чтения индекса пропускаем
		} finally { close(in); close(f); }
	}

	/**
	 * Writes one line per entry in the same five-field order loadIndex reads; the result of
	 * writeFile is not checked, so a failed write leaves the old file or none.
	 */
	private static void saveIndex() {
		if (dir == null || !ready) return;
		StringBuffer sb = new StringBuffer();
		Enumeration ks = entries.keys();
		while (ks.hasMoreElements()) {
			MediaCacheEntry e = (MediaCacheEntry) entries.get(ks.nextElement());
			sb.append(e.key).append('\t').append(e.file).append('\t')
			  .append(e.size).append('\t').append(e.lastUsed).append('\t')
			  .append(e.type).append('\n');
		}
		writeFile(dir + INDEX, sb.toString());
	}

	/** Получить закэшированное изображение по ключу; null если нет.
	 *  Формат хранения: ширина(2) + высота(2) + пиксели по 3 байта RGB. */
	public static Image get(String key) {
		if (!ready) return null;
		MediaCacheEntry e = (MediaCacheEntry) entries.get(key);
		if (e == null) return null;
		FileConnection f = null; InputStream in = null;
		try {
			f = (FileConnection) Connector.open(dir + e.file, Connector.READ);
			// A file gone from the card drops its entry and size from total; index.txt still lists
			// it until the next saveIndex.
			if (!f.exists()) {
				entries.remove(key); total -= e.size; return null;
			}
			in = f.openInputStream();
			int w = readShort(in);
			int h = readShort(in);
			// Dimensions outside 1..240 return null without touching the entry.
			if (w < 1 || h < 1 || w > 240 || h > 240) return null;
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++) {
				int r = in.read(), g = in.read(), b = in.read();
				// After end of stream read keeps returning -1, so checking b alone catches a file
				// cut off anywhere inside a pixel.
				if (b < 0) return null;
				// Example: bytes 0x12, 0x34, 0x56 give 0x123456; the zero top byte does not matter
				// because processAlpha is false below.
				rgb[i] = (r << 16) | (g << 8) | b;
			}
			// The use time changes only in memory; it reaches index.txt when a later put calls
			// saveIndex.
			e.lastUsed = System.currentTimeMillis();
			return Image.createRGBImage(rgb, w, h, false);
		} catch (Throwable t) {
			return null;
		} finally { close(in); close(f); }
	}

	/** Сохранить изображение в кэш (без альфа-канала).  type: "thumb"/"preview". */
	public static void put(String key, Image img, String type) {
		if (!ready || img == null) return;
		// кэшируем только изображения до 240x240
		if (img.getWidth() > 240 || img.getHeight() > 240) return;
		// Under thumbs-only any type other than "thumb" is refused, null included.
		if (thumbsOnly && !"thumb".equals(type)) return;
		try {
			int w = img.getWidth(), h = img.getHeight();
			int[] rgb = new int[w * h];
			img.getRGB(rgb, 0, w, 0, 0, w, h);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Layout: width and height as big-endian 16-bit values, then 3 bytes per pixel with
			// alpha dropped, so a 240x240 image takes 4 + 172800 = 172804 bytes.
			bo.write((w >> 8) & 0xFF); bo.write(w & 0xFF);
			bo.write((h >> 8) & 0xFF); bo.write(h & 0xFF);
			for (int i = 0; i < rgb.length; i++) {
				int px = rgb[i];
				bo.write((px >> 16) & 0xFF);
				bo.write((px >> 8) & 0xFF);
				bo.write(px & 0xFF);
			}
			byte[] data = bo.toByteArray();
			// The name depends only on the key's hashCode in hex, so putting the same key again
			// overwrites the same file.
			String fname = "c" + Integer.toHexString(key.hashCode());
			// On a failed write the entry and total stay unchanged.
			if (!writeFile(dir + fname, data)) return;
			MediaCacheEntry e = (MediaCacheEntry) entries.get(key);
			if (e != null) {
				total -= e.size; // пересчитаем ниже
				// An entry that pointed at a different file has that file deleted so it does not
				// linger unindexed.
				if (!e.file.equals(fname)) {
					Storage.remove(dir + e.file);
				}
			} else {
				e = new MediaCacheEntry();
				e.key = key;
			}
			e.file = fname; e.size = data.length;
			e.lastUsed = System.currentTimeMillis(); e.type = type;
			entries.put(key, e);
			total += data.length;
			// prune runs before saveIndex so the written index already leaves out evicted entries.
			prune();
			saveIndex();
		} catch (Throwable t) {
			// кэш необязателен
		}
	}

	/** Вытеснение при превышении лимита — до 85% лимита. */
	private static void prune() {
		// A limit of 0 or less means no eviction at all.
		if (limitKb <= 0) return;
		int limit = limitKb * 1024;
		if (total <= limit) return;
		// если thumbs_only — сначала выкидываем preview
		if (thumbsOnly) removeType("preview");
		// Example: a 1024 KB limit is 1048576 bytes; once over it, entries go until total is at
		// most 891289 bytes.
		while (total > (long) limit * 85 / 100 && entries.size() > 0) {
			MediaCacheEntry worst = null;
			long worstScore = -1;
			Enumeration ks = entries.keys();
			while (ks.hasMoreElements()) {
				MediaCacheEntry e = (MediaCacheEntry) entries.get(ks.nextElement());
				// score ~ давность * размер: большие старые — первыми
				long age = System.currentTimeMillis() - e.lastUsed;
				// Adding 60000 ms and 4096 bytes keeps a just-used or tiny entry from scoring 0;
				// e.g. 10 minutes old and 20000 bytes scores 660000 * 24096. Ties keep the first
				// entry found, since the test is strict.
				long score = (age + 60000) * (e.size + 4096L);
				if (score > worstScore) { worstScore = score; worst = e; }
			}
			if (worst == null) break;
			entries.remove(worst.key);
			total -= worst.size;
			Storage.remove(dir + worst.file);
		}
	}

	/**
	 * Drops every entry of the given type together with its file and its size; prune calls it with
	 * "preview" before the score loop.
	 */
	private static void removeType(String ty) {
		Enumeration ks = entries.keys();
		while (ks.hasMoreElements()) {
			MediaCacheEntry e = (MediaCacheEntry) entries.get(ks.nextElement());
			if (e.type.equals(ty)) {
				entries.remove(e.key);
				total -= e.size;
				Storage.remove(dir + e.file);
			}
		}
	}

	// --- helpers ---
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[2048]; int n;
		while ((n = in.read(b)) > 0) {
			bo.write(b, 0, n);
			// Reading stops once more than 262144 bytes are buffered, so a larger index is cut
			// short and its partial last line falls to the tab checks in loadIndex.
			if (bo.size() > 262144) break; // index не больше 256KB
		}
		return new String(bo.toByteArray(), "UTF-8");
	}
	private static boolean writeFile(String url, byte[] data) {
		FileConnection f = null; OutputStream o = null;
		try {
			f = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			// Deleting and recreating means no tail of older, longer content survives past the new
			// data.
			if (f.exists()) f.delete();
			f.create();
			o = f.openOutputStream();
			o.write(data); o.flush();
			return true;
		} catch (Throwable t) { return false; }
		finally { close(o); close(f); }
	}
	private static boolean writeFile(String url, String s) {
		try { return writeFile(url, s.getBytes("UTF-8")); }
		catch (Exception e) { return false; }
	}
	@SneakyThrows
	private static int readShort(InputStream in) {
		int a = in.read(), b = in.read();
		// Only the second byte is checked because after end of stream both reads return -1; the
		// thrown exception lands in get's catch, which returns null.
		if (b < 0) throw new Exception("eof");
		return (a << 8) | b;
	}
	/**
	 * Unparsable numbers become 0; a lastUsed of 0 makes that entry look very old to prune.
	 */
	private static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }
	private static long parseLong(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }
	private static void close(InputStream s) { if (s != null) try { s.close(); } catch (Exception e) {} }
	private static void close(OutputStream s) { if (s != null) try { s.close(); } catch (Exception e) {} }
	private static void close(FileConnection f) { if (f != null) try { f.close(); } catch (Exception e) {} }
}
