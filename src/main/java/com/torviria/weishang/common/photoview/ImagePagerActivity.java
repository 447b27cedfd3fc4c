/*
 * Shows a swipeable set of images taken from the intent: "image_urls" holds paths that are
 * appended to HttpUtil.imgHost, and "image_index" picks the first page (0 if absent). Each page is
 * inflated when the pager asks for it, and its image is fetched through Universal Image Loader;
 * the spinner is hidden whether loading succeeds or fails. The indicator text follows the current
 * page, a tap closes the screen, and a long press opens SaveImagePopUpWindow, whose click saves
 * the bitmap that the page's ImageView holds at that moment.
 */
package com.torviria.weishang.common.photoview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.SaveImagePopUpWindow;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * 大图浏览：左右滑动看一组图片，从 "image_index" 那张开始；"image_urls" 为服务器上的相对路径。
 * 点一下关闭，长按弹出保存菜单，把这张图片存到相册。
 */
public class ImagePagerActivity extends Activity {

	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private String[] urls;
	private TextView indicator;
	private SaveImagePopUpWindow menuWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// getStringArrayExtra returns null when the extra is absent, and getCount and
		// showIndicator then dereference it, so callers must always pass "image_urls".
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// Moving to the start page does not fire onPageSelected when index is already current (0),
		// so the indicator is also set directly.
		pager.setCurrentItem(index);
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// Shown 1-based: position 2 of 5 images reads "3/5".
		indicator.setText((position + 1) + "/" + urls.length);
	}

	/** 弹出保存菜单；保存的是这张已显示的图片 */
	private void showSaveMenu(final ImageView image) {
		// Kept in a field so the click handler can dismiss the popup it belongs to; each long
		// press replaces it with a new window.
		menuWindow = new SaveImagePopUpWindow(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				Drawable shown = image.getDrawable();
				// Before loading finishes the ImageView may hold no drawable or a non-bitmap one,
				// so the type is checked before the bitmap is taken.
				if (shown instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
					ImageUtil.saveImageToGallery(ImagePagerActivity.this, bitmap);
					Toast.makeText(ImagePagerActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ImagePagerActivity.this, "图片还未载入，无法保存", Toast.LENGTH_SHORT).show();
				}
			}
		});
		menuWindow.showAtLocation((android.view.View) findViewById(R.id.pager), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A fresh page is inflated for every position the pager instantiates, and destroyItem
			// drops it, so swiping back to a page asks the loader for its image again.
			View page = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_detail_fragment, null);
			final ImageView image = (ImageView) page.findViewById(R.id.image);
			final ProgressBar loading = (ProgressBar) page.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost + urls[position], image,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
							Toast.makeText(ImagePagerActivity.this, "图片载入失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					});
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showSaveMenu(image);
					// Returning true consumes the long press, so the tap listener does not also
					// fire and close the screen.
					return true;
				}
			});
			((ViewPager) container).addView(page);
			return page;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
