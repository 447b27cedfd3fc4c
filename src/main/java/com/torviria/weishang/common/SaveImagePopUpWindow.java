/*
 * Shows a full-width menu with save and cancel buttons, built from the save_image_dialog layout.
 * Cancel dismisses the window itself. Save calls the listener the caller passes in, so the caller
 * decides what saving does and whether to dismiss. The window is focusable, uses popupAnimation,
 * and closes when a touch is released above the visible panel.
 */
package com.torviria.weishang.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.torviria.weishang.R;

/**
 * 保存图片菜单
 */
public class SaveImagePopUpWindow extends PopupWindow {
	private Button saveImage;
	private Button cancleImage;
	private View mMenuView;
	public SaveImagePopUpWindow(Activity context, View.OnClickListener itemsOnClick ){
		super(context);
		LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView=inflater.inflate(R.layout.save_image_dialog, null);
		saveImage=(Button)mMenuView.findViewById(R.id.btn_save);
		cancleImage=(Button)mMenuView.findViewById(R.id.btn_cancel);
		//取消按钮
		cancleImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //销毁弹出框
                SaveImagePopUpWindow.this.dismiss();
            }
        });
		// The caller's listener receives the save button's clicks, and this class adds no dismiss
		// for that button.
		saveImage.setOnClickListener(itemsOnClick);
		
		//设置SaveImagePopUpWindow的View
		this.setContentView(mMenuView);
		//设置SaveImagePopUpWindow弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		//设置SaveImagePopUpWindow弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		//设置SaveImagePopUpWindow弹出窗体可点击
		this.setFocusable(true);
	
		//设置SaveImagePopUpWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.popupAnimation);
		//设置SaveImagePopUpWindow弹出窗体的背景
		 this.setBackgroundDrawable(new BitmapDrawable());
		//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                
                // The top edge of pop_layout marks where the panel starts inside mMenuView. An
                // ACTION_UP with y above it (say y 120 with top 300) counts as a tap outside and
                // dismisses the window. Returning true consumes every touch on the root view.
                int height=mMenuView.findViewById(R.id.pop_layout).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        dismiss();
                    }
                }                 
                return true;
            }
        });
    
	}
	
}
