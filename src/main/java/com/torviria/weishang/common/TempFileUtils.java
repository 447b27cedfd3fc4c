/*
 * Keeps compressed upload images in one folder and records, in a shared list, the order they were
 * saved, which getRarPath returns as full paths. Camera originals live separately at the storage
 * root and are cleared by name pattern. Every access to the list is synchronized on the list
 * itself, so saves and deletes from different threads keep it consistent with the folder.
 */
package com.torviria.weishang.common;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 临时文件：拍照的原图（存储卡根目录下的 temp0.jpg、temp1.jpg……）和待上传的压缩图
 * （存储卡 weishang/temp 目录下，以原图的文件名命名）。
 */
public class TempFileUtils {

	/** 压缩图按保存的先后排列的文件名，即上传的顺序 */
	private static final ArrayList<String> savedNames = new ArrayList<String>();

	private static File getRarDir() {
		return new File(Environment.getExternalStorageDirectory(), "weishang/temp");
	}

	/** 删除拍照留下的临时原图 */
	public static void deleteCameraDir() {
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Matches only names like temp0.jpg or temp12.jpg, never temp.jpg or other files at
			// the root.
			if (file.isFile() && file.getName().matches("temp\\d+\\.jpg")) {
				file.delete();
			}
		}
	}

	/** 删除全部压缩图 */
	public static void deleteDir() {
		synchronized (savedNames) {
			File[] files = getRarDir().listFiles();
			if (files != null) {
				// Removes every file in the folder, including ones not recorded in the list.
				for (File file : files) {
					file.delete();
				}
			}
			savedNames.clear();
		}
	}

	/** 保存压缩图，同名的覆盖 */
	public static void saveBitmap(Bitmap bm, String fileName) throws IOException {
		File dir = getRarDir();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("无法建立目录：" + dir);
		}
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.flush();
		out.close();
		synchronized (savedNames) {
			// Saving an existing name again overwrites the file but keeps its original place in
			// the order.
			if (!savedNames.contains(fileName)) {
				savedNames.add(fileName);
			}
		}
	}

	/** 压缩图的路径，按保存的先后排列；没有时为空表 */
	public static ArrayList<String> getRarPath() {
		ArrayList<String> paths = new ArrayList<String>();
		synchronized (savedNames) {
			for (String name : savedNames) {
				File file = new File(getRarDir(), name);
				// Files removed from outside this class are skipped, so the result can be shorter
				// than the recorded list.
				if (file.exists()) {
					paths.add(file.getPath());
				}
			}
		}
		return paths;
	}

	/** 删除一张压缩图 */
	public static void delFile(String fileName) {
		synchronized (savedNames) {
			new File(getRarDir(), fileName).delete();
			savedNames.remove(fileName);
		}
	}
}
