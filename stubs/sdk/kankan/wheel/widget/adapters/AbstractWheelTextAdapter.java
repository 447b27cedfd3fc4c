package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Part of a small working replacement of the kankan "android-wheel" widget, which is not served
 * from any package registry; written for this app from what common/SelectTimeView calls.
 * <p>
 * Makes a wheel's item views: the item layout (or a plain TextView when it is NO_RESOURCE) with
 * the item's text in the text view named by the text resource (or the item view itself).
 */
public abstract class AbstractWheelTextAdapter {

	/** No layout or text view id given */
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			// An item layout of NO_RESOURCE makes a plain, fixed-style TextView in this stub,
			// unlike android-wheel, where NO_RESOURCE gives no view and the separate
			// TEXT_VIEW_ITEM_RESOURCE (-1), absent here, asks for the TextView.
			if (itemResourceId == NO_RESOURCE) {
				TextView view = new TextView(context);
				view.setGravity(Gravity.CENTER);
				view.setTextSize(20);
				view.setTextColor(0xFF111111);
				view.setPadding(0, 8, 0, 8);
				convertView = view;
			} else {
				convertView = inflater.inflate(itemResourceId, parent, false);
			}
		}
		TextView textView = null;
		if (itemTextResourceId != NO_RESOURCE) {
			textView = (TextView) convertView.findViewById(itemTextResourceId);
		} else if (convertView instanceof TextView) {
			textView = (TextView) convertView;
		}
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
		}
		return convertView;
	}
}
