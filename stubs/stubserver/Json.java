/* Stand-in for a JSON library on the stub server's side (org.json is only inside android-all, which is
 * not on the classpath when the server runs alone): a tiny reader and writer. Objects become
 * LinkedHashMaps, arrays ArrayLists, integral numbers Long and the others Double. */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.space();
		if (p.i != p.s.length()) {
			throw p.error("trailing text");
		}
		return v;
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private Object value() {
		space();
		if (i >= s.length()) {
			throw error("unexpected end");
		}
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (next('}')) {
				return m;
			}
			do {
				space();
				String key = string();
				if (!next(':')) {
					throw error("':' expected");
				}
				m.put(key, value());
			} while (next(','));
			if (!next('}')) {
				throw error("'}' expected");
			}
			return m;
		}
		if (c == '[') {
			i++;
			List<Object> a = new ArrayList<Object>();
			if (next(']')) {
				return a;
			}
			do {
				a.add(value());
			} while (next(','));
			if (!next(']')) {
				throw error("']' expected");
			}
			return a;
		}
		if (c == '"') {
			return string();
		}
		if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", i)) {
			i += 4;
			return null;
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(start, i);
		try {
			if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
				return Long.valueOf(n);
			}
			return Double.valueOf(n);
		} catch (NumberFormatException e) {
			throw error("bad value");
		}
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"') {
			throw error("string expected");
		}
		i++;
		StringBuilder b = new StringBuilder();
		while (true) {
			if (i >= s.length()) {
				throw error("unterminated string");
			}
			char c = s.charAt(i++);
			if (c == '"') {
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(i++);
			switch (e) {
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			// An escape this parser does not know, such as a backslash before x, keeps just the
			// escaped character instead of being refused as strict JSON readers do.
			default: b.append(e);
			}
		}
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	/** Skips blanks, then consumes c if it comes next. */
	private boolean next(char c) {
		space();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof String) {
			quote(b, (String) v);
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Object o : ((Map<?, ?>) v).entrySet()) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				if (!first) {
					b.append(',');
				}
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// An integral Double below 1e15 is written without a fraction, so 3.0 is written as 3
			// and parses back as the Long 3.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				b.append((long) d);
			} else {
				b.append(d);
			}
		} else {
			b.append(v);
		}
	}

	private static void quote(StringBuilder b, String str) {
		b.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c == '\n') {
				b.append("\\n");
			} else if (c == '\r') {
				b.append("\\r");
			} else if (c == '\t') {
				b.append("\\t");
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}
}
