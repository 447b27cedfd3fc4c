/*
 * Hosts the app's four-tab main screen, where one fragment container is switched by tapping either
 * a tab's layout or its radio button, and all of these taps go to a single listener. onCreate
 * builds the view, wires the tabs and loads the first tab, then shows a one-time notice read from
 * the "weishang" preferences file. Each tap opens one transaction that first hides every fragment
 * created so far, then shows or adds the chosen one, so those fragments keep their state between
 * switches. The fragment fields double as the record of which tabs already exist.
 */
package com.torviria.weishang.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.torviria.weishang.R;
import com.torviria.weishang.communion.CommunionFragment;
import com.torviria.weishang.myweishop.MyWeiShopFragment;
import com.torviria.weishang.recommend.RecommendFragment;
import com.torviria.weishang.weibusiness.WeiBusinessFragment;

public class MainActivity extends Activity
{
	/**
	 * Each of these stays null until its tab is first opened, except weiBusinessFragment, which
	 * init creates; hideFragments and the listener rely on these null checks.
	 */
	private WeiBusinessFragment weiBusinessFragment;
	private RecommendFragment recommendFragment;
	private MyWeiShopFragment myWeiShopFragment;
	private CommunionFragment communionFragment;

	/**
	 * Both the tab containers and their radio buttons take clicks, so a tap anywhere on a tab
	 * switches to it.
	 */
	private RelativeLayout weiBusinessLayout, interactiveLayout, recommendLayout, myLayout;

	private RadioButton rdoBtnWeiBusiness, rdoBtnInteractive, rdoBtnRecommend, rdoBtnMy;

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// init must run after setContentView because it looks up views by id in the inflated
		// layout.
		init();
		showNoice();

	}

	/**
	 * Shows the stored notice only when both title and content are present; if either is null, no
	 * dialog appears. Tapping the positive button writes null to both keys, so the notice is not
	 * shown on the next launch. Closing the dialog any other way leaves both keys set.
	 */
	private void showNoice()
	{
		final SharedPreferences preferences = this.getSharedPreferences("weishang", Context.MODE_PRIVATE);
		String noice_title = preferences.getString("noice_title", null);
		String noice_content = preferences.getString("noice_content", null);
		if (noice_title != null && noice_content != null)
		{
			Dialog alertDialog = new AlertDialog.Builder(this).setTitle(noice_title).setMessage(noice_content).setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("noice_title", null);
					editor.putString("noice_content", null);
					editor.commit();
				}
			}).create();
			alertDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Places the first tab with replace, so the container starts with only that fragment. It then
	 * looks up the views and attaches one shared listener to all eight clickable views.
	 */
	private void init()
	{
		weiBusinessFragment = new WeiBusinessFragment(this);
		fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, weiBusinessFragment).commit();

		rdoBtnWeiBusiness = (RadioButton) findViewById(R.id.rdoBtnWeiBusiness);
		rdoBtnInteractive = (RadioButton) findViewById(R.id.rdoBtnInteractive);
		rdoBtnRecommend = (RadioButton) findViewById(R.id.rdoBtnRecommend);
		rdoBtnMy = (RadioButton) findViewById(R.id.rdoBtnMy);

		weiBusinessLayout = (RelativeLayout) findViewById(R.id.weiBusinessLayout);
		interactiveLayout = (RelativeLayout) findViewById(R.id.interactiveLayout);
		recommendLayout = (RelativeLayout) findViewById(R.id.recommendLayout);
		myLayout = (RelativeLayout) findViewById(R.id.myLayout);
		ItemOnclickListener itemOnclickListener = new ItemOnclickListener();
		weiBusinessLayout.setOnClickListener(itemOnclickListener);
		interactiveLayout.setOnClickListener(itemOnclickListener);
		recommendLayout.setOnClickListener(itemOnclickListener);
		myLayout.setOnClickListener(itemOnclickListener);
		rdoBtnWeiBusiness.setOnClickListener(itemOnclickListener);
		rdoBtnInteractive.setOnClickListener(itemOnclickListener);
		rdoBtnRecommend.setOnClickListener(itemOnclickListener);
		rdoBtnMy.setOnClickListener(itemOnclickListener);
		// setChecked only marks the first tab and does not fire the click listener, so the
		// fragment placed above is what the user sees.
		rdoBtnWeiBusiness.setChecked(true);
	}

	/**
	 * Queues a hide for every fragment created so far but does not commit; the caller commits
	 * after adding the show or add for the chosen tab.
	 */
	private void hideFragments(FragmentTransaction transaction)
	{
		if (weiBusinessFragment != null)
		{
			transaction.hide(weiBusinessFragment);
		}
		if (recommendFragment != null)
		{
			transaction.hide(recommendFragment);
		}
		if (myWeiShopFragment != null)
		{
			transaction.hide(myWeiShopFragment);
		}
		if (communionFragment != null)
		{
			transaction.hide(communionFragment);
		}

	}

	/**
	 * Each case checks its own radio button and unchecks the other three, then shows its fragment
	 * if it exists or creates and adds it. For example, the first tap on the recommend tab adds a
	 * new RecommendFragment, and later taps only show it again.
	 */
	private class ItemOnclickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Hiding runs before the switch, so the chosen fragment ends up as the only visible
			// one once the transaction commits.
			hideFragments(transaction);
			switch (v.getId())
			{

				case R.id.weiBusinessLayout:
				case R.id.rdoBtnWeiBusiness:
					rdoBtnWeiBusiness.setChecked(true);
					rdoBtnRecommend.setChecked(false);
					rdoBtnInteractive.setChecked(false);
					rdoBtnMy.setChecked(false);
					if (weiBusinessFragment == null)
					{
						weiBusinessFragment = new WeiBusinessFragment(MainActivity.this);
						transaction.add(R.id.content_frame, weiBusinessFragment);
					} else
					{
						transaction.show(weiBusinessFragment);
					}
					transaction.commit();

					break;

				case R.id.recommendLayout:
				case R.id.rdoBtnRecommend:
					rdoBtnWeiBusiness.setChecked(false);
					rdoBtnRecommend.setChecked(true);
					rdoBtnInteractive.setChecked(false);
					rdoBtnMy.setChecked(false);
					if (recommendFragment == null)
					{
						recommendFragment = new RecommendFragment(MainActivity.this);
						transaction.add(R.id.content_frame, recommendFragment);
					} else
					{
						transaction.show(recommendFragment);
					}
					transaction.commit();
					break;

				case R.id.myLayout:
				case R.id.rdoBtnMy:
					rdoBtnWeiBusiness.setChecked(false);
					rdoBtnRecommend.setChecked(false);
					rdoBtnInteractive.setChecked(false);
					rdoBtnMy.setChecked(true);
					// The my-shop tab is never reused: any previous instance is removed and a
					// fresh one is added on every selection, so its content is rebuilt each time.
					if (myWeiShopFragment != null)
					{
						transaction.remove(myWeiShopFragment);
					}
					myWeiShopFragment = new MyWeiShopFragment(MainActivity.this);
					transaction.add(R.id.content_frame, myWeiShopFragment);
					transaction.commit();
					break;

				case R.id.interactiveLayout:
				case R.id.rdoBtnInteractive:
					rdoBtnWeiBusiness.setChecked(false);
					rdoBtnRecommend.setChecked(false);
					rdoBtnInteractive.setChecked(true);
					rdoBtnMy.setChecked(false);
					if (communionFragment == null)
					{
						communionFragment = new CommunionFragment(MainActivity.this);
						transaction.add(R.id.content_frame, communionFragment);
					} else
					{
						transaction.show(communionFragment);
					}
					transaction.commit();
					break;
			}
		}
	}
}
