/*
 * Pure string helpers for editing a post body: wrapping the word at the caret or the last word in
 * a marker, prefixing the caret's line or the last line with "> ", and adding a ">>N" post
 * reference. Null text is treated as empty, and a caret outside the text is moved to its end.
 */
package ej.ui;

public final class Markup {
	private Markup() {
	}

	public static String wrapWordAt(String text, int caret, String marker) {
		String value = text != null ? text : "";
		if (caret < 0 || caret > value.length()) caret = value.length();
		int start = caret;
		while (start > 0 && !space(value.charAt(start - 1))) start--;
		int end = caret;
		while (end < value.length() && !space(value.charAt(end))) end++;
		// With no word at the caret, an empty marker pair is inserted there: "a  b" with the caret
		// at 2 and marker "**" gives "a **** b".
		if (start == end) return value.substring(0, caret) + marker + marker + value.substring(caret);
		return value.substring(0, start) + marker + value.substring(start, end) + marker + value.substring(end);
	}

	public static String quoteLineAt(String text, int caret) {
		String value = text != null ? text : "";
		if (caret < 0 || caret > value.length()) caret = value.length();
		// The search starts one before the caret, so a caret just after a newline quotes the new
		// line: "ab\ncd" with the caret at 4 finds the newline at 2 and gives "ab\n> cd".
		int line = value.lastIndexOf('\n', caret - 1) + 1;
		return value.substring(0, line) + "> " + value.substring(line);
	}

	public static String wrapLastWord(String text, String marker) {
		String value = text != null ? text : "";
		int end = value.length();
		while (end > 0 && space(value.charAt(end - 1))) end--;
		int start = end;
		while (start > 0 && !space(value.charAt(start - 1))) start--;
		if (start == end) return value + marker + marker;
		return value.substring(0, start) + marker + value.substring(start, end) + marker + value.substring(end);
	}

	public static String quoteLastLine(String text) {
		String value = text != null ? text : "";
		int line = value.lastIndexOf('\n') + 1;
		return value.substring(0, line) + "> " + value.substring(line);
	}

	public static String quotePrefix(int postNumber) {
		return ">>" + postNumber;
	}

	public static boolean hasQuotePrefix(String text, int postNumber) {
		return text != null && text.indexOf(">>" + postNumber) >= 0;
	}

	public static String ensureQuote(String text, int postNumber) {
		String body = text != null ? text : "";
		if (postNumber <= 0 || hasQuotePrefix(body, postNumber)) return body;
		return ">>" + postNumber + " " + body;
	}

	private static boolean space(char c) {
		return c == ' ' || c == '\n' || c == '\t';
	}
}
