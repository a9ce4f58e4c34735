/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses lines of GDB's MI output into {@link MIOutput} records. Lists of name=value pairs keep
 * only the values.
 */
public class MIParser {

	private final String fLine;
	private int fPos;

	private MIParser(String line) {
		fLine = line;
	}

	/**
	 * Returns the record of an MI output line, or null for the prompt and for lines that are not
	 * MI records.
	 */
	public static MIOutput parse(String line) {
		try {
			return new MIParser(line).parseRecord();
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	private MIOutput parseRecord() {
		int start = fPos;
		while (fPos < fLine.length() && Character.isDigit(fLine.charAt(fPos))) {
			fPos++;
		}
		int token = fPos > start ? Integer.parseInt(fLine.substring(start, fPos)) : -1;
		if (fPos >= fLine.length()) {
			return null;
		}
		char kind = fLine.charAt(fPos++);
		switch (kind) {
		case MIOutput.RESULT:
		case MIOutput.EXEC_ASYNC:
		case MIOutput.STATUS_ASYNC:
		case MIOutput.NOTIFY_ASYNC:
			int classStart = fPos;
			while (fPos < fLine.length() && fLine.charAt(fPos) != ',') {
				fPos++;
			}
			String recordClass = fLine.substring(classStart, fPos);
			Map<String, Object> results = new LinkedHashMap<>();
			while (fPos < fLine.length() && fLine.charAt(fPos) == ',') {
				fPos++;
				parseResult(results);
			}
			return new MIOutput(kind, token, recordClass, results, null);
		case MIOutput.CONSOLE_STREAM:
		case MIOutput.TARGET_STREAM:
		case MIOutput.LOG_STREAM:
			return token < 0 && fLine.charAt(fPos) == '"' ? new MIOutput(kind, -1, null, null, parseCString()) : null;
		default:
			return null;
		}
	}

	private void parseResult(Map<String, Object> results) {
		int eq = fLine.indexOf('=', fPos);
		String name = fLine.substring(fPos, eq);
		fPos = eq + 1;
		results.put(name, parseValue());
	}

	private Object parseValue() {
		char c = fLine.charAt(fPos);
		if (c == '"') {
			return parseCString();
		}
		fPos++;
		if (c == '{') {
			Map<String, Object> tuple = new LinkedHashMap<>();
			if (fLine.charAt(fPos) != '}') {
				parseResult(tuple);
				while (fLine.charAt(fPos) == ',') {
					fPos++;
					parseResult(tuple);
				}
			}
			fPos++;
			return tuple;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			while (fLine.charAt(fPos) != ']') {
				char first = fLine.charAt(fPos);
				if (first != '"' && first != '{' && first != '[') {
					// A bare name=value item in a list is reduced to its value here by skipping
					// past '='. CDT's MIList keeps such items as MIResult pairs with their names,
					// so code that looks up list items by name gets nothing from this stub.
					fPos = fLine.indexOf('=', fPos) + 1;
				}
				list.add(parseValue());
				if (fLine.charAt(fPos) == ',') {
					fPos++;
				}
			}
			fPos++;
			return list;
		}
		throw new IndexOutOfBoundsException("bad MI value"); //$NON-NLS-1$
	}

	private String parseCString() {
		StringBuilder sb = new StringBuilder();
		fPos++;
		while (true) {
			char c = fLine.charAt(fPos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = fLine.charAt(fPos++);
			switch (c) {
			case 'n':
				sb.append('\n');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'r':
				sb.append('\r');
				break;
			default:
				if (c >= '0' && c <= '7') {
					int end = fPos - 1;
					while (end < fPos + 2 && fLine.charAt(end) >= '0' && fLine.charAt(end) <= '7') {
						end++;
					}
					sb.append((char) Integer.parseInt(fLine.substring(fPos - 1, end), 8));
					fPos = end;
				} else {
					sb.append(c);
				}
			}
		}
	}
}
