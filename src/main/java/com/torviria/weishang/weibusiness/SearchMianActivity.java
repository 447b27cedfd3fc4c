/*
 * A search entry screen that reads a trimmed keyword and, depending on the "from" extra, either
 * starts SearchActivity or returns the keyword to its caller. When "from" is "index", tapping the
 * type label opens a drop-down popup whose two buttons set type to 1 or 2, and that value travels
 * as the "type" extra. In every other case the type label is disabled, and a valid keyword is
 * handed back through setResult before the screen closes. Both paths reject empty input, and they
 * also reject any keyword that ToolsUtil.isConentHasSpace does not accept.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.common.ToolsUtil;

public class SearchMianActivity extends Activity implements View.OnClickListener {
	private TextView typeTxt, searchText;
	private EditText keywordEdt;
    private ImageView backReturn;
	/** 弹出框 */
	private PopupWindow popupwindow;
	/**
	 * Defaults to 1, the value the first popup button sets, so a search started without opening
	 * the popup still sends type 1.
	 */
	private int type = 1;
	private String keyword = "";
	private String from="";
	/**
	 * Used as the resultCode in setResult, not as a request code, so the caller's onActivityResult
	 * sees 1001 with the "searchKeyword" extra.
	 */
	private final int RETURN_KEWORD_CODE = 1001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_main);
		init();
	}
    private void init(){
    	typeTxt=(TextView)findViewById(R.id.type_tv);
    	searchText=(TextView)findViewById(R.id.search_tv);
    	keywordEdt=(EditText)findViewById(R.id.search_keyword_edit);
    	backReturn=(ImageView)findViewById(R.id.search_return_back);
    	// May be null when the extra is absent; the "index".equals form below treats null like any
    	// other non-index value.
    	from=getIntent().getStringExtra("from");
    	if("index".equals(from)){
    		typeTxt.setClickable(true);
    		typeTxt.setOnClickListener(this);
    	}else {
			// Outside the index flow the label loses its drawables and clicks, so the type cannot
			// be changed there.
			typeTxt.setCompoundDrawables(null,null,null,null);
			typeTxt.setClickable(false);
		}
    	backReturn.setOnClickListener(this);
    	searchText.setOnClickListener(this);
    }

	/**
	 * A fresh PopupWindow is built on every open, and both of its buttons route their clicks back
	 * into this activity's onClick.
	 */
	public void initmPopupWindowView() {
		View customView = getLayoutInflater().inflate(
				R.layout.activity_popup_window, null, false);
		popupwindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		// Any touch on the popup content dismisses it and drops the reference; returning false
		// lets the touch still reach the buttons.
		customView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});
		/** 微商 */
		Button weiShangBtn = (Button)customView.findViewById(R.id.button1);
		/** 宝贝 */
		Button baoBeiBtn = (Button)customView.findViewById(R.id.button2);
		weiShangBtn.setOnClickListener(this);
		baoBeiBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.type_tv:
			// A second tap on the label closes an open popup instead of stacking another one.
			if (popupwindow != null && popupwindow.isShowing()) {
				popupwindow.dismiss();
				break;
			}
			initmPopupWindowView();
			popupwindow.showAsDropDown(v, 0, 0);
			break;
		case R.id.button1:
			typeTxt.setText("微商");
			type = 1;
			popupwindow.dismiss();
			break;
		case R.id.button2:
			typeTxt.setText("宝贝");
			type = 2;
			popupwindow.dismiss();
			break;
		case R.id.search_return_back:
			this.finish();
			break;
		case R.id.search_tv:
			if("index".equals(from)){
				Intent intent=new Intent(this,SearchActivity.class);
				intent.putExtra("type",type);
				// Trimming makes whitespace-only input such as "  " count as empty, which produces
				// the prompt toast.
				keyword=keywordEdt.getText().toString().trim();
		        if (!"".equals(keyword)&&keyword.length()!=0) {
		            // The keyword is sent only when ToolsUtil.isConentHasSpace returns true;
		            // otherwise the stringerror toast shows and this screen stays open.
		            if(ToolsUtil.isConentHasSpace(keyword)){
		            	intent.putExtra("keyword",keyword);
						startActivity(intent);
		            }
		            else {
						Toast.makeText(this,R.string.stringerror,Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(this,"请输入搜索关键字",Toast.LENGTH_SHORT).show();
				}
			}
            else {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String searchkeywordStr=keywordEdt.getText().toString().trim();
				if (!"".equals(searchkeywordStr)&&searchkeywordStr.length()!=0) {
					if(ToolsUtil.isConentHasSpace(searchkeywordStr)){
						bundle.putString("searchKeyword",searchkeywordStr);
				        intent.putExtras(bundle);
				        // The caller receives resultCode 1001 and reads the keyword under
				        // "searchKeyword" from the returned extras.
				        setResult(RETURN_KEWORD_CODE, intent);
						this.finish();
						// Called right after finish so the closing screen uses the slide-out
						// animation pair.
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}  else {
						Toast.makeText(this,R.string.stringerror,Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this,"请输入搜索关键字",Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}

	}
}
