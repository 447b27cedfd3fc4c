package weishang.server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The replacement backend's account calls: version check, register (which makes the user's QR
 * code), log in, look up a user by phone, forgotten password (recorded in table passwordRequests;
 * a new password is mailed as a text file to the outbox folder), profile update
 * (names of classes and cities resolved from the app's own res/raw/insertdata, as the app's local
 * database is), and crash reports (table errorMessages). Users live in table users, each row the
 * keys of loginIn.json's user object plus password and storeId; push client ids sent at login are
 * kept in table tokens (userId, token, phoneType).
 */
class AccountRoutes {

	/** The profile keys updateUserInfo.json takes, as RegisterShopAcitivity and PersonalInfoActivity send them. */
	private static final List<String> PROFILE = Arrays.asList("userImage", "userRealName", "userName",
			"userMic", "userEmail", "userSex", "userQQ", "userContent", "mood", "productClassTypes", "areas");

	static void register(BackendServer s) {
		Store store = s.store;
		s.route("checkDataVersion.json", r -> checkVersion(s, r));
		s.route("register.json", r -> register(s, r));
		s.route("loginIn.json", r -> login(store, r));
		s.route("queryUserByPhone.json", r -> {
			Map<String, Object> user = store.find("users", "userPhone", r.param("userPhone"));
			return Store.map("status", "successful", "message", user == null ? "该手机号尚未注册" : "",
					"data", user == null ? null : userJson(user));
		});
		s.route("forgotPassword.json", r -> forgotPassword(store, r));
		s.route("updateUserInfo.json", r -> updateUser(store, r));
		s.route("error/createMessage.json", r -> {
			store.table("errorMessages").add(Store.map("id", store.nextId(), "content", r.param("content"),
					"phoneType", r.param("phoneType"), "createTime", store.now()));
			return Store.map("status", "successful", "message", "已收到");
		});
	}

	/**
	 * The released version: a row of table appVersions for the phone type if an operator set one,
	 * else the version of the app in this tree (its manifest's versionName), so no update is asked.
	 */
	private static Object checkVersion(BackendServer s, BackendServer.Request r) throws IOException {
		String type = Objects.toString(r.param("type"), "Android");
		Map<String, Object> row = s.store.find("appVersions", "type", type);
		String url = "http://127.0.0.1:" + s.port() + "/download/weishang.apk";
		if (row != null) {
			return Store.map("status", "successful", "version", Store.str(row.get("version")),
					"url", row.get("url") == null ? url : row.get("url"));
		}
		File manifest = new File(System.getProperty("weishang.manifest", "src/main/AndroidManifest.xml"));
		Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"")
				.matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
		String version = m.find() ? String.valueOf(Double.valueOf(m.group(1)).intValue()) : "0";
		return Store.map("status", "successful", "version", version, "url", url);
	}

	private static Object register(BackendServer s, BackendServer.Request r) throws IOException, WriterException {
		Store store = s.store;
		String phone = r.param("phone");
		String password = r.param("password");
		if (empty(phone) || empty(password)) {
			return Store.map("status", "failed", "message", "手机号和密码不能为空", "user", "");
		}
		if (store.find("users", "userPhone", phone) != null) {
			// the app takes any non-empty user as success
			return Store.map("status", "failed", "message", "该手机号已注册", "user", "");
		}
		String id = store.nextId();
		Map<String, Object> user = Store.map("userId", id, "userPhone", phone, "password", password,
				"userImage", null, "userRealName", null, "userName", null, "userMic", null, "userEmail", null,
				"productClassTypes", null, "productClassTypesCH", null, "areas", null, "areasCH", null,
				"userAlias", null, "userSex", null, "userQQ", null, "userContent", null, "mood", null,
				"qrCode", qrCode(s, id), "status", "normal", "storeId", store.nextId());
		store.table("users").add(user);
		return Store.map("status", "successful", "message", "注册成功", "user", userJson(user));
	}

	/**
	 * Writes the user's QR code among the uploads, a PNG of the link that ShareView shares for the
	 * user's shop (html5/wshop.html), and answers its path.
	 */
	private static String qrCode(BackendServer s, String userId) throws IOException, WriterException {
		String link = "http://127.0.0.1:" + s.port() + "/html5/wshop.html?toUserId=" + userId;
		BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		String name = "qrcode_" + userId + ".png";
		ImageIO.write(image, "png", new File(s.uploads, name));
		return "upload/" + name;
	}

	private static Object login(Store store, BackendServer.Request r) {
		Map<String, Object> user = store.find("users", "userPhone", r.param("phone"));
		if (user == null) {
			return Store.map("status", "failed", "message", "该手机号尚未注册");
		}
		if (!Objects.equals(Store.str(user.get("password")), r.param("password"))) {
			return Store.map("status", "failed", "message", "密码错误");
		}
		if (!"normal".equals(user.get("status"))) {
			return Store.map("status", "failed", "message", "该帐号已被停用，请联系客服");
		}
		if (!empty(r.param("token"))) {
			store.table("tokens").removeIf(t -> Objects.equals(t.get("userId"), user.get("userId")));
			store.table("tokens").add(Store.map("userId", user.get("userId"), "token", r.param("token"),
					"phoneType", r.param("phoneType")));
		}
		return Store.map("status", "successful", "message", "登录成功",
				"info", empty(Store.str(user.get("userRealName"))) ? "not_complete" : "complete",
				"storeId", user.get("storeId"), "user", userJson(user));
	}

	/**
	 * On a matching phone and e-mail, gives the user a new password and mails it: a text file of
	 * To, Subject and the password in the outbox folder (setting weishang.outbox).
	 */
	private static Object forgotPassword(Store store, BackendServer.Request r) throws IOException {
		Map<String, Object> user = store.find("users", "userPhone", r.param("phone"));
		boolean match = user != null && !empty(r.param("email"))
				&& r.param("email").equalsIgnoreCase(Store.str(user.get("userEmail")));
		store.table("passwordRequests").add(Store.map("id", store.nextId(), "phone", r.param("phone"),
				"email", r.param("email"), "sent", match, "createTime", store.now()));
		if (match) {
			String password = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
			user.put("password", password);
			File outbox = new File(System.getProperty("weishang.outbox", "stubs/server/outbox"));
			outbox.mkdirs();
			Files.write(new File(outbox, "mail_" + store.now() + ".txt").toPath(), ("To: " + user.get("userEmail")
					+ "\nSubject: 微商 找回密码\n\n您的新密码是：" + password + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return match ? Store.map("status", "successful", "message", "密码已发送到您的邮箱，请查收")
				: Store.map("status", "failed", "message", "手机号与邮箱不匹配");
	}

	/** Saves the profile keys sent (absent keys keep their value) and answers the whole user. */
	private static Object updateUser(Store store, BackendServer.Request r) {
		Map<String, Object> user = store.find("users", "userId", r.param("userId"));
		if (user == null) {
			return Store.map("status", "failed", "message", "用户不存在", "user", "");
		}
		for (String key : PROFILE) {
			if (r.params.containsKey(key)) {
				user.put(key, r.param(key));
			}
		}
		if (r.params.containsKey("productClassTypes")) {
			user.put("productClassTypesCH", names(r.param("productClassTypes"),
					BrowseRoutes.productClasses(store), "productClassName"));
		}
		if (r.params.containsKey("areas")) {
			user.put("areasCH", names(r.param("areas"), areas(store), "areaName"));
		}
		return Store.map("status", "successful", "message", "保存成功", "user", userJson(user));
	}

	/** The names of comma-joined ids, joined in the same order; null for no ids. */
	private static String names(String ids, List<Map<String, Object>> rows, String nameKey) {
		if (empty(ids)) {
			return null;
		}
		return Arrays.stream(ids.split(",")).map(id -> rows.stream()
				.filter(row -> Objects.equals(Store.str(row.get("id")), id.trim())).findFirst()
				.map(row -> Store.str(row.get(nameKey))).orElse(id.trim()))
				.collect(Collectors.joining(","));
	}

	private static final Pattern AREA = Pattern.compile(
			"(?i)insert\\s+into\\s+sys_area\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*;?\\s*$");

	/**
	 * The cities, read once from the app's res/raw/insertdata (setting weishang.classes) into table
	 * areas (id, areaName, initial), unless that table already holds rows.
	 */
	static List<Map<String, Object>> areas(Store store) {
		List<Map<String, Object>> rows = store.table("areas");
		if (rows.isEmpty()) {
			File file = new File(System.getProperty("weishang.classes", "src/main/res/raw/insertdata"));
			try {
				for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
						: new ArrayList<String>()) {
					Matcher m = AREA.matcher(line.trim());
					if (!m.matches()) {
						continue;
					}
					String[] columns = m.group(1).split(",");
					String[] values = m.group(2).split(",");
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < columns.length && i < values.length; i++) {
						row.put(columns[i].trim().toLowerCase(), values[i].trim().replaceAll("^'|'$", ""));
					}
					rows.add(Store.map("id", row.get("id"), "areaName", row.get("area_name"),
							"initial", row.get("initial")));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	/** The user as the app reads it: every key but the password. */
	static Map<String, Object> userJson(Map<String, Object> user) {
		Map<String, Object> json = new LinkedHashMap<>(user);
		json.remove("password");
		return json;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
