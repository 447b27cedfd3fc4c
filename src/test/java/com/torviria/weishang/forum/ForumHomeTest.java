/*
 * Signs in a new user, opens MainActivity, switches to the forum tab and checks that the four
 * seeded modules are listed. It also checks where the tab leads: a module row opens
 * CommunionIndexActivity with that module, the search control opens CommunionSearchActivity, and
 * the my-posts control opens ReplayOrPostedActivity.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.communion.CommunionSearchActivity;
import com.torviria.weishang.communion.ReplayOrPostedActivity;
import com.torviria.weishang.main.MainActivity;

/** J27: the forum tab lists the seeded modules and leads to a module, the search and my posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumHomeTest {

	@Before
	public void setUp() {
		// The server is reached before addUser, so the new user is written to its store.
		server();
		signIn(addUser("13900000270", "123456", "论坛首页"));
	}

	@Test
	public void forumTabListsModulesAndLeadsOn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rdoBtnInteractive).performClick();
		// Idling the main looper runs the work queued by the tab switch before the module list is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView modules = (ListView) main.findViewById(R.id.communion_model_list_view);
		waitFor(() -> modules.getAdapter().getCount() == 4);
		TextView name = (TextView) Forum.row(modules, 1).findViewById(R.id.communion_model_name_tv);
		assertEquals("开店经验", name.getText().toString());

		// Row 1 is "开店经验", and the module it opens must carry moduleId "2".
		ScreenTestBase.tapRow(modules, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CommunionIndexActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", ((CommunionModel) open.getSerializableExtra("intent")).getModuleId());

		main.findViewById(R.id.communion_search).performClick();
		assertEquals(CommunionSearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.communion_email_tv).performClick();
		assertEquals(ReplayOrPostedActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
