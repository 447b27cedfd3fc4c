/*
 * Collects a product's name, category, price, starting quantity, description and up to six photos,
 * then either creates a new product or updates the one passed in through the intent. Picked or
 * captured photos go into a local list and a queue that RarPhoto compresses on background threads,
 * and release goes ahead only when the compressed count equals the local photo count. On release
 * each compressed file is uploaded on a worker thread and each reply is posted to MyHandler; once
 * the collected server paths match the compressed count, the create or update request runs and its
 * reply is handled on the main thread. The grid shows local photos first, then server photos, and
 * a single cover index spans both lists, so it is shifted whenever local photos are added.
 */
package com.torviria.weishang.myweishop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TempFileUtils;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.common.selectpic.Bimp;
import com.torviria.weishang.common.selectpic.SelectPicActivity;
import com.torviria.weishang.login.MainMaterialActivity;
import com.torviria.weishang.myweishop.adapter.SelectPhotoAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.SandyGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品添加展示页面
 */
public class AddMaterialActivity extends Activity {
	private TextView txtReturn, imgRelease, txtTitle;
	private SandyGridView pictureGridView;
	private EditText txtInputDescription, txtInputPrice, txtInputNum, txtInputName;
	private TextView txtInputType;
	/**
	 * Form values read by verify(), the price focus listener, initEditData or onNewIntent; the
	 * request threads send them, so they must be set before a request thread starts.
	 */
	private String inputName, inputType, inputPrice, inputNum, inputDescription, productTypeId;
	private SelectPhotoAdapter selectPhotoAdapter;
	/**
	 * Local paths picked or captured, paths already on the server in edit mode, compressed copies,
	 * server paths returned by uploads, and the queue still waiting for compression, which is
	 * locked on itself because the main thread adds to it while RarPhoto removes from it.
	 */
	private ArrayList<String> photoClientList, photoServerList, photoRarList, photoUpdateList, photoToRarList;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private final int PHOTO_REQUEST_GALLERY = 1001;
	private final int PHOTO_REQUEST_CAMERA = 1003;
	// 创建商品返回码
	private final int CREATEPRODUCT_CODE = 1004;
	// 上传图片后返回码
	private final int UPLOADIMG_CODE = 1005;
	/**
	 * Posted by every worker thread on a timeout reply, a null reply or an exception; it closes
	 * the progress dialog and shows a timeout toast.
	 */
	private final int TIMEOUT = 4001;
	/**
	 * Incremented after each capture that is not cancelled, so the next capture writes a new file:
	 * temp0.jpg, then temp1.jpg.
	 */
	private int photoPathIndex = 0;
	/**
	 * Set by camera() and read back in onActivityResult once the capture returns.
	 */
	private File tempFile;
	private MyHandler myHandler;
	private String message;// 解析
	private ProgressDialog pd;// 加载提示
	/**
	 * Cover position in grid order, read from the adapter at release; the upload threads compare
	 * it with their loop index to choose the cover reply code.
	 */
	private int isTop = 0;
	private String topImagePath = null;
	/**
	 * Server path of the cover, sent as facadeImage; it comes from photoServerList when the cover
	 * is a server photo, otherwise from the cover's upload reply.
	 */
	private String topPath = null;
	// 上传图片后选中封面图返回码
	private final int UPLOADIMGTOP_CODE = 1007;
	/**
	 * Edit-mode upload codes: decoded the same way as the add-mode ones, but they lead to
	 * EditProductThread.
	 */
	private final int UPLOADIMGEDITTOP_CODE = 1008;
	private final int UPLOADIMGEDIT_CODE = 1009;

	private final int EDITPRODUCT_CODE = 1010;
	/**
	 * Result code under which the updated BaoBeiInfo goes back to the calling screen.
	 */
	private final int RETURNSHOPMANAGE = 2001;

	/**
	 * Null in add mode and set from the intent in edit mode; the release button picks addNew or
	 * editOld from it.
	 */
	private BaoBeiInfo baobeiInfo;
	private ProductType productType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addmaterial);
		myHandler = new MyHandler();

		photoToRarList = new ArrayList<String>();
		// Both temporary directories are cleared before any photo is picked, and again in
		// onDestroy.
		TempFileUtils.deleteCameraDir();
		TempFileUtils.deleteDir();
		init();
		// Must run before initEditData, which fills photoServerList and sets the adapter's cover.
		initGridView();
		initEditData();

	}

	private void init() {
		txtReturn = (TextView) findViewById(R.id.txtReturn);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtInputName = (EditText) findViewById(R.id.txtInputName);
		txtInputType = (TextView) findViewById(R.id.txtInputType);
		txtInputPrice = (EditText) findViewById(R.id.txtInputPrice);
		txtInputNum = (EditText) findViewById(R.id.txtInputNum);
		txtInputDescription = (EditText) findViewById(R.id.txtInputDescription);
		pictureGridView = (SandyGridView) findViewById(R.id.pictureGridView);

		txtReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		imgRelease = (TextView) findViewById(R.id.imgRelease);
		imgRelease.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset on every release so server paths from an earlier attempt do not count
				// toward the completion check in MyHandler.
				photoUpdateList = new ArrayList<String>();
				// Taking focus off the price field fires its focus listener, which applies the
				// two-decimal format before verify() reads the text. The field is made focusable
				// again at once, so the price can still be edited when the release is refused.
				txtInputPrice.setFocusable(false);
				txtInputPrice.setFocusableInTouchMode(true);
				if (AddMaterialActivity.this.getCurrentFocus() != null) {
					if (AddMaterialActivity.this.getCurrentFocus().getWindowToken() != null) {
						InputMethodManager manager = ((InputMethodManager) AddMaterialActivity.this
								.getSystemService(Activity.INPUT_METHOD_SERVICE));
						manager.hideSoftInputFromWindow(AddMaterialActivity.this.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}

				// verify() copies the fields into the input values and also requires at least one
				// local or server photo.
				if (verify()) {
					// Compressions still running leave fewer compressed files than local photos,
					// and release is refused until the counts match.
					photoRarList = TempFileUtils.getRarPath();
					if (photoRarList.size() != photoClientList.size()) {
						Toast.makeText(AddMaterialActivity.this, "图片还未压缩完成请稍后", Toast.LENGTH_SHORT).show();
					} else {
						pd = ProgressDialog.show(AddMaterialActivity.this, null, "正在添加，请稍后……");
						isTop = selectPhotoAdapter.getIsTop();
						// A cover past the local photos is a server photo: with 2 local photos and
						// cover 3, topPath becomes photoServerList.get(1).
						if (isTop >= photoClientList.size()) {
							topPath = photoServerList.get((isTop - photoClientList.size()));
						}

						if (baobeiInfo == null) {
							addNew();
						} else {
							editOld();
						}
					}
				} else {
					Toast.makeText(AddMaterialActivity.this, R.string.my_materialinfo_hint, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Opens the category screen; the chosen category arrives later through onNewIntent.
		txtInputType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddMaterialActivity.this, MainMaterialActivity.class);
				intent.putExtra("from", "AddMaterialActivity");
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});

		txtInputPrice.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switch (v.getId()) {
				case R.id.txtInputPrice:
					if (!hasFocus) {
						String price = txtInputPrice.getText().toString().trim();
						if (price.length() > 0) {
							// A leading "0" lets a lone dot read as zero.
							BigDecimal bigPrice = new BigDecimal("0" + price);
							// Shows the price with exactly two decimals: "5" becomes "5.00",
							// "3.1" becomes "3.10" and "." becomes "0.00".
							DecimalFormat fnum = new DecimalFormat("##0.00");
							String formattedPrice = fnum.format(bigPrice); // 设置保留位数
							txtInputPrice.setText(formattedPrice);
							inputPrice = formattedPrice;
						}
					}
					break;

				default:
					break;
				}
			}
		});

		txtInputPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.toString().trim().length() > 0) {
					// A leading "0" lets a lone dot, the start of a price such as ".5", read as zero.
					BigDecimal bigDecimal = new BigDecimal("0" + s.toString().trim());
					// Writing the cap calls this watcher again, but the capped value is not above
					// the limit, so it stops there.
					if (bigDecimal.compareTo(new BigDecimal("999999999.99")) > 0) {
						txtInputPrice.setText("999999999.99");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edt) {
				// Keeps at most two digits after the dot: for "1.234" the dot is at 1 and three
				// digits follow, so the character at index 4 is deleted, giving "1.23". Each
				// deletion fires the watcher again until two digits remain; with no dot, or a dot
				// at index 0, nothing is trimmed.
				String temp = edt.toString();
				int posDot = temp.indexOf(".");
				if (posDot <= 0)
					return;
				if (temp.length() - posDot - 1 > 2) {
					edt.delete(posDot + 3, posDot + 4);
				}

			}
		});

		txtInputNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.toString().trim().length() > 0) {
					BigDecimal bigDecimal = new BigDecimal(s.toString().trim());
					// Caps the starting quantity at 999999999; setting the cap fires the watcher
					// once more without changing it again.
					if (bigDecimal.compareTo(new BigDecimal("999999999")) > 0) {
						txtInputNum.setText("999999999");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edt) {
			}
		});

	}

	private void addNew() {
		// A new product needs at least one uploaded photo, so without local photos the dialog is
		// closed and only a toast is shown.
		if (photoClientList != null && photoClientList.size() > 0) {
			new Thread(new UploadImgAddThread()).start();
		} else {
			if (pd.isShowing())
				pd.dismiss();
			Toast.makeText(this, "至少选则一张图片", Toast.LENGTH_SHORT).show();
		}
	}

	private void editOld() {

		// With no new local photos nothing is uploaded, and the update is sent with the existing
		// server paths only.
		if (photoClientList.size() > 0) {
			new Thread(new UploadImgEditThread()).start();
		} else {
			new Thread(new EditProductThread()).start();
		}
	}

	private void initGridView() {
		photoRarList = new ArrayList<String>();
		photoUpdateList = new ArrayList<String>();
		photoClientList = new ArrayList<String>();
		photoServerList = new ArrayList<String>();
		// The adapter is given both lists, so adding to them shows in the grid after
		// notifyDataSetChanged.
		selectPhotoAdapter = new SelectPhotoAdapter(photoClientList, photoServerList, this);
		pictureGridView.setAdapter(selectPhotoAdapter);
		pictureGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position just past the last photo is the add tile: with 2 local and 1 server
				// photo, position 3 opens the picker.
				if (position == photoClientList.size() + photoServerList.size()) {
					// Local and server photos together are limited to six.
					if (photoClientList.size() + photoServerList.size() >= 6) {
						Toast.makeText(AddMaterialActivity.this, "最多只能添加6张图片", Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddMaterialActivity.this);
						String[] items = { getResources().getString(R.string.photo),
								getResources().getString(R.string.fromalbum) };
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
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				} else {
					// Any other tile becomes the cover.
					isTop = position;
					selectPhotoAdapter.setIsTop(position);
					selectPhotoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// tempFile is only reassigned, and an output file only requested, when external storage is
		// mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			tempFile = new File(Environment.getExternalStorageDirectory(), "temp" + photoPathIndex + ".jpg");
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);

	}

	public void gallery() {
		Intent intent = new Intent(this, SelectPicActivity.class);

		// 已选图片个数
		Bimp.selectPhotoSize = photoClientList.size() + photoServerList.size();
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
		overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			// The gallery result ignores resultCode and reads the picks from the shared Bimp lists
			// instead.
			if (Bimp.drr.size() > 0) {
				int oldsize = photoClientList.size();
				for (int i = 0; i < Bimp.drr.size(); i++) {
					// A path already in the local list is skipped, so picking it again adds no
					// duplicate and queues no second compression.
					if (!photoClientList.contains(Bimp.drr.get(i))) {
						photoClientList.add(Bimp.drr.get(i));
						synchronized (photoToRarList) {
							photoToRarList.add(Bimp.drr.get(i));
						}
					}
				}
				// Each pick starts another RarPhoto; RarPhoto's class lock makes the instances run
				// one after another.
				new Thread(new RarPhoto()).start();

				int topIndex = selectPhotoAdapter.getIsTop();
				if (oldsize == 0) {
					topIndex = 0;
				} else if (topIndex >= oldsize) {
					// Keep the same photo as cover after new local photos are added. New photos go
					// after the old local ones, so only a server photo's index moves: with 1 old
					// photo, 3 new ones and cover 2, the cover becomes 5. With no earlier local
					// photos, the first picked photo becomes the cover.
					topIndex = topIndex + photoClientList.size() - oldsize;
				}

				selectPhotoAdapter.setIsTop(topIndex);
				selectPhotoAdapter.notifyDataSetChanged();
				// The shared picker state is cleared so the next gallery visit starts empty.
				Bimp.bmp.clear();
				Bimp.drr.clear();
				Bimp.max = 0;

			}
			break;
		case PHOTO_REQUEST_CAMERA:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Nothing is added when the capture is cancelled.
				if (resultCode != RESULT_CANCELED) {
					photoPathIndex++;
					// Only a rotated capture is rewritten; otherwise the file is queued as the
					// camera saved it.
					int rotate = ImageUtil.readPictureDegree(tempFile.toString());
					if (rotate > 0) {
						// 如果有旋转角度就旋转
						try {
							// The rotated bitmap is loaded with size argument 1500, turned
							// upright, and written back over the same file.
							Bitmap bm = ImageUtil.revitionImageSize(AddMaterialActivity.this, tempFile.toString(),
									1500);
							bm = ImageUtil.rotateBitMap(bm, rotate);
							File f = new File(tempFile.toString());
							if (f.exists()) {
								f.delete();
							}
							FileOutputStream out = new FileOutputStream(f);
							int options = 100;
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							// Quality starts at 100 and drops by 20 per pass while the length
							// divided by 1024 (integer division) exceeds 100: 150000 bytes gives
							// 146, so the next pass uses 80. The final write to the file uses the
							// last quality tried.
							while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
								baos.reset();// 重置baos即清空baos
								options -= 20;// 每次都减少20
								bm.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
							}
							bm.compress(Bitmap.CompressFormat.JPEG, options, out);
							out.flush();
							out.close();
						} catch (IOException e) {
							// 异常打印
							e.printStackTrace();
						}
					}
					
					// The file is queued for compression before it is added to the local list that
					// the release check compares against.
					synchronized (photoToRarList) {
						photoToRarList.add(tempFile.toString());
					}
					new Thread(new RarPhoto()).start();

					photoClientList.add(tempFile.toString());
					int topIndex = selectPhotoAdapter.getIsTop();
					// A camera photo is appended to the local list, before the server photos: a
					// nonzero cover index on a server photo moves up by one, and index 0 stays.
					if (topIndex != 0 && topIndex >= photoClientList.size() - 1) {
						selectPhotoAdapter.setIsTop(topIndex + 1);
					}
					selectPhotoAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	/**
	 * 解析json
	 * 
	 * @param jsonContent
	 *            reponse返回的内容
	 * @param index
	 *            返回码
	 */
	private void jsonDecode(String jsonContent, int index) {
		// Runs on the main thread from MyHandler. Create and edit replies show the server message
		// and act only when status is "successful"; upload replies add the returned path to
		// photoUpdateList, skipping a path already present, and the cover variant also sets
		// topPath.
		switch (index) {
		// 添加产品
		case CREATEPRODUCT_CODE:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				message = jsonObject.getString("message");
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				if (jsonObject.getString("status").equals("successful")) {
					String product = jsonObject.getString("product");
					// The new product's id is read from the nested product object and passed to
					// the completion screen.
					String id = new JSONObject(product).getString("id");
					Intent intent = new Intent();
					intent.setClass(this, AddMCompleteActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// 上传图片成功，获得图片path
		case UPLOADIMG_CODE:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				// getString throws JSONException when "path" is missing, so that case ends in the
				// catch and shows the JSON error toast.
				if (jsonObject.getString("path") != null && jsonObject.getString("path").length() > 0) {
					String path = jsonObject.getString("path");
					if (!photoUpdateList.contains(path)) {
						photoUpdateList.add(path);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;

		case UPLOADIMGTOP_CODE:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				if (jsonObject.getString("path") != null && jsonObject.getString("path").length() > 0) {
					String path = jsonObject.getString("path");
					if (!photoUpdateList.contains(path)) {
						photoUpdateList.add(path);
					}
					topPath = path;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		// 编辑产品返回
		case EDITPRODUCT_CODE:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				message = jsonObject.getString("message");
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				if (jsonObject.getString("status").equals("successful")) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// EditProductThread copied the submitted values into baobeiInfo before
					// sending, so the caller receives the updated product.
					bundle.putSerializable("baoBeiInfo", baobeiInfo);
					intent.putExtras(bundle);
					setResult(RETURNSHOPMANAGE, intent); // 执行返回接口，第一个参数是返回后的标记，通过该标记被调方可以确定是从哪个界面跳转过来的，第二个参数是Intent对象
					finish();
					overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Uploads each compressed file in photoRarList order, one request at a time, under field name
	 * fileData, and posts one message per file. An exception posts TIMEOUT and skips the remaining
	 * files.
	 */
	class UploadImgAddThread implements Runnable {
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "createResource.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				// 请求参数
				rawParams.put("type", "product");
				rawParams.put("name", UserInfo.userRealName);
				rawParams.put("userMic", UserInfo.userMic);

				if (photoRarList != null && photoRarList.size() > 0) {
					for (int i = 0; i < photoRarList.size(); i++) {
						String jsonString = HttpUtil.post(photoRarList.get(i), path, rawParams, "fileData");
						// A null reply is reported as a timeout, as in edit mode.
						if (jsonString != null) {
							// A reply of "timeout" is treated as a timeout, not as JSON.
							if (jsonString.equals("timeout")) {
								myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonString));
							} else {
								// The file whose index equals the cover index is reported with the
								// cover code, so its returned path becomes topPath.
								if (isTop == i) {
									myHandler.sendMessage(myHandler.obtainMessage(UPLOADIMGTOP_CODE, jsonString));
								} else {
									myHandler.sendMessage(myHandler.obtainMessage(UPLOADIMG_CODE, jsonString));
								}
							}
						} else {
							myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
						}
					}
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				return;
			}

		}
	}

	/**
	 * Same upload sequence as in add mode, but replies carry the edit codes so MyHandler starts
	 * EditProductThread when they are all in.
	 */
	class UploadImgEditThread implements Runnable {
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "createResource.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				// 请求参数
				rawParams.put("type", "product");
				rawParams.put("name", UserInfo.userRealName);
				rawParams.put("userMic", UserInfo.userMic);

				if (photoRarList != null && photoRarList.size() > 0) {
					for (int i = 0; i < photoRarList.size(); i++) {
						String jsonString = HttpUtil.post(photoRarList.get(i), path, rawParams, "fileData");
						if (jsonString != null) {
							if (jsonString.equals("timeout")) {
								myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonString));
							} else {
								if (isTop == i) {
									myHandler.sendMessage(myHandler.obtainMessage(UPLOADIMGEDITTOP_CODE, jsonString));
								} else {
									myHandler.sendMessage(myHandler.obtainMessage(UPLOADIMGEDIT_CODE, jsonString));
								}
							}
						} else {
							myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
						}
					}
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				return;
			}

		}
	}

	/**
	 * Started by MyHandler once one server path has been collected per compressed file.
	 */
	class CreateProductThread implements Runnable {
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "product/createProduct.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				String imgPath = null;
				// Joins the uploaded paths with commas: "a" and "b" give "a,b".
				for (int i = 0; i < photoUpdateList.size(); i++) {
					if (imgPath != null) {
						imgPath = imgPath + "," + photoUpdateList.get(i);
					} else {
						imgPath = photoUpdateList.get(i);
					}
				}
				// 请求参数
				rawParams.put("userId", UserInfo.userId);
				rawParams.put("facadeImage", topPath);
				rawParams.put("productImages", imgPath);
				rawParams.put("productName", inputName);
				rawParams.put("productPrice", inputPrice);
				rawParams.put("startCount", inputNum);
				rawParams.put("productDesc", inputDescription);
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("productClassId", productTypeId);
				rawParams.put("storeId", UserInfo.storeId);
				// New products are always sent with the top, recommend and preferential flags set
				// to "F".
				rawParams.put("isTop", "F");
				rawParams.put("isRecommend", "F");
				rawParams.put("isPreferential", "F");

				String jsonString = HttpUtil.postRequest(path, rawParams);
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(CREATEPRODUCT_CODE, jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				return;
			}

		}
	}

	/**
	 * Sends the update, started either from editOld when there are no new photos or by MyHandler
	 * after all new uploads are in.
	 */
	class EditProductThread implements Runnable {
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "product/updateProduct.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				String imgPath = null;
				// New upload paths come first, then the existing server paths: upload u1 with
				// server s1 and s2 gives "u1,s1,s2". With both lists empty imgPath stays null.
				for (int i = 0; i < photoUpdateList.size(); i++) {
					if (imgPath != null) {
						imgPath = imgPath + "," + photoUpdateList.get(i);
					} else {
						imgPath = photoUpdateList.get(i);
					}
				}

				for (int i = 0; i < photoServerList.size(); i++) {
					if (imgPath != null) {
						imgPath = imgPath + "," + photoServerList.get(i);
					} else {
						imgPath = photoServerList.get(i);
					}
				}
				// 请求参数
				rawParams.put("userId", UserInfo.userId);
				rawParams.put("facadeImage", topPath);
				rawParams.put("productImages", imgPath);
				rawParams.put("productName", inputName);
				rawParams.put("productPrice", inputPrice);
				rawParams.put("startCount", inputNum);
				rawParams.put("id", baobeiInfo.getId());
				rawParams.put("productDesc", inputDescription);
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("productClassId", productTypeId);

				// The new values are written into baobeiInfo before the request so
				// EDITPRODUCT_CODE can return it to the caller.
				baobeiInfo.setUserId(UserInfo.userId);
				baobeiInfo.setFacadeImage(topPath);
				baobeiInfo.setProductImages(imgPath);
				baobeiInfo.setProductName(inputName);
				baobeiInfo.setProductPrice(inputPrice);
				baobeiInfo.setStartCount(inputNum);
				baobeiInfo.setProductDesc(inputDescription);
				baobeiInfo.setProductClassId(productTypeId);

				String jsonString = HttpUtil.postRequest(path, rawParams);
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(EDITPRODUCT_CODE, jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonString));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				return;
			}

		}
	}

	/**
	 * Compresses every queued path with size argument 1000 and saves it under its original file
	 * name. Each pick or capture starts another instance on its own thread; they take turns, so
	 * each queued photo is compressed once and in the order it was queued.
	 */
	class RarPhoto implements Runnable {

		@Override
		public void run() {
			// The class lock makes RarPhoto instances run one at a time; the inner lock on the
			// queue guards each removal against the main thread adding at the same time.
			synchronized (RarPhoto.class) {
				// 取出的图片即从列表移除，下标不递增
				int i = 0;
				while (i < photoToRarList.size()) {
					String path;
					synchronized (photoToRarList) {
						path = photoToRarList.remove(i);
					}
					try {
						Bitmap bm = ImageUtil.revitionImageSize(AddMaterialActivity.this, path, 1000);
						// The compressed copy is saved under the source file's last path segment.
						String[] photos = path.split("/");
						TempFileUtils.saveBitmap(bm, photos[photos.length - 1]);
					} catch (IOException e) {
						// The failure is shown on the UI thread, since toasts and the dialog
						// belong to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pd != null && pd.isShowing())
									pd.dismiss();
								Toast.makeText(AddMaterialActivity.this, "图片压缩失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}
	}

	/** Handler */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		// 当有消息发送出来的时候就执行Handler的这个方法
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each upload reply is decoded first, then the count of collected paths is compared
			// with the number of compressed files; the last reply to arrive starts the create or
			// update request.
			switch (msg.what) {

			// 上传图片后返回码
			case UPLOADIMG_CODE:
				String jsonString = (String) msg.obj;
				jsonDecode(jsonString, UPLOADIMG_CODE);
				if (photoUpdateList.size() == photoRarList.size()) {
					new Thread(new CreateProductThread()).start();
				}
				break;
			case UPLOADIMGTOP_CODE:
				jsonString = (String) msg.obj;
				jsonDecode(jsonString, UPLOADIMGTOP_CODE);
				if (photoUpdateList.size() == photoRarList.size()) {
					new Thread(new CreateProductThread()).start();
				}
				break;
			case UPLOADIMGEDITTOP_CODE:
				jsonString = (String) msg.obj;
				// Decoded with the add-mode cover code so the returned path is also stored in
				// topPath.
				jsonDecode(jsonString, UPLOADIMGTOP_CODE);
				if (photoUpdateList.size() == photoRarList.size()) {
					new Thread(new EditProductThread()).start();
				}
				break;
			case UPLOADIMGEDIT_CODE:
				jsonString = (String) msg.obj;
				jsonDecode(jsonString, UPLOADIMG_CODE);
				if (photoUpdateList.size() == photoRarList.size()) {
					new Thread(new EditProductThread()).start();
				}
				break;
			// 创建产品返回
			case CREATEPRODUCT_CODE:
				jsonString = (String) msg.obj;
				if (jsonString != null) {
					jsonDecode(jsonString, CREATEPRODUCT_CODE);
				}
				// The dialog closes after the reply whether or not the server reported success.
				if (pd.isShowing())
					pd.dismiss();
				break;

			case EDITPRODUCT_CODE:
				jsonString = (String) msg.obj;
				if (jsonString != null) {
					jsonDecode(jsonString, EDITPRODUCT_CODE);
				}
				if (pd.isShowing())
					pd.dismiss();
				break;
			case TIMEOUT:
				if (pd.isShowing())
					pd.dismiss();
				Toast.makeText(AddMaterialActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;

			}
		}
	}

	/**
	 * Checks name, category, price, quantity and description in that order, each with a ToolsUtil
	 * check; the first failing check shows the string error toast and stops. An empty field
	 * returns false with no toast of its own, and the caller then shows the form hint. All fields
	 * passing still needs at least one local or server photo.
	 */
	private boolean verify() {
		boolean result = false;
		if (txtInputName.getText() != null && txtInputName.getText().length() > 0) {
			inputName = txtInputName.getText().toString();
			if (!ToolsUtil.isConentHasSpace(inputName)) {
				Toast.makeText(AddMaterialActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
			} else {
				if (txtInputType.getText() != null && txtInputType.getText().length() > 0) {
					inputType = txtInputType.getText().toString();
					if (!ToolsUtil.isConentHasSpace(inputType)) {
						Toast.makeText(AddMaterialActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
					} else {

						if (txtInputPrice.getText() != null && txtInputPrice.getText().length() > 0) {
							inputPrice = txtInputPrice.getText().toString();
							if (!ToolsUtil.isConentHasNoSpace(inputPrice)) {
								Toast.makeText(AddMaterialActivity.this, R.string.stringerror, Toast.LENGTH_SHORT)
										.show();
							} else {

								if (txtInputNum.getText() != null && txtInputNum.getText().length() > 0) {
									inputNum = txtInputNum.getText().toString();
									if (!ToolsUtil.isConentHasNoSpace(inputNum)) {
										Toast.makeText(AddMaterialActivity.this, R.string.stringerror,
												Toast.LENGTH_SHORT).show();
									} else {
										if (txtInputDescription.getText() != null
												&& txtInputDescription.getText().length() > 0) {
											inputDescription = txtInputDescription.getText().toString();
											if (!ToolsUtil.isConentHasSpace(inputDescription)) {
												Toast.makeText(AddMaterialActivity.this, R.string.stringerror,
														Toast.LENGTH_SHORT).show();
											} else {
												if (!(photoClientList.isEmpty() && photoServerList.isEmpty())) {
													result = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 点击空白区域 自动隐藏软键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, ToolsUtil.isShouldHideInput decides from the focused view and the touch
		// whether the keyboard is hidden, and the event is then dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();

			if (ToolsUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// The category picked on the category screen is shown here, and its id is the
			// productClassId sent with the request.
			productType = (ProductType) intent.getSerializableExtra("ProductType");

			txtInputType.setText(productType.getProductClassName());
			productTypeId = productType.getId();
		}

	}

	// 如果是编辑界面过来，需要先把之前填写内容进行显示
	private void initEditData() {

		baobeiInfo = new BaoBeiInfo();
		Intent intent = getIntent();
		// A missing extra leaves baobeiInfo null, which means add mode.
		baobeiInfo = intent.getSerializableExtra("baoBeiInfo") == null ? null
				: (BaoBeiInfo) intent.getSerializableExtra("baoBeiInfo");

		if (baobeiInfo != null) {
			txtTitle.setText(R.string.my_editmaterial);
			inputName = baobeiInfo.getProductName();
			txtInputName.setText(inputName);

			inputType = baobeiInfo.getProductClassTypeNames();
			productTypeId = baobeiInfo.getProductClassId();
			txtInputType.setText(inputType);

			inputPrice = baobeiInfo.getProductPrice();
			txtInputPrice.setText(inputPrice);

			inputNum = baobeiInfo.getStartCount();
			txtInputNum.setText(inputNum);

			inputDescription = baobeiInfo.getProductDesc();
			txtInputDescription.setText(inputDescription);
			// Splits the stored comma list into server photos and finds the cover by matching
			// facadeImage: "a,b,c" with cover "b" gives index 1, and no match leaves -1. Server
			// photos start at grid position 0 here because no local photos exist yet.
			String paths = baobeiInfo.getProductImages();
			String coverPath = baobeiInfo.getFacadeImage();
			int index = -1;
			if (paths != null) {
				String[] pathArray = paths.split(",");
				for (int i = 0; i < pathArray.length; i++) {
					if (pathArray[i].equals(coverPath)) {
						index = i;
					}
					photoServerList.add(pathArray[i]);
				}
			}
			selectPhotoAdapter.setIsTop(index);
			selectPhotoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes this session's temporary photo files when the screen is destroyed.
		TempFileUtils.deleteCameraDir();
		TempFileUtils.deleteDir();
		super.onDestroy();
	}

}
