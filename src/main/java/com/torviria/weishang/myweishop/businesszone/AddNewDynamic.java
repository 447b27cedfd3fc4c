/*
 * Lets the user write a post with text and up to six photos, and send it to the server. Photos
 * come from the camera or from a picker activity. Each new path goes into photoClientList for
 * display and into the photoToRarList queue, which background RarPhoto threads drain to save a
 * compressed copy. On publish, the compressed copies are listed through TempFileUtils, each is
 * uploaded in turn, and every returned server path is collected in photoUpdateList; when that list
 * is as long as photoRarList, the post itself is sent. Worker threads report only through
 * MyHandler, and a successful post hands a UserDynamicDto back to the caller as the activity
 * result.
 */
package com.torviria.weishang.myweishop.businesszone;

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
import com.torviria.weishang.bean.UserDynamicDto;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.Constans;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewDynamic extends Activity {
	private GridView pictureGridView;
	private MyAdapter myAdapter;
	private MyHandler myHandler;
	private LinearLayout hintLayout;
	/**
	 * Paths still waiting to be compressed. It is a concurrent queue because several RarPhoto
	 * threads may poll it at the same time while the main thread adds to it.
	 */
	private ConcurrentLinkedQueue<String> photoToRarList;
	/**
	 * Paths of the chosen photos, in grid order. The grid shows one cell per entry plus an add
	 * cell, and the size of this list caps selection at six.
	 */
	private ArrayList<String> photoClientList;
	/**
	 * Compressed copies as listed by TempFileUtils.getRarPath at publish time; its size is the
	 * number of uploads expected.
	 */
	private ArrayList<String> photoRarList;
	/**
	 * Server-side paths returned by the uploads, kept without duplicates and joined with commas
	 * into the images parameter.
	 */
	private ArrayList<String> photoUpdateList;
	private EditText txtContent;
	/**
	 * Suffix for camera output files. It is raised after each capture that is not cancelled, so
	 * the next shot gets a new name, e.g. temp0.jpg and then temp1.jpg.
	 */
	private int photoPathIndex = 0;
	private final int PHOTO_REQUEST_GALLERY = 1001;
	private final int PHOTO_REQUEST_CAMERA = 1003;
	private final int UPLOADIMG_CODE = 1005;
	private final int ADDNEWDYNAMIC_CODE = 1006;
	private final int RETURN_CODE = 1007;
	private final int RARPHOTO_CODE = 1008;
	private ProgressDialog pd;
	private String inputContent;
	private LinearLayout sendLatout;
	private PopupWindow popupWindow;
	private LinearLayout parentLayout;
	private ImageView imgFaceKeyBorad;
	private View popUpView;
	/**
	 * Height in pixels given to the emoticon popup. The layout listener compares it with the
	 * measured keyboard gap.
	 */
	private int keyboardHeight = 0;
	/**
	 * Output file of the latest camera request; onActivityResult reads it back, so it has to be
	 * set before the camera returns.
	 */
	private File tempFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnewdynamic);
        SharedPreferences sp = getSharedPreferences("weishang", Context.MODE_PRIVATE);  
        // 430 is used when nothing has been stored under this key.
        keyboardHeight = sp.getInt("keyboardHeight", 430);
		photoToRarList = new ConcurrentLinkedQueue<String>();
		// The temporary directories are emptied on start, and again in onDestroy.
		TempFileUtils.deleteCameraDir();
		TempFileUtils.deleteDir();
		myHandler = new MyHandler();
		photoClientList = new ArrayList<String>();
		photoRarList = new ArrayList<String>();
		photoUpdateList = new ArrayList<String>();
		// init has to run after the lists and the handler exist, because its listeners read them.
		init();
	}

	private void init() {
		imgFaceKeyBorad = (ImageView) findViewById(R.id.imgFaceKeyBorad);
		hintLayout = (LinearLayout) findViewById(R.id.hintLayout);
		txtContent = (EditText) findViewById(R.id.txtContent);
		TextView btnReturn = (TextView) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The soft keyboard is closed before the screen finishes.
				imm.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
				finish();
				overridePendingTransition(R.anim.anim_infromleft,
						R.anim.anim_outtoright);
			}
		});
		TextView txtIssue = (TextView) findViewById(R.id.txtIssue);
		txtIssue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);

				inputContent = txtContent.getText().toString();
				// Publishing needs either text or at least one photo; otherwise only a hint is
				// shown.
				if (inputContent.length() > 0 || photoClientList.size() > 0) {
					if (ToolsUtil.isConentHasSpace(inputContent)) {
						// The compressed copies are listed again on every tap. If there are fewer
						// copies than chosen photos, for example three photos but two saved copies
						// (2 != 3), compression is still running and the user is asked to wait.
						photoRarList = TempFileUtils.getRarPath();
						if (photoRarList.size() != photoClientList.size()) {
							Toast.makeText(AddNewDynamic.this, "图片还未压缩完成请稍后", Toast.LENGTH_SHORT)
									.show();
						} else {
							pd = ProgressDialog.show(AddNewDynamic.this, null,
									"正在添加，请稍后……");
							// Paths of an earlier, failed attempt are not sent again.
							photoUpdateList.clear();
							// With photos, the uploads run first and MyHandler starts
							// AddNewDynamicThread after the last path arrives; without photos, the
							// post is sent at once.
							if (photoRarList != null && photoRarList.size() > 0) {
								new Thread(new UploadImgThread()).start();
							} else {
								new Thread(new AddNewDynamicThread()).start();
							}
						}
					} else {
						Toast.makeText(AddNewDynamic.this, R.string.stringerror,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(AddNewDynamic.this,
							R.string.ad_issue_hint, Toast.LENGTH_SHORT).show();
				}
			}
		});
		initGridView();
		initFaceKeyBoard();
	}

	private void initFaceKeyBoard() {
		sendLatout = (LinearLayout) findViewById(R.id.sendLatout);
		parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		parentLayout
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// 获取当前根视图在屏幕上显示的大小
						Rect r = new Rect();
						// r.bottom is the lowest visible pixel of the window, so the root height
						// minus r.bottom is the height covered by the soft keyboard.
						parentLayout.getWindowVisibleDisplayFrame(r);
						int screenHeight = parentLayout.getRootView()
								.getHeight();
						// For example, a root of 1920 and a visible bottom of 1490 give 430, which
						// matches the default keyboardHeight, so the panel stays open.
						int heightDifference = screenHeight - r.bottom;
						// 键盘隐藏或高度与表情面板不一致时收起表情面板
						if ((heightDifference <= 100
								|| heightDifference != keyboardHeight)
								&& popupWindow.isShowing()) {
							sendLatout.setVisibility(View.GONE);
							imgFaceKeyBorad
									.setImageResource(R.drawable.emuj);
							popupWindow.dismiss();
						}
					}
				});

		// The popup content is inflated once here and reused every time the panel is shown.
		popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout,
				null);
		txtContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the text field shows the send bar and closes the emoticon panel, so the
				// soft keyboard takes over.
				sendLatout.setVisibility(View.VISIBLE);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		sendLatout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Tapping the send bar closes both the keyboard and the panel, and hides the bar.
				imm.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
				sendLatout.setVisibility(View.GONE);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		LinearLayout faceLayout = (LinearLayout) findViewById(R.id.faceLayout);
		faceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!popupWindow.isShowing()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is shown along with the panel, at the stored keyboard height.
					// The layout listener above dismisses the panel whenever the measured gap is
					// 100 or less or differs from keyboardHeight.
					imm.showSoftInput(txtContent, 0);
					popupWindow.setHeight(keyboardHeight);
					popupWindow.showAtLocation(parentLayout,
							Gravity.BOTTOM, 0, 0);
					imgFaceKeyBorad.setImageResource(R.drawable.keyborad);
				} else {
					popupWindow.dismiss();
					imgFaceKeyBorad.setImageResource(R.drawable.emuj);
				}
			}
		});
		// Must run after popUpView is inflated. The listeners above call popupWindow, which exists
		// only once this has run.
		enablePopUpView();
	}

	private void enablePopUpView() {
		// The popup is created non-focusable, so the EditText keeps focus and key input while the
		// panel is open.
		popupWindow = new PopupWindow(popUpView,
				LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		FaceKeyboard fk = (FaceKeyboard) popUpView
				.findViewById(R.id.faceKeyboard);
		fk.setDeleteClickListener(new FaceKeyboard.DeleteClickListener() {

			@Override
			public void deleteClickListener() {
				// Deletes the one character before the cursor; at position 0 nothing happens.
				int index = txtContent.getSelectionStart();
				if (index > 0) {
					Editable editable = txtContent.getEditableText();
					editable.delete(index - 1, index);
				}
			}
		});

		fk.setKeyClickListener(new EmoticonsGridAdapter.KeyClickListener() {

			@Override
			public void keyClickedIndex(String index) {
				// Characters 4 to 7 of the key string are read as a 1-based number into the faces
				// array. For example, 0012 at that spot inserts faces[11] at the cursor.
				String faceNumber = index.substring(4, 8);
				String faceText = getResources().getStringArray(R.array.faces)[Integer
						.valueOf(faceNumber) - 1];

				int selectionIndex = txtContent.getSelectionStart();
				Editable editable = txtContent.getEditableText();
				editable.insert(selectionIndex, faceText);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// While the panel is open, any key press only closes it and is reported as not handled.
		// Otherwise default handling applies, so Back then finishes the screen.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void initGridView() {
		pictureGridView = (GridView) findViewById(R.id.pictureGridView);
		myAdapter = new MyAdapter();
		pictureGridView.setAdapter(myAdapter);
		pictureGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Only the last cell, the add cell at index size, reacts to taps; photo
						// cells respond through their delete icon instead.
						if (position == (photoClientList.size())) {
							// At most six photos: a tap on the add cell at six only shows a toast.
							if (photoClientList.size() < 6) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										AddNewDynamic.this);
								String[] items = new String[] {
										getResources().getString(R.string.photo),
										getResources().getString(R.string.fromalbum) };
								builder.setItems(items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												switch (item) {
												case 0:
													camera();
													break;
												case 1:
													gallery();
													break;
												default:
													break;
												}
											}
										});
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
							} else {
								Toast.makeText(AddNewDynamic.this, "最多只能添加6张图片", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				});
	}

	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without external storage, no EXTRA_OUTPUT is set, and the camera branch of
		// onActivityResult then only reports the missing card.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			tempFile = new File(Environment.getExternalStorageDirectory(),
					"temp" + photoPathIndex + ".jpg");
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}

	public void gallery() {
		Intent intent = new Intent(this, SelectPicActivity.class);
		// Passes the current photo count to the picker through the static Bimp state.
		Bimp.selectPhotoSize = photoClientList.size();
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
		overridePendingTransition(R.anim.anim_infromright,
				R.anim.anim_outtoleft);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			// The picker's result comes back through the static Bimp.drr list, not the Intent.
			// Paths already shown are skipped, and Bimp is cleared afterwards so the next pick
			// starts empty.
			if (Bimp.drr.size() > 0) {
				hintLayout.setVisibility(View.GONE);
				for (int i = 0; i < Bimp.drr.size(); i++) {
					if (!photoClientList.contains(Bimp.drr.get(i))) {
						photoClientList.add(Bimp.drr.get(i));
						photoToRarList.add(Bimp.drr.get(i));
					}
				}
				// One compression thread is started per result; it shares the queue with any
				// threads still running.
				new Thread(new RarPhoto()).start();
				myAdapter.notifyDataSetChanged();
				Bimp.bmp.clear();
				Bimp.drr.clear();
				Bimp.max = 0;
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// On a cancelled shot nothing is added and photoPathIndex stays the same, so the
				// same file name is used again.
				if (resultCode != RESULT_CANCELED) {
					hintLayout.setVisibility(View.GONE);
					photoPathIndex++;
					// 修复图片旋转角度
					int rotate = ImageUtil.readPictureDegree(tempFile
							.toString());
					// Only rotated shots are rewritten: each is scaled through revitionImageSize
					// with 1500, turned upright, and saved over its own file.
					if (rotate > 0) {
						try {
							Bitmap bm = ImageUtil.revitionImageSize(
									AddNewDynamic.this, tempFile.toString(),
									1500);
							bm = ImageUtil.rotateBitMap(bm, rotate);
							File f = new File(tempFile.toString());
							if (f.exists()) {
								f.delete();
							}
							FileOutputStream out = new FileOutputStream(f);
							// 把bitmap写入文件
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int quality = 100;
							bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							// Quality drops by 20 from 100 until the JPEG is at most 100 KB, e.g.
							// 100, 80, 60. The last quality tried is then used to write the file.
							while (baos.toByteArray().length / 1024 > 100) {
								baos.reset();
								quality -= 20;
								bm.compress(Bitmap.CompressFormat.JPEG,
										quality, baos);
							}
							bm.compress(Bitmap.CompressFormat.JPEG, quality,
									out);
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The path is queued before the thread starts, so that thread finds it.
					photoToRarList.add(tempFile.toString());
					new Thread(new RarPhoto()).start();
					photoClientList.add(tempFile.toString());
					myAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Holds the two image views of a grid cell, so a recycled cell is not looked up again.
	 */
	class ViewHolder {
		ImageView imgPhoto;
		ImageView imgDelete;
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater listContainer;

		public MyAdapter() {
			this.listContainer = LayoutInflater.from(AddNewDynamic.this);
		}

		@Override
		public int getCount() {
			// One extra cell for the add button after the photos.
			return photoClientList.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = listContainer.inflate(
						R.layout.gridview_adddynamic, null);
				holder = new ViewHolder();
				holder.imgPhoto = (ImageView) convertView
						.findViewById(R.id.imgPhoto);
				holder.imgDelete = (ImageView) convertView
						.findViewById(R.id.imgDelete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == photoClientList.size()) {
				holder.imgDelete.setVisibility(View.GONE);
				holder.imgPhoto.setImageResource(R.drawable.select_photo);
			} else {
				try {
					// Every photo cell decodes its thumbnail from disk on each bind, with 100 as
					// the size argument.
					Bitmap bm = ImageUtil.revitionImageSize(AddNewDynamic.this,
							photoClientList.get(position), 100);
					holder.imgPhoto.setImageBitmap(bm);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(AddNewDynamic.this, "图片压缩异常", Toast.LENGTH_SHORT).show();
				}
				holder.imgDelete.setVisibility(View.VISIBLE);
				// A new listener is set on each bind, so it always holds the cell's current
				// position.
				holder.imgDelete.setOnClickListener(new MyOnClickListener(
						position));
			}

			return convertView;
		}

		class MyOnClickListener implements View.OnClickListener {
			private int position;

			public MyOnClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View arg0) {
				// The compressed copy is matched by the file name after the last slash and deleted
				// together with the list entry.
				String[] photos = photoClientList.get(position).split("/");
				TempFileUtils.delFile(photos[photos.length - 1]);
				photoClientList.remove(position);
				myAdapter.notifyDataSetChanged();
				// Once no photos are left, the hint is shown again.
				if (photoClientList.size() == 0) {
					hintLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 压缩photoToRarList中的图片并保存
	 */
	class RarPhoto implements Runnable {

		@Override
		public void run() {
			Bitmap bm = null;
			String photo;
			// 每张先从队列中取出再处理，几个线程同时压缩时也不会重复或漏掉
			while ((photo = photoToRarList.poll()) != null) {
				try {
					// Each photo is scaled with 1000 and saved under its own file name. Its path
					// is then posted so the main thread can check whether it is still chosen.
					bm = ImageUtil.revitionImageSize(AddNewDynamic.this,
							photo, 1000);
					String[] photos = photo.split("/");
					TempFileUtils.saveBitmap(bm, photos[photos.length - 1]);
					myHandler.sendMessage(myHandler.obtainMessage(RARPHOTO_CODE, photo));
				} catch (IOException e) {
					myHandler.sendMessage(myHandler.obtainMessage(4002));
				}
			}
		}
	}

	/**
	 * 上传图片
	 */
	class UploadImgThread implements Runnable {

		@Override
		public void run() {
			try {
				// Each compressed file is posted as fileData with the same parameters, one request
				// at a time, and each reply becomes its own message.
				String path = HttpUtil.Host + "createResource.json";
				String jsonString;
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("type", "product");
				rawParams.put("name",UserInfo.userRealName);
				rawParams.put("userMic",UserInfo.userMic);
				if (photoRarList != null && photoRarList.size() > 0) {
					for (int i = 0; i < photoRarList.size(); i++) {
						jsonString = HttpUtil.post(photoRarList.get(i), path,
								rawParams, "fileData");
						if (jsonString != null) {
							if (jsonString.equals("timeout")) {
								// Both a timeout reply and a null reply are reported as TIMEOUT_CODE.
								myHandler.sendMessage(myHandler.obtainMessage(
										Constans.TIMEOUT_CODE, jsonString));
							} else {
								myHandler.sendMessage(myHandler.obtainMessage(
										UPLOADIMG_CODE, jsonString));
							}
						} else {
							myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE,
									jsonString));
						}
					}
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
			}
		}
	}
	
	class MyHandler extends Handler {
		/**
		 * Runs on the main thread, where it was created in onCreate, so the view and list changes
		 * here happen in order with the UI.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonString;
			switch (msg.what) {
			case ADDNEWDYNAMIC_CODE:
				jsonString = (String) msg.obj;
				jsonDecode(jsonString, ADDNEWDYNAMIC_CODE);
				break;
			case UPLOADIMG_CODE:
				jsonString = (String) msg.obj;
				jsonDecode(jsonString, UPLOADIMG_CODE);
				// The post is sent once the number of collected paths equals the number of
				// compressed files. jsonDecode drops repeated paths, so a repeat does not count
				// toward this.
				if (photoUpdateList.size() == photoRarList.size()) {
					new Thread(new AddNewDynamicThread()).start();
				}
				break;
			// A photo deleted before its compression finished loses the copy saved afterwards.
			case RARPHOTO_CODE:
				if (!photoClientList.contains(msg.obj)) {
					String[] photos = ((String) msg.obj).split("/");
					TempFileUtils.delFile(photos[photos.length - 1]);
				}
				break;
			case Constans.TIMEOUT_CODE:
				// Closing the dialog lets the user tap publish again.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddNewDynamic.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			// A photo that cannot be read is reported from the compression thread.
			case 4002:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddNewDynamic.this, "图片压缩失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class AddNewDynamicThread implements Runnable {

		@Override
		public void run() {
			// inputContent is the text captured when publish was tapped, not the current contents
			// of the field.
			try {
				String path = HttpUtil.Host + "sendDynamicInfo.json";
				String jsonString;
				Map<String, String> rawParams = new HashMap<String, String>();
				String imgPath = null;
				// Joins the server paths with commas, e.g. a and b give a,b. With no paths, the
				// images parameter is left out.
				for (int i = 0; i < photoUpdateList.size(); i++) {
					if (imgPath != null) {
						imgPath += ("," + photoUpdateList.get(i));
					} else {
						imgPath = photoUpdateList.get(i);
					}
				}
				rawParams.put("userId", UserInfo.userId);
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("content", inputContent);
				if (imgPath != null) {
					rawParams.put("images", imgPath);
				}
				jsonString = HttpUtil.postRequest(path, rawParams);
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE,
								jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								ADDNEWDYNAMIC_CODE, jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE,
							jsonString));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
			}
		}
	}

	/**
	 * Json数据解析
	 * 
	 * @param jsonStr Json格式的字符串
	 * @param requestType 请求类型
	 */
	private void jsonDecode(String jsonStr, int requestType) {
		JSONObject jsonObject;
		switch (requestType) {
		case UPLOADIMG_CODE:
			try {
				jsonObject = new JSONObject(jsonStr);
				// Only a non-empty path is stored. A missing path key throws JSONException, which
				// closes the dialog.
				if (jsonObject.getString("path") != null
						&& jsonObject.getString("path").length() > 0) {
					String path = jsonObject.getString("path");
					if(!photoUpdateList.contains(path)){
						photoUpdateList.add(path);
					}
				}
			} catch (JSONException e) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddNewDynamic.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		case ADDNEWDYNAMIC_CODE:
			try {
				jsonObject = new JSONObject(jsonStr);
				// Any status other than successful shows the server's message and leaves the
				// screen open for another try.
				if (jsonObject.getString("status") != null
						&& jsonObject.getString("status").equals("successful")) {
					UserDynamicDto userDynamicDto = new UserDynamicDto();
					userDynamicDto
							.setId(jsonObject.isNull("id") ? null : jsonObject
									.getLong("id"));
					// userDynamicVo arrives as a JSON string and is parsed a second time. The
					// creation time and the author details are filled in locally.
					if (jsonObject.getString("userDynamicVo") != null) {
						JSONObject userDynamicVo = new JSONObject(
								jsonObject.getString("userDynamicVo"));
						userDynamicDto
								.setContent(userDynamicVo.isNull("content") ? null
										: userDynamicVo.getString("content"));
						userDynamicDto
								.setImages(userDynamicVo.isNull("images") ? null
										: userDynamicVo.getString("images"));
						userDynamicDto
								.setUserId(userDynamicVo.isNull("userId") ? null
										: userDynamicVo.getLong("userId"));
						Date date = new Date();
						userDynamicDto.setCreateTime(date.getTime());
						userDynamicDto.setCreateUserImage(UserInfo.userImage);
						userDynamicDto.setCreateUserName(UserInfo.userRealName);
					}
					if (pd.isShowing()) {
						pd.dismiss();
					}
					Toast.makeText(AddNewDynamic.this, R.string.amc_success_hint, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("userDynamicDto", userDynamicDto);
					intent.putExtras(bundle);
					// The caller receives RETURN_CODE with the userDynamicDto extra as its result.
					setResult(RETURN_CODE,intent);
					finish();
					overridePendingTransition(
							R.anim.anim_infromleft,
							R.anim.anim_outtoright);
				} else {
					if (pd.isShowing()) {
						pd.dismiss();
					}
					Toast.makeText(AddNewDynamic.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddNewDynamic.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Temporary files are removed when the screen closes, whether or not the post was sent.
		TempFileUtils.deleteCameraDir();
		TempFileUtils.deleteDir();
		super.onDestroy();
	}
}
