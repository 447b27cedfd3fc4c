/*
 * A scrolling picker panel that lets the user choose one of ten consecutive days, starting today,
 * and an hour from 00 to 23. The inflating constructor loads the layout and entry animation, and
 * init wires the wheels and buttons. Wheel listeners keep dayIndex and hoursIndex in step with the
 * wheels. open shows the panel and presets both wheels. Confirm passes the chosen day's time in
 * milliseconds, its index, the two-digit hour text and the hour index to the callback given to
 * setCallFunc, then hides the panel; cancel only hides it.
 */
package com.torviria.weishang.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviria.weishang.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SelectTimeView extends LinearLayout {

	private NumericWheelAdapter hourAdapter;
	private Context ctx;
	private DayArrayAdapter dayArrayAdapter;
	private LinearLayout bg_Layout;
	private Animation inAnimation;
	private WheelView wv_day;
	private Button btnConfirm;
	private Button btnCancel;
	/**
	 * Current wheel positions, changed by the listeners and by open; the default 0 means today and
	 * hour 00.
	 */
	private int dayIndex = 0;
	private int hoursIndex = 0;
	private WheelView wv_hours;
	public RetuenDate retuenDate;

	public SelectTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		// Loaded once here and replayed on every call to open.
		inAnimation = AnimationUtils.loadAnimation(ctx, R.anim.anim_sharein);
		LayoutInflater.from(context).inflate(R.layout.select_time, this);
		init();
	}

	public SelectTimeView(Context context) {
		super(context);

	}

	private void init() {
		bg_Layout = (LinearLayout) findViewById(R.id.bg_Layout);
		wv_day = (WheelView) findViewById(R.id.wv_day);
		// Holds the current moment; the adapter adds whole days to it, so each entry keeps today's
		// time of day.
		Calendar calendar = Calendar.getInstance(Locale.US);
		dayArrayAdapter = new DayArrayAdapter(ctx, calendar);
		wv_day.setViewAdapter(dayArrayAdapter);
		wv_day.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				dayIndex = newValue;
			}
		});

		wv_hours = (WheelView) findViewById(R.id.wv_hour);
		// The range 0 to 23 makes each index equal its hour, and "%02d" pads it, so index 7 reads
		// "07".
		hourAdapter = new NumericWheelAdapter(ctx, 0, 23, "%02d");
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);

		wv_hours.setViewAdapter(hourAdapter);
		wv_hours.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				hoursIndex = newValue;
			}
		});

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expects setCallFunc to have been called first, since the callback field is used
				// here without a check.
				retuenDate.retuenDate(dayArrayAdapter.getValue(dayIndex),
						dayIndex, hourAdapter.getItemText(hoursIndex)
								.toString(), hoursIndex);
				// The panel is hidden with GONE, so it takes no space until open shows it again.
				bg_Layout.setVisibility(View.GONE);
			}
		});

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bg_Layout.setVisibility(View.GONE);
			}
		});
	}

	public interface RetuenDate {
		public void retuenDate(Long date, int dayIndex, String time,
				int timeIndex);
	}

	/**
	 * dayIndex is expected to lie within 0 to 9 and hourIndex within 0 to 23, matching the two
	 * adapters.
	 */
	public void open(int dayIndex, int hourIndex) {
		bg_Layout.setVisibility(View.VISIBLE);
		bg_Layout.startAnimation(inAnimation);
		// The fields are set as well as the wheels, so confirm reports these presets even if the
		// user scrolls nothing.
		this.dayIndex = dayIndex;
		this.hoursIndex = hourIndex;
		wv_day.setCurrentItem(dayIndex);
		wv_hours.setCurrentItem(hourIndex);
	}

	public void setCallFunc(RetuenDate retuenDate) {
		this.retuenDate = retuenDate;
	}

	// Shows the next ten days, starting today, with date and weekday
	private class DayArrayAdapter extends AbstractWheelTextAdapter {
		/**
		 * Sets both the number of entries built in initDayLists and the count reported to the
		 * wheel.
		 */
		private final int daysCount = 10;
		Calendar calendar;
		private ArrayList<Long> dayLists;

		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.select_time_dayitem, NO_RESOURCE);
			this.calendar = calendar;
			dayLists = new ArrayList<Long>();
			setItemTextResource(R.id.time_monthday);
			initDayLists();
		}

		private void initDayLists() {
			for (int i = 0; i < daysCount; i++) {
				// Cloning keeps the shared start calendar unchanged; for example, i = 3 gives the
				// same time of day three days later.
				Calendar newDate = (Calendar) calendar.clone();
				newDate.add(Calendar.DAY_OF_YEAR, i);
				dayLists.add(newDate.getTimeInMillis());
			}
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The base class inflates the day item layout, and the text views in it are then
			// filled here.
			View view = super.getItem(index, cachedView, parent);

			Long date = dayLists.get(index);
			SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日");
			String day = sdf1.format(new Date(date));
			TextView tvday = (TextView) view.findViewById(R.id.time_monthday);
			tvday.setText(day);
			tvday.setTextColor(0xFF111111);

			// "E" gives the short weekday name in the device's default locale.
			SimpleDateFormat sdf2 = new SimpleDateFormat("E");
			String week = sdf2.format(new Date(date));
			TextView tvweek = (TextView) view.findViewById(R.id.time_weekday);
			tvweek.setText(week);

			return view;
		}

		@Override
		public int getItemsCount() {
			return daysCount;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Returns empty text because getItem sets both text views directly.
			return "";
		}

		/**
		 * Returns the stored epoch milliseconds for that day, not a formatted string.
		 */
		public Long getValue(int index) {
			return dayLists.get(index);
		}
	}
}
