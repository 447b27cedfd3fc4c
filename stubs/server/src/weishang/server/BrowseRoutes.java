package weishang.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The replacement backend's calls of the home tab and browsing: adverts (table "adverts", from
 * seed/adverts.json: kind "home" or "productClass", title, image, link = the id of the product the
 * advert opens, storeId), the shops of a product class, follows (table "attentions": userId follows
 * toUserId), keyword and filter searches of shops (table "users") and products (table "products"),
 * and the two rankings. Product classes are those the app ships in res/raw/insertdata (table
 * "productClasses": id, productClassName, parentId).
 */
class BrowseRoutes {

	static void register(BackendServer s) {
		Store store = s.store;
		s.route("queryHomeAdve.json", r -> adverts(store, "home"));
		s.route("queryProductClassAdve.json", r -> adverts(store, "productClass"));
		s.route("queryUserByProductType.json",
				r -> shopPage(store, r, inClass(store, r.param("productClassId"))));
		s.route("searchUserByProductClassAndAreaId.json", r -> shopPage(store, r,
				inClass(store, r.param("productClassId")).and(inArea(r.param("areaId")))));
		s.route("searchUserByProductClassAndUserRealName.json", r -> shopPage(store, r,
				inClass(store, r.param("productClassId"))
						.and(u -> contains(u.get("userRealName"), r.param("userRealName")))));
		s.route("attentionUser.json", r -> follow(store, r, true));
		s.route("cancelAttention.json", r -> follow(store, r, false));
		s.route("searchUserOrProduct.json", r -> search(store, r, false));
		s.route("dressingUserOrProduct.json", r -> search(store, r, true));
		s.route("product/queryProductByScoreTop10.json", r -> Store.map("status", "successful",
				"datas", store.table("products").stream()
						.sorted(Comparator.comparing((Map<String, Object> p) -> Store.number(p.get("score"))).reversed())
						.limit(10).map(p -> productJson(store, p)).collect(Collectors.toList())));
		s.route("queryAttentionRanking.json", r -> Store.map("status", "successful",
				"datas", store.where("users", BrowseRoutes::isShop).stream()
						.filter(u -> followers(store, u.get("userId")).size() > 0)
						.sorted(Comparator.comparing((Map<String, Object> u) -> followers(store, u.get("userId")).size()).reversed())
						.limit(10).map(u -> userJson(store, u, null)).collect(Collectors.toList())));
	}

	private static Object adverts(Store store, String kind) {
		return Store.map("status", "successful", "datas", store.where("adverts", a -> kind.equals(a.get("kind")))
				.stream().map(a -> Store.map("link", text(a.get("link")), "image", text(a.get("image")),
						"title", text(a.get("title")), "storeId", Store.str(a.get("storeId"))))
				.collect(Collectors.toList()));
	}

	/** Follows (or stops following) toId on behalf of formId. */
	private static Object follow(Store store, BackendServer.Request r, boolean on) {
		String from = r.param("formId");
		String to = r.param("toId");
		if (Store.empty(from) || Store.empty(to) || store.find("users", "userId", to) == null) {
			return Store.map("status", "failed", "message", "没有这个用户");
		}
		if (from.equals(to)) {
			return Store.map("status", "failed", "message", on ? "不能关注自己" : "不能取消关注自己");
		}
		List<Map<String, Object>> rows = store.table("attentions");
		rows.removeIf(a -> from.equals(Store.str(a.get("userId"))) && to.equals(Store.str(a.get("toUserId"))));
		if (on) {
			rows.add(Store.map("userId", from, "toUserId", to));
		}
		return Store.map("status", "successful", "message", on ? "关注成功" : "取消关注");
	}

	/** searchUserOrProduct.json (keyword) and dressingUserOrProduct.json (keyword, class, city, shop owner). */
	private static Object search(Store store, BackendServer.Request r, boolean filter) {
		String condition = r.param("condition");
		int currPage = r.intParam("currPage", 1);
		int pageSize = r.intParam("pageSize", 10);
		if (!"2".equals(r.param("type"))) {
			Predicate<Map<String, Object>> test = u -> isShop(u) && (contains(u.get("userRealName"), condition)
					|| contains(u.get("productClassTypesCH"), condition));
			if (filter) {
				test = test.and(inClass(store, r.param("productClassId"))).and(inArea(r.param("areaId")));
			}
			List<Map<String, Object>> users = store.where("users", test);
			return Store.map("status", "successful", "count", users.size(), "users", Store.page(users, currPage, pageSize)
					.stream().map(u -> userJson(store, u, r.param("userId"))).collect(Collectors.toList()));
		}
		Predicate<Map<String, Object>> test = p -> contains(p.get("productName"), condition)
				|| contains(className(store, p.get("productClassId")), condition);
		if (filter) {
			String classId = r.param("productClassId");
			String areaId = r.param("areaId");
			String owner = r.param("userId");
			test = test.and(p -> Store.empty(classId) || underClass(store, Store.str(p.get("productClassId")), classId))
					.and(p -> Store.empty(areaId) || areaId.equals(Store.str(owner(store, p).get("areas"))))
					.and(p -> Store.empty(owner) || owner.equals(Store.str(p.get("userId"))));
		}
		List<Map<String, Object>> products = new ArrayList<>(store.where("products", test));
		// 0: newest first; 1: price up; 2: price down, by the price shown (a running promotion's)
		Comparator<Map<String, Object>> order = Comparator.comparing(p -> Store.number(p.get("createTime")));
		if ("1".equals(r.param("order")) || "2".equals(r.param("order"))) {
			order = Comparator.comparing(p -> Store.number(promotion(p) != null ? promotion(p) : p.get("productPrice")));
		}
		products.sort("1".equals(r.param("order")) ? order : order.reversed());
		return Store.map("status", "successful", "count", products.size(), "products", Store.page(products, currPage, pageSize)
				.stream().map(p -> productJson(store, p)).collect(Collectors.toList()));
	}

	/** A page of the shops that pass the test, as the product-class list reads them. */
	private static Object shopPage(Store store, BackendServer.Request r, Predicate<Map<String, Object>> test) {
		List<Map<String, Object>> users = store.where("users", test.and(BrowseRoutes::isShop));
		return Store.map("status", "successful", "count", users.size(), "datas",
				Store.page(users, r.intParam("currPage", 1), r.intParam("pageSize", 10)).stream()
						.map(u -> userJson(store, u, r.param("userId"))).collect(Collectors.toList()));
	}

	/** A shop (user) as the lists read it; attentionStatus is "true" when viewer follows it. */
	static Map<String, Object> userJson(Store store, Map<String, Object> u, String viewer) {
		String id = Store.str(u.get("userId"));
		List<String> followers = followers(store, id);
		String sex = Store.str(u.get("userSex"));
		return Store.map("userId", id, "userRealName", text(u.get("userRealName")),
				"userName", u.get("userName"), "userPassword", null, "userImage", text(u.get("userImage")),
				"userPhone", text(u.get("userPhone")), "userEmail", u.get("userEmail"), "userMic", text(u.get("userMic")),
				"userQQ", u.get("userQQ"), "userSex", sex, "userSexCH", sex == null ? null : "1".equals(sex) ? "男" : "女",
				"userType", null, "userTypeCH", null, "userAlias", u.get("userAlias"), "userContent", u.get("userContent"),
				"areas", u.get("areas"), "areasCH", text(u.get("areasCH")),
				"productClassTypes", u.get("productClassTypes"), "productClassTypesCH", text(u.get("productClassTypesCH")),
				"productCount", store.where("products", p -> Objects.equals(id, Store.str(p.get("userId")))).size(),
				"attentionCount", followers.size(), "attentionIds", String.join(",", followers),
				"attentionStatus", viewer == null ? null : String.valueOf(followers.contains(viewer)),
				"status", u.get("status"), "isDel", "F", "createTime", u.get("createTime"), "modifyTime", u.get("modifyTime"));
	}

	/** A product as the search and ranking lists read it, with its owner's name, contacts and city. */
	static Map<String, Object> productJson(Store store, Map<String, Object> p) {
		Map<String, Object> owner = owner(store, p);
		return Store.map("id", Store.str(p.get("id")), "userId", Store.str(p.get("userId")),
				"storeId", Store.str(p.get("storeId") != null ? p.get("storeId") : owner.get("storeId")),
				"productName", p.get("productName"), "productDesc", p.get("productDesc"),
				"productPrice", p.get("productPrice"), "promotion", promotion(p), "productSpe", null, "productUPrice", null,
				"startCount", p.get("startCount"), "score", p.get("score"), "facadeImage", p.get("facadeImage"),
				"productImages", p.get("productImages"), "images", p.get("productImages"),
				"productClassId", p.get("productClassId"), "productClassTypeNames", className(store, p.get("productClassId")),
				"areasCH", text(owner.get("areasCH")), "createUserRealName", owner.get("userRealName"),
				"createUserImage", owner.get("userImage"), "createUserMic", owner.get("userMic"),
				"createUserPhone", owner.get("userPhone"), "isDel", "F", "createTime", p.get("createTime"),
				"modifyTime", p.get("modifyTime"));
	}

	/** The promotion price while a promotion runs (isPreferential "T", inside startTime..endTime when set), else null. */
	private static Object promotion(Map<String, Object> p) {
		long now = System.currentTimeMillis();
		boolean running = "T".equals(p.get("isPreferential")) && !Store.empty(Store.str(p.get("promotion")))
				&& (p.get("startTime") == null || Store.number(p.get("startTime")).longValue() <= now)
				&& (p.get("endTime") == null || Store.number(p.get("endTime")).longValue() >= now);
		return running ? p.get("promotion") : null;
	}

	private static Map<String, Object> owner(Store store, Map<String, Object> product) {
		Map<String, Object> owner = store.find("users", "userId", product.get("userId"));
		return owner == null ? Store.map() : owner;
	}

	/** The ids of the users who follow the user. */
	static List<String> followers(Store store, Object userId) {
		return store.where("attentions", a -> Objects.equals(Store.str(a.get("toUserId")), Store.str(userId)))
				.stream().map(a -> Store.str(a.get("userId"))).collect(Collectors.toList());
	}

	/** A shop is a user who completed the shop profile. */
	private static boolean isShop(Map<String, Object> u) {
		return !Store.empty(Store.str(u.get("userRealName")));
	}

	/** Shops whose main materials (productClassTypes, comma-joined ids) lie in the class or below it. */
	private static Predicate<Map<String, Object>> inClass(Store store, String classId) {
		return u -> Store.empty(classId) || Arrays.stream(Objects.toString(u.get("productClassTypes"), "").split(","))
				.anyMatch(id -> underClass(store, id.trim(), classId));
	}

	private static Predicate<Map<String, Object>> inArea(String areaId) {
		return u -> Store.empty(areaId) || areaId.equals(Store.str(u.get("areas")));
	}

	/** Whether the class is classId itself or one of its descendants. */
	private static boolean underClass(Store store, String id, String classId) {
		Set<String> seen = new HashSet<>();
		while (id != null && !id.isEmpty() && seen.add(id)) {
			if (id.equals(classId)) {
				return true;
			}
			Map<String, Object> c = find(productClasses(store), id);
			id = c == null ? null : Store.str(c.get("parentId"));
		}
		return false;
	}

	private static String className(Store store, Object id) {
		Map<String, Object> c = find(productClasses(store), Store.str(id));
		return c == null ? null : Store.str(c.get("productClassName"));
	}

	private static Map<String, Object> find(List<Map<String, Object>> rows, String id) {
		return rows.stream().filter(c -> Objects.equals(Store.str(c.get("id")), id)).findFirst().orElse(null);
	}

	private static final Pattern INSERT = Pattern.compile(
			"(?i)insert\\s+into\\s+sys_product_class\\s*(?:\\(([^)]*)\\))?\\s*values\\s*\\((.*)\\)\\s*;?\\s*$");

	/**
	 * The product classes, read once from the app's res/raw/insertdata (setting weishang.classes)
	 * into table productClasses, unless that table already holds rows.
	 */
	static List<Map<String, Object>> productClasses(Store store) {
		List<Map<String, Object>> rows = store.table("productClasses");
		if (rows.isEmpty()) {
			File file = new File(System.getProperty("weishang.classes", "src/main/res/raw/insertdata"));
			try {
				for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
						: new ArrayList<String>()) {
					Matcher m = INSERT.matcher(line.trim());
					if (!m.matches()) {
						continue;
					}
					List<String> columns = m.group(1) == null
							? Arrays.asList("id", "product_class_name", "logo", "parent_id", "create_time")
							: Arrays.stream(m.group(1).split(",")).map(c -> c.trim().replace("`", "").toLowerCase())
									.collect(Collectors.toList());
					List<String> values = sqlValues(m.group(2));
					String id = value(columns, values, "id");
					if (id != null) {
						rows.add(Store.map("id", id, "productClassName", value(columns, values, "product_class_name"),
								"parentId", value(columns, values, "parent_id")));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	private static String value(List<String> columns, List<String> values, String column) {
		int i = columns.indexOf(column);
		return i < 0 || i >= values.size() ? null : values.get(i);
	}

	/** The values of an SQL VALUES list: quoted text ('' for a quote), numbers, or NULL (null). */
	private static List<String> sqlValues(String list) {
		List<String> values = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (quoted) {
				if (c == '\'' && i + 1 < list.length() && list.charAt(i + 1) == '\'') {
					sb.append('\'');
					i++;
				} else if (c == '\'') {
					quoted = false;
				} else {
					sb.append(c);
				}
			} else if (c == '\'') {
				quoted = true;
				wasQuoted = true;
			} else if (c == ',') {
				values.add(sqlValue(sb, wasQuoted));
				sb.setLength(0);
				wasQuoted = false;
			} else if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		values.add(sqlValue(sb, wasQuoted));
		return values;
	}

	private static String sqlValue(StringBuilder sb, boolean quoted) {
		return !quoted && sb.toString().equalsIgnoreCase("null") ? null : sb.toString();
	}

	private static boolean contains(Object text, String part) {
		return Store.empty(part) || (text != null && String.valueOf(text).contains(part));
	}

	/** Text the app reads as a plain string: null becomes "". */
	private static String text(Object o) {
		return o == null ? "" : String.valueOf(o);
	}
}
