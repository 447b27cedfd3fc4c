/*
 * Collects a product review (a one-to-five star score, text with optional emoticons, and photos
 * from the camera or a picker screen) and posts it to the server. Photos are held as local paths
 * in photoClientList and shown in a grid whose last cell adds more. On submit each photo is shrunk
 * into a temp file, and a worker thread uploads the temp files one by one. MyHandler gathers the
 * returned server paths in photoUpdateList on the UI thread. Once the count of paths matches the
 * count of files, a second thread posts the review, and the created reply is handed back to the
 * caller before the screen closes.
 */
package com.torviria.weishang.myweishop;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ReplayInfo;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: AddMCommentActivity
 * @Description: 添加评价界面
 */
public class AddMCommentActivity extends Activity {
	
	
	// 返回键
	private TextView imgReturn;
	
	// 评价数
	private int score = 5;
	// 星星
	private ImageView imgStar1,imgStar2,imgStar3,imgStar4,imgStar5;
	// 输入内容
	private EditText txtInputComment;
	// 完成按钮
	private TextView txtComplete;
	/**
	 * Shown while photos compress and upload; it is dismissed by jsonDecode, by the timeout branch
	 * of MyHandler, or when a compression fails.
	 */
	private ProgressDialog pd;
	
	/**
	 * The five star views in order, so a star's position in this list gives the score it sets.
	 */
	private ArrayList<ImageView> imgStars;
    
	/**
	 * Local file paths of the chosen photos, in grid order; its size also marks where the grid's
	 * trailing add cell sits.
	 */
	private ArrayList<String> photoClientList;
	/**
	 * File the camera app is told to write to; onActivityResult records its path when the capture
	 * is not cancelled.
	 */
	private File tempFile;
	/**
	 * Suffix for the next camera file name. It advances only after a capture that was not
	 * cancelled, so a cancelled shot reuses the name, e.g. temp0.jpg, temp1.jpg, then temp2.jpg.
	 */
	private int photoPathIndex = 0;
	
	private GridView pictureGridView;
	private MyAdapter myAdapter;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	private final int PHOTO_REQUEST_GALLERY = 1001;// 从相册中选择
	
	private final int PHOTO_REQUEST_CAMERA = 1003;// 从相机中选择
	
	/**
	 * Message codes from the worker threads to MyHandler; each one selects which jsonDecode branch
	 * parses the reply.
	 */
	private final int ADDNEWREPLY_CODE = 1004;
	
    private final int UPLOADIMG_CODE = 1005;
	
	/**
	 * Result code handed to the calling activity together with the new reply.
	 */
	private final int RETURN_CODE = 1007;
	
	private MyHandler myHandler;
	
	// 评论信息
	private String inputComment;
	
	// 产品ID
	private String productId;
	
	// 商户ID
	private String storeId;
	
	/**
	 * Paths of the compressed temp files returned by TempFileUtils.getRarPath, one per upload; its
	 * size is the number of server paths the handler waits for.
	 */
	private ArrayList<String> photoRarList;
	
	/**
	 * Server paths returned by the uploads, without duplicates; AddNewReplyThread joins them with
	 * commas into replyImages.
	 */
	private ArrayList<String> photoUpdateList;
	

	/** 表情 . */
    private ImageView imgFaceKeyBorad;
    private LinearLayout sendLatout;
    private View popUpView;
    private PopupWindow popupWindow;
    private LinearLayout parentLayout;
    
    /**
     * Height used for the emoticon panel and compared against the measured keyboard height.
     */
    private int keyboardHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_addmcomment);
		
		SharedPreferences sp = getSharedPreferences("weishang", Context.MODE_PRIVATE);
		// Falls back to 430 when no height has been stored under this key.
		keyboardHeight = sp.getInt("keyboardHeight", 430);
		
		
		// 清除本地的临时图片
		TempFileUtils.deleteCameraDir();
		TempFileUtils.deleteDir();
		
		imgStars = new ArrayList<ImageView>();
		photoClientList = new ArrayList<String>();
		photoUpdateList = new ArrayList<String>();
		// Created here on the main thread, so its messages are handled on the UI thread, where
		// toasts and dialogs may be touched.
		myHandler = new MyHandler();
		Intent intent = getIntent();
		// Product and store ids from the launching intent; both are sent unchanged with the
		// review.
		productId = intent.getStringExtra("id");
		storeId = intent.getStringExtra("storeId");
		init();
		initGridView();
	}
	
	private void init(){
		// 添加表情
		imgFaceKeyBorad = (ImageView)findViewById(R.id.imgFaceKeyBorad);
		// 返回键
		imgReturn = (TextView)findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Leaves without sending anything; the temp files are removed in onDestroy.
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright); 
			}
		});
		
		imgStar1 = (ImageView)findViewById(R.id.imgStar1);
		imgStar2 = (ImageView)findViewById(R.id.imgStar2);
		imgStar3 = (ImageView)findViewById(R.id.imgStar3);
		imgStar4 = (ImageView)findViewById(R.id.imgStar4);
		imgStar5 = (ImageView)findViewById(R.id.imgStar5);
		// List order must match star order, since StarOnClickListener derives the score from the
		// clicked view's index.
		imgStars.add(imgStar1);
		imgStars.add(imgStar2);
		imgStars.add(imgStar3);
		imgStars.add(imgStar4);
		imgStars.add(imgStar5);
		// A separate listener per star works because the listener keeps no state and finds its
		// star from the clicked view.
		imgStar1.setOnClickListener(new StarOnClickListener());
		imgStar2.setOnClickListener(new StarOnClickListener());
		imgStar3.setOnClickListener(new StarOnClickListener());
		imgStar4.setOnClickListener(new StarOnClickListener());
		imgStar5.setOnClickListener(new StarOnClickListener());
		
		txtInputComment = (EditText)findViewById(R.id.txtInputComment);
		txtComplete = (TextView)findViewById(R.id.txtComplete);
		txtComplete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 提交图片跟内容
				inputComment = txtInputComment.getText().toString();
				
				// Empty text only shows a hint; nothing is compressed or sent.
				if(inputComment.length() > 0) {
					// Proceeds only when ToolsUtil.isConentHasSpace returns true; otherwise the
					// string-error toast is shown.
					if(ToolsUtil.isConentHasSpace(inputComment)) {
						pd = ProgressDialog.show(AddMCommentActivity.this, null, "正在修改，请稍后……");
						// 生成临时图片
						for(int i=0;i<photoClientList.size();i++){
							try {
								// Each photo is scaled with size argument 800 and saved under its
								// original file name, so a/b/IMG_1.jpg becomes temp file
								// IMG_1.jpg. A photo that fails is skipped with a toast, and the
								// loop goes on to the next one.
								Bitmap bm = ImageUtil.revitionImageSize(AddMCommentActivity.this, photoClientList.get(i), 800);
								String[] photos = photoClientList.get(i).split("/");
								TempFileUtils.saveBitmap(bm, photos[photos.length-1]);
							} catch (IOException e) {
								if(pd.isShowing()){
									pd.dismiss();
								}
								Toast.makeText(AddMCommentActivity.this, "图片压缩失败", Toast.LENGTH_SHORT).show();
							}
						}
						// The upload list comes from TempFileUtils.getRarPath rather than from
						// this loop.
						photoRarList = TempFileUtils.getRarPath();
						
						// With photos, the uploads run first and MyHandler starts the reply thread
						// after the last path arrives; with none, the review is posted at once.
						if(photoRarList != null && photoRarList.size() > 0){
							new Thread(new UploadImgThread()).start();
						} else {
							new Thread(new AddNewReplyThread()).start();
						}
					} else {
						Toast.makeText(AddMCommentActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
					}
					
				} else {
					Toast.makeText(AddMCommentActivity.this, R.string.amc_input_hint, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// 表情
		initFaceKeyBoard();
	}
	
	/**
	 * Wires the emoticon panel, a PopupWindow at the bottom of the screen sized to keyboardHeight.
	 * The face button toggles it, and tapping the input, tapping sendLatout or a keyboard change
	 * closes it. The listeners read popupWindow, which enablePopUpView assigns at the end before
	 * any of them can fire.
	 */
	private void initFaceKeyBoard() {

        sendLatout = (LinearLayout) findViewById(R.id.sendLatout);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        
        // Popupwindow
        popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout,
                null);
        
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 获取当前根视图在屏幕上显示的大小
                        Rect r = new Rect();
                        // r.bottom is the lowest visible pixel, and whatever the keyboard covers
                        // lies below it. Example: a root height of 1920 and a visible bottom of
                        // 1490 give 430, which matches the default height and keeps the panel
                        // open. With the keyboard gone the bottom is 1920, the difference is 0,
                        // and the panel closes.
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        
                        // 获取屏幕的高度
                        int screenHeight = parentLayout.getRootView().getHeight();
                        // 高度差
                        int heightDifference = screenHeight - r.bottom;
                        
                        // 软键盘未以预期高度弹出时关闭表情框
                        if ((heightDifference <= 100 || heightDifference != keyboardHeight)
                                && popupWindow.isShowing()) {
                            // Closing here also hides sendLatout and restores the emoticon icon,
                            // keeping the toggle button in step with the panel.
                            sendLatout.setVisibility(View.GONE);
                            imgFaceKeyBorad.setImageResource(R.drawable.emuj);
                            popupWindow.dismiss();
                        }
                        
                    }
                });
        
        // 给txtInputComment设置单击事件
        txtInputComment.setOnClickListener(new OnClickListener() {
            
            @Override
			public void onClick(View v) {
                // Tapping the text field returns to plain typing: the overlay shows and any open
                // emoticon panel closes.
                sendLatout.setVisibility(View.VISIBLE);
                if (popupWindow.isShowing())
                    popupWindow.dismiss();
            }
        });
        
        // 点击后隐藏输入法和表情框
        sendLatout.setOnClickListener(new OnClickListener() {
            
            @Override
			public void onClick(View view) {
                // The overlay catches taps outside the editor: it hides both the keyboard and the
                // panel, then hides itself.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtInputComment.getWindowToken(), 0);
                sendLatout.setVisibility(View.GONE);
                if (popupWindow.isShowing())
                    popupWindow.dismiss();
            }
        });
        LinearLayout imgFace = (LinearLayout) findViewById(R.id.faceLayout);
        imgFace.setOnClickListener(new OnClickListener() {
            
            @Override
			public void onClick(View v) {

                // Opening also requests the soft keyboard, and the panel height is set from
                // keyboardHeight on every opening.
                if (!popupWindow.isShowing()) {
                	InputMethodManager inputManager = (InputMethodManager) AddMCommentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                	inputManager.showSoftInput(txtInputComment, 0);
                	popupWindow.setHeight(keyboardHeight);
                    popupWindow.showAtLocation(parentLayout,Gravity.BOTTOM, 0, 0);
                    // The button then shows the keyboard icon, and a second tap dismisses the
                    // panel and restores the emoticon icon.
                    imgFaceKeyBorad.setImageResource(R.drawable.keyborad);
                } else {
                    popupWindow.dismiss();
                    imgFaceKeyBorad.setImageResource(R.drawable.emuj);
                }
            }
            
        });
        
        enablePopUpView();
    }
	
	/**
	 * Builds the emoticon popup without focus, so typing stays in txtInputComment, and hooks the
	 * panel's delete and emoticon keys to edit the text at the cursor.
	 */
	private void enablePopUpView() {
        // 弹出框设置
        popupWindow = new PopupWindow(popUpView, LayoutParams.FILL_PARENT, keyboardHeight, false);
        
        // 表情选择
        FaceKeyboard fk = (FaceKeyboard) popUpView.findViewById(R.id.faceKeyboard);
        fk.setDeleteClickListener(new FaceKeyboard.DeleteClickListener() {
            
            @Override
			public void deleteClickListener(){
                // Deletes the single character before the cursor; with the cursor at 0 nothing
                // happens.
                int index = txtInputComment.getSelectionStart();
                if (index > 0) {
                    Editable editable = txtInputComment.getEditableText();
                    editable.delete(index - 1, index);
                }
            }
        });
        fk.setKeyClickListener(new EmoticonsGridAdapter.KeyClickListener() {
            
            @Override
			public void keyClickedIndex(String index) {
                // Characters 4 to 7 of the key are read as a 1-based index into the faces array.
                // For example, a key with 0012 in that span inserts faces[11] at the cursor.
                String faceCode = index.substring(4,8);
                String faceText = getResources().getStringArray(R.array.faces)[Integer.valueOf(faceCode)-1];
                int selectionIndex = txtInputComment.getSelectionStart();
                Editable editable = txtInputComment.getEditableText();
                editable.insert(selectionIndex, faceText);
            }
        });
    }
	
	
	/**
	 * While the emoticon panel is open, a key press only closes it. Because super is skipped then,
	 * Back does not leave the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Binds the photo grid. Only the trailing add cell responds to item clicks; photos are removed
	 * through their own delete buttons.
	 */
	private void initGridView(){
		pictureGridView = (GridView)findViewById(R.id.pictureGridView);
		myAdapter = new MyAdapter();
		pictureGridView.setAdapter(myAdapter);
		pictureGridView.setOnItemClickListener(new OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == photoClientList.size()){
					// With three photos listed, position 3 is the add cell and only shows the
					// limit toast.
					if(photoClientList.size() >= 3){
						Toast.makeText(AddMCommentActivity.this, "最多只能添加3张图片", Toast.LENGTH_SHORT).show();
					} else {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(AddMCommentActivity.this);
						String[] items = new String[] { getResources().getString(R.string.photo), getResources().getString(R.string.fromalbum) };

						// Item 0 is the camera entry and item 1 the album entry, matching the
						// order of items.
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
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
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
		                
					}
				}
			}
		});
	}
	/**
	 * @Title: camera @Description:
	 * 启动系统的照相机，并获取相片的完整路径
	 */
	
	public void camera() {   
	     Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
	           
	     // Without mounted storage the capture starts without EXTRA_OUTPUT, and onActivityResult
	     // then only shows the no-card toast.
	     if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {   
	     	tempFile = new File(Environment.getExternalStorageDirectory(),"temp" + photoPathIndex + ".jpg");
	          Uri uri = Uri.fromFile(tempFile);    
	          intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); 
	     }   
	           
	     startActivityForResult(intent, PHOTO_REQUEST_CAMERA);//采用ForResult打开    
	}  
	
	/**
	 * @Title: gallery @Description: 从相册中选择图片，可多选
	 */
	
	public void gallery() {    
	    //本地相册    
		Intent intent = new Intent(AddMCommentActivity.this,SelectPicActivity.class);
		// Set in the shared Bimp state before launch; with one photo listed this is 4.
		Bimp.selectPhotoSize = (photoClientList.size() + 3);
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);         
		this.overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
	  }    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch(requestCode){
			case PHOTO_REQUEST_GALLERY:
				// The picker leaves its choices in Bimp.drr. Paths already listed are skipped, and
				// the shared Bimp lists and max are reset so that a later pick starts empty.
				if(Bimp.drr.size() > 0){
					for(int i=0;i<Bimp.drr.size();i++){
						if(!photoClientList.contains(Bimp.drr.get(i))){
							photoClientList.add(Bimp.drr.get(i));
						}
					}
					myAdapter.notifyDataSetChanged();
					Bimp.bmp.clear();
					Bimp.drr.clear();
					Bimp.max = 0;
				}
				break;
			case PHOTO_REQUEST_CAMERA:
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
					// Any result other than cancel counts as a taken photo: the index moves on and
					// the preset file path is recorded, not data from the returned intent.
					if (resultCode != Activity.RESULT_CANCELED){
						photoPathIndex++;
						photoClientList.add(tempFile.toString());
						myAdapter.notifyDataSetChanged();
					}
	        	} else {
	                Toast.makeText(AddMCommentActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
	        	}
				break;
		}
		
	}
	
	/**
	 * Adapts photoClientList to the grid with one extra trailing cell for adding photos. Cells are
	 * bound by position, so getItem and getItemId carry nothing.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		
		public MyAdapter(){
			listContainer = LayoutInflater.from(AddMCommentActivity.this);
		}

		@Override
		public int getCount() {
			// One cell per photo plus the add cell, so an empty list still shows one cell.
			return photoClientList.size()+1;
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
			// Recycled cells keep their ViewHolder in the tag, so each branch below must reset the
			// visibility and image it relies on.
			if(convertView == null){
				convertView = listContainer.inflate(R.layout.gridview_selectphoto, null);
				holder = new ViewHolder();
				holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
				holder.imgDelete = (ImageView)convertView.findViewById(R.id.imgDelete);
				holder.imgIsTop = (ImageView)convertView.findViewById(R.id.imgIsTop);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(position == photoClientList.size()){
				holder.imgDelete.setVisibility(View.GONE);
				holder.imgPhoto.setImageResource(R.drawable.select_photo);
			} else {
				try {
				// Thumbnails are decoded on every bind with size argument 100. If decoding fails,
				// the recycled image stays in place and a toast is shown.
				Bitmap bm = ImageUtil.revitionImageSize(AddMCommentActivity.this, photoClientList.get(position), 100);
				holder.imgPhoto.setImageBitmap(bm);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(AddMCommentActivity.this, "图片压缩异常", Toast.LENGTH_SHORT).show();
				}
				
				holder.imgDelete.setVisibility(View.VISIBLE);
				// The listener captures this position; notifyDataSetChanged after a delete rebinds
				// the cells, so the listeners get the new positions.
				holder.imgDelete.setOnClickListener(new MyOnClickListener(position));
			}
			// The top marker from the shared cell layout is hidden in every cell here.
			holder.imgIsTop.setVisibility(View.GONE);
			return convertView;
		}
		
	}
	
	class ViewHolder {
		public ImageView imgPhoto;
		public ImageView imgDelete;
		public ImageView imgIsTop;
	}

	/**
	 * Removes one photo by its grid position and deletes the temp file with the same name, which
	 * is the name the submit step saves it under.
	 */
	class MyOnClickListener implements OnClickListener {
		
		private int position;
		
		public MyOnClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View arg0) {
			// 删除临时图片
			String[] photos = photoClientList.get(position).split("/");
			TempFileUtils.delFile(photos[photos.length-1]);
			photoClientList.remove(position);
			myAdapter.notifyDataSetChanged();
			
		}
		
	}
	
	/**
	 * Lights the clicked star and all stars before it and dims the rest. Clicking the third star
	 * gives index 2, lights stars 0 to 2 and sets score 3. Until a star is clicked, the score
	 * stays 5.
	 */
	class StarOnClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			int index = imgStars.indexOf(arg0);
			for(int i=0;i<imgStars.size();i++){
				if(i<=index){
					imgStars.get(i).setImageResource(R.drawable.star_big);
				} else {
					imgStars.get(i).setImageResource(R.drawable.unstar_big);
				}
			}
			
			score = index + 1;
		}

	  }
	
	/**
     * 提交评论信息
     * 
     * 
     */
    class AddNewReplyThread implements Runnable{

        @Override
		public void run() {

            try {
                // 发送POST请求
                String path = HttpUtil.Host + "product/replyProduct.json";
                // Runs on a worker thread; results reach the UI only through myHandler.
                Map<String,String> rawParams = new HashMap<String, String>();
                String imgPath = null;
                // Joins the server paths with commas, so [p1, p2] gives p1,p2. With no uploads,
                // imgPath stays null and replyImages is left out of the request.
                for(int i=0;i<photoUpdateList.size();i++){
                	if(imgPath != null){
                		imgPath += "," + photoUpdateList.get(i);
                	} else {
                		imgPath = photoUpdateList.get(i);
                	}
                }
                // userId and md5 are read from static fields at send time; the score is sent as
                // text, so 5 becomes "5".
                rawParams.put("userId", UserInfo.userId);
                rawParams.put("md5", HttpUtil.md5);
                rawParams.put("replyContent", inputComment);
                rawParams.put("score", score+"");
                if(imgPath != null){
                    rawParams.put("replyImages", imgPath);
                }
                rawParams.put("productId", productId);
                rawParams.put("storeId", storeId);
                String jsonString = HttpUtil.postRequest(path, rawParams);

                if(jsonString != null){
                    // A "timeout" string, a null response and any exception all end up as message
                    // TIMEOUT_CODE.
                    if(jsonString.equals("timeout")){
                        myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, jsonString));
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(ADDNEWREPLY_CODE, jsonString));
                    }
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, jsonString));
                }

            } catch (Exception e) {

                myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
            }

        }
    }
    
    /**
     * Uploads each compressed file in turn as form field fileData with type comment, posting one
     * message per file; MyHandler adds each returned path to photoUpdateList.
     */
    class UploadImgThread implements Runnable{

		@Override
		public void run() {

			try {
				// 访问的路径
                String path = HttpUtil.Host + "createResource.json";
                Map<String,String> rawParams = new HashMap<String, String>();
                rawParams.put("type", "comment");

				if(photoRarList !=null && photoRarList.size() > 0) {					
					for(int i=0;i<photoRarList.size();i++){
						// Requests run one after another on this thread, so messages arrive in
						// file order. A timeout or null reply for one file is reported while the
						// rest still upload, but an exception stops the remaining uploads.
						String jsonString = HttpUtil.post(photoRarList.get(i), path, rawParams, "fileData");
						if(jsonString != null) {
							if(jsonString.equals("timeout")){
								myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, jsonString));
							} else {
								myHandler.sendMessage(myHandler.obtainMessage(UPLOADIMG_CODE, jsonString));
							}
						} else {
							myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, jsonString));
						}
					}
						
				}
			} catch (Exception e) {

				myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
			}	
			
		}
    	
    }
	
	/**
	 * Parses a server reply on the UI thread, with code choosing the branch: a created review
	 * closes the screen with the result, and an upload reply adds its path.
	 */
	private void jsonDecode(String jsonContent,int code) {
		switch(code){
			case ADDNEWREPLY_CODE:
				try {
					
					JSONObject jsonObject = new JSONObject(jsonContent);

					// getString throws JSONException when data is absent, which lands in the catch
					// below with the parse-error toast.
					if (jsonObject.getString("data") != null) {
						
						ReplayInfo replayInfo = new ReplayInfo();
						JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
						replayInfo.setId(dataObject.isNull("id") ? null: dataObject.getString("id"));
						// A missing author name falls back to UserInfo.userRealName.
						replayInfo.setCreateUserName(dataObject.isNull("createUserName") ? UserInfo.userRealName
								: dataObject.getString("createUserName"));
						replayInfo.setScore(dataObject.isNull("score") ? null: dataObject.getString("score"));
						replayInfo.setUserId(dataObject.isNull("userId") ? null: dataObject.getString("userId"));
						replayInfo.setCreateTime(dataObject.isNull("createTime") ? null: dataObject.getString("createTime"));
						replayInfo.setReplyContent(dataObject.isNull("replyContent") ? null: dataObject.getString("replyContent"));
						replayInfo.setReplyImages(dataObject.isNull("replyImages") ? null: dataObject.getString("replyImages"));
						replayInfo.setProductReplys(null);
						
						if(pd.isShowing()){
							pd.dismiss();
						}
						
						Toast.makeText(AddMCommentActivity.this, R.string.amc_success_hint, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("replayInfo", replayInfo);
						intent.putExtras(bundle);
						// The caller receives RETURN_CODE, with the reply under replayInfo in the
						// extras.
						AddMCommentActivity.this.setResult(RETURN_CODE,intent);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}

				} catch (JSONException e) {
					if(pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(AddMCommentActivity.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
				}
				
				

				break;
			case UPLOADIMG_CODE:
				try {
					JSONObject jsonObject = new JSONObject(jsonContent);

					// An empty path is ignored, and a missing key throws and shows the parse-error
					// toast. Duplicates are dropped, so two uploads answering with the same path
					// count once.
					if (jsonObject.getString("path") != null && jsonObject.getString("path").length() > 0 ) {
						String path = jsonObject.getString("path");
						if(!photoUpdateList.contains(path)){
							photoUpdateList.add(path);
						}

					}

				} catch (JSONException e) {
					if(pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(AddMCommentActivity.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
				}
				break;
		
		}

	}
	
	/**
	 * Receives worker-thread results on the UI thread, where toasts, dialogs and finish may be
	 * called.
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case ADDNEWREPLY_CODE:
					String jsonString = (String)msg.obj;
					jsonDecode(jsonString,ADDNEWREPLY_CODE);
					break;
				case UPLOADIMG_CODE:
					String uploadImgContent = (String)msg.obj;
					jsonDecode(uploadImgContent,UPLOADIMG_CODE);
					// 所有图片上传完成后提交评论
					if(photoUpdateList.size() == photoRarList.size()){
						new Thread(new AddNewReplyThread()).start();
					} 
					break;
				// Ends the wait: the progress dialog closes, and the user can press the complete
				// button again.
				case Constans.TIMEOUT_CODE:
					if(pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(AddMCommentActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
					break;
				}
		}	
	}
	
	@Override
	protected void onDestroy() {
		// 清除本地的临时图片
		TempFileUtils.deleteCameraDir();
		TempFileUtils.deleteDir();
		// Matches the cleanup in onCreate, so the temp files do not outlast the screen.
		super.onDestroy();
	}

}
