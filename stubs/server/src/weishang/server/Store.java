package weishang.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The replacement backend's data: tables of rows, each row a map of the JSON keys the app reads. */
public class Store {

	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
	private long lastId = 1000;
	private long lastTime;

	/** The rows of a table, created empty on first use; callers may add and change rows. */
	public synchronized List<Map<String, Object>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	synchronized void load(String name, List<Map<String, Object>> rows) {
		for (Map<String, Object> row : rows) {
			Map<String, Object> copy = new LinkedHashMap<>();
			// Gson reads every JSON number as a double: keep whole numbers as longs
			row.forEach((k, v) -> copy.put(k, v instanceof Double && (Double) v == Math.rint((Double) v)
					? (Object) ((Double) v).longValue() : v));
			table(name).add(copy);
		}
	}

	/** A new unique id, as a string. */
	public synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	/** The time of a new row, in epoch ms: later than every earlier one, so newest-first orders are sure. */
	public synchronized long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/** The first row whose key holds the value (compared as text), or null. */
	public Map<String, Object> find(String table, String key, Object value) {
		return table(table).stream().filter(r -> Objects.equals(str(r.get(key)), str(value)))
				.findFirst().orElse(null);
	}

	public List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> test) {
		return table(table).stream().filter(test).collect(Collectors.toList());
	}

	/** A stored value as a number: zero when absent or not a number. */
	public static BigDecimal number(Object o) {
		try {
			return new BigDecimal(String.valueOf(o).trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	/** A parameter counts as absent when empty or the text "null" (the app sends unset ids so). */
	public static boolean empty(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	public static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	/** A map of the given keys and values, in order. */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** The rows of one page (pages count from 1) with the total count. */
	public static <T> List<T> page(List<T> rows, int currPage, int pageSize) {
		int from = Math.max(0, (currPage - 1) * pageSize);
		return from >= rows.size() ? new ArrayList<>()
				: new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize)));
	}
}
