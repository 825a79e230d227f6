/* Part of the replacement of the app's JSON server (stubs/server): its JSON reader and writer. */
package com.company.traveldaily.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The few JSON bits the server replacement needs, on the JDK alone: objects become
 * LinkedHashMap, arrays ArrayList, numbers Long or Double.
 */
final class Json {

	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.p != text.length())
			throw j.fail();
		return v;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	private RuntimeException fail() {
		return new IllegalArgumentException("bad JSON at " + p);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
	}

	private Object value() {
		ws();
		if (p >= s.length())
			throw fail();
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			p++;
			ws();
			if (s.charAt(p) == '}') {
				p++;
				return m;
			}
			while (true) {
				ws();
				String k = string();
				ws();
				if (s.charAt(p++) != ':')
					throw fail();
				m.put(k, value());
				ws();
				c = s.charAt(p++);
				if (c == '}')
					return m;
				if (c != ',')
					throw fail();
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			p++;
			ws();
			if (s.charAt(p) == ']') {
				p++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				c = s.charAt(p++);
				if (c == ']')
					return l;
				if (c != ',')
					throw fail();
			}
		}
		if (c == '"')
			return string();
		if (s.startsWith("true", p)) {
			p += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", p)) {
			p += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", p)) {
			p += 4;
			return null;
		}
		int b = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0)
			p++;
		String n = s.substring(b, p);
		if (n.length() == 0)
			throw fail();
		if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0)
			return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private String string() {
		if (s.charAt(p++) != '"')
			throw fail();
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = s.charAt(p++);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
				p += 4;
				break;
			// Any other escaped character is kept as itself, so \/ and \" decode as they should,
			// but so does \q, which standard JSON rejects.
			default: sb.append(c);
			}
		}
	}
}
