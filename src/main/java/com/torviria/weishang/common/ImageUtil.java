/*
 * Static image helpers: thumbnail path naming, width-fit scaling, sampled loading of local files,
 * EXIF rotation, rounded corners, saving to the gallery and opening a pager. Emoticon rendering
 * relies on shared static state. initFaces builds, once, a lookup from each face text to its
 * one-based position and a regex of all face texts, and getFaceImage caches each scaled face
 * bitmap by position. replaceString must call initFaces before matching, then swaps each match for
 * an ImageSpan. Both state-building methods are synchronized, so concurrent callers see a single
 * build.
 */
package com.torviria.weishang.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.WindowManager;

import com.torviria.weishang.R;
import com.torviria.weishang.common.facekeyboard.EmoticonsGridAdapter;
import com.torviria.weishang.common.photoview.ImagePagerActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片工具：缩略图路径、压缩、旋转、圆角、表情文字转图片、打开大图浏览、保存到相册。
 */
public class ImageUtil {

	/** 表情文字 → 在 faces 数组中的下标，由 faces 数组建成，只建一次 */
	private static Map<String, Integer> faceIndexes;
	/**
	 * Null until initFaces runs; initFaces checks this null to decide whether to build.
	 */
	private static Pattern facePattern;
	/** 已缩放到文字大小的表情图片，按序号存放 */
	private static Map<Integer, Bitmap> faceImages = new HashMap<Integer, Bitmap>();

	/**
	 * 缩略图路径：服务器为每张上传的图片另存一张缩略图，文件名在扩展名前加 "_thumb"，
	 * 如 "upload/a.jpg" 的缩略图是 "upload/a_thumb.jpg"。null 仍为 null。
	 */
	public static String getThumbPath(String imagePath) {
		if (imagePath == null) {
			return null;
		}
		int dot = imagePath.lastIndexOf('.');
		// A dot at or before the last slash is not an extension, e.g. "up.load/a" has dot 2 and
		// slash 7, so the suffix is appended to give "up.load/a_thumb"; a name with neither
		// character has both at -1 and takes this branch too.
		if (dot <= imagePath.lastIndexOf('/')) {
			return imagePath + "_thumb";
		}
		// Only the last extension is split off, e.g. "upload/a.jpg" has its dot at 8 and becomes
		// "upload/a_thumb.jpg", and "a.tar.gz" becomes "a.tar_thumb.gz".
		return imagePath.substring(0, dot) + "_thumb" + imagePath.substring(dot);
	}

	/**
	 * 按屏幕宽度减去 margin 像素等比缩放，用于一屏宽的商品图，如宽 720 的屏幕、margin 20 时宽为 700。
	 */
	public static Bitmap scaleBitMap(Bitmap bitmap, Context context, int margin) {
		// A zero width would cause a division by zero below, so such a bitmap, like null, is
		// returned untouched.
		if (bitmap == null || bitmap.getWidth() == 0) {
			return bitmap;
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int newWidth = wm.getDefaultDisplay().getWidth() - margin;
		// One factor for both axes keeps the aspect ratio, e.g. a 350x200 bitmap with newWidth 700
		// gets 2.0 and becomes 700x400.
		float scale = (float) newWidth / bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 把文字中的表情文字（R.array.faces 中的各项）换成表情图片，其余文字不变。
	 * 表情图片是 assets/face/ 下的 faceNNNN.png，NNNN 为该项在 faces 中从 1 起的序号。null 得到空文字。
	 */
	public static CharSequence replaceString(String text, Context context) {
		if (text == null) {
			return "";
		}
		// facePattern and faceIndexes are built lazily, so they must exist before the matcher is
		// created.
		initFaces(context);
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = facePattern.matcher(text);
		while (matcher.find()) {
			// Every match is a key of faceIndexes because both come from the same array, so the
			// lookup never yields null; if a face text appears twice in the array, the later
			// position wins.
			Bitmap face = getFaceImage(context, faceIndexes.get(matcher.group()));
			// A face with no image keeps its text visible instead of becoming an empty span.
			if (face != null) {
				// Exclusive at both ends, so text typed right next to a face is not pulled into
				// its span.
				spannable.setSpan(new ImageSpan(context, face), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/** 第 index 个（从 1 起）表情缩放到 20dp 见方；没有图片时为 null */
	private static synchronized Bitmap getFaceImage(Context context, int index) {
		// Uses containsKey rather than a null check, so a face whose image is missing is cached as
		// null and not loaded again.
		if (!faceImages.containsKey(index)) {
			Bitmap face = EmoticonsGridAdapter.getImage(context, EmoticonsGridAdapter.getKey(index));
			// 20dp in pixels, e.g. density 1.5 gives 30 px squares; the cast drops any fraction.
			int size = (int) (20 * context.getResources().getDisplayMetrics().density);
			faceImages.put(index, face == null ? null : Bitmap.createScaledBitmap(face, size, size, true));
		}
		return faceImages.get(index);
	}

	private static synchronized void initFaces(Context context) {
		// Built once per process; the synchronized method stops two first callers from building
		// twice.
		if (facePattern != null) {
			return;
		}
		String[] faces = context.getResources().getStringArray(R.array.faces);
		faceIndexes = new HashMap<String, Integer>();
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < faces.length; i++) {
			// Positions are one-based to match the faceNNNN numbering.
			faceIndexes.put(faces[i], i + 1);
			if (regex.length() > 0) {
				regex.append('|');
			}
			// Quoting makes characters such as "[" or "*" in a face text match literally;
			// alternatives are tried in array order, so a face that is a prefix of a later one
			// wins wherever both could match.
			regex.append(Pattern.quote(faces[i]));
		}
		// 没有表情时不匹配任何文字
		facePattern = Pattern.compile(regex.length() > 0 ? regex.toString() : "(?!)");
	}

	/**
	 * 打开大图浏览，从 position 那张开始；paths 为服务器上的相对路径。
	 */
	public static void imageBrower(int position, String[] paths, Context context) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, paths);
		intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
		context.startActivity(intent);
	}

	/**
	 * 读入本地图片并压缩：按 2 的幂缩小，直到宽和高都不大于 maxSize。
	 */
	public static Bitmap revitionImageSize(Context context, String path, int maxSize) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		// The first decode consumed the stream, so it is closed and the file is opened again for
		// the real decode.
		in.close();
		int i = 0;
		// Halves per step until both sides fit, e.g. 3000x2000 with maxSize 800 gives 1500x1000,
		// still too big, then 750x500, which fits, so i is 2; if the size could not be read,
		// outWidth is -1 and i stays 0.
		while ((options.outWidth >> i) > maxSize || (options.outHeight >> i) > maxSize) {
			i++;
		}
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		// Turns the step count into a sample size, e.g. i of 2 gives 4, so one pixel in four per
		// axis is kept.
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// A file that is not a decodable image yields null here, reported as an IOException naming
		// the path.
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + path);
		}
		return bitmap;
	}

	/**
	 * 保存到相册：写到存储卡的 weishang 目录，再通知媒体库收录。
	 */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), "weishang");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named by the current time in milliseconds, so each save gets its own file unless two
		// happen in the same millisecond.
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure the media scan is skipped.
			return;
		}
		// Asks the media scanner to index the new file so gallery apps list it.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	/**
	 * 照片的旋转角度（0、90、180、270），读自其 EXIF 信息。
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			// A missing tag reads as normal and keeps 0; mirrored orientations also fall through
			// to 0, as do unreadable files through the catch.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 顺时针旋转 degree 度。
	 */
	public static Bitmap rotateBitMap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		// Positive angles turn clockwise on screen; 90 or 270 swaps width and height, e.g. 400x300
		// becomes 300x400.
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 圆角图片，roundPx 为圆角半径（像素）。
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// ARGB_8888 has an alpha channel, so the cut-off corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// Only the alpha of this colour matters; being fully opaque, it lets the image show at
		// full strength inside the rounded shape.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the image's pixels only where the rounded rectangle was drawn, which trims
		// the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
