/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One record of GDB's MI output: a result record (^), an asynchronous record (*, +, =) or a
 * stream record (~, @, &). Result values are Strings, tuples (Map) and lists (List).
 */
public class MIOutput {

	public static final char RESULT = '^';
	public static final char EXEC_ASYNC = '*';
	public static final char STATUS_ASYNC = '+';
	public static final char NOTIFY_ASYNC = '=';
	public static final char CONSOLE_STREAM = '~';
	public static final char TARGET_STREAM = '@';
	public static final char LOG_STREAM = '&';

	private final char fKind;
	private final int fToken;
	private final String fRecordClass;
	private final Map<String, Object> fResults;
	private final String fText;

	/**
	 * @param token the command token, -1 for none
	 * @param recordClass e.g. "done", "error", "stopped"; null for stream records
	 * @param text a stream record's text, or the console output that came before a result record
	 */
	public MIOutput(char kind, int token, String recordClass, Map<String, Object> results, String text) {
		fKind = kind;
		fToken = token;
		fRecordClass = recordClass;
		fResults = results != null ? results : Collections.emptyMap();
		fText = text;
	}

	public char getKind() {
		return fKind;
	}

	public int getToken() {
		return fToken;
	}

	public String getRecordClass() {
		return fRecordClass;
	}

	public Map<String, Object> getResults() {
		return fResults;
	}

	public String getText() {
		return fText;
	}

	public Object getValue(String name) {
		return fResults.get(name);
	}

	/**
	 * Returns the named result if it is a string, else null.
	 */
	public String getString(String name) {
		return asString(fResults.get(name));
	}

	public static String asString(Object value) {
		return value instanceof String ? (String) value : null;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> asList(Object value) {
		return value instanceof List ? (List<Object>) value : Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> asTuple(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
	}

	public static int asInt(Object value) {
		try {
			return value instanceof String ? Integer.parseInt((String) value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return fKind + (fRecordClass != null ? fRecordClass + fResults : fText);
	}
}
