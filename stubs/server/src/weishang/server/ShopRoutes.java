package weishang.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The replacement backend's calls of a shop and its products: the shop page (queryStore.json), its
 * owner (queryUserById.json), the owner's top and discounted products, a product's detail, its
 * comments and a new comment or a shop's answer to one (product/replyProduct.json).
 *
 * Tables read: "users", "products" (as product/createProduct.json and product/updateProduct.json
 * keep them), "attentions" (userId follows toUserId) and "dynamics" (the business zone's images).
 * Table written: "productReplies", one row per product/replyProduct.json with the keys sent (md5
 * aside) plus id and createTime (epoch ms): a comment carries productId, storeId, score and maybe
 * replyImages; a shop's answer carries the comment's id as parentId. After each comment the
 * product's replyCount and score (the mean of its comments' scores, one decimal) are kept in
 * "products".
 */
class ShopRoutes {

	static void register(BackendServer s) {
		Store store = s.store;
		s.route("queryStore.json", r -> shop(store, r));
		s.route("queryUserById.json", r -> owner(store, r));
		s.route("product/topOrPreferentialProduct.json", r -> topAndDiscounts(store, r));
		s.route("product/queryByProductId.json", r -> product(store, r));
		s.route("product/queryProductReplyForPage.json", r -> comments(store, r));
		s.route("product/replyProduct.json", r -> reply(store, r));
	}

	/**
	 * A shop page: the owner, whether the asking user follows them, the shop's comment count and
	 * mean score, the product on top and a page of the other products, newest first.
	 */
	private static Object shop(Store store, BackendServer.Request r) {
		String owner = r.param("toUserId");
		Map<String, Object> user = store.find("users", "userId", owner);
		if (user == null) {
			return Store.map("status", "failed", "message", "用户不存在", "topData", null, "store", null,
					"user", null, "page", null);
		}
		List<Map<String, Object>> products = ownProducts(store, owner);
		Map<String, Object> top = products.stream().filter(p -> "T".equals(p.get("isTop"))).findFirst().orElse(null);
		List<Map<String, Object>> others = products.stream().filter(p -> p != top).collect(Collectors.toList());
		List<Map<String, Object>> datas = new ArrayList<>();
		for (Map<String, Object> p : Store.page(others, r.intParam("currPage", 1), r.intParam("pageSize", 10))) {
			datas.add(listJson(p));
		}
		List<Map<String, Object>> comments = new ArrayList<>();
		for (Map<String, Object> p : products) {
			comments.addAll(topComments(store, p.get("id")));
		}
		boolean follows = !store.where("attentions", a -> Objects.equals(Store.str(a.get("userId")), r.param("formUserId"))
				&& Objects.equals(Store.str(a.get("toUserId")), owner)).isEmpty();
		return Store.map("status", "successful",
				"topData", top == null ? null : listJson(top),
				"store", Store.map("id", Store.str(user.get("storeId")), "replyCount", comments.size(),
						"score", meanScore(comments)),
				"user", Store.map("userId", Store.str(user.get("userId")), "userImage", user.get("userImage"),
						"userRealName", user.get("userRealName"), "userMic", user.get("userMic"),
						"userPhone", user.get("userPhone"), "attentionStatus", String.valueOf(follows)),
				"page", Store.map("count", others.size(), "datas", datas));
	}

	/** A user's profile, with the images of their business-zone dynamics, newest first. */
	private static Object owner(Store store, BackendServer.Request r) {
		Map<String, Object> user = store.find("users", "userId", r.param("userId"));
		if (user == null) {
			return Store.map("status", "failed", "message", "用户不存在", "data", null);
		}
		List<String> images = store.where("dynamics", d -> Objects.equals(Store.str(d.get("userId")), r.param("userId"))
				&& d.get("images") != null && !Store.str(d.get("images")).isEmpty()).stream()
				.sorted(Comparator.comparing((Map<String, Object> d) -> -Store.number(d.get("createTime")).longValue()))
				.map(d -> Store.str(d.get("images"))).collect(Collectors.toList());
		Map<String, Object> data = Store.map("userId", Store.str(user.get("userId")));
		for (String key : new String[] { "userPhone", "userEmail", "userMic", "userRealName", "userImage", "userSex",
				"userQQ", "userContent", "qrCode", "areasCH", "productClassTypesCH" }) {
			data.put(key, user.get(key));
		}
		data.put("dynamicImages", images.isEmpty() ? null : String.join(",", images));
		return Store.map("status", "successful", "data", data);
	}

	/**
	 * The owner's product on top, if any, first; then the products whose promotion is running now,
	 * the soonest to end first, two at most.
	 */
	private static Object topAndDiscounts(Store store, BackendServer.Request r) {
		List<Map<String, Object>> products = ownProducts(store, r.param("userId"));
		long now = System.currentTimeMillis();
		List<Map<String, Object>> datas = new ArrayList<>();
		products.stream().filter(p -> "T".equals(p.get("isTop"))).findFirst().ifPresent(p -> datas.add(slotJson(p)));
		products.stream().filter(p -> !"T".equals(p.get("isTop")) && promoting(p, now))
				.sorted(Comparator.comparing((Map<String, Object> p) -> Store.number(p.get("endTime"))))
				.limit(2).forEach(p -> datas.add(slotJson(p)));
		return Store.map("status", "successful", "datas", datas);
	}

	/** A product with its owner, and its newest comment. */
	private static Object product(Store store, BackendServer.Request r) {
		Map<String, Object> p = store.find("products", "id", r.param("id"));
		if (p == null) {
			return Store.map("status", "failed", "message", "宝贝不存在", "data", null, "productReply", null);
		}
		Map<String, Object> user = store.find("users", "userId", p.get("userId"));
		Map<String, Object> data = listJson(p);
		data.put("productDesc", p.get("productDesc"));
		data.put("userId", Store.str(p.get("userId")));
		data.put("startTime", p.get("startTime"));
		data.put("endTime", p.get("endTime"));
		data.put("replyCount", p.get("replyCount"));
		data.put("score", p.get("score"));
		data.put("storeId", p.get("storeId") != null ? p.get("storeId") : user == null ? null : user.get("storeId"));
		data.put("createUserImage", user == null ? null : user.get("userImage"));
		data.put("createUserRealName", user == null ? null : user.get("userRealName"));
		data.put("createUserMic", user == null ? null : user.get("userMic"));
		data.put("createUserPhone", user == null ? null : user.get("userPhone"));
		Map<String, Object> newest = newestFirst(topComments(store, p.get("id"))).stream().findFirst().orElse(null);
		return Store.map("status", "successful", "data", data, "productReply", newest == null ? null
				: Store.map("replyContent", newest.get("replyContent"), "createTime", newest.get("createTime")));
	}

	/** A page of a product's comments, newest first, each with the shop's answers. */
	private static Object comments(Store store, BackendServer.Request r) {
		List<Map<String, Object>> rows = newestFirst(topComments(store, r.param("productId")));
		List<Map<String, Object>> datas = new ArrayList<>();
		for (Map<String, Object> c : Store.page(rows, r.intParam("currPage", 1), r.intParam("pageSize", 7))) {
			Map<String, Object> json = commentJson(store, c);
			List<Map<String, Object>> answers = new ArrayList<>();
			for (Map<String, Object> a : store.where("productReplies",
					a -> Objects.equals(Store.str(a.get("parentId")), Store.str(c.get("id"))))) {
				answers.add(commentJson(store, a));
			}
			json.put("productReplys", answers);
			datas.add(json);
		}
		return Store.map("status", "successful", "page", Store.map("count", rows.size(), "datas", datas));
	}

	/** Keeps a comment (or, with parentId, a shop's answer) and counts a comment into its product. */
	private static Object reply(Store store, BackendServer.Request r) {
		if (store.find("users", "userId", r.param("userId")) == null) {
			return Store.map("status", "failed", "message", "用户不存在", "data", null);
		}
		String content = r.param("replyContent");
		if (content == null || content.trim().isEmpty()) {
			return Store.map("status", "failed", "message", "评价内容不能为空", "data", null);
		}
		Map<String, Object> row = Store.map("id", store.nextId());
		r.params.forEach((k, v) -> {
			if (!k.equals("md5")) {
				row.put(k, v);
			}
		});
		row.put("createTime", store.now());
		store.table("productReplies").add(row);
		Map<String, Object> p = store.find("products", "id", r.param("productId"));
		if (p != null && r.param("parentId") == null) {
			List<Map<String, Object>> comments = topComments(store, p.get("id"));
			p.put("replyCount", comments.size());
			p.put("score", meanScore(comments));
		}
		return Store.map("status", "successful", "message", "评价成功", "data", commentJson(store, row));
	}

	static List<Map<String, Object>> ownProducts(Store store, String userId) {
		return newestFirst(store.where("products", p -> Objects.equals(Store.str(p.get("userId")), userId)));
	}

	private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		rows.sort(Comparator.comparing((Map<String, Object> x) -> -Store.number(x.get("createTime")).longValue()));
		return rows;
	}

	static List<Map<String, Object>> topComments(Store store, Object productId) {
		return store.where("productReplies", c -> Objects.equals(Store.str(c.get("productId")), Store.str(productId))
				&& Store.empty(Store.str(c.get("parentId"))));
	}

	/** The mean of the comments' scores with one decimal, "0" with none. */
	static String meanScore(List<Map<String, Object>> comments) {
		BigDecimal sum = BigDecimal.ZERO;
		int scored = 0;
		for (Map<String, Object> c : comments) {
			if (!Store.empty(Store.str(c.get("score")))) {
				sum = sum.add(Store.number(c.get("score")));
				scored++;
			}
		}
		return scored == 0 ? "0" : sum.divide(BigDecimal.valueOf(scored), 1, RoundingMode.HALF_UP).toPlainString();
	}

	/** A promotion runs from its start time to its end time, both included. */
	private static boolean promoting(Map<String, Object> p, long now) {
		return "T".equals(p.get("isPreferential")) && p.get("startTime") != null && p.get("endTime") != null
				&& Store.number(p.get("startTime")).longValue() <= now && now <= Store.number(p.get("endTime")).longValue();
	}

	/** A product as the shop's list shows it. */
	private static Map<String, Object> listJson(Map<String, Object> p) {
		return Store.map("id", Store.str(p.get("id")), "productImages", p.get("productImages"),
				"productName", p.get("productName"), "productPrice", p.get("productPrice"),
				"startCount", p.get("startCount"), "facadeImage", p.get("facadeImage"),
				"promotion", p.get("promotion"), "isTop", p.get("isTop"), "isRecommend", p.get("isRecommend"),
				"isPreferential", p.get("isPreferential"));
	}

	/** A product as the owner's top and discount slots show it. */
	private static Map<String, Object> slotJson(Map<String, Object> p) {
		return Store.map("id", Store.str(p.get("id")), "productName", p.get("productName"),
				"facadeImage", p.get("facadeImage"), "productPrice", p.get("productPrice"),
				"isTop", p.get("isTop"), "isPreferential", p.get("isPreferential"), "promotion", p.get("promotion"),
				"endTime", p.get("endTime"), "startCount", p.get("startCount"));
	}

	static Map<String, Object> commentJson(Store store, Map<String, Object> c) {
		Map<String, Object> user = store.find("users", "userId", c.get("userId"));
		return Store.map("id", Store.str(c.get("id")),
				"createUserName", user == null ? null : user.get("userRealName"),
				"score", c.get("score") == null ? null : Store.str(c.get("score")),
				"userId", Store.str(c.get("userId")), "createTime", c.get("createTime"),
				"replyContent", c.get("replyContent"), "replyImages", c.get("replyImages"));
	}
}
