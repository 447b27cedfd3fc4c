package kankan.wheel.widget;

/**
 * Part of a small working replacement of the kankan "android-wheel" widget, which is not served
 * from any package registry; written for this app from what common/SelectTimeView calls.
 * Told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener {

	/** oldValue and newValue are item indexes */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
