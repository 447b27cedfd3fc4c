/*
 * Draws the letters A to Z stacked in equal slots and maps each touch's height to a slot. While a
 * finger is down, the bar shades its background, highlights the chosen letter and calls the
 * listener whenever the letter under the finger changes. Lifting or cancelling clears both the
 * shade and the highlight.
 */
package com.torviria.weishang.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ClassName: SideBar
 * <p>
 * Description: 城市列表右侧的字母索引条，按下或滑过某个字母时通知监听者
 * </p>
 */
public class SideBar extends View {
	/** 索引的字母 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };
	/** 当前选中的字母，-1为没有选中 */
	private int choose = -1;
	private Paint paint = new Paint();
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// 每个字母占的高度
		int singleHeight = height / LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color
					.parseColor("#666666"));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(12 * density);
			float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
			// The baseline sits at the bottom of each slot, so letter i is drawn in the band
			// between i and i+1 slots.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], xPos, yPos, paint);
			// Reset clears the paint after each letter; colour, typeface and size are set again at
			// the top of the loop.
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// 按点击的高度占总高度的比例算出点中的字母
		final int c = (int) (y / getHeight() * LETTERS.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			break;
		default:
			setBackgroundColor(Color.parseColor("#22000000"));
			// Firing only on a change means a drag within one letter calls the listener once;
			// positions past the bottom fall outside the range and are ignored.
			if (oldChoose != c && c >= 0 && c < LETTERS.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}

	/**
	 * 设置字母变化的监听
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 触摸的字母改变时的回调
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}
}
