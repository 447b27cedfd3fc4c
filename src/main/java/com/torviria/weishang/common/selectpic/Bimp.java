package com.torviria.weishang.common.selectpic;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图界面 SelectPicActivity 与调用者之间交换选择结果：调用者打开选图前写入 selectPhotoSize，
 * 返回后读 drr，用完清空 drr、bmp 并把 max 归零。
 */
public class Bimp {

	/** 调用者已有的图片数；选图界面最多再选 SelectPicActivity.MAX_PHOTO 减去它张 */
	public static int selectPhotoSize = 0;
	/** 本次选中的图片张数 */
	public static int max = 0;
	/** 本次选中的图片的缩略图，与 drr 一一对应 */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	/** 本次选中的图片的本地路径 */
	public static List<String> drr = new ArrayList<String>();
}
