/*
 * Runs once per process before any activity starts. It installs a crash handler, loads the saved
 * user profile from the "weishang" preferences into UserInfo's static fields, and configures the
 * shared ImageLoader. The same preferences file and keys are written back by setUserInfo and
 * cleared by outLogin. The static fields and the stored values match only when callers use these
 * methods after changing UserInfo. It also holds an in-memory update flag that other components
 * can set and read.
 */
package com.torviria.weishang.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.CrashHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MyApplication extends Application
{
	/**
	 * Held only in memory and never persisted, so it reads false again after the process restarts.
	 */
	private boolean isNeedUpdate = false;
	/**
	 * preferences and editor are reassigned on each call below rather than reused.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate()
	{
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// Application.onCreate runs before any activity in the process is created, so activities
		// can read UserInfo already filled from storage.
		initUser();
		initImageLoad();
	}

	/**
	 * Any key missing from preferences yields null, so on a first launch or after outLogin every
	 * UserInfo field is null. The field statuts is stored under the key "status", and the same key
	 * pairing is used when writing and clearing.
	 */
	private void initUser()
	{
		preferences = getSharedPreferences("weishang", Context.MODE_PRIVATE);
		UserInfo.userId = preferences.getString("userid", null);
		UserInfo.userPhone = preferences.getString("userPhone", null);
		UserInfo.userPassword = preferences.getString("userPassword", null);
		UserInfo.userImage = preferences.getString("userImage", null);
		UserInfo.userRealName = preferences.getString("userRealName", null);
		UserInfo.userMic = preferences.getString("userMic", null);
		UserInfo.userEmail = preferences.getString("userEmail", null);
		UserInfo.productClassTypes = preferences.getString("productClassTypes", null);
		UserInfo.productClassTypesCH = preferences.getString("productClassTypesCH", null);
		UserInfo.areas = preferences.getString("areas", null);
		UserInfo.areasCH = preferences.getString("areasCH", null);
		UserInfo.userAlias = preferences.getString("userAlias", null);
		UserInfo.userSex = preferences.getString("userSex", null);
		UserInfo.userQQ = preferences.getString("userQQ", null);
		UserInfo.userContent = preferences.getString("userContent", null);
		UserInfo.userName = preferences.getString("userName", null);
		UserInfo.mood = preferences.getString("mood", null);
		UserInfo.qrCode = preferences.getString("qrCode", null);
		UserInfo.storeId = preferences.getString("storeId", null);
		UserInfo.statuts = preferences.getString("status", null);
	}

	/**
	 * Copies all twenty UserInfo fields into preferences in one commit, which writes
	 * synchronously. Call it after changing UserInfo so initUser restores the same values on the
	 * next launch. putString with null removes the key, so a null field is read back as null.
	 */
	public void setUserInfo(Context ctx)
	{
		preferences = ctx.getSharedPreferences("weishang", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userid", UserInfo.userId);
		editor.putString("userPhone", UserInfo.userPhone);
		editor.putString("userPassword", UserInfo.userPassword);
		editor.putString("userImage", UserInfo.userImage);
		editor.putString("userRealName", UserInfo.userRealName);
		editor.putString("userMic", UserInfo.userMic);
		editor.putString("userName", UserInfo.userName);
		editor.putString("userEmail", UserInfo.userEmail);
		editor.putString("productClassTypes", UserInfo.productClassTypes);
		editor.putString("productClassTypesCH", UserInfo.productClassTypesCH);
		editor.putString("areas", UserInfo.areas);
		editor.putString("areasCH", UserInfo.areasCH);
		editor.putString("userAlias", UserInfo.userAlias);
		editor.putString("userSex", UserInfo.userSex);
		editor.putString("userQQ", UserInfo.userQQ);
		editor.putString("userContent", UserInfo.userContent);
		editor.putString("mood", UserInfo.mood);
		editor.putString("qrCode", UserInfo.qrCode);
		editor.putString("storeId", UserInfo.storeId);
		editor.putString("status", UserInfo.statuts);
		editor.commit();
	}

	/**
	 * Removes the same twenty keys that setUserInfo writes, passing null to putString for each
	 * one, then commits.
	 */
	public void outLogin(Context ctx)
	{
		preferences = ctx.getSharedPreferences("weishang", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userid", null);
		editor.putString("userPhone", null);
		editor.putString("userPassword", null);
		editor.putString("userImage", null);
		editor.putString("userRealName", null);
		editor.putString("userMic", null);
		editor.putString("userName", null);
		editor.putString("userEmail", null);
		editor.putString("productClassTypes", null);
		editor.putString("productClassTypesCH", null);
		editor.putString("areas", null);
		editor.putString("areasCH", null);
		editor.putString("userAlias", null);
		editor.putString("userSex", null);
		editor.putString("userQQ", null);
		editor.putString("userContent", null);
		editor.putString("mood", null);
		editor.putString("qrCode", null);
		editor.putString("storeId", null);
		editor.putString("status", null);
		editor.commit();

		// The static fields are reset separately because clearing preferences does not change
		// values already loaded into UserInfo.
		UserInfo.userId = null;
		UserInfo.userPhone = null;
		UserInfo.userPassword = null;
		UserInfo.userImage = null;
		UserInfo.userRealName = null;
		UserInfo.userMic = null;
		UserInfo.userEmail = null;
		UserInfo.productClassTypes = null;
		UserInfo.productClassTypesCH = null;
		UserInfo.areas = null;
		UserInfo.areasCH = null;
		UserInfo.userAlias = null;
		UserInfo.userSex = null;
		UserInfo.userQQ = null;
		UserInfo.userContent = null;
		UserInfo.userName = null;
		UserInfo.mood = null;
		UserInfo.qrCode = null;
		UserInfo.storeId = null;
		UserInfo.statuts = null;
	}

	/**
	 * Sets up the global ImageLoader. This must run before any code uses ImageLoader.getInstance()
	 * to display images.
	 */
	private void initImageLoad()
	{
		MemoryCacheAware<String, Bitmap> memoryCache;
		// The memory cache gets a fifth of the maximum heap; for example, a 64 MB limit gives
		// 67,108,864 / 5 = 13,421,772 bytes.
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 5);
		// API level 9 and up uses LruMemoryCache, and older levels use LRULimitedMemoryCache with
		// the same size.
		if (Build.VERSION.SDK_INT >= 9)
		{
			memoryCache = new LruMemoryCache(memoryCacheSize);
		} else
		{
			memoryCache = new LRULimitedMemoryCache(memoryCacheSize);
		}
		// RGB_565 uses two bytes per pixel instead of the four used by ARGB_8888, which halves
		// bitmap memory but drops transparency. resetViewBeforeLoading clears a reused view so it
		// does not briefly show its previous image.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
				.build();

		// denyCacheImageMultipleSizesInMemory keeps only one decoded size per image in memory.
		// LIFO ordering loads the most recently requested images first. The disk cache lives in
		// the app's cache directory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(displayOptions)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(new File(getCacheDir(), File.separator))).memoryCache(memoryCache)
				.threadPoolSize(3).discCacheFileCount(500).tasksProcessingOrder(QueueProcessingType.LIFO)
				.threadPriority(3).threadPoolSize(3).build();

		ImageLoader.getInstance().init(config);

	}

	public boolean isNeedUpdate()
	{
		return isNeedUpdate;
	}

	public void setNeedUpdate(boolean isNeedUpdate)
	{
		this.isNeedUpdate = isNeedUpdate;
	}

}
