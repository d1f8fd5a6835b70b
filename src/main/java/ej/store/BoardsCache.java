/*
 * Persists the board list in record 1 of a record store and reads it back. save writes a version
 * int, a save timestamp, an entry count and then each board's fields; load reads the same layout
 * in the same order, so a field change must be made in both and VERSION raised. same compares two
 * lists field by field, so callers can skip a save when nothing changed. Errors are logged, never
 * thrown.
 */
package ej.store;

import ej.diag.PhoneLog;
import ej.model.Board;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BoardsCache {
  private static final String STORE = "ejboards";
  private static final int VERSION = 1;

  private BoardsCache() {}

  public static Vector load() {
    Vector boards = new Vector();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(STORE, true);
      byte[] data = store.getRecord(1);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      int version = input.readInt();
      // A record written under another version gives an empty list rather than a misread one.
      if (version != VERSION) return boards;
      // stored-at timestamp, not used on load
      input.readLong();
      // Masking reads the count as unsigned, 0 to 65535, to match writeShort in save.
      int count = input.readShort() & 0xffff;
      for (int i = 0; i < count; i++) {
        Board board = new Board();
        board.code = input.readUTF();
        board.title = input.readUTF();
        board.postMode = input.readByte();
        board.flags = input.readShort();
        board.maxBody = input.readInt();
        board.minBody = input.readInt();
        board.maxFiles = input.readByte();
        board.captchaMode = input.readByte();
        boards.addElement(board);
      }
    } catch (Throwable error) {
      PhoneLog.note("boards-cache-load", PhoneLog.describe(error));
    } finally {
      close(store);
    }
    return boards;
  }

  public static void save(Vector boards) {
    // A null or empty list is never written, so the previously cached list is kept.
    if (boards == null || boards.size() == 0) return;
    RecordStore store = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeInt(VERSION);
      output.writeLong(System.currentTimeMillis());
      output.writeShort(boards.size());
      for (int i = 0; i < boards.size(); i++) {
        Board board = (Board) boards.elementAt(i);
        output.writeUTF(board.code == null ? "" : board.code);
        output.writeUTF(board.title == null ? "" : board.title);
        output.writeByte(board.postMode);
        output.writeShort(board.flags);
        output.writeInt(board.maxBody);
        output.writeInt(board.minBody);
        output.writeByte(board.maxFiles);
        output.writeByte(board.captchaMode);
      }
      output.flush();
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE, true);
      // Record 1 is overwritten when it exists. Otherwise addRecord creates it, and on a new store
      // that is record 1, since record IDs start at 1.
      try {
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException missing) {
        store.addRecord(data, 0, data.length);
      }
      PhoneLog.note("boards-cache-save", "boards=" + boards.size());
    } catch (Throwable error) {
      PhoneLog.note("boards-cache-save-fail", PhoneLog.describe(error));
    } finally {
      close(store);
    }
  }

  /**
   * The comparison depends on order: the same boards in another order compare unequal, and two
   * null lists also return false.
   */
  public static boolean same(Vector first, Vector second) {
    if (first == null || second == null || first.size() != second.size()) return false;
    for (int i = 0; i < first.size(); i++) {
      Board left = (Board) first.elementAt(i);
      Board right = (Board) second.elementAt(i);
      if (left.postMode != right.postMode || left.flags != right.flags ||
          left.maxBody != right.maxBody || left.minBody != right.minBody ||
          left.maxFiles != right.maxFiles || left.captchaMode != right.captchaMode ||
          !equal(left.code, right.code) || !equal(left.title, right.title)) return false;
    }
    return true;
  }

  private static boolean equal(String left, String right) {
    return left == null ? right == null : left.equals(right);
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Throwable ignored) {
      }
    }
  }
}
