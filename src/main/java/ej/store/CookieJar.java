/*
 * Keeps cookies as a name-to-value table and persists them as one Cookie header string in record
 * 1. load must run first: it opens the store and keeps it open, and save does nothing while store
 * is null. setHeader, applySetCookies and clear change the table and then rewrite the record.
 * getHeader rebuilds the header string from the table.
 */
package ej.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class CookieJar {
  private static final String STORE = "ej2me-cookies";
  private static final int VERSION = 1;

  private final Hashtable values = new Hashtable();
  private RecordStore store;

  public void load() {
    values.clear();
    try {
      store = RecordStore.openRecordStore(STORE, true);
      byte[] data = store.getRecord(1);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      // A record of another version leaves the table empty. The store stays open, so the next save
      // overwrites that record.
      if (input.readInt() == VERSION) parseHeader(input.readUTF());
      input.close();
    } catch (RecordStoreNotFoundException missing) {
    } catch (Exception error) {
      values.clear();
    }
  }

  /**
   * Pairs are joined with "; ". Hashtable enumeration order is unspecified, so the order of
   * cookies in the header can vary between calls.
   */
  public String getHeader() {
    StringBuffer header = new StringBuffer();
    Enumeration names = values.keys();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      if (header.length() > 0) header.append("; ");
      header.append(name).append('=').append((String) values.get(name));
    }
    return header.toString();
  }

  public boolean has(String name) {
    return values.containsKey(name);
  }

  public String get(String name) {
    return (String) values.get(name);
  }

  public void setHeader(String header) {
    values.clear();
    parseHeader(header);
    save();
  }

  /**
   * Takes Set-Cookie lines separated by newlines, applies each one, then saves once at the end.
   */
  public void applySetCookies(String setCookies) {
    if (setCookies == null || setCookies.length() == 0) return;
    int start = 0;
    while (start < setCookies.length()) {
      int end = setCookies.indexOf('\n', start);
      if (end < 0) end = setCookies.length();
      applyOne(setCookies.substring(start, end));
      start = end + 1;
    }
    save();
  }

  public void clear() {
    values.clear();
    save();
  }

  public int size() {
    return values.size();
  }

  /**
   * Only the name=value before the first semicolon is kept; the attributes are checked only for
   * deletion. For example, "sid=abc; Path=/; Max-Age=0" removes sid, and so does "sid=". A line
   * that starts with '=' or has no '=' is skipped.
   */
  private void applyOne(String spec) {
    if (spec == null) return;
    String text = spec.trim();
    if (text.length() == 0) return;
    int semicolon = text.indexOf(';');
    String pair = semicolon < 0 ? text : text.substring(0, semicolon);
    int equal = pair.indexOf('=');
    if (equal <= 0) return;
    String name = pair.substring(0, equal).trim();
    String value = pair.substring(equal + 1).trim();
    String lower = lower(text);
    boolean delete = value.length() == 0 || lower.indexOf("max-age=0") >= 0 ||
        lower.indexOf("expires=thu, 01 jan 1970") >= 0;
    if (delete) values.remove(name); else values.put(name, value);
  }

  /**
   * Splits on semicolons. Unlike applyOne, an empty value is stored here instead of removing the
   * name.
   */
  private void parseHeader(String header) {
    if (header == null) return;
    int start = 0;
    while (start < header.length()) {
      int end = header.indexOf(';', start);
      if (end < 0) end = header.length();
      String part = header.substring(start, end).trim();
      int equal = part.indexOf('=');
      if (equal > 0) {
        String name = part.substring(0, equal).trim();
        String value = part.substring(equal + 1).trim();
        if (name.length() > 0) values.put(name, value);
      }
      start = end + 1;
    }
  }

  /**
   * The whole table is rewritten every time. Write failures are swallowed, so the table in memory
   * can differ from the stored record.
   */
  private void save() {
    if (store == null) return;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(VERSION);
      out.writeUTF(getHeader());
      out.flush();
      byte[] data = bytes.toByteArray();
      try {
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException missing) {
        store.addRecord(data, 0, data.length);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Lowercases ASCII A to Z only and leaves every other character as it is, which covers the
   * attribute markers matched in applyOne.
   */
  private static String lower(String input) {
    StringBuffer out = new StringBuffer(input.length());
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c >= 'A' && c <= 'Z') c = (char) (c + 32);
      out.append(c);
    }
    return out.toString();
  }
}
