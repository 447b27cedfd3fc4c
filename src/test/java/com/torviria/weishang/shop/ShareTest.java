/*
 * Opens a product on a running promotion and shares it to each target from the share panel, then
 * reads what each SDK class recorded in its static list. The caption uses the promotion price. The
 * link is built from the share host, the product id and the owner's user id. The Tencent Weibo
 * part clears the saved token first, so the first share goes through sign-in and the second reuses
 * the token that sign-in saved.
 */
package com.torviria.weishang.shop;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.torviria.weishang.R;
import com.torviria.weishang.common.ShareView;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.Store;

/**
 * J17: a product's name and link go to WeChat (moments and a friend), QQ, Sina Weibo and Tencent
 * Weibo, through the SDK stand-ins that keep what they were asked to send; Tencent Weibo signs in
 * first when no token is saved, and the token is kept for the next share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ShopTestBase {

	@Test
	public void sharesAProductLinkToEachTarget() throws Exception {
		Map<String, Object> owner = owner("阿丽");
		String id = product(owner, "手工皂", "20.00");
		long now = System.currentTimeMillis();
		// The promotion started a minute ago and ends in a day, so it is running and the caption
		// shows 15.00, not 20.00.
		promote(owner, id, "15.00", now - 60000, now + 86400000L);
		MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.txtProductName).equals("手工皂"));
		String url = HttpUtil.html5ShareHost + "/shopDetails.html?id=" + id + "&toUserId=" + Store.str(owner.get("userId"));
		String caption = "新品上架!手工皂只要15.00元,快来选购!";

		ShareView share = (ShareView) detail.findViewById(R.id.view_share);
		detail.findViewById(R.id.imgShare).performClick();
		assertTrue(share.isVisibility());

		share.findViewById(R.id.txtFriends).performClick();
		share.findViewById(R.id.txtFriend).performClick();
		List<?> wx = WXAPIFactory.SENT;
		// The lists are static and keep what earlier tests sent, so the newest entries are read
		// from the end: moments, then friend, matching the two clicks.
		SendMessageToWX.Req moments = (SendMessageToWX.Req) wx.get(wx.size() - 2);
		SendMessageToWX.Req friend = (SendMessageToWX.Req) wx.get(wx.size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		// The friend share uses scene 0, while the moments share uses the timeline scene.
		assertEquals(0, friend.scene);
		assertEquals(url, friend.message.mediaObject.webpageUrl);
		assertEquals("手工皂", friend.message.title);
		assertEquals(caption, friend.message.description);

		share.findViewById(R.id.txtQQ).performClick();
		Bundle qq = Tencent.SHARED.get(Tencent.SHARED.size() - 1);
		assertEquals(caption, qq.getString("title"));
		assertEquals(url, qq.getString("targetUrl"));

		share.findViewById(R.id.txtXinweibo).performClick();
		SendMultiMessageToWeiboRequest sina = (SendMultiMessageToWeiboRequest) WeiboShareSDK.SENT.get(WeiboShareSDK.SENT.size() - 1);
		// Sina Weibo gets a single text: the caption with the link appended and no separator.
		assertEquals(caption + url, sina.multiMessage.textObject.text);

		// An empty token makes the next Tencent Weibo share sign in first.
		Util.saveSharePersistent(detail, "ACCESS_TOKEN", "");
		// The size before sharing marks where the new post will be, whatever earlier tests left in
		// the list.
		int posted = WeiboAPI.POSTED.size();
		share.findViewById(R.id.txtTengweibo).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(caption + url, ((EditText) dialog.findViewById(R.id.txtConent)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post runs on the main looper, so the looper is drained before the record and the
		// toast are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(caption + url, WeiboAPI.POSTED.get(posted));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		String token = Util.getSharePersistent(detail, "ACCESS_TOKEN");
		assertFalse(token.isEmpty());

		share.findViewById(R.id.txtTengweibo).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Two posts since the mark: the first share and this one. The unchanged token shows this
		// one went through without another sign-in.
		assertEquals(posted + 2, WeiboAPI.POSTED.size());
		assertEquals(token, Util.getSharePersistent(detail, "ACCESS_TOKEN"));

		share.findViewById(R.id.txtCancel).performClick();
		assertFalse(share.isVisibility());
	}
}
