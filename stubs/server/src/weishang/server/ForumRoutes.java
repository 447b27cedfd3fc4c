package weishang.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The replacement backend's calls of the forum and recommend tabs.
 * <ul>
 * <li>"modules" (seed/forum.json): moduleId, moduleName, moduleInfo, logo, userId, userPhone,
 * createTime, modifyTime, isDel. Its postsCount and postsHit are counted from the posts.</li>
 * <li>"posts": id, userId, moduleId, postsTitle, postsContent (the text), images (comma-joined
 * upload paths or null), postsStatus ("common", "hot", or "stick" for a stuck post), postsCount
 * (times opened), isDel, createTime, modifyTime; seeded stuck posts of the operator carry their
 * own createUserName and userImage. Readers get postsContent as text + "$images{a,b}" when the
 * post has images.</li>
 * <li>"replies": id, userId, postsId, parentClass, parentId (the reply answered, else the post),
 * joinId, replyContent, targetUserId, isDel, createTime, modifyTime.</li>
 * <li>"recommends" (seed/recommends.json): id, title, content, img, userId, isDel, createTime,
 * modifyTime; a seeded row may give dayOffset (days before today) and hour instead of
 * createTime, which is computed when the server starts.</li>
 * </ul>
 */
class ForumRoutes {

	private static final ZoneId ZONE = ZoneId.systemDefault();

	static void register(BackendServer s) {
		Store store = s.store;
		datesFromOffsets(store);
		s.route("forum/searchModule.json", r -> searchModule(store, r));
		s.route("forum/queryPostsByModuleId.json", r -> modulePosts(store, r));
		s.route("forum/searchPostsByTitle.json", r -> postsPage(store, r,
				store.where("posts", p -> text(p.get("postsTitle")).contains(text(r.param("title"))))));
		s.route("queryMyPosts.json", r -> postsPage(store, r,
				store.where("posts", p -> text(p.get("userId")).equals(text(r.param("userId"))))));
		s.route("forum/createPosts.json", r -> createPosts(store, r));
		s.route("forum/queryByPostsId.json", r -> postWithReplies(store, r));
		s.route("forum/reply.json", r -> reply(store, r));
		s.route("queryMyReplyForPage.json", r -> repliesToMe(store, r));
		s.route("queryRecoByDate.json", r -> recommendsOfDay(store, r));
		s.route("queryRecoById.json", r -> {
			Map<String, Object> reco = store.find("recommends", "id", r.param("id"));
			return reco == null ? Store.map("status", "fail", "message", "推荐不存在", "data", null)
					: Store.map("status", "successful", "data", recommendJson(reco));
		});
	}

	// ---- modules and posts ----

	/** Modules whose name holds moduleName (empty: all); currPage/pageSize -1 means all of them. */
	private static Object searchModule(Store store, BackendServer.Request r) {
		String name = text(r.param("moduleName")).trim();
		List<Map<String, Object>> found = store.where("modules", m -> text(m.get("moduleName")).contains(name));
		int pageSize = r.intParam("pageSize", -1);
		List<Map<String, Object>> rows = pageSize > 0 ? Store.page(found, r.intParam("currPage", 1), pageSize) : found;
		return Store.map("status", "successful", "count", found.size(),
				"datas", rows.stream().map(m -> moduleJson(store, m)).collect(Collectors.toList()));
	}

	private static Map<String, Object> moduleJson(Store store, Map<String, Object> m) {
		List<Map<String, Object>> posts = store.where("posts", p -> same(p.get("moduleId"), m.get("moduleId")));
		long hits = posts.stream().mapToLong(p -> number(p.get("postsCount"))).sum();
		return Store.map("createTime", m.get("createTime"), "isDel", Store.str(m.get("isDel")),
				"logo", m.get("logo"), "modifyTime", m.get("modifyTime"), "moduleId", Store.str(m.get("moduleId")),
				"moduleName", m.get("moduleName"), "postsCount", posts.size(), "userId", Store.str(m.get("userId")),
				"userPhone", m.get("userPhone"), "moduleInfo", m.get("moduleInfo"), "postsHit", hits);
	}

	/** One module's posts, paged and newest first, with its stuck posts beside them. */
	private static Object modulePosts(Store store, BackendServer.Request r) {
		String moduleId = r.param("moduleId");
		if (store.find("modules", "moduleId", moduleId) == null) {
			return Store.map("status", "fail", "message", "版块不存在",
					"page", Store.map("count", 0, "datas", new ArrayList<>()), "stickPosts", new ArrayList<>());
		}
		List<Map<String, Object>> inModule = store.where("posts", p -> same(p.get("moduleId"), moduleId));
		List<Map<String, Object>> sticks = newestFirst(inModule.stream()
				.filter(ForumRoutes::isStick).collect(Collectors.toList()));
		Map<String, Object> answer = postsPage(store, r,
				inModule.stream().filter(p -> !isStick(p)).collect(Collectors.toList()));
		answer.put("stickPosts", sticks.stream().map(p -> postJson(store, p)).collect(Collectors.toList()));
		return answer;
	}

	private static Map<String, Object> postsPage(Store store, BackendServer.Request r, List<Map<String, Object>> posts) {
		int currPage = r.intParam("currPage", 1);
		int pageSize = r.intParam("pageSize", 10);
		List<Map<String, Object>> rows = Store.page(newestFirst(posts), currPage, pageSize);
		return Store.map("status", "successful", "page", Store.map("count", posts.size(), "currPage", currPage,
				"pageSize", pageSize, "datas", rows.stream().map(p -> postJson(store, p)).collect(Collectors.toList())));
	}

	private static Map<String, Object> postJson(Store store, Map<String, Object> p) {
		Map<String, Object> user = store.find("users", "userId", p.get("userId"));
		String images = text(p.get("images"));
		String status = text(p.get("postsStatus"));
		String statusCH = "hot".equals(status) ? "热门" : isStick(p) ? "置顶" : "普通";
		long replyCount = store.where("replies", x -> same(x.get("postsId"), p.get("id"))).size();
		return Store.map("createTime", p.get("createTime"),
				"createUserName", user != null ? userName(user) : p.get("createUserName"),
				"id", Store.str(p.get("id")), "isDel", Store.str(p.get("isDel")), "modifyTime", p.get("modifyTime"),
				"moduleId", Store.str(p.get("moduleId")),
				// the app reads a post's images from the end of its content
				"postsContent", text(p.get("postsContent")) + (images.isEmpty() ? "" : "$images{" + images + "}"),
				"postsCount", number(p.get("postsCount")), "postsStatus", status, "postsTitle", p.get("postsTitle"),
				"replyCount", replyCount, "replys", null, "statusCH", statusCH, "userId", Store.str(p.get("userId")),
				"userImage", user != null ? user.get("userImage") : p.get("userImage"));
	}

	private static Object createPosts(Store store, BackendServer.Request r) {
		Map<String, Object> user = store.find("users", "userId", r.param("userId"));
		if (user == null) {
			return fail("用户不存在");
		}
		if (!"normal".equals(user.get("status"))) {
			return fail("您已被禁止发帖，如有疑问请联系管理员！");
		}
		if (store.find("modules", "moduleId", r.param("moduleId")) == null) {
			return fail("版块不存在");
		}
		String title = text(r.param("postsTitle")).trim();
		if (title.isEmpty()) {
			return fail("帖子的标题不能为空");
		}
		if (title.length() > 30 || text(r.param("postsContent")).length() > 800) {
			return fail("帖子的标题或内容过长");
		}
		// images come apart from the text, as "a,b"; empty parts are dropped
		String images = Arrays.stream(text(r.param("images")).split(",")).map(String::trim)
				.filter(x -> !x.isEmpty()).collect(Collectors.joining(","));
		if (text(r.param("postsContent")).trim().isEmpty() && images.isEmpty()) {
			return fail("帖子的内容不能为空");
		}
		long now = store.now();
		String id = store.nextId();
		store.table("posts").add(Store.map("id", id, "userId", r.param("userId"), "moduleId", r.param("moduleId"),
				"postsTitle", title, "postsContent", text(r.param("postsContent")),
				"images", images.isEmpty() ? null : images,
				"postsStatus", r.param("postsStatus") == null ? "common" : r.param("postsStatus"),
				"postsCount", 0L, "isDel", "0", "createTime", now, "modifyTime", now));
		return Store.map("status", "successful", "message", "发帖成功", "id", id);
	}

	// ---- replies ----

	/** A post (counted as opened once more) with one page of its replies, newest first. */
	private static Object postWithReplies(Store store, BackendServer.Request r) {
		Map<String, Object> post = store.find("posts", "id", r.param("postsId"));
		if (post == null) {
			return Store.map("status", "fail", "message", "帖子不存在", "count", 0, "data", null);
		}
		post.put("postsCount", number(post.get("postsCount")) + 1);
		List<Map<String, Object>> replies = newestFirst(store.where("replies", x -> same(x.get("postsId"), post.get("id"))));
		Map<String, Object> data = postJson(store, post);
		data.put("replys", Store.page(replies, r.intParam("currPage", 1), r.intParam("pageSize", 5)).stream()
				.map(x -> replyJson(store, x)).collect(Collectors.toList()));
		return Store.map("status", "successful", "count", replies.size(), "data", data);
	}

	/**
	 * A comment on a post (parentClass = "posts") or a reply to a reply (replyClass = "posts" and
	 * joinId = the reply answered); the two call sites name the class differently.
	 */
	private static Object reply(Store store, BackendServer.Request r) {
		Map<String, Object> user = store.find("users", "userId", r.param("userId"));
		Map<String, Object> post = store.find("posts", "id", r.param("postsId"));
		if (user == null || post == null) {
			return fail(user == null ? "用户不存在" : "帖子不存在");
		}
		String content = text(r.param("replyContent"));
		if (content.trim().isEmpty()) {
			return fail("回复内容不能为空");
		}
		String joinId = r.param("joinId");
		Map<String, Object> joined = joinId == null ? null : store.find("replies", "id", joinId);
		if (joinId != null && joined == null) {
			return fail("回复的评论不存在");
		}
		String parentClass = r.param("parentClass") != null ? r.param("parentClass") : r.param("replyClass");
		String target = r.param("targetUserId");
		if (target == null) {
			target = Store.str(joined != null ? joined.get("userId") : post.get("userId"));
		}
		long now = store.now();
		store.table("replies").add(Store.map("id", store.nextId(), "userId", r.param("userId"),
				"postsId", Store.str(post.get("id")), "parentClass", parentClass == null ? "posts" : parentClass,
				"parentId", joined != null ? joinId : Store.str(post.get("id")), "joinId", joinId,
				"replyContent", content, "targetUserId", target, "isDel", "0", "createTime", now, "modifyTime", now));
		return Store.map("status", "successful", "message", "回复成功");
	}

	/** Replies that others wrote to the user, newest first. */
	private static Object repliesToMe(Store store, BackendServer.Request r) {
		String me = text(r.param("userId"));
		List<Map<String, Object>> replies = newestFirst(store.where("replies",
				x -> me.equals(text(x.get("targetUserId"))) && !me.equals(text(x.get("userId")))));
		int currPage = r.intParam("currPage", 1);
		int pageSize = r.intParam("pageSize", 5);
		return Store.map("status", "successful", "page", Store.map("count", replies.size(), "currPage", currPage,
				"pageSize", pageSize, "datas", Store.page(replies, currPage, pageSize).stream()
						.map(x -> replyJson(store, x)).collect(Collectors.toList())));
	}

	private static Map<String, Object> replyJson(Store store, Map<String, Object> x) {
		Map<String, Object> user = store.find("users", "userId", x.get("userId"));
		// the text answered: the joined reply's, else the post's text
		Map<String, Object> joined = x.get("joinId") == null ? null : store.find("replies", "id", x.get("joinId"));
		Map<String, Object> post = store.find("posts", "id", x.get("postsId"));
		Object targetContent = joined != null ? joined.get("replyContent") : post != null ? post.get("postsContent") : null;
		return Store.map("createTime", x.get("createTime"), "createUserImage", user != null ? user.get("userImage") : null,
				"createUserName", user != null ? userName(user) : null, "isDel", Store.str(x.get("isDel")),
				"id", Store.str(x.get("id")), "modifyTime", x.get("modifyTime"), "parentClass", x.get("parentClass"),
				"parentId", Store.str(x.get("parentId")), "postsId", Store.str(x.get("postsId")),
				"replyContent", x.get("replyContent"), "replys", null, "targetContent", targetContent,
				"targetUserId", Store.str(x.get("targetUserId")), "userId", Store.str(x.get("userId")));
	}

	// ---- recommendations ----

	/**
	 * The recommendations of the latest day, on or before dateTime (yyyy-MM-dd), that has any;
	 * "date" is that day's start. With none that early, the asked day with no rows.
	 */
	private static Object recommendsOfDay(Store store, BackendServer.Request r) {
		LocalDate asked;
		try {
			asked = LocalDate.parse(text(r.param("dateTime")).trim());
		} catch (DateTimeParseException e) {
			return fail("日期格式错误");
		}
		long end = start(asked.plusDays(1));
		LocalDate day = store.table("recommends").stream().map(x -> number(x.get("createTime")))
				.filter(t -> t < end).max(Long::compare).map(ForumRoutes::dayOf).orElse(asked);
		long from = start(day);
		long to = start(day.plusDays(1));
		List<Map<String, Object>> rows = newestFirst(store.where("recommends",
				x -> number(x.get("createTime")) >= from && number(x.get("createTime")) < to));
		return Store.map("status", "successful", "datas",
				rows.stream().map(ForumRoutes::recommendJson).collect(Collectors.toList()), "date", from);
	}

	private static Map<String, Object> recommendJson(Map<String, Object> x) {
		return Store.map("id", Store.str(x.get("id")), "content", x.get("content"), "userId", Store.str(x.get("userId")),
				"img", x.get("img"), "title", x.get("title"), "isDel", Store.str(x.get("isDel")),
				"createTime", x.get("createTime"), "modifyTime", x.get("modifyTime"));
	}

	/** Seeded recommendations dated by days before today get their createTime now. */
	private static void datesFromOffsets(Store store) {
		LocalDate today = LocalDate.now(ZONE);
		for (Map<String, Object> x : store.table("recommends")) {
			Object offset = x.remove("dayOffset");
			Object hour = x.remove("hour");
			if (offset != null) {
				long time = start(today.minusDays(number(offset))) + number(hour) * 3600000L;
				x.put("createTime", time);
				x.put("modifyTime", time);
			}
		}
	}

	// ---- helpers ----

	private static long start(LocalDate day) {
		return day.atStartOfDay(ZONE).toInstant().toEpochMilli();
	}

	private static LocalDate dayOf(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
	}

	private static boolean isStick(Map<String, Object> p) {
		return "stick".equals(p.get("postsStatus"));
	}

	private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		List<Map<String, Object>> sorted = new ArrayList<>(rows);
		sorted.sort(Comparator.comparing((Map<String, Object> x) -> number(x.get("createTime")))
				.thenComparing(x -> number(x.get("id"))).reversed());
		return sorted;
	}

	private static String userName(Map<String, Object> user) {
		for (String key : new String[] { "userRealName", "userName", "userPhone" }) {
			if (user.get(key) != null && !text(user.get(key)).isEmpty()) {
				return text(user.get(key));
			}
		}
		return null;
	}

	private static Map<String, Object> fail(String message) {
		return Store.map("status", "fail", "message", message);
	}

	private static boolean same(Object a, Object b) {
		return a != null && b != null && Store.str(a).equals(Store.str(b));
	}

	private static String text(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static long number(Object o) {
		try {
			return o == null ? 0 : o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
