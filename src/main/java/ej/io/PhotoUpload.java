/*
 * Opens a phone file for reading and hands it out in caller-sized chunks until the end, after
 * which close releases the stream and the connection.
 */
package ej.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import lombok.SneakyThrows;

/** Чтение файла фото с телефона кусками. */
public final class PhotoUpload {
	private FileConnection f;
	private InputStream in;
	private int size;

	@SneakyThrows
	public PhotoUpload(String url) {
		f = (FileConnection) Connector.open(url, Connector.READ);
		// A missing path or a folder closes the connection before throwing, so nothing stays open.
		if (!f.exists() || f.isDirectory()) {
			close();
			throw new IOException("файл не найден");
		}
		size = (int) f.fileSize();
		in = f.openInputStream();
	}

	public int size() { return size; }

	/** Заполняет chunk с начала; возвращает число прочитанных байт, -1 = конец. */
	@SneakyThrows
	public int readChunk(byte[] chunk) {
		int n = 0, r;
		// Reads until chunk is full or the stream ends; -1 comes only when nothing was read, so a
		// short final chunk still returns its count.
		while (n < chunk.length &&
				(r = in.read(chunk, n, chunk.length - n)) >= 0) n += r;
		return n == 0 ? -1 : n;
	}

	public void close() {
		if (in != null) try { in.close(); } catch (Exception e) {}
		in = null;
		if (f != null) try { f.close(); } catch (Exception e) {}
		// Nulling both fields makes a second close do nothing.
		f = null;
	}
}
