package weishang.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The replacement backend's calls of the "my shop" tab: the red dots (new dynamics of followed
 * shops since the last visit, a newer released version in table appVersions), log out, the
 * owner's products (table "products": exactly the keys product/createProduct.json is sent, without
 * md5, plus id, userId, createTime in epoch ms and the counters score and replyCount), their
 * comments (table "productReplies", written by product/replyProduct.json: a comment has no
 * parentId, a shop's answer carries the comment's id as parentId; comments listed to the owner
 * are remembered as read in table "readReplies"), password change (table "users"), feedback
 * (table "feedbacks") and the business zone (table "dynamics": id, userId, content, images,
 * forwardId, createTime; table "dynamicReplies": id, dynamicId, userId, toUserId, parentId,
 * content, createTime).
 */
class MyShopRoutes {

	/** The keys of a product as AddMaterialActivity sends them to product/createProduct.json (md5 aside). */
	private static final List<String> PRODUCT = Arrays.asList("userId", "facadeImage", "productImages",
			"productName", "productPrice", "startCount", "productDesc", "productClassId", "storeId", "isTop",
			"isRecommend", "isPreferential");

	static void register(BackendServer s) {
		Store store = s.store;
		s.route("checkPutUpIsUpdate.json", r -> checkUpdate(store, r));
		s.route("userLoginOut.json", r -> {
			// the push client id of the user no longer reaches this phone
			store.table("tokens").removeIf(t -> Objects.equals(Store.str(t.get("userId")), r.param("userId")));
			return Store.map("status", "successful", "message", "已退出");
		});
		s.route("queryMyProduct.json", r -> myProducts(store, r));
		s.route("product/createProduct.json", r -> createProduct(store, r));
		s.route("product/updateProduct.json", r -> updateProduct(store, r));
		s.route("product/deleteProduct.json", r -> {
			Map<String, Object> p = store.find("products", "id", r.param("id"));
			if (p == null) {
				return Store.map("status", "failed", "message", "宝贝不存在");
			}
			store.table("products").remove(p);
			return Store.map("status", "successful", "message", "删除成功");
		});
		s.route("product/topProduct.json", r -> {
			Map<String, Object> p = store.find("products", "id", r.param("id"));
			if (p == null || !Objects.equals(Store.str(p.get("userId")), r.param("userId"))) {
				return Store.map("status", "failed", "message", "宝贝不存在");
			}
			// one product of a shop is on top at a time
			for (Map<String, Object> other : ShopRoutes.ownProducts(store, r.param("userId"))) {
				other.put("isTop", "F");
			}
			p.put("isTop", "T");
			return Store.map("status", "successful", "message", "置顶成功");
		});
		s.route("product/notReplyProduct.json", r -> comments(store, r, false));
		s.route("product/isReplyProduct.json", r -> comments(store, r, true));
		s.route("updatePassword.json", r -> {
			Map<String, Object> user = store.find("users", "userPhone", r.param("userPhone"));
			if (user == null) {
				return Store.map("status", "failed", "message", "用户不存在");
			}
			if (Store.empty(r.param("userPassword"))) {
				return Store.map("status", "failed", "message", "新密码不能为空");
			}
			user.put("password", r.param("userPassword"));
			return Store.map("status", "successful", "message", "密码修改成功");
		});
		s.route("createFeedback.json", r -> {
			if (Store.empty(r.param("content"))) {
				return Store.map("status", "failed", "message", "反馈内容不能为空");
			}
			store.table("feedbacks").add(Store.map("id", store.nextId(), "userId", r.param("userId"),
					"content", r.param("content"), "link", r.param("link"), "createTime", store.now()));
			return Store.map("status", "successful", "message", "感谢您的反馈");
		});
		s.route("queryAttentionDynamicByUserId.json", r -> dynamics(store, r));
		s.route("sendDynamicInfo.json", r -> {
			if (store.find("users", "userId", r.param("userId")) == null) {
				return Store.map("status", "failed", "message", "用户不存在");
			}
			if (Store.empty(r.param("content")) && Store.empty(r.param("images"))) {
				return Store.map("status", "failed", "message", "内容不能为空");
			}
			Map<String, Object> d = addDynamic(store, r.param("userId"), r.param("content"), r.param("images"), null);
			return Store.map("status", "successful", "message", "发布成功", "id", d.get("id"),
					"userDynamicVo", Store.map("id", d.get("id"), "content", d.get("content"),
							"images", d.get("images"), "userId", Long.valueOf(r.param("userId")),
							"createTime", d.get("createTime")));
		});
		s.route("forwardDynamic.json", r -> {
			Map<String, Object> d = store.find("dynamics", "id", r.param("dynamicId"));
			if (d == null || store.find("users", "userId", r.param("userId")) == null) {
				return Store.map("status", "failed", "message", "动态不存在");
			}
			// a forward of a forward points at the original, so forwards nest one level only
			Object original = d.get("forwardId") != null ? d.get("forwardId") : d.get("id");
			Map<String, Object> f = addDynamic(store, r.param("userId"), r.param("content"), null, original);
			return Store.map("status", "successful", "message", "转发成功", "id", f.get("id"));
		});
		s.route("replyDynamic.json", r -> {
			Map<String, Object> d = store.find("dynamics", "id", r.param("dynamicId"));
			if (d == null || store.find("users", "userId", r.param("userId")) == null || Store.empty(r.param("content"))) {
				return Store.map("status", "failed", "message", "回复失败");
			}
			Long id = Long.valueOf(store.nextId());
			store.table("dynamicReplies").add(Store.map("id", id, "dynamicId", d.get("id"),
					"userId", r.param("userId"), "toUserId", r.param("toUserId"), "parentId", r.param("parentId"),
					"content", r.param("content"), "createTime", store.now()));
			return Store.map("status", "successful", "message", "回复成功", "id", id);
		});
	}

	/**
	 * dynamic: a followed shop posted after dynamicDate (sent URL-encoded once more than the
	 * transport needs); version: appVersions holds a newer Android version than versionId's number.
	 */
	private static Object checkUpdate(Store store, BackendServer.Request r) {
		long since = 0;
		String date = r.param("dynamicDate");
		if (date != null) {
			try {
				String plain = date.contains("%") ? URLDecoder.decode(date, StandardCharsets.UTF_8) : date;
				since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(plain.replace('+', ' ')).getTime();
			} catch (ParseException | IllegalArgumentException e) {
				since = 0;
			}
		}
		Set<String> followed = followed(store, r.param("userId"));
		long after = since;
		boolean dynamic = store.table("dynamics").stream().anyMatch(d -> followed.contains(Store.str(d.get("userId")))
				&& Store.number(d.get("createTime")).longValue() > after);
		boolean version = false;
		Map<String, Object> released = store.find("appVersions", "type", "Android");
		String client = r.param("versionId");
		if (released != null && client != null) {
			version = Store.number(released.get("version")).intValue() > Store.number(client.split("_")[0]).intValue();
		}
		return Store.map("status", "successful", "dynamic", dynamic, "version", version);
	}

	/** The owner's products, the one on top first, then the newest; and the shop's comment count and mean score. */
	private static Object myProducts(Store store, BackendServer.Request r) {
		List<Map<String, Object>> products = new ArrayList<>(ShopRoutes.ownProducts(store, r.param("userId")));
		products.sort(Comparator.comparing((Map<String, Object> p) -> "T".equals(p.get("isTop")) ? 0 : 1)
				.thenComparing(p -> -Store.number(p.get("createTime")).longValue()));
		List<Map<String, Object>> datas = new ArrayList<>();
		Set<String> read = store.table("readReplies").stream().map(x -> Store.str(x.get("replyId")))
				.collect(Collectors.toSet());
		for (Map<String, Object> p : Store.page(products, r.intParam("currPage", 1), r.intParam("pageSize", 7))) {
			long notRead = ShopRoutes.topComments(store, p.get("id")).stream()
					.filter(c -> !answered(store, c) && !read.contains(Store.str(c.get("id")))).count();
			datas.add(Store.map("id", Store.str(p.get("id")), "productName", p.get("productName"),
					"productImages", p.get("productImages"), "facadeImage", p.get("facadeImage"),
					"productPrice", p.get("productPrice"), "startCount", p.get("startCount"),
					"productDesc", p.get("productDesc"), "productClassId", p.get("productClassId"),
					"productClassTypeNames", className(store, p.get("productClassId")),
					"promotion", p.get("promotion"), "isPreferential", p.get("isPreferential"),
					"isRecommend", p.get("isRecommend"), "isTop", p.get("isTop"),
					"startTime", p.get("startTime"), "endTime", p.get("endTime"),
					"notReadCount", String.valueOf(notRead)));
		}
		List<Map<String, Object>> comments = new ArrayList<>();
		for (Map<String, Object> p : products) {
			comments.addAll(ShopRoutes.topComments(store, p.get("id")));
		}
		String score = ShopRoutes.meanScore(comments);
		return Store.map("status", "successful", "count", String.valueOf(products.size()), "datas", datas,
				"store", Store.map("replyCount", String.valueOf(comments.size()), "score", score));
	}

	private static Object createProduct(Store store, BackendServer.Request r) {
		if (store.find("users", "userId", r.param("userId")) == null) {
			return Store.map("status", "failed", "message", "用户不存在");
		}
		if (Store.empty(r.param("productName")) || Store.empty(r.param("productPrice")) || Store.empty(r.param("productImages"))) {
			return Store.map("status", "failed", "message", "请填写完整的宝贝信息");
		}
		Map<String, Object> p = Store.map("id", store.nextId());
		for (String key : PRODUCT) {
			p.put(key, r.param(key));
		}
		p.put("createTime", store.now());
		p.put("score", 0);
		p.put("replyCount", 0);
		store.table("products").add(p);
		return Store.map("status", "successful", "message", "发布成功", "product", p);
	}

	/** Saves the keys sent (all but id and md5) on the owner's product. */
	private static Object updateProduct(Store store, BackendServer.Request r) {
		Map<String, Object> p = store.find("products", "id", r.param("id"));
		if (p == null) {
			return Store.map("status", "failed", "message", "宝贝不存在");
		}
		if (!Objects.equals(Store.str(p.get("userId")), r.param("userId"))) {
			return Store.map("status", "failed", "message", "不能修改别人的宝贝");
		}
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			if (!e.getKey().equals("id") && !e.getKey().equals("md5")) {
				p.put(e.getKey(), e.getValue());
			}
		}
		p.put("modifyTime", System.currentTimeMillis());
		return Store.map("status", "successful", "message", "修改成功");
	}

	/** Comments on a product: those still unanswered, or those answered with their answers. */
	private static Object comments(Store store, BackendServer.Request r, boolean answered) {
		List<Map<String, Object>> rows = ShopRoutes.topComments(store, r.param("productId")).stream()
				.filter(c -> answered(store, c) == answered)
				.sorted(Comparator.comparing((Map<String, Object> c) -> -Store.number(c.get("createTime")).longValue()))
				.collect(Collectors.toList());
		List<Map<String, Object>> datas = new ArrayList<>();
		for (Map<String, Object> c : Store.page(rows, r.intParam("currPage", 1), r.intParam("pageSize", 20))) {
			Map<String, Object> json = ShopRoutes.commentJson(store, c);
			List<Map<String, Object>> answers = new ArrayList<>();
			for (Map<String, Object> a : answers(store, c)) {
				answers.add(ShopRoutes.commentJson(store, a));
			}
			json.put("productReplys", answers);
			datas.add(json);
			if (!answered && store.find("readReplies", "replyId", c.get("id")) == null) {
				store.table("readReplies").add(Store.map("replyId", Store.str(c.get("id"))));
			}
		}
		return Store.map("status", "successful", "page", Store.map("count", rows.size(), "datas", datas));
	}

	private static List<Map<String, Object>> answers(Store store, Map<String, Object> comment) {
		return store.where("productReplies", a -> Objects.equals(Store.str(a.get("parentId")), Store.str(comment.get("id"))));
	}

	private static boolean answered(Store store, Map<String, Object> comment) {
		return !answers(store, comment).isEmpty();
	}

	private static Map<String, Object> addDynamic(Store store, String userId, String content, String images,
			Object forwardId) {
		Map<String, Object> d = Store.map("id", Long.valueOf(store.nextId()), "userId", userId,
				"content", content == null ? "" : content, "images", Store.empty(images) ? null : images,
				"forwardId", forwardId, "createTime", store.now());
		store.table("dynamics").add(d);
		return d;
	}

	/** The dynamics of the user and of the shops the user follows, newest first. */
	private static Object dynamics(Store store, BackendServer.Request r) {
		String userId = r.param("userId");
		if (store.find("users", "userId", userId) == null) {
			return Store.map("status", "failed", "message", "用户不存在", "page", null);
		}
		Set<String> shown = followed(store, userId);
		shown.add(userId);
		List<Map<String, Object>> rows = store.where("dynamics", d -> shown.contains(Store.str(d.get("userId"))));
		rows.sort(Comparator.comparing((Map<String, Object> d) -> -Store.number(d.get("createTime")).longValue()));
		List<Map<String, Object>> datas = new ArrayList<>();
		for (Map<String, Object> d : Store.page(rows, r.intParam("currPage", 1), r.intParam("pageSize", 20))) {
			Map<String, Object> json = dynamicJson(store, d);
			Map<String, Object> original = d.get("forwardId") == null ? null
					: store.find("dynamics", "id", d.get("forwardId"));
			json.put("forward", d.get("forwardId") != null);
			json.put("forwardDynamic", original == null ? null : dynamicJson(store, original));
			List<Map<String, Object>> replys = new ArrayList<>();
			for (Map<String, Object> reply : store.where("dynamicReplies",
					x -> Objects.equals(Store.str(x.get("dynamicId")), Store.str(d.get("id"))))) {
				Map<String, Object> to = Store.empty(Store.str(reply.get("parentId"))) ? null
						: store.find("users", "userId", reply.get("toUserId"));
				replys.add(Store.map("id", reply.get("id"), "dynamicId", d.get("id"),
						"userId", Long.valueOf(Store.str(reply.get("userId"))),
						"userRealName", name(store, reply.get("userId")),
						"toUserRealName", to == null ? null : to.get("userRealName"), "content", reply.get("content")));
			}
			json.put("replys", replys);
			datas.add(json);
		}
		return Store.map("status", "successful", "page", Store.map("count", rows.size(), "datas", datas));
	}

	private static Map<String, Object> dynamicJson(Store store, Map<String, Object> d) {
		Map<String, Object> user = store.find("users", "userId", d.get("userId"));
		return Store.map("id", d.get("id"), "userId", Long.valueOf(Store.str(d.get("userId"))),
				"content", d.get("content"), "images", d.get("images"), "createTime", d.get("createTime"),
				"createUserName", user == null ? null : user.get("userRealName"),
				"createUserImage", user == null ? null : user.get("userImage"), "praise", false);
	}

	private static Object name(Store store, Object userId) {
		Map<String, Object> user = store.find("users", "userId", userId);
		return user == null ? null : user.get("userRealName");
	}

	/** The ids of the users the user follows (table attentions). */
	private static Set<String> followed(Store store, String userId) {
		return store.where("attentions", a -> Objects.equals(Store.str(a.get("userId")), userId)).stream()
				.map(a -> Store.str(a.get("toUserId"))).collect(Collectors.toCollection(HashSet::new));
	}

	private static String className(Store store, Object id) {
		return BrowseRoutes.productClasses(store).stream().filter(c -> Objects.equals(Store.str(c.get("id")), Store.str(id)))
				.map(c -> Store.str(c.get("productClassName"))).findFirst().orElse(null);
	}
}
