/*
 * Collects a shop verification form (name, Weixing field, email, chosen material categories, city
 * and a head image) and submits it in two network steps. Tapping the complete button runs
 * verify(), shows a progress dialog and starts UploadImgThread. MyHandler receives that reply,
 * stores the returned image path and only then starts RegisterShopThread. The second reply is
 * parsed into the static UserInfo fields and, on success, opens MainActivity. Material choices
 * come back through onNewIntent from MainMaterialActivity, while the city and the picture come
 * back through onActivityResult.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.SerializableMap;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.main.MyApplication;
import com.torviria.weishang.net.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌认证
 */
public class RegisterShopAcitivity extends Activity {

	/**
	 * Form inputs whose text is copied into inputName, inputWeixing and inputEmail only by
	 * verify(); RegisterShopThread then sends those copies.
	 */
	private EditText txtInputName;
	private EditText txtInputWeixing;
	private EditText txtInputEmail;
	private TextView txtPlace;
	private TextView txtMainMaterial;

	private TextView imgReturn;
	private ImageView imgHead;
	private ImageView imgComplete;

	private String inputName;
	private String inputWeixing;
	private String inputEmail;

	/**
	 * Comma-joined ids of the chosen materials, built in onNewIntent; sent as productClassTypes
	 * and required to be non-blank by verify().
	 */
	private String mainMaterialId;
	/**
	 * Id of the city picked in PlaceCityActivity, set in onActivityResult and sent as areas.
	 */
	private String cityid;

	/**
	 * Shown by the complete button and dismissed by the handler on the registration reply, on a
	 * timeout or on a parse error.
	 */
	private ProgressDialog pd;

	private MyHandler myHandler;

	private MyApplication myApplication;

	/**
	 * Current material selection; it is passed to MainMaterialActivity and replaced by what comes
	 * back through onNewIntent.
	 */
	private SerializableMap selectedmap;

	// 选择照片
	private final int PHOTO_REQUEST_GALLERY = 1001;
	// 截取照片
	private final int PHOTO_REQUEST_CUT = 1002;
	// 拍照
	private final int PHOTO_REQUEST_CAMERA = 1003;

	/**
	 * Path of the saved cropped image; it stays null until a crop result arrives, which makes
	 * UploadImgThread call the other HttpUtil.post overload.
	 */
	private String filePath = null;
	private final int FROMCITY_CODE = 1004;

	/**
	 * Server path of the uploaded head image, filled from the upload reply and sent as userImage
	 * whether or not it was filled.
	 */
	private String imgHeadPath = null;

	/**
	 * Dialog labels; index 0 means camera and index 1 means album, matching the switch in the
	 * imgHead listener.
	 */
	private String[] items;
	/**
	 * Camera output file, set in camera() only when external storage is mounted and read again
	 * when the camera result arrives.
	 */
	private File tempFile;

	private InputMethodManager manager;

	// 上传照片
	private final int UPLOADIMG_CODE = 1005;
	// 品牌认证
	private final int REGISTERSHOP_CODE = 1006;
	/**
	 * Server text shown in the toast after registration; an empty message in the reply leaves the
	 * previous value in place.
	 */
	private String message;
	// 品牌认证的回复是否解析成功
	private boolean isRegistered = false;

	// 超时
	private final int TIMEOUT = 4001;

	/**
	 * Sets up the layout, dialog labels and handler before init() wires the listeners; the handler
	 * is created on the UI thread, so the worker threads' messages are handled there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registershop);

		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		items = new String[] { getResources().getString(R.string.photo),
				getResources().getString(R.string.fromalbum) };

		// Used only to call setUserInfo after a successful registration.
		myApplication = new MyApplication();

		myHandler = new MyHandler();
		// Starts empty, so the first visit to MainMaterialActivity has no preselection.
		selectedmap = new SerializableMap();
		init(); // 初始化数据

	}

	/**
	 * Receives the material selection from MainMaterialActivity through a new intent rather than a
	 * result, and rebuilds mainMaterialId and the shown names from the map; e.g. entries {3=A,
	 * 7=B} give "3,7" and "A,B" in the map's iteration order. With no map sent, both become empty
	 * and verify() will reject the form.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			selectedmap = (SerializableMap) intent
					.getSerializableExtra("selectedmap");
			String name = "";
			mainMaterialId = "";
			if (selectedmap != null) {
				Map map = selectedmap.getMap();
				Set<String> key = map.keySet();
				for (Iterator<String> it = key.iterator(); it.hasNext();) {
					String id = it.next();
					String value = map.get(id).toString();
					// The first entry starts both lists; each later entry is appended after a
					// comma.
					if (mainMaterialId != null
							&& mainMaterialId.trim().length() > 0) {
						mainMaterialId += "," + id;
						name += "," + value;
					} else {
						mainMaterialId = id;
						name = value;
					}
				}
			}
			txtMainMaterial.setText(name);
		}
	}

	/**
	 * <p>
	 * Title: 初始化数据
	 * </p>
	 */

	private void init() {
		txtInputName = (EditText) findViewById(R.id.txtInputName);
		txtInputWeixing = (EditText) findViewById(R.id.txtInputWeixing);
		txtInputEmail = (EditText) findViewById(R.id.txtInputEmail);
		txtPlace = (TextView) findViewById(R.id.txtPlace);
		txtMainMaterial = (TextView) findViewById(R.id.txtMainMaterial);

		// 返回
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		// Returns to LoginActivity with CLEAR_TOP, so activities above it, this one included, are
		// removed, then finishes with a slide-right animation.
		imgReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterShopAcitivity.this,
						LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromleft,
						R.anim.anim_outtoright);
				finish();
			}
		});
		// 上传头像
		imgHead = (ImageView) findViewById(R.id.imgHead);
		// Opens a chooser whose item index selects the camera or the album; Cancel only dismisses
		// it.
		imgHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						RegisterShopAcitivity.this);
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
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

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

			}
		});

		// 代理范围
		txtMainMaterial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tags the request with its source and passes the current selection so the picker
				// can show it; the answer returns through onNewIntent, not onActivityResult.
				Intent intent = new Intent(RegisterShopAcitivity.this,
						MainMaterialActivity.class);

				// 标识来源于注册品牌认证页面
				intent.putExtra("from", "RegisterShopAcitivity");

				Bundle bundle = new Bundle();
				bundle.putSerializable("selectedmap", selectedmap);
				intent.putExtras(bundle);

				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright,
						R.anim.anim_outtoleft);
			}
		});
		// 地点
		txtPlace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterShopAcitivity.this,
						PlaceCityActivity.class);
				// The chosen city returns through onActivityResult under FROMCITY_CODE.
				startActivityForResult(intent, FROMCITY_CODE);
				overridePendingTransition(R.anim.anim_infromright,
						R.anim.anim_outtoleft);
			}
		});

		// 完成
		imgComplete = (ImageView) findViewById(R.id.imgComplete);
		imgComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog and the upload start only after every field passes; registration is
				// chained from the upload reply in MyHandler.
				if (verify()) {
					pd = ProgressDialog.show(RegisterShopAcitivity.this, null,
							"正在注册，请稍后……");
					new Thread(new UploadImgThread()).start();
				}
			}
		});
	}

	// Handler类
	class MyHandler extends Handler {
		/**
		 * Drives the two-step submit on the UI thread. An upload reply is parsed and then
		 * RegisterShopThread starts even if that parse failed, so registration goes out with
		 * whatever imgHeadPath holds.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPLOADIMG_CODE:
				String jsonString = (String) msg.obj;
				jsonDecode(jsonString, UPLOADIMG_CODE);
				new Thread(new RegisterShopThread()).start();
				break;
			case REGISTERSHOP_CODE:
				String registerJson = (String) msg.obj;
				jsonDecode(registerJson, REGISTERSHOP_CODE);
				if (pd.isShowing()) {
					pd.dismiss();
				}
				// The toast shows message whether or not parsing succeeded; only a set
				// isRegistered stores the user and moves on.
				Toast.makeText(RegisterShopAcitivity.this, message,
						Toast.LENGTH_SHORT).show();
				if (!isRegistered) {
					break;
				}

				// Called after jsonDecode has filled the static UserInfo fields from the reply.
				myApplication.setUserInfo(RegisterShopAcitivity.this);

				Intent intent = new Intent();
				intent.setClass(RegisterShopAcitivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				RegisterShopAcitivity.this
						.overridePendingTransition(R.anim.anim_infrombottom,
								R.anim.anim_old);
				break;

			// Sent by either worker for a "timeout" reply, a null reply or any exception.
			case TIMEOUT:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(RegisterShopAcitivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	// json解析
	private void jsonDecode(String jsonContent, int flag) {

		// Parses a reply by the request that produced it; a JSONException dismisses the dialog and
		// shows the JSON error toast instead of propagating.
		switch (flag) {
		case UPLOADIMG_CODE:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				// getString throws when "path" is absent, so a missing key ends in the error
				// toast; an empty path leaves imgHeadPath unchanged.
				if (jsonObject.getString("path") != null
						&& jsonObject.getString("path").length() > 0) {
					imgHeadPath = jsonObject.getString("path");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		case REGISTERSHOP_CODE:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);

				if (jsonObject.getString("message") != null
						&& jsonObject.getString("message").length() > 0) {
					message = jsonObject.getString("message");
				}

				// The user object is parsed from its string form; a missing key in any getString
				// below throws and aborts the parse before isRegistered is set.
				JSONObject userJson = new JSONObject(
						jsonObject.getString("user"));

				// For these keys an empty string is stored as null; e.g. "userMic":"" yields null.
				UserInfo.userId = TextUtils.isEmpty(userJson
						.getString("userId")) ? null : userJson
						.getString("userId");
				UserInfo.userImage = TextUtils.isEmpty(userJson
						.getString("userImage")) ? null : userJson
						.getString("userImage");
				UserInfo.userRealName = TextUtils.isEmpty(userJson
						.getString("userRealName")) ? null
						: userJson.getString("userRealName");
				UserInfo.userPhone = TextUtils.isEmpty(userJson
						.getString("userPhone")) ? null : userJson
						.getString("userPhone");
				UserInfo.userMic = TextUtils.isEmpty(userJson
						.getString("userMic")) ? null : userJson
						.getString("userMic");
				UserInfo.userEmail = TextUtils.isEmpty(userJson
						.getString("userEmail")) ? null : userJson
						.getString("userEmail");
				UserInfo.productClassTypes = TextUtils
						.isEmpty(userJson
								.getString("productClassTypes")) ? null
						: userJson.getString("productClassTypes");
				UserInfo.productClassTypesCH = TextUtils
						.isEmpty(userJson
								.getString("productClassTypesCH")) ? null
						: userJson.getString("productClassTypesCH");
				UserInfo.areas = TextUtils.isEmpty(userJson
						.getString("areas")) ? null : userJson
						.getString("areas");
				UserInfo.areasCH = TextUtils.isEmpty(userJson
						.getString("areasCH")) ? null : userJson
						.getString("areasCH");

				// These keys use isNull instead, so a JSON null or an absent key gives null
				// (userSex gives "0") without throwing.
				UserInfo.userName = userJson.isNull("userName") ? null
						: userJson.getString("userName");
				UserInfo.userAlias = userJson.isNull("userAlias") ? null
						: userJson.getString("userAlias");
				UserInfo.userSex = userJson.isNull("userSex") ? "0"
						: userJson.getString("userSex");
				UserInfo.userQQ = userJson.isNull("userQQ") ? null
						: userJson.getString("userQQ");
				UserInfo.userContent = userJson.isNull("userContent") ? null
						: userJson.getString("userContent");
				UserInfo.qrCode = userJson.isNull("qrCode") ? null
						: userJson.getString("qrCode");
				UserInfo.statuts = !userJson.isNull("status") ? userJson
						.getString("status") : null;
				// Reached only when every field above was read without an exception.
				isRegistered = true;

			} catch (JSONException e) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * <p>
	 * Title: 点击拍照调用的方法
	 * </p>
	 */

	public void camera() {
		// 启动系统相机
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// 判断存储卡是否可以用，可用进行存储
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Only with mounted storage is an output file given; the camera then writes to
			// temp.jpg, which the PHOTO_REQUEST_CAMERA branch crops.
			tempFile = new File(Environment.getExternalStorageDirectory(),
					"temp.jpg");

			Uri uri = Uri.fromFile(tempFile);
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}

		// Without storage the capture still starts, but onActivityResult then shows the no-storage
		// toast instead of cropping.
		startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
	}

	/**
	 * <p>
	 * Title: 点击图库按钮调用的方法
	 * </p>
	 */

	public void gallery() {
		// The chosen image URI arrives under PHOTO_REQUEST_GALLERY and is passed to crop().
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * Routes results by request code: gallery and camera results both go to crop(), the crop
	 * result becomes the head image, and the city result fills the place field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:// 点击从相册选取后的结果集
			if (resultCode != RESULT_CANCELED) {
				// 从相册里面取照片
				Uri uri = data.getData();
				crop(uri);
			}
			break;
		case PHOTO_REQUEST_CUT:
			if (data != null) {
				// 获取裁剪后的图像
				Bitmap bitmap = data.getParcelableExtra("data");
				// The bitmap arrives inline in the "data" extra because crop() sets return-data.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				// Saved as temp.jpg in the external storage root, the same file the camera writes;
				// the returned path enables the file-based upload.
				filePath = ToolsUtil.savePicToSdcard(
						bitmap,
						Environment.getExternalStorageDirectory() + "/temp.jpg");
				imgHead.setImageBitmap(ImageUtil.getRoundedCornerBitmap(bitmap,
						5));
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				if (resultCode != RESULT_CANCELED) {
					Uri uri = Uri.fromFile(tempFile);
					crop(uri);
				}
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			break;
		// PlaceCityActivity returns a CityInfo; its name is shown and its id kept for the request.
		case FROMCITY_CODE:
			if (data != null) {
				CityInfo cityInfo = (CityInfo) data
						.getSerializableExtra("cityinfo");
				txtPlace.setText(cityInfo.getAreaName());
				cityid = cityInfo.getId();
			}
			break;
		}
	}

	/**
	 * <p>
	 * Title: 裁剪图片
	 * </p>
	 */

	private void crop(Uri uri) {
		// Asks a crop activity for a square 1:1, 80x80 JPEG with face detection off, returned
		// inside the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * On each finger-down, hides the soft keyboard when ToolsUtil judges the touch should close it
	 * for the focused view, then dispatches normally. Other actions go to the window first and
	 * fall back to onTouchEvent when nothing there handles them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (ToolsUtil.isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * <p>
	 * Title: 校验数据
	 * </p>
	 */

	private boolean verify() {
		// Checks name, Weixing, email, materials and city in that order, stopping at the first
		// failure with that field's toast; e.g. a valid name with an empty Weixing field shows
		// only the Weixing hint. Returns true only when all checks pass.
		boolean flag = false;
		// 校验姓名
		if (txtInputName.getText() != null
				&& txtInputName.getText().length() > 0) {
			inputName = txtInputName.getText().toString();
			if (!ToolsUtil.isConentHasNoSpace(inputName)) {
				Toast.makeText(RegisterShopAcitivity.this, R.string.stringerror,
						Toast.LENGTH_SHORT).show();
			} else {
				// 效验微信号
				if (txtInputWeixing.getText() != null
						&& txtInputWeixing.getText().length() > 0) {
					inputWeixing = txtInputWeixing.getText().toString();
					if (!ToolsUtil.isConentHasNoSpaceCH(inputWeixing)) {
						Toast.makeText(this, R.string.stringerror,
								Toast.LENGTH_SHORT).show();
					} else {
						// 校验邮箱地址
						if (txtInputEmail.getText() != null
								&& txtInputEmail.getText().length() > 0) {
							inputEmail = txtInputEmail.getText().toString();
							if (!ToolsUtil.isEmail(inputEmail)) {
								Toast.makeText(RegisterShopAcitivity.this,
										R.string.inputemail_error,
										Toast.LENGTH_SHORT).show();
							} else {
								// 校验代理范围
								if (mainMaterialId != null
										&& mainMaterialId.trim().length() > 0) {
									// 校验地点
									if (cityid != null
											&& cityid.trim().length() > 0) {
										flag = true;
									} else {
										Toast.makeText(
												RegisterShopAcitivity.this,
												R.string.please_inputplace_hint,
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											RegisterShopAcitivity.this,
											R.string.please_inputmm_hint,
											Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							Toast.makeText(RegisterShopAcitivity.this,
									R.string.please_inputemail_hint,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(RegisterShopAcitivity.this,
							R.string.please_inputweixing_hint,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, R.string.please_inputname_hint,
					Toast.LENGTH_SHORT).show();
		}

		return flag;
	}

	/**
	 * ClassName: RegisterShopThread
	 * <p>
	 * Description: 品牌认证接口
	 * </p>
	 */
	class RegisterShopThread implements Runnable {
		/**
		 * Posts the form fields, the image path and the user id to updateUserInfo.json off the UI
		 * thread. Any reply except "timeout" reaches the handler as REGISTERSHOP_CODE; a null
		 * reply, "timeout" and exceptions all become TIMEOUT.
		 */
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "updateUserInfo.json";
				Map<String, String> map = new HashMap<String, String>();
				map.put("userImage", imgHeadPath);
				map.put("userRealName", inputName);
				map.put("userMic", inputWeixing);
				map.put("userEmail", inputEmail);
				map.put("productClassTypes", mainMaterialId);
				map.put("areas", cityid);
				// Read from the static UserInfo at send time.
				map.put("userId", UserInfo.userId);
				map.put("md5", HttpUtil.md5);
				String jsonString = HttpUtil.postRequest(path, map);
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {// 超时
						myHandler
								.sendMessage(myHandler.obtainMessage(
										TIMEOUT,
										jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								REGISTERSHOP_CODE,
								jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler
							.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler
						.obtainMessage(TIMEOUT));
			}
		}
	}

	/***
	 * ClassName: UploadImgThread
	 * <p>
	 * Description: 上传照片接口
	 * </p>
	 */
	class UploadImgThread implements Runnable {

		/**
		 * Uploads the head image to createResource.json with type head under the fileData field,
		 * then reports the reply in the same way RegisterShopThread does.
		 */
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "createResource.json";
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", "head");
				String jsonString = null;
				// With no cropped file it calls the overload that takes the activity instead of a
				// file path.
				if (filePath == null) {
					jsonString = HttpUtil.post(RegisterShopAcitivity.this,
							path, map, "fileData");
				} else {
					jsonString = HttpUtil.post(filePath, path, map, "fileData");
				}

				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(
								TIMEOUT, jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								UPLOADIMG_CODE,
								jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(
							TIMEOUT, jsonString));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler
						.obtainMessage(TIMEOUT));
			}
		}
	}

}
