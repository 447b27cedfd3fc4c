/*
 * Lets a user compose a forum post for one module, attach photos from the camera or a picture
 * picker, insert emoticons from a popup panel, and publish it. Publishing rescales the attached
 * photos into a temporary directory and uploads each resulting file on a background thread. The
 * server paths from those uploads are collected, and once every file has answered, a second thread
 * posts the title, content and comma-joined image paths. Both threads report back through
 * Myhandler, which dismisses the progress dialog and passes the responses to jsonDecode.
 * photoClientList is shared by the grid adapter, the camera and gallery results, and the publish
 * step. Temporary camera and compression files are deleted when the screen starts and again in
 * onDestroy.
 */
package com.torviria.weishang.communion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TempFileUtils;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.common.facekeyboard.EmoticonsGridAdapter;
import com.torviria.weishang.common.facekeyboard.FaceKeyboard;
import com.torviria.weishang.common.selectpic.Bimp;
import com.torviria.weishang.common.selectpic.SelectPicActivity;
import com.torviria.weishang.net.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社团帖子添加发布
 */
public class AddPostedInvitationActivity extends Activity implements View.OnClickListener {

	private MyAdapter adapter;
	private TextView addPostedTxt, publishTxt;
	private GridView addPostedGridView;
	private EditText addTitleEdt, postedContentEdt;
	/**
	 * Replaced in init by the intent extra "modelId" and sent to the server as "moduleId".
	 */
	private String modelId = "";// 当前模块的ID
	private final int PHOTO_REQUEST_GALLERY = 1001; // 相册
	private final int PHOTO_REQUEST_CAMERA = 1003; // 相机
	/**
	 * Suffix for the next camera file name, temp<N>.jpg. It only grows after a capture that was
	 * not cancelled, so onDestroy can delete temp0 up to temp(N-1).
	 */
	private int photoPathIndex;
	private File tempFile; // 拍照保存的路径
	private ProgressDialog pd;
	private LinearLayout parentLayout, emuj_layout;
	private ImageView add_emuj;
	private Myhandler myhandler;
	/**
	 * photoClientList holds the local paths shown in the grid. photoRarList holds the compressed
	 * files returned by TempFileUtils.getRarPath, which are the ones actually uploaded.
	 */
	private ArrayList<String> photoClientList = null,photoRarList;
	/**
	 * These are the msg.what codes that Myhandler switches on.
	 */
	private final int UPLOADIMG_CODE = 1005, TIMEOUT = 4001, PUBLISH_POSTED = 1008;
	/**
	 * Server paths parsed from the upload replies. Publishing starts only when its size equals
	 * photoRarList's size.
	 */
	private ArrayList<String> photoUpdateList;
	private PopupWindow popupWindow; 
	private View popUpView;
	private String postedTitle = "", postedContent = "";
	/**
	 * The parity of clickcount picks the emoticon button icon. keyboardHeight sizes the popup and
	 * is compared with the measured keyboard gap; 430 is used until a stored value is read.
	 */
	private int clickcount =0,keyboardHeight = 430;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_posted);
		myhandler = new Myhandler();
		//删除系统路径图片文件
		TempFileUtils.deleteCameraDir();
		//删除压缩路径的原文件
		TempFileUtils.deleteDir();
		// The lists are created before init because the grid adapter's getCount reads
		// photoClientList as soon as it is attached.
		photoClientList = new ArrayList<String>();
		photoRarList = new ArrayList<String>();
		photoUpdateList = new ArrayList<String>();
		// Must run before init, since enablePopUpView builds the popup with keyboardHeight.
		SharedPreferences sp = getSharedPreferences("weishang", MODE_PRIVATE);
		keyboardHeight = sp.getInt("keyboardHeight", 430);
		init();
	}

	private void init() {
		parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		modelId = getIntent().getStringExtra("modelId");
		addPostedTxt = (TextView) findViewById(R.id.add_posted_tv);
		publishTxt = (TextView) findViewById(R.id.publish_posted_tv);
		addTitleEdt = (EditText) findViewById(R.id.add_posted_title_edt);
		postedContentEdt = (EditText) findViewById(R.id.posted_content_edt);
		// This listener reads emuj_layout and popupWindow, which are assigned further down in
		// init. It runs only on a later focus change, after both are set.
		postedContentEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emuj_layout.setVisibility(View.VISIBLE);
				} else {
					emuj_layout.setVisibility(View.GONE);
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		});
		emuj_layout = (LinearLayout) findViewById(R.id.emuj_layout);
		add_emuj = (ImageView) findViewById(R.id.add_emuj);
		add_emuj.setOnClickListener(this);
		postedContentEdt.setOnClickListener(this);
		//可输入的标题只能有30个字符
		addTitleEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		//可输入的内容只能有800个字符
		postedContentEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(800) });
		publishTxt.setOnClickListener(this);
		addPostedTxt.setOnClickListener(this);
		initGridView();
		
		// Inflated before enablePopUpView, which looks up the FaceKeyboard inside this view.
		popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout, null);
		enablePopUpView();
	}
	
	private void initGridView() {
		addPostedGridView = (GridView) findViewById(R.id.add_post_img_gv);
		adapter = new MyAdapter();
		addPostedGridView.setAdapter(adapter);
		addPostedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the extra last cell, the add tile, reacts here. Photo cells are removed
				// through their own delete button instead.
				if (position == photoClientList.size()) {
					if (photoClientList.size() >= 3) {
						Toast.makeText(AddPostedInvitationActivity.this, "最多只能添加3张图片", Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddPostedInvitationActivity.this);
						String[] items = new String[] { getResources().getString(R.string.photo),
								getResources().getString(R.string.fromalbum) };
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The which values follow the order of items: 0 is the camera and
								// 1 is the album.
								switch (which) {
								case 0:
									camera();
									break;
								case 1:
									gallery();
									break;
								}
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				}
			}
		});
	}

	public void camera() {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 判断存储卡是否可以用，可用进行存储
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The output file is set only when external storage is mounted. For example, with
			// photoPathIndex 2 the photo is written to temp2.jpg at the storage root; otherwise
			// the camera intent is sent without EXTRA_OUTPUT.
			tempFile = new File(Environment.getExternalStorageDirectory(), "temp" + photoPathIndex + ".jpg");

			Uri uri = Uri.fromFile(tempFile);
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
	}
	
	public void gallery() {
		Intent intent = new Intent(AddPostedInvitationActivity.this, SelectPicActivity.class);
		// With one photo already attached this sets Bimp.selectPhotoSize to 4.
		Bimp.selectPhotoSize = photoClientList.size() + 3;
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
		overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			// The gallery branch ignores resultCode and reads the static Bimp.drr list filled by
			// the picker.
			if (Bimp.drr.size() > 0) {
				for (int i = 0; i < Bimp.drr.size(); i++) {
					// Paths already attached are skipped, so picking the same photo twice adds it
					// once.
					if (!photoClientList.contains(Bimp.drr.get(i))) {
						photoClientList.add(Bimp.drr.get(i));
					}
				}
				adapter.notifyDataSetChanged();
				// The static Bimp state is cleared so the next return from the picker does not add
				// these paths again.
				Bimp.bmp.clear();
				Bimp.drr.clear();
				Bimp.max = 0;
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				if (resultCode != RESULT_CANCELED) {
					// tempFile is not reassigned here, so it still names the file just captured,
					// while the next capture will use the new index.
					photoPathIndex++;
					int rotate = ImageUtil.readPictureDegree(tempFile.toString());
					// Only photos whose stored rotation is above zero are rewritten; all others
					// are attached as captured.
					if (rotate > 0) {
						try {
							Bitmap bm = ImageUtil.revitionImageSize(AddPostedInvitationActivity.this, tempFile.toString(), 1500);
							//旋转照片
							bm = ImageUtil.rotateBitMap(bm, rotate);
							//保存更新照片路径
							File imageFile = new File(tempFile.toString());
							if (imageFile.exists()) {
								imageFile.delete();
							}
							FileOutputStream out = new FileOutputStream(imageFile);
							int quality = 100;
				            ByteArrayOutputStream baos = new ByteArrayOutputStream();
				            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				            // Quality starts at 100 and drops by 20 while the JPEG exceeds 100 KB.
				            // For example, 260 KB at 100, then 140 KB at 80, then 90 KB at 60
				            // leaves quality at 60 for the file write.
				            while (baos.toByteArray().length / 1024 > 100) {
				                baos.reset();
				                quality -= 20;
				                bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				            }
							bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The path is attached whether or not the photo was rewritten.
					photoClientList.add(tempFile.toString());
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(AddPostedInvitationActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * Caches the two image views of a grid cell in the cell's tag so recycled cells skip
	 * findViewById.
	 */
	class ViewHolder {
		ImageView imgPhoto, imgDelete;
	}
	
	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater; // 视图容器

		public MyAdapter() {
			inflater = LayoutInflater.from(AddPostedInvitationActivity.this);
		}

		@Override
		public int getCount() {
			// The extra cell is the add tile, so an empty list still shows one cell.
			return photoClientList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// 获取布局文件的视图
				convertView = inflater.inflate(R.layout.gridview_adddynamic, null);

				holder = new ViewHolder();
				// 获取控件对象
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
				// 设置控件集到convertView
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled cell may have shown a delete button before, so the add tile hides it
			// explicitly.
			if (position == photoClientList.size()) {
				holder.imgDelete.setVisibility(View.GONE);
				holder.imgPhoto.setImageResource(R.drawable.select_photo);
			} else {
				try {
					// The thumbnail is decoded from the file each time a cell is bound, using a
					// size argument of 100.
					Bitmap bm = ImageUtil.revitionImageSize(AddPostedInvitationActivity.this, photoClientList.get(position), 100);
					holder.imgPhoto.setImageBitmap(bm);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(AddPostedInvitationActivity.this, "图片压缩异常", Toast.LENGTH_SHORT).show();
				}
				holder.imgDelete.setVisibility(View.VISIBLE);
			    // The listener is bound to this position when the cell is bound.
			    // notifyDataSetChanged after each removal rebinds the positions.
			    holder.imgDelete.setOnClickListener(new MyOnClickListener(position));
			}
			return convertView;
		}
		class MyOnClickListener implements View.OnClickListener{

			 private int position;

			    public MyOnClickListener(int position) {
			        this.position = position;
			    }
			@Override
			public void onClick(View arg0) {
				// Only the last path segment is passed to TempFileUtils.delFile; for example,
				// /sdcard/DCIM/a.jpg passes a.jpg.
				String[] photos = photoClientList.get(position).split("/");
				TempFileUtils.delFile(photos[photos.length-1]);
				photoClientList.remove(position);
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//这里重写返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the emoticon popup shows, Back only closes it and returns false without
			// calling super, so the screen stays. Otherwise the bar is hidden and default handling
			// runs.
			if (popupWindow.isShowing()) {
				emuj_layout.setVisibility(View.GONE);
				popupWindow.dismiss();
				return false;
			} else {
				emuj_layout.setVisibility(View.GONE);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void enablePopUpView() {
	
		// heightDifference is the root view height minus the bottom of the visible frame. For
		// example, 1920 minus 1490 gives 430, and only a value equal to keyboardHeight keeps the
		// popup; any other layout change, such as the keyboard closing to a gap of 0, dismisses
		// it.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - r.bottom;
				if (heightDifference > 100 && heightDifference == keyboardHeight) {
				} else {
					if (popupWindow.isShowing()) {
						emuj_layout.setVisibility(View.GONE);
						add_emuj.setImageResource(R.drawable.emuj);
						popupWindow.dismiss();
					}
				}
			}
		});
		
		// The final false makes the popup non-focusable, so the content field keeps receiving
		// typed input.
		popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		FaceKeyboard fk = (FaceKeyboard) popUpView.findViewById(R.id.faceKeyboard);
		fk.setDeleteClickListener(new FaceKeyboard.DeleteClickListener() {
			
			@Override
			public void deleteClickListener() {
				// Removes the one character before the cursor; at position 0 nothing is deleted.
				int index = postedContentEdt.getSelectionStart();
				if (index > 0) {
					Editable editable = postedContentEdt.getEditableText();
					editable.delete(index - 1, index);
				}
			}
		});
		
		fk.setKeyClickListener(new EmoticonsGridAdapter.KeyClickListener() {
			
			@Override
			public void keyClickedIndex(String index) {
				// Characters 4 to 7 of the key string are read as a 1-based index into
				// R.array.faces; for example, 0012 inserts faces[11]. A key shorter than 8
				// characters throws StringIndexOutOfBoundsException.
				String s = index.substring(4, 8);
				String face = getResources().getStringArray(R.array.faces)[Integer.valueOf(s).intValue()-1];
				int selectionIndex = postedContentEdt.getSelectionStart();
				Editable editable = postedContentEdt.getEditableText();
				editable.insert(selectionIndex, face);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		// addPostedTxt acts as the back button.
		if (v == addPostedTxt) {// 返回
			finish();
		} else if (v == publishTxt) {
			postedTitle = addTitleEdt.getText().toString();
			postedContent = postedContentEdt.getText().toString();
			// Checks run in this order: empty title, title length, content length, user status,
			// which must be exactly "normal", then illegal characters in the title and then the
			// content.
			if (!"".equals(postedTitle) && postedTitle.length() !=0) {
				if (postedTitle.length()>30) {
					Toast.makeText(AddPostedInvitationActivity.this, "帖子的标题不能大于30个字符！", Toast.LENGTH_SHORT).show();
				} else if (postedContent.length()>800) {
					Toast.makeText(AddPostedInvitationActivity.this, "帖子的内容不能多于800个字符！", Toast.LENGTH_SHORT).show();
				} else if (!"normal".equals(UserInfo.statuts)) {
					Toast.makeText(AddPostedInvitationActivity.this, "您已被禁止发帖，如有疑问请联系管理员！", Toast.LENGTH_SHORT).show();
				} else if (ToolsUtil.isConentHasNoSpace(postedTitle)) {
					if (ToolsUtil.isConentHasNoSpace(postedContent)) {
						// The dialog is shown before the compression loop, which runs on the UI
						// thread.
						pd = ProgressDialog.show(this, null, "正在添加，请稍后……");
						//压缩图片
						for (int i = 0; i < photoClientList.size(); i++) {
							try {
								Bitmap bm = ImageUtil.revitionImageSize(AddPostedInvitationActivity.this,
										photoClientList.get(i), 800);
								String[] photos = photoClientList.get(i).split("/");
								TempFileUtils.saveBitmap(bm, photos[photos.length - 1]);
							} catch (IOException e) {
								pd.dismiss();
								Toast.makeText(AddPostedInvitationActivity.this, "图片压缩失败", Toast.LENGTH_SHORT).show();
							}
						}
						// The upload list comes from the compressed files reported by
						// TempFileUtils, not from photoClientList.
						photoRarList = TempFileUtils.getRarPath();
						// Cleared so a retry after an earlier failure starts counting server paths
						// from zero.
						photoUpdateList.clear();
						// With no compressed files the post is published directly and "images" is
						// sent as null.
						if (photoRarList != null && photoRarList.size() > 0) {
							new Thread(new UploadImgThread()).start();
						} else {
							new Thread(new PublishPostedThread()).start();
						}
						//包含非法字符则不添加
					} else {
						Toast.makeText(AddPostedInvitationActivity.this, "内容输入了非法字符！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(AddPostedInvitationActivity.this, "标题输入了非法字符！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AddPostedInvitationActivity.this, "帖子的标题不能为空！！", Toast.LENGTH_SHORT).show();
			}
		} else if (v ==add_emuj) {
			//如果点击了表情按钮 显示表情 
			clickcount++;
			// Odd counts show the keyboard icon while the panel is meant to be open; even counts
			// restore the emoticon icon.
			if (clickcount%2==0) {
				add_emuj.setImageResource(R.drawable.emuj);
			} else {
				add_emuj.setImageResource(R.drawable.keyborad);
			}
			InputMethodManager inputManager = (InputMethodManager) postedContentEdt.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(postedContentEdt, 0);
			// Each press toggles the popup at the bottom of the screen, refreshing its height from
			// keyboardHeight first.
			if (!popupWindow.isShowing()) {
				popupWindow.setHeight(keyboardHeight);
				popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
			} else {
				popupWindow.dismiss();
			}	
		}
	}

	// 图片的上传
	class UploadImgThread implements Runnable {

		@Override
		public void run() {
			try {
				// Sends one request per compressed file and posts one message per reply. An
				// exception stops the remaining files and sends TIMEOUT.
				String path = HttpUtil.Host + "createResource.json";
				Map<String,String> rawParams = new HashMap<String,String>();
				rawParams.put("type","bbs");
				if (photoRarList!=null && photoRarList.size()>0) {
					for (int i = 0; i < photoRarList.size(); i++) {
						String jsonString = HttpUtil.post(photoRarList.get(i),path,rawParams,"fileData");
						if (jsonString != null) {
							// Both a null reply and the literal string "timeout" are reported as
							// TIMEOUT.
							if (jsonString.equals("timeout")) {
								myhandler.sendMessage(myhandler.obtainMessage(TIMEOUT, jsonString));
							} else {
								myhandler.sendMessage(myhandler.obtainMessage(UPLOADIMG_CODE, jsonString));
							}
						} else {
							myhandler.sendMessage(myhandler.obtainMessage(TIMEOUT, jsonString));
						}
					}
				}
			} catch (Exception e) {
				myhandler.sendMessage(myhandler.obtainMessage(TIMEOUT));
			}
		}
	}
	
	class Myhandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Created in onCreate on the main thread, so these cases run on the UI thread and can
			// touch views and the dialog.
			super.handleMessage(msg);
			switch (msg.what) {
			case TIMEOUT:// 连接超时
				// A timeout dismisses the dialog; replies from uploads still in flight can arrive
				// afterwards.
				pd.dismiss();
				Toast.makeText(AddPostedInvitationActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			case UPLOADIMG_CODE:
		    	String jsonString = (String) msg.obj;
		    	jsonDecode(jsonString, UPLOADIMG_CODE);
		    	// With three files, publishing starts after the third path has been added.
		    	if (photoUpdateList.size() ==photoRarList.size() ) {
					new Thread(new PublishPostedThread()).start();
				}
		    	break;
			case PUBLISH_POSTED:
				pd.dismiss();
		    	String publishResponse = (String) msg.obj;
		    	jsonDecode(publishResponse, PUBLISH_POSTED);
		    	break;
			}
		}
	}
	
	class PublishPostedThread implements Runnable {

		public void run() {
			String path = HttpUtil.Host + "forum/createPosts.json";
			// Joins the server paths with commas; for example, [a, b] gives "a,b", and an empty
			// list leaves null.
			String imgPath = null;
			for (int i = 0; i < photoUpdateList.size(); i++) {
				if (imgPath != null) {
					imgPath = imgPath + "," + photoUpdateList.get(i);
				} else {
					imgPath = photoUpdateList.get(i);
				}
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", UserInfo.userId);
			params.put("md5", HttpUtil.md5);
			params.put("moduleId", modelId);
			params.put("postsTitle", postedTitle);
			params.put("postsContent", postedContent);
			params.put("postsStatus", "common");
			params.put("images", imgPath);
			try {
				String jsonString = HttpUtil.postRequest(path, params);
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myhandler.sendMessage(myhandler.obtainMessage(TIMEOUT, jsonString));
					} else {
						myhandler.sendMessage(myhandler.obtainMessage(PUBLISH_POSTED, jsonString));
					}
				} else {
					myhandler.sendMessage(myhandler.obtainMessage(TIMEOUT, jsonString));
				}
			} catch (Exception e) {
				myhandler.sendMessage(myhandler.obtainMessage(TIMEOUT));
			}
		}
	}

	// 解析json数据
	private void jsonDecode(String jsonString, int what) {
		switch (what) {
		case UPLOADIMG_CODE:
			// 解析json数据
			try {
				// getString throws JSONException when "path" is absent, which dismisses the dialog
				// and shows the JSON error.
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.getString("path") != null && jsonObject.getString("path").length() > 0) {
					String path = jsonObject.getString("path");
					if (!photoUpdateList.contains(path)) {
						photoUpdateList.add(path);
					}
					
				}
			} catch (JSONException e) {
				pd.dismiss();
				Toast.makeText(AddPostedInvitationActivity.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		case PUBLISH_POSTED:
			if (jsonString != null) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					// On "successful", CLEAR_TOP together with SINGLE_TOP returns to an existing
					// CommunionIndexActivity with from=addPosted, and this screen finishes. On
					// "fail" the server message is shown; any other status does nothing.
					if ("successful".equals(jsonObject.get("status"))) {
						Intent intent = new Intent(AddPostedInvitationActivity.this, CommunionIndexActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("from", "addPosted");
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
					} else if ("fail".equals(jsonObject.get("status"))) {
						Toast.makeText(AddPostedInvitationActivity.this, (String) jsonObject.get("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
    @Override  
    protected void onDestroy() {  
        // 删除临时文件  
        for (int i = 0; i < photoPathIndex; i++) {  
            // Deletes every camera file this screen created, temp0.jpg up to
            // temp(photoPathIndex-1).jpg.
            File file = new File(Environment.getExternalStorageDirectory(), "temp" + i + ".jpg");  
            if (file.exists() && file.isFile()) {  
                file.delete();  
            }  
        }  
        //在退出Active之前删除所有和压缩有关的缓存文件
        TempFileUtils.deleteDir();
        super.onDestroy();  
    }  

}
