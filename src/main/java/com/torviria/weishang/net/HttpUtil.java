/*
 * Sends HTTP requests to the backend and hands back the response body as a UTF-8 string. Each
 * public method builds its body (none, a url-encoded form, or a multipart upload of file bytes)
 * and passes it to send. send escapes the address, applies the timeouts, writes the body and reads
 * the reply through readAll. Callers must tell three outcomes apart by value: the body on a 200
 * reply, the string "timeout" when a connect or read times out, and null on any other status or
 * I/O error. Callers build their URLs from the static address fields, which can be reassigned at
 * run time.
 */
package com.torviria.weishang.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torviria.weishang.R;

/**
 * ClassName: HttpUtil
 * <p>
 * Description: 网络请求工具。服务器地址取自设置 weishang.host（默认本机 8080 端口）；
 * 每个请求返回响应内容，超时返回 "timeout"，失败返回 null。
 * </p>
 */
public class HttpUtil {

	/** 服务器地址，带结尾的斜杠 */
	public static String Host = System.getProperty("weishang.host", "http://127.0.0.1:8080/");
	/** 图片等上传文件的地址前缀 */
	public static String imgHost = Host;
	/** H5 分享页面的地址 */
	public static String html5ShareHost = Host + "html5";
	/** 新版本安装包的下载地址，checkDataVersion.json 可以改它 */
	public static String DownLoadHost = Host + "download/weishang.apk";
	/** 每个请求带上的应用校验值 */
	public static String md5 = "weishang";
	/** QQ 分享的 AppID */
	public static String QQ_AppID = "100000000";

	/**
	 * In milliseconds: up to 10 s to connect and 20 s between reads before send answers "timeout".
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	/**
	 * Fixed once when the class loads, so every multipart request in one process uses this same
	 * boundary.
	 */
	private static final String BOUNDARY = "----weishang" + System.currentTimeMillis();

	public static String getRequest(String url) throws Exception {
		return send(url, null, null, null, null);
	}

	public static String getRequest(String url, Map<String, ?> params) throws Exception {
		String query = encode(params);
		// The query is joined with "&" if the address already has a "?", else with "?"; e.g.
		// "a.json?x=1" with {id=5} becomes "a.json?x=1&id=5". An empty or null map leaves the
		// address unchanged.
		return getRequest(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
	}

	public static String postRequest(String url, Map<String, String> params) throws Exception {
		// Even with no parameters the body is an empty, non-null array, so the request is still a
		// POST.
		return send(url, encode(params).getBytes("UTF-8"), null, null, null);
	}

	/** 上传 filePath 指向的文件，文件部分名为 fileField */
	public static String post(String filePath, String url, Map<String, String> params,
			String fileField) throws Exception {
		// The file is read whole before send runs, so a missing file throws to the caller instead
		// of giving null.
		return send(url, null, params, fileField, readAll(new FileInputStream(new File(filePath))));
	}

	/** 没有选择图片时，上传默认头像 */
	public static String post(Context context, String url, Map<String, String> params,
			String fileField) throws Exception {
		// The picture is encoded as PNG at full quality, though the part is still sent with the
		// filename upload.jpg.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.def_imghead);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return send(url, null, params, fileField, out.toByteArray());
	}

	private static String send(String url, byte[] form, Map<String, String> fields,
			String fileField, byte[] file) {
		HttpURLConnection conn = null;
		try {
			// Escaping first lets callers pass addresses that contain spaces or non-ASCII text.
			conn = (HttpURLConnection) new URL(escape(url)).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// A form body takes precedence over a file; with neither, the connection stays a plain
			// GET.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				write(conn, form);
			} else if (file != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (fields != null) {
					for (Map.Entry<String, String> e : fields.entrySet()) {
						// Null field values are skipped, as encode does for forms.
						if (e.getValue() == null) {
							continue;
						}
						body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
								+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
					}
				}
				// The file part always follows the text fields and always carries the filename
				// upload.jpg, whatever bytes were read.
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
						+ "\"; filename=\"upload.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				body.write(file);
				// The closing boundary ends in the extra "--" that marks the end of the multipart
				// body.
				body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				write(conn, body.toByteArray());
			}
			// getResponseCode sends the request if it has not been sent yet. Any status but 200,
			// redirects included, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the IOException one, since a timeout is also an
			// IOException.
			return "timeout";
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, so each call opens and drops its own connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void write(HttpURLConnection conn, byte[] body) throws IOException {
		OutputStream out = conn.getOutputStream();
		out.write(body);
		// Closing the stream completes the body before the response is read.
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Closes the stream it was given once the end is reached, for both files and responses.
		in.close();
		return out.toByteArray();
	}

	/** 表单参数编码，值为 null 的参数不发送 */
	private static String encode(Map<String, ?> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// A null value drops the whole pair, key included.
				if (e.getValue() == null) {
					continue;
				}
				// "&" goes only between pairs, so skipped entries leave no stray separator.
				if (sb.length() > 0) {
					sb.append('&');
				}
				// String.valueOf lets numbers and other objects be sent. For example, {id=5, q="a
				// b"} encodes to "id=5&q=a+b", in the map's iteration order.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/** 地址里的中文和空格按 UTF-8 转义，如同浏览器所做 */
	private static String escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			if (c > 127 || c == ' ') {
				// URLEncoder writes a space as "+", which is only valid in a query, so it is
				// changed to "%20". For example, "é" becomes "%C3%A9", while ASCII such as "?" and
				// "&" passes through untouched.
				sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
