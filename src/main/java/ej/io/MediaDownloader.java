package ej.io;

import ej.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import lombok.SneakyThrows;

/**
 * Скачивание файла на карту телефона. Загрузки выполняются по одной.
 */
public final class MediaDownloader {

	/**
	 * Every download synchronizes on this, so a second caller waits until the first one, cleanup
	 * included, has finished.
	 */
	private static final Object LOCK = new Object();

	private MediaDownloader() {}

	/** Скачать по url в webRoot+name с прогрессом. Возвращает путь к файлу. */
	public static String download(String url, String webRoot, String name,
			int expectedSize) {
		String dir = webRoot.endsWith("/") ? webRoot : webRoot + "/";
		return downloadTo(url, "file:///" + dir + name, expectedSize);
	}

	/** Скачать по url в точный url файла target; возвращает его. */
	public static String downloadTo(String url, String target,
			int expectedSize) {
		synchronized (LOCK) {
			return downloadLocked(url, target, expectedSize);
		}
	}

	@SneakyThrows
	private static String downloadLocked(String url, String target,
			int expectedSize) {
		Progress.begin("Скачано", expectedSize);
		FileConnection out = null;
		InputStream in = null;
		OutputStream os = null;
		HttpConnection c = null;
		boolean ok = false;
		try {
			out = (FileConnection) Connector.open(target,
					Connector.READ_WRITE);
			// The target is replaced before the network is touched, so an older file of that name
			// is gone even if the request then fails.
			if (out.exists()) out.delete();
			out.create();
			os = out.openOutputStream();
			c = (HttpConnection) Connector.open(url, Connector.READ, true);
			c.setRequestMethod(HttpConnection.GET);
			int code = c.getResponseCode();
			if (code != 200) throw new IOException("HTTP " + code);
			in = c.openInputStream();
			byte[] buf = new byte[16 * 1024];
			int total = 0, n;
			// Progress.check runs after each chunk; anything it throws leaves ok false, so the
			// finally block deletes the partial file.
			while ((n = in.read(buf)) >= 0) {
				os.write(buf, 0, n);
				total += n;
				Progress.done = total;
				Progress.check();
			}
			os.flush();
			// A 200 response with no body counts as failure and its empty file is removed.
			if (total == 0) throw new IOException("пустой файл");
			ok = true;
			return target;
		} finally {
			// Streams close before their connections, and Progress.end runs whatever the outcome.
			close(os); close(in); close(c); close(out);
			if (!ok) remove(target); // обрыв → не оставлять полуфайл
			Progress.end();
		}
	}

	/** Проверка существования файла (FileConnection). */
	public static boolean exists(String target) {
		return exists(target, 0);
	}

	/** Проверка существования непустого файла и, если задан, совпадения
	 *  размера. */
	public static boolean exists(String target, int expectedSize) {
		if (target == null || target.length() == 0) return false;
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open(target, Connector.READ);
			if (!f.exists()) return false;
			long size = f.fileSize();
			// An expectedSize of 0 or less skips the size comparison, which is how exists(target)
			// works; an empty file never counts.
			return size > 0
					&& (expectedSize <= 0 || size == (long) expectedSize);
		} catch (Throwable t) {
			return false;
		} finally {
			close(f);
		}
	}

	public static void remove(String target) {
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open(target,
					Connector.READ_WRITE);
			if (f.exists()) f.delete();
		} catch (Throwable t) {
			// ошибка удаления не критична
		} finally {
			close(f);
		}
	}

	private static void close(FileConnection f) {
		if (f != null) try { f.close(); } catch (Exception ignored) {}
	}
	private static void close(InputStream s) {
		if (s != null) try { s.close(); } catch (Exception ignored) {}
	}
	private static void close(OutputStream s) {
		if (s != null) try { s.close(); } catch (Exception ignored) {}
	}
	private static void close(HttpConnection c) {
		if (c != null) try { c.close(); } catch (Exception ignored) {}
	}
}
