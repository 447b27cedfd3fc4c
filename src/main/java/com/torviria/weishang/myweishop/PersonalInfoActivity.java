/*
 * Shows the signed-in user's profile and sends edits to the server. initData copies the static
 * UserInfo fields into the text views and into the input* fields. Each row opens an editor, a
 * picker or the sex dialog, and the choice comes back through onActivityResult or onNewIntent,
 * which update both the view and the field. A head photo goes from camera or gallery through the
 * crop activity to UploadImgThread. Save runs verify and then SaveThread, and both threads report
 * to MyHandler on the main thread. A new head image path is only sent if the upload reply has
 * already reached MyHandler when Save runs.
 */
package com.torviria.weishang.myweishop;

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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.SerializableMap;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.login.MainMaterialActivity;
import com.torviria.weishang.login.PlaceCityActivity;
import com.torviria.weishang.main.MyApplication;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的——个人资料
 */
public class PersonalInfoActivity extends Activity{

	private TextView txtReturn;
	private ImageView imgHead;
	private LinearLayout moodLayout,nameLayout,nicknameLayout,sexLayout,qqLayout,emailLayout,weixingLayout,mainMaterialLayout,
	placeLayout,introductionLayout,QRcodeLayout,editPassWordLayout;
	private Button btnSave;
	private TextView txtInputMood,txtInputName,txtInputNickname,txtInputSex,txtInputQQ,txtInputEmail,
	txtInputWeixing,txtInputMainMaterial,txtInputPlace,txtInputIntroduction;
	/**
	 * Values that SaveThread sends. They start from UserInfo in initData and are replaced by
	 * editor results or by verify, so a field can hold null or an empty string.
	 */
	private String inputMood = null;
	private String inputName,inputNickname,inputSex,inputQQ,inputEmail,inputWeixing,inputIntroduction,
	inputMainMaterial,inputPlace;
	private MyApplication myApplication;
	private DisplayImageOptions options;
	private MyHandler myHandler;
	private String[] items;
	/**
	 * Maps main-material id to name. It goes to MainMaterialActivity as the current selection and
	 * is replaced in onNewIntent.
	 */
	private SerializableMap selectedmap;
	/**
	 * mainMaterialId and cityid are the comma-joined ids and the area id that SaveThread sends.
	 * message is the text from the save reply. imgHeadPath is the server-side path of the head
	 * image.
	 */
	private String mainMaterialId,cityid,message,imgHeadPath;
	/**
	 * Shown before either worker thread starts and dismissed by MyHandler when that thread's
	 * message arrives.
	 */
	private ProgressDialog pd;
	/**
	 * Camera output file. camera sets it and onActivityResult reads it back, so both must see the
	 * same instance.
	 */
	private File tempFile;
	/**
	 * Local path of the saved cropped head image, which UploadImgThread reads.
	 */
	private String filePath;
	
	/**
	 * Request codes for startActivityForResult. Each one selects a case in onActivityResult.
	 */
	private final int PHOTO_REQUEST_GALLERY = 1001;
	private final int PHOTO_REQUEST_CUT = 1002;
	private final int PHOTO_REQUEST_CAMERA = 1003;
	private final int FROMCITY_CODE = 1004;
	/**
	 * TIMEOUT, UPLOADIMG_CODE and SAVE_CODE are not request codes. They are Handler message codes,
	 * and the last two also select a branch in jsonDecode.
	 */
	private final int TIMEOUT = 4001;
	private final int UPLOADIMG_CODE = 1005;
	private final int SAVE_CODE = 1006;
	private final int TONAME_CODE = 1007;
	private final int TONICKNAME_CODE = 1008;
	private final int TOQQ_CODE = 1009;
	private final int TOEMAIL_CODE = 1010;
	private final int TOWEIXING_CODE = 1011;
	private final int TOINTRODUCTION_CODE = 1012;
	private final int TOMOOD_CODE = 1013;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_personalinfo);
		// Options for the remote head image: RGB_565 bitmaps, memory and disk caching, and a
		// 5-pixel corner radius, the same radius used for the local crop preview.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.resetViewBeforeLoading(true)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
		// The order matters: the photo dialog maps index 0 to camera() and index 1 to gallery().
		items = new String[] {getResources().getString(R.string.photo), getResources().getString(R.string.fromalbum)};
		selectedmap = new SerializableMap();
		myHandler = new MyHandler();
		myApplication = new MyApplication();
		// init must run first, because initData writes into the views that init looks up.
		init();
		initData();
	}

	private void init(){
		moodLayout = (LinearLayout)findViewById(R.id.moodLayout);
		txtInputMood = (TextView)findViewById(R.id.txtInputMood);
		nameLayout = (LinearLayout)findViewById(R.id.nameLayout);
		txtInputName = (TextView)findViewById(R.id.txtInputName);
		nicknameLayout = (LinearLayout)findViewById(R.id.nicknameLayout);
		txtInputNickname = (TextView)findViewById(R.id.txtInputNickname);
		sexLayout = (LinearLayout)findViewById(R.id.sexLayout);
		txtInputSex = (TextView)findViewById(R.id.txtInputSex);
		qqLayout = (LinearLayout)findViewById(R.id.qqLayout);
		txtInputQQ = (TextView)findViewById(R.id.txtInputQQ);
		emailLayout = (LinearLayout)findViewById(R.id.emailLayout);
		txtInputEmail = (TextView)findViewById(R.id.txtInputEmail);
		weixingLayout = (LinearLayout)findViewById(R.id.weixingLayout);
		txtInputWeixing = (TextView)findViewById(R.id.txtInputWeixing);
		mainMaterialLayout = (LinearLayout)findViewById(R.id.mainMaterialLayout);
		txtInputMainMaterial = (TextView)findViewById(R.id.txtInputMainMaterial);
		placeLayout = (LinearLayout)findViewById(R.id.placeLayout);
		txtInputPlace = (TextView)findViewById(R.id.txtInputPlace);
		introductionLayout = (LinearLayout)findViewById(R.id.introductionLayout);
		txtInputIntroduction = (TextView)findViewById(R.id.txtInputIntroduction);
		QRcodeLayout = (LinearLayout)findViewById(R.id.QRcodeLayout);
		editPassWordLayout = (LinearLayout)findViewById(R.id.editPassWordLayout);
		btnSave = (Button)findViewById(R.id.btnSave);
		imgHead = (ImageView)findViewById(R.id.imgHead);
		txtReturn = (TextView)findViewById(R.id.txtReturn);
		txtReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Closes the screen with the left-to-right slide, the reverse of the animation
				// used when opening sub-screens.
				PersonalInfoActivity.this.finish();
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromleft,R.anim.anim_outtoright);
			}
		});
		imgHead.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PersonalInfoActivity.this);
				builder.setItems(items, new android.content.DialogInterface.OnClickListener() {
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
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		sexLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(PersonalInfoActivity.this);
				// This local array shadows the photo-dialog items field. Index 0 is man, stored as
				// "1", and index 1 is woman, stored as "0", which matches how initData reads the
				// code.
				String[] items = {getResources().getString(R.string.my_man),getResources().getString(R.string.my_woman)};
				builder.setItems(items, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									txtInputSex.setText(R.string.my_man);
									inputSex = "1";
									break;
								case 1:
									txtInputSex.setText(R.string.my_woman);
									inputSex = "0";
									break;
								default:
									break;
								}
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				
			}
		});
		mainMaterialLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the current selection along and asks for no result. The new selection is
				// read in onNewIntent from a "selectedmap" extra when an intent is delivered back
				// to this activity.
				Intent intent = new Intent(PersonalInfoActivity.this,MainMaterialActivity.class);
				intent.putExtra("from", "PersonalInfoActivity");
				Bundle bundle=new Bundle();
				bundle.putSerializable("selectedmap", selectedmap);
				intent.putExtras(bundle);
				startActivity(intent);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
			}
		});
		placeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalInfoActivity.this,PlaceCityActivity.class);
				// The chosen city comes back under FROMCITY_CODE as a CityInfo extra.
				startActivityForResult(intent, FROMCITY_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
			}
		});
		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The progress dialog is created before the thread starts, so MyHandler always has
				// a dialog to dismiss.
				if(verify()){
					pd = ProgressDialog.show(PersonalInfoActivity.this, null,"正在保存，请稍后……");
					new Thread(new SaveThread()).start();
				}else{
					Toast.makeText(PersonalInfoActivity.this, R.string.my_save_hint, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// One listener class serves these rows and tells them apart by view id.
		nameLayout.setOnClickListener(new MyOnClickListener());
		nicknameLayout.setOnClickListener(new MyOnClickListener());
		qqLayout.setOnClickListener(new MyOnClickListener());
		emailLayout.setOnClickListener(new MyOnClickListener());
		weixingLayout.setOnClickListener(new MyOnClickListener());
		introductionLayout.setOnClickListener(new MyOnClickListener());
		moodLayout.setOnClickListener(new MyOnClickListener());
		QRcodeLayout.setOnClickListener(new MyOnClickListener());
		editPassWordLayout.setOnClickListener(new MyOnClickListener());
	}
	
	private void initData(){
		// UserInfo.userImage is a path relative to HttpUtil.imgHost. The same path is kept in
		// imgHeadPath, so a save without a new upload sends the existing image back.
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost+UserInfo.userImage, imgHead, options);
		imgHeadPath = UserInfo.userImage;
		// Empty values show the "暂无" placeholder, but the input field keeps the raw value, so the
		// placeholder is never sent.
		txtInputMood.setText(TextUtils.isEmpty(UserInfo.mood)?"暂无":UserInfo.mood);
		inputMood = UserInfo.mood;
		txtInputName.setText(UserInfo.userRealName);
		inputName = UserInfo.userRealName;
		txtInputNickname.setText(UserInfo.userName);
		inputNickname = UserInfo.userName;
		// A missing sex code is shown as woman ("0"), but inputSex keeps the raw value, so
		// SaveThread leaves userSex out when it is empty.
		String sex = TextUtils.isEmpty(UserInfo.userSex)?"0":UserInfo.userSex;
		txtInputSex.setText(sex.equals("0")?getResources().getString(R.string.my_woman):getResources().getString(R.string.my_man));
		inputSex = UserInfo.userSex;
		txtInputQQ.setText(TextUtils.isEmpty(UserInfo.userQQ)?"暂无":UserInfo.userQQ);
		inputQQ = UserInfo.userQQ;
		txtInputEmail.setText(TextUtils.isEmpty(UserInfo.userEmail)?"暂无":UserInfo.userEmail);
		inputEmail = UserInfo.userEmail;
		txtInputWeixing.setText(UserInfo.userMic);
		inputWeixing = UserInfo.userMic;
		String mainMaterialName = UserInfo.productClassTypesCH;
		txtInputMainMaterial.setText(mainMaterialName);
		// The ids are kept for saving, and the names only for display and for building
		// selectedmap.
		mainMaterialId = UserInfo.productClassTypes;
		txtInputPlace.setText(UserInfo.areasCH);
		cityid = UserInfo.areas;
		txtInputIntroduction.setText(TextUtils.isEmpty(UserInfo.userContent)?"暂无":UserInfo.userContent);
		inputIntroduction = UserInfo.userContent;
		
		// Rebuilt from the loaded ids and names so the main-material screen opens with the current
		// selection.
		selectedmap = new SerializableMap();
		// Ids and names are paired by position, so the map is only filled when both lists have the
		// same count. For example, "3,7" with "A,B" gives {3=A, 7=B}; "3,7" with "A" leaves the
		// map empty, and so does a user without main materials.
		String[] ids = mainMaterialId==null ? new String[0] : mainMaterialId.split(",");
		String[] names = mainMaterialName==null ? new String[0] : mainMaterialName.split(",");
		Map<String, Object> map = new HashMap<String, Object>();
		if(ids.length==names.length){
			for (int i = 0; i < ids.length; i++) {
				map.put(ids[i], names[i]);
			}
		}
		selectedmap.setMap(map);
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null){
			// Replaces the selection. If the extra is missing, selectedmap becomes null and both
			// the ids and the shown names end up empty.
			selectedmap = (SerializableMap) intent.getSerializableExtra("selectedmap");
			String names = "";
			mainMaterialId = "";
			if(selectedmap!=null){
				Map<String, Object> map = selectedmap.getMap();
				Set<String> set = map.keySet();
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					String key = it.next();
					String name = map.get(key).toString();
					// The first key starts the lists and later keys are appended with commas, in
					// the map's iteration order. For example, entries 3=A and 7=B give
					// mainMaterialId "3,7" and names "A,B".
					if(mainMaterialId==null||mainMaterialId.trim().length()<=0){
						mainMaterialId = key;
						names = name;
					}else{
						mainMaterialId += ","+key;
						names += ","+name;
					}
				}
			}
			// Only the view is updated here. verify later copies this text into inputMainMaterial.
			txtInputMainMaterial.setText(names);
		}
	}

	/**
	 * Returns false at the first empty required field: name, email, WeChat, main material or
	 * place. Email also has to pass ToolsUtil.isEmail, which shows its own toast as well. Required
	 * values are stored untrimmed, while the optional nickname is trimmed. QQ and introduction are
	 * not read back, since their fields may show the "暂无" placeholder.
	 */
	private boolean verify(){
		boolean flag = false;
		if(txtInputName.getText()==null||txtInputName.getText().toString().trim().length()<=0){
			return flag;
		}else{
			inputName = txtInputName.getText().toString();
		}
		if(txtInputEmail.getText()==null||txtInputEmail.getText().toString().trim().length()<=0){
			return flag;
		}else{
			inputEmail = txtInputEmail.getText().toString();
			if(!ToolsUtil.isEmail(inputEmail)){
				Toast.makeText(this, R.string.inputemail_error, Toast.LENGTH_SHORT).show();
				return flag;
			}
		}
		if(txtInputWeixing.getText()==null||txtInputWeixing.getText().toString().trim().length()<=0){

			return flag;
		}else{
			inputWeixing = txtInputWeixing.getText().toString();
		}
		if(txtInputMainMaterial.getText()==null||txtInputMainMaterial.getText().toString().trim().length()<=0){
			return flag;
		}else{
			inputMainMaterial = txtInputMainMaterial.getText().toString();
		}
		if(txtInputPlace.getText()==null||txtInputPlace.getText().toString().trim().length()<=0){
			return flag;
		}else{
			inputPlace = txtInputPlace.getText().toString();
		}
		inputNickname = txtInputNickname.getText()==null?null:txtInputNickname.getText().toString().trim();
		flag = true;
		return flag;
	}
	
	/**
	 * 打开相机
	 */
	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT is only set when external storage is mounted. Otherwise tempFile keeps any
		// earlier value, and onActivityResult checks storage again before using it.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The crop result is saved under this same temp.jpg name, so the later file overwrites
			// the camera shot.
			tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}

	/**
	 * 打开相册
	 */
	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The picked image's Uri comes back under PHOTO_REQUEST_GALLERY and goes to crop.
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * 结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			if (resultCode != RESULT_CANCELED) {
				Uri uri = data.getData();
				crop(uri);
			}
			break;
		case PHOTO_REQUEST_CUT:
			// The crop intent asks for return-data, so the cropped bitmap comes inline in the
			// "data" extra rather than as a file.
			if (data != null) {
				Bitmap bitmap = data.getParcelableExtra("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				// The upload only starts when the bitmap was saved and a path came back. The
				// preview below is set either way.
				filePath = ToolsUtil.savePicToSdcard(bitmap, Environment.getExternalStorageDirectory()+"/temp.jpg");
				if(filePath!=null){
					pd = ProgressDialog.show(this, null,"正在上传图片，请稍后……");
					new Thread(new UploadImgThread()).start();
				}
				// The rounded local preview shows at once, before the upload finishes.
				imgHead.setImageBitmap(ImageUtil.getRoundedCornerBitmap(bitmap, 5));
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				if (resultCode != RESULT_CANCELED) {
					// The camera wrote to tempFile through EXTRA_OUTPUT, so the crop reads from
					// that file.
					Uri uri = Uri.fromFile(tempFile);
					crop(uri);
				}
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			break;
		case FROMCITY_CODE:
			if(data!=null){
				// Shows the area name and keeps the id that SaveThread sends as "areas".
				CityInfo cityInfo = (CityInfo)data.getSerializableExtra("cityinfo");
				txtInputPlace.setText(cityInfo.getAreaName());
				cityid = cityInfo.getId();
			}
			break;
		// Each editor result sets both the input field and the view. A cancelled editor returns no
		// data, which leaves both unchanged.
		case TONAME_CODE:
			if(data!=null){
				inputName = data.getStringExtra("name");
				txtInputName.setText(inputName);
			}
			break;
		case TONICKNAME_CODE:
			if(data!=null){
				inputNickname = data.getStringExtra("nickname");
				txtInputNickname.setText(inputNickname);
			}
			break;
		case TOQQ_CODE:
			if(data!=null){
				inputQQ = data.getStringExtra("qq");
				txtInputQQ.setText(inputQQ);
			}
			break;
		case TOEMAIL_CODE:
			if(data!=null){
				inputEmail = data.getStringExtra("email");
				txtInputEmail.setText(inputEmail);
			}
			break;
		case TOWEIXING_CODE:
			if(data!=null){
				inputWeixing = data.getStringExtra("weixing");
				txtInputWeixing.setText(inputWeixing);
			}
			break;
		case TOINTRODUCTION_CODE:
			if(data!=null){
				inputIntroduction = data.getStringExtra("introduction");
				txtInputIntroduction.setText(inputIntroduction);
			}				
			break;
		case TOMOOD_CODE:
			if(data!=null){
				inputMood = data.getStringExtra("mood");
				txtInputMood.setText(inputMood);
			}				
			break;
		default:
			break;
		}
	}

	/**
	 * 裁切照片
	 */
	private void crop(Uri uri) {
		// Asks the system crop activity for a 1:1 square scaled to 80 by 80 pixels, returned
		// inline. The result arrives as PHOTO_REQUEST_CUT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);// 输出图片大小
		intent.putExtra("outputY", 80);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true); // 返回数据
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 处理返回的字符串json
	 */
	private void jsonDecode(String result, int which) {
		// Runs on the main thread from MyHandler, so it can show toasts. A JSONException from a
		// missing key or bad text ends in the jsonerror toast.
		switch (which) {
		case UPLOADIMG_CODE:
			try {
				JSONObject jb = new JSONObject(result);
				// The current imgHeadPath is only replaced when the reply has a non-empty "path".
				if (jb.getString("path") != null&& jb.getString("path").length() > 0) {
						imgHeadPath = jb.getString("path");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		case SAVE_CODE:
			try {
				JSONObject jb = new JSONObject(result);
				if (jb.getString("message") != null&& jb.getString("message").length() > 0) {
					message = jb.getString("message");
				}
				// The "user" value is read as a string and parsed again as its own object.
				JSONObject user = new JSONObject(jb.getString("user"));
				// Every field becomes null when its JSON value is null, except userSex, which
				// defaults to "0". If parsing fails partway, the fields written before the failure
				// keep their new values.
				UserInfo.userId = user.isNull("userId") ? null : user.getString("userId");
				UserInfo.userImage = user.isNull("userImage")? null : user.getString("userImage");
				UserInfo.userRealName = user.isNull("userRealName")? null : user.getString("userRealName");
				UserInfo.userPhone = user.isNull("userPhone") ? null: user.getString("userPhone");
				UserInfo.userMic = user.isNull("userMic") ? null : user.getString("userMic");
				UserInfo.userEmail = user.isNull("userEmail") ? null : user.getString("userEmail");
				UserInfo.productClassTypes = user.isNull("productClassTypes")? null : user.getString("productClassTypes");
				UserInfo.productClassTypesCH = user.isNull("productClassTypesCH")? null : user.getString("productClassTypesCH");
				UserInfo.areas = user.isNull("areas") ? null : user.getString("areas");
				UserInfo.areasCH = user.isNull("areasCH") ? null : user.getString("areasCH");
				UserInfo.userName = user.isNull("userName") ? null : user.getString("userName");
				UserInfo.userAlias = user.isNull("userAlias") ? null : user.getString("userAlias");
				UserInfo.userSex = user.isNull("userSex") ? "0" : user.getString("userSex");
				UserInfo.userQQ = user.isNull("userQQ") ? null : user.getString("userQQ");
				UserInfo.userContent = user.isNull("userContent") ? null : user.getString("userContent");
				UserInfo.mood = user.isNull("mood") ? null : user.getString("mood");
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each ACTION_DOWN, the keyboard is hidden when ToolsUtil.isShouldHideInput approves
		// for the focused view, and the event then goes through the normal dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (ToolsUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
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
	 * Runs on a worker thread and reads the activity's fields directly. Its result only reaches
	 * the UI through myHandler.
	 */
	class SaveThread implements Runnable{
		@Override
		public void run() {


			try {
				String path = HttpUtil.Host+"updateUserInfo.json";
				Map<String, String> map = new HashMap<String, String>();
				// userId is always sent. Area, material ids, email, image, userMic, sex and real
				// name are only added when non-empty, while userContent, userName, userQQ and mood
				// are put even when null.
				map.put("userId", UserInfo.userId);
				if(cityid!=null&&cityid.length()>0){
					map.put("areas", cityid);
				}
				if(mainMaterialId!=null&&mainMaterialId.length()>0){
					map.put("productClassTypes", mainMaterialId);
				}
				map.put("userContent", inputIntroduction);
				if(inputEmail!=null&&inputEmail.length()>0){
					map.put("userEmail", inputEmail);
				}
				if(imgHeadPath!=null&&imgHeadPath.length()>0){
					map.put("userImage", imgHeadPath);
				}
				if(inputWeixing!=null&&inputWeixing.length()>0){
					map.put("userMic", inputWeixing);
				}
				map.put("userName", inputNickname);
				map.put("userQQ", inputQQ);
				if(inputSex!=null&&inputSex.length()>0){
					map.put("userSex", inputSex);
				}
				if(inputName!=null&&inputName.length()>0){
					map.put("userRealName", inputName);
				}
				map.put("mood", inputMood);
				map.put("md5", HttpUtil.md5);
				// A null reply or the literal "timeout" becomes TIMEOUT with that reply as obj.
				// Any exception becomes TIMEOUT with no obj, and MyHandler only shows the timeout
				// toast either way.
				String result = HttpUtil.postRequest(path, map);
				if(result!=null){
					if(result.equals("timeout")){
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, result));
					}else{
						myHandler.sendMessage(myHandler.obtainMessage(SAVE_CODE, result));
					}
				}else{
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, result));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}	
		}
	}
	
	/**
	 * Created in onCreate with the default constructor, so it is bound to the main looper and
	 * every handleMessage call runs on the UI thread.
	 */
	class MyHandler extends Handler{
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
			switch (msg.what) {
			case UPLOADIMG_CODE:
				jsonDecode((String)msg.obj, UPLOADIMG_CODE);
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case SAVE_CODE:
				// The reply is decoded before the toast so that message already holds the server's
				// text. setUserInfo runs after UserInfo has been refreshed.
				jsonDecode((String)msg.obj, SAVE_CODE);
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(PersonalInfoActivity.this, message, Toast.LENGTH_SHORT).show();
				myApplication.setUserInfo(PersonalInfoActivity.this);
				break;
			case TIMEOUT:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(PersonalInfoActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Posts the cropped file from filePath as the "fileData" part with type=head. Its replies map
	 * to messages the same way SaveThread's do.
	 */
	class UploadImgThread implements Runnable{
		@Override
		public void run() {

			try {
				String path = HttpUtil.Host+"createResource.json";
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", "head");
				String result = HttpUtil.post(filePath, path,map,"fileData");
				if(result!=null){
					if(result.equals("timeout")){
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, result));
					}else{
						myHandler.sendMessage(myHandler.obtainMessage(UPLOADIMG_CODE, result));
					}
				}else{
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, result));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}	
		}
	}
	
	class MyOnClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The layout id goes in "from" so EditPersonalInfoActivity knows which field it edits.
			// "content" is the text currently shown; mood, QQ and introduction pass their value
			// instead, since their fields may show the "暂无" placeholder.
			Intent intent = new Intent();
			intent.setClass(PersonalInfoActivity.this, EditPersonalInfoActivity.class);
			switch (v.getId()) {
			case R.id.nameLayout:
				intent.putExtra("from", R.id.nameLayout);
				intent.putExtra("content", txtInputName.getText());
				startActivityForResult(intent, TONAME_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.moodLayout:
				intent.putExtra("from", R.id.moodLayout);
				intent.putExtra("content", inputMood);
				startActivityForResult(intent, TOMOOD_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.nicknameLayout:
				intent.putExtra("from", R.id.nicknameLayout);
				intent.putExtra("content", txtInputNickname.getText());
				startActivityForResult(intent, TONICKNAME_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.qqLayout:
				intent.putExtra("from", R.id.qqLayout);
				intent.putExtra("content", inputQQ);
				startActivityForResult(intent, TOQQ_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.emailLayout:
				intent.putExtra("from", R.id.emailLayout);
				intent.putExtra("content", txtInputEmail.getText());
				startActivityForResult(intent, TOEMAIL_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.weixingLayout:
				intent.putExtra("from", R.id.weixingLayout);
				intent.putExtra("content", txtInputWeixing.getText());
				startActivityForResult(intent, TOWEIXING_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.introductionLayout:
				intent.putExtra("from", R.id.introductionLayout);
				intent.putExtra("content", inputIntroduction);
				startActivityForResult(intent, TOINTRODUCTION_CODE);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			// setClass replaces the editor target. The QR screen gets its data from UserInfo in
			// extras and returns no result, as does the password screen below.
			case R.id.QRcodeLayout:
				intent.setClass(PersonalInfoActivity.this, UserQRcodeActivity.class);
				intent.putExtra("qrCode", UserInfo.qrCode);
				intent.putExtra("userImage", UserInfo.userImage);
				intent.putExtra("userRealName", UserInfo.userRealName);
				intent.putExtra("areasCH", UserInfo.areasCH);
				startActivity(intent);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			case R.id.editPassWordLayout:
				intent.setClass(PersonalInfoActivity.this, EditPassWordActivity.class);
				startActivity(intent);
				PersonalInfoActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
				break;
			default:
				break;
			}
		}
	}
}
