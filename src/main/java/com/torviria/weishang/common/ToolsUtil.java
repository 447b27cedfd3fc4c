/*
 * Static helpers shared across screens: regex checks on user input, a click debouncer, a
 * star-rating painter, a touch-position test for hiding the soft keyboard, and a JPEG writer for
 * bitmaps. The members are independent of one another, and only isFastDoubleClick keeps state
 * between calls, in the static lastClickTime.
 */
package com.torviria.weishang.common;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torviria.weishang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * ClassName: ToolsUtil
 * <p>
 * Description: 通用工具：输入校验、评分星星、键盘隐藏判断、图片保存
 * </p>
 */
public class ToolsUtil {

	/** 手机号：1开头的11位数字，第二位为3-9 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 密码可用的字符：字母、数字及 _ . @ # $ % ! * - */
	private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9_.@#$%!*\\-]+$");
	/** 邮箱地址 */
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9_.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");
	/** 非法字符（引号、尖括号、反斜杠等不能提交给服务器的字符；方括号留给表情） */
	private static final Pattern ILLEGAL = Pattern.compile("[`~#$^&*=|{}<>\\\\'\"%]");
	/** 微信号：字母、数字、下划线和减号，不含空格和中文 */
	private static final Pattern WEIXING = Pattern.compile("^[A-Za-z0-9_\\-]+$");

	/** 上一次点击的时间 */
	private static long lastClickTime;

	/**
	 * 校验手机号
	 */
	public static boolean isMobileNO(String mobiles) {
		// Null is rejected before matching, and matches() needs the whole string to fit. An
		// 11-digit string starting with "139" passes, while a leading "+86" or a twelfth digit
		// fails.
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}

	/**
	 * 校验密码中的字符（长度由调用者校验）
	 */
	public static boolean isPassWord(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}

	/**
	 * 校验邮箱地址
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 内容可以有空格，但不能有非法字符；空内容也可以
	 */
	public static boolean isConentHasSpace(String content) {
		// find() looks for any single illegal character anywhere in the text, so "" passes and
		// "a<b" fails. Whitespace is not in the set, so spaces are allowed here.
		return content != null && !ILLEGAL.matcher(content).find();
	}

	/**
	 * 内容不能有空格，也不能有非法字符
	 */
	public static boolean isConentHasNoSpace(String content) {
		// Reuses the illegal-character check, which also rejects null, so the second matcher never
		// sees null. It then fails on any whitespace, including tabs and newlines.
		return isConentHasSpace(content) && !Pattern.compile("\\s").matcher(content).find();
	}

	/**
	 * 内容不能有空格，也不能有中文（如微信号）
	 */
	public static boolean isConentHasNoSpaceCH(String content) {
		return content != null && WEIXING.matcher(content).matches();
	}

	/**
	 * 是否是快速的重复点击（两次点击间隔不到半秒）
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		// Only a positive gap under 500 ms counts as a repeat, and such a click leaves
		// lastClickTime unchanged, so the window stays tied to the last accepted click. Clicks at
		// 0, 300 and 600 ms: 300 is rejected and 600 is accepted, because 600 - 0 >= 500.
		if (0 < interval && interval < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 按评分点亮星星：整分为实星，余下半分以上为半星，其余为空星。
	 * 评分不是数字时抛出异常
	 */
	public static void initStar(ImageView[] imgStars, String score) {
		// Non-numeric text throws NumberFormatException. With "3.6" and five stars, stars 1-3 are
		// full, star 4 is half because 3.6 >= 3.5, and star 5 is empty because 3.6 < 4.5.
		float value = Float.parseFloat(score.trim());
		for (int i = 0; i < imgStars.length; i++) {
			if (value >= i + 1) {
				imgStars[i].setImageResource(R.drawable.star);
			} else if (value >= i + 0.5f) {
				imgStars[i].setImageResource(R.drawable.ban_star);
			} else {
				imgStars[i].setImageResource(R.drawable.unstar);
			}
		}
	}

	/**
	 * 根据触摸的位置判断是否隐藏键盘：有焦点的输入框之外的点击才隐藏
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// leftTop is in window coordinates, so the event's x and y must be in the same space.
			// The comparison is strict, so a touch exactly on an edge counts as outside and hides
			// the keyboard.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		// A null view or a view that is not an EditText never asks for the keyboard to be hidden.
		return false;
	}

	/**
	 * 把图片保存到指定的路径，返回保存的路径，失败返回null
	 */
	public static String savePicToSdcard(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return null;
		}
		File file = new File(path);
		FileOutputStream out = null;
		try {
			// Creates missing parent directories first. If that does not succeed, opening the
			// stream below throws and the method returns null.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			// Always writes JPEG at quality 90, whatever extension path has. The returned string
			// is path as given.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed in every case, and an error on close is swallowed without
			// changing the returned value.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
