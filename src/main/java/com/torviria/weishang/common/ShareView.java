/*
 * Shows a share panel and sends a link built from url, name, price and img to WeChat, QQ, Sina
 * Weibo or Tencent Weibo. The layout comes from a styled attribute read at construction. Callers
 * set the data with setShareURL, setSharePrice and setShareNameImage before the user taps a
 * target, because the share paths read url. Each target picks its captions by which page name the
 * url contains: wshop.html, userInfo.html or shopDetails.html. Tencent Weibo sharing uses a
 * persisted access token, and when none is stored it runs authorization, whose success callback
 * saves the token and then posts.
 */
package com.torviria.weishang.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.io.ByteArrayOutputStream;

public class ShareView extends LinearLayout
{

	/**
	 * Assigned only in the AttributeSet constructor, which is also the only place the layout,
	 * animations and listeners are set up.
	 */
	private Context ctx;
	private Animation inAnimation;
	private Animation outAnimation;
	private RelativeLayout bg_Layout;
	private TextView txtCancel;
	private LinearLayout shareView_Layout;
	/**
	 * The value 1, which is also the default when the attribute is absent, picks view_share with a
	 * cancel button. Any other value picks view_share_title, where tapping the background hides
	 * the panel.
	 */
	private int type = 1;
	/**
	 * Static, so the registration done by the most recently constructed instance is the handle all
	 * instances send through.
	 */
	public static IWXAPI api;
	private String url;
	private String price;
	private String name;
	private String img;
	/**
	 * Tracks the requested state rather than the drawn one: it turns false as soon as hiding
	 * starts, before the out animation ends.
	 */
	private boolean isVisibility = false;
	private Tencent mTencent;
	private IWeiboShareAPI mWeiboShareAPI;
	private WeiboAPI weiboApi;
	private String accessToken;
	/**
	 * Both fields are replaced on every Tencent Weibo tap; sendTengWeiBo posts whatever the latest
	 * dialog field holds.
	 */
	private View view;
	private EditText txtConent;

	public ShareView(Context context)
	{
		super(context);
	}

	public ShareView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ctx = context;
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
				R.styleable.ToolBar);
		// Index 0 is the first attribute of the ToolBar styleable.
		type = typedArray.getInt(0, 1);
		if (type == 1)
		{
			LayoutInflater.from(context).inflate(R.layout.view_share, this);
			inAnimation = AnimationUtils.loadAnimation(ctx, R.anim.anim_sharein);
			outAnimation = AnimationUtils.loadAnimation(ctx,
					R.anim.anim_shareout);
			bg_Layout = (RelativeLayout) findViewById(R.id.bg_Layout);
			txtCancel = (TextView) findViewById(R.id.txtCancel);
			txtCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setVisibility(View.GONE);
				}
			});
		}
		else
		{
			LayoutInflater.from(context).inflate(R.layout.view_share_title,
					this);
			inAnimation = AnimationUtils.loadAnimation(ctx,
					R.anim.anim_sharein_title);
			outAnimation = AnimationUtils.loadAnimation(ctx,
					R.anim.anim_shareout_title);
			bg_Layout = (RelativeLayout) findViewById(R.id.bg_Layout);
			bg_Layout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setVisibility(View.GONE);
				}
			});
		}
		// Looked up after either inflation, so both layouts must contain shareView_Layout,
		// bg_Layout and the five target buttons.
		shareView_Layout = (LinearLayout) findViewById(R.id.shareView_Layout);
		// Runs after inflation because initShare finds its buttons in the inflated layout.
		initMic();
		initShare();
	}

	public boolean isVisibility()
	{
		return isVisibility;
	}

	/**
	 * Must be set before any share button is tapped; its page name selects the captions for every
	 * target.
	 */
	public void setShareURL(String url)
	{
		this.url = url;
	}

	public void setSharePrice(String price)
	{
		this.price = price;
	}

	public void setShareNameImage(String name, String img)
	{
		this.name = name;
		this.img = img;
	}

	private void initMic()
	{
		// Recreates and registers the static handle, replacing any handle an earlier instance
		// made.
		api = WXAPIFactory.createWXAPI(ctx, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	private void auth()
	{
		// 注册
		AuthHelper.register(ctx, 801539524L, "YOUR_TENCENT_WEIBO_APP_SECRET",
				new MyOnAuthListener());
		// 认证
		AuthHelper.auth(ctx, "");
	}

	private void initShare()
	{
		TextView txtFriends = (TextView) findViewById(R.id.txtFriends);
		// The two WeChat buttons differ only in the flag passed to shareToMic.
		txtFriends.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToMic(true);
			}
		});
		TextView txtFriend = (TextView) findViewById(R.id.txtFriend);
		txtFriend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToMic(false);
			}
		});

		// Created once here and reused by every shareToQQ call.
		mTencent = Tencent.createInstance(HttpUtil.QQ_AppID, ctx);
		TextView txtQQ = (TextView) findViewById(R.id.txtQQ);
		txtQQ.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToQQ();
			}
		});

		TextView txtTengweibo = (TextView) findViewById(R.id.txtTengweibo);
		txtTengweibo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Requires ctx to be an Activity. A fresh dialog view is inflated on each tap, so
				// txtConent points at the field of the latest dialog.
				LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
				view = inflater.inflate(R.layout.dialog_sharetoxinweibo,
						(ViewGroup) findViewById(R.id.dialog));
				txtConent = (EditText) view.findViewById(R.id.txtConent);
				// Prefills an editable caption followed by the url. For a shopDetails.html url
				// with name "Tea" and price "9.9", the text is the new-arrival caption naming Tea
				// and 9.9, then the url. A url matching none of the three page names leaves the
				// field empty.
				if (url.contains("wshop.html"))
				{
					txtConent.setText(name + "的小店,每日上新!欢迎选购哦!" + url);
				}
				else if (url.contains("userInfo.html"))
				{
					txtConent.setText(name + ",诚信好微商!" + url);
				}
				else if (url.contains("shopDetails.html"))
				{
					txtConent.setText("新品上架!" + name + "只要" + price + "元,快来选购!"
							+ url);
				}

				new AlertDialog.Builder(ctx).setTitle("分享到腾讯微博")
						.setView(view)
						.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Posts only on confirmation, so the user's edits to the field are
								// what get sent.
								shareToTengweibo();
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		TextView txtXinweibo = (TextView) findViewById(R.id.txtXinweibo);
		txtXinweibo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToXinweibo();
			}
		});
	}

	private void shareToXinweibo()
	{
		// Creates and registers the API on every tap. The message is sent only when
		// checkEnvironment(true) returns true; a WeiboShareException it throws is shown as a long
		// toast.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(ctx,
				"YOUR_SINA_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端
		try
		{
			if (mWeiboShareAPI.checkEnvironment(true))
			{
				sendMessage();
			}
		}
		catch (WeiboShareException e)
		{
			e.printStackTrace();
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void sendMessage()
	{
		if (mWeiboShareAPI.isWeiboAppSupportAPI())
		{

			int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
			// A client API level of 10351 or higher gets a multi-message request, and a lower
			// level gets a single-message one. Both carry the same text from getTextObj.
			if (supportApi >= 10351)
			{
				sendMultiMessage();
			}
			else
			{
				sendSingleMessage();
			}
		}
		else
		{
			Toast.makeText(
					ctx,
					"微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本",
					Toast.LENGTH_SHORT).show();
		}

	}

	private void sendMultiMessage()
	{
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
		weiboMessage.textObject = getTextObj();

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// Current milliseconds serve as the transaction id for this request.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		mWeiboShareAPI.sendRequest(request);
	}

	private void sendSingleMessage()
	{
		WeiboMessage weiboMessage = new WeiboMessage();// 初始化微博的分享消息
		weiboMessage.mediaObject = getTextObj();

		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;
		
		mWeiboShareAPI.sendRequest(request);
	}

	private TextObject getTextObj()
	{
		TextObject textObject = new TextObject();
		String caption = null;
		// When url matches none of the page names, caption stays null and the concatenation below
		// prefixes the literal text "null" to the url.
		if (url.contains("wshop.html"))
		{
			caption = name + "的小店,每日上新!欢迎选购哦!";
		}
		else if (url.contains("userInfo.html"))
		{
			caption = name + ",诚信好微商!";
		}
		else if (url.contains("shopDetails.html"))
		{
			caption = "新品上架!" + name + "只要" + price + "元,快来选购!";
		}
		textObject.text = caption + url;
		return textObject;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Only the inner bg_Layout and shareView_Layout change; the ShareView's own visibility is
		// left as is. VISIBLE shows both at once, GONE hides them when the out animation ends, and
		// other values are ignored.
		if (visibility == VISIBLE)
		{
			bg_Layout.setVisibility(VISIBLE);
			shareView_Layout.setVisibility(VISIBLE);
			isVisibility = true;
		}
		else if (visibility == GONE)
		{
			isVisibility = false;
			startAnimation(outAnimation);
			// A new listener replaces the previous one on each hide; the inner layouts disappear
			// only in onAnimationEnd.
			outAnimation.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					bg_Layout.setVisibility(GONE);
					shareView_Layout.setVisibility(GONE);
				}
			});
		}
	}

	private void shareToMic(boolean isfriends)
	{
		// Sends url as a webpage message. Title, description and thumbnail are filled only when
		// url matches one of the three page names.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		Bitmap thumb;
		if (url.contains("wshop.html"))
		{
			msg.title = name + "的小店,客官里面请!";
			msg.description = name + "的小店,每日上新!欢迎选购哦!";
			// loadImageSync fetches the image on the calling thread, here the click handler's
			// thread. The result is then compressed by Bitmap2Bytes.
			thumb = ImageLoader.getInstance().loadImageSync(img);
			msg.thumbData = Bitmap2Bytes(thumb);
		}
		else if (url.contains("userInfo.html"))
		{
			msg.title = name + ",诚信好微商!";
			msg.description = "人人都能作为微商!";
			thumb = ImageLoader.getInstance().loadImageSync(img);
			msg.thumbData = Bitmap2Bytes(thumb);
		}
		else if (url.contains("shopDetails.html"))
		{
			msg.title = name;
			msg.description = "新品上架!" + name + "只要" + price + "元,快来选购!";
			thumb = ImageLoader.getInstance().loadImageSync(img);
			msg.thumbData = Bitmap2Bytes(thumb);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// When isfriends is true the request targets the timeline scene; when it is false the
		// request keeps its default scene.
		if (isfriends)
		{
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		req.transaction = buildTransaction("friends");
		req.message = msg;
		api.sendReq(req);
	}

	// 构造一个用于唯一标识一个微信请求的字符串
	private String buildTransaction(final String type)
	{
		// A null type gives bare milliseconds. Otherwise the type is prefixed, so "friends" at
		// 12345 ms yields "friends12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	public byte[] Bitmap2Bytes(Bitmap bm)
	{
		// Re-encodes as JPEG, starting at quality 100 and dropping 5 per pass until the result is
		// 20 KB or less, or until quality 0 has been tried. The KB test uses integer division, so
		// any length up to 21503 bytes passes. A null bitmap returns null.
		if (bm != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int options = 100;
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// 循环判断如果压缩后图片是否大于20kb
			while ((baos.toByteArray().length / 1024) > 20 && options > 0)
			{
				// 重置baos即清空baos
				baos.reset();
				// 这里压缩options%，把压缩后的数据存放到baos中
				options -= 5;
				bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			return baos.toByteArray();
		}
		else
		{
			return null;
		}
	}

	// QQ回调
	class MyIUiListener implements IUiListener
	{
		/**
		 * QQ share results reach these callbacks but are ignored, so the user sees no success or
		 * error message.
		 */
		@Override
		public void onComplete(Object response)
		{
		}

		@Override
		public void onError(UiError e)
		{
		}

		@Override
		public void onCancel()
		{
		}
	}

	public void shareToQQ()
	{
		String title = null;
		String summary = null;
		// For shopDetails urls the new-arrival caption is the title and the name is the summary,
		// the reverse of the WeChat message.
		if (url.contains("wshop.html"))
		{
			title = name + "的小店,客官里面请!";
			summary = name + "的小店,每日上新!欢迎选购哦!";
		}
		else if (url.contains("userInfo.html"))
		{
			title = name + ",诚信好微商!";
			summary = "人人都能作为微商!";
		}
		else if (url.contains("shopDetails.html"))
		{
			title = "新品上架!" + name + "只要" + price + "元,快来选购!";
			summary = name;
		}

		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", url);
		// imageUrl carries the img string as given rather than a downloaded bitmap.
		params.putString("imageUrl", img);
		params.putString("appName", "中国微商");

		// Requires ctx to be an Activity.
		mTencent.shareToQQ((Activity) ctx, params, new MyIUiListener());
	}

	private void shareToTengweibo()
	{
		accessToken = Util.getSharePersistent(ctx, "ACCESS_TOKEN");
		// A null or empty stored token starts authorization instead of posting. After
		// authorization, onAuthPassed posts the same dialog text.
		if (accessToken == null || "".equals(accessToken))
		{
			auth();
		}
		else
		{
			sendTengWeiBo();
		}
	}

	private void sendTengWeiBo()
	{
		AccountModel account = new AccountModel(accessToken);
		weiboApi = new WeiboAPI(account);
		// Posts the dialog's text with the current token.
		weiboApi.reAddWeibo(ctx, txtConent.getText().toString(), null, null,
				null, null, null, new HttpCallback()
				{
					@Override
					public void onResult(Object object)
					{
						ModelResult result = (ModelResult) object;
						// An expired token and other failures both show the server's error
						// message; only success shows a fixed toast.
						if (result.isExpires())
						{
							Toast.makeText(ctx, result.getError_message(),
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (result.isSuccess())
							{
								Toast.makeText(ctx, "分享成功",
										Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(ctx, result.getError_message(),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, null, 4);
	}

	/**
	 * Falls back to the Authorize activity when the client is missing or its version mismatches.
	 * Authorization failures are ignored.
	 */
	class MyOnAuthListener implements OnAuthListener
	{
		@Override
		public void onWeiBoNotInstalled()
		{
			Intent i = new Intent(ctx, Authorize.class);
			((Activity) ctx).startActivity(i);
		}

		@Override
		public void onWeiboVersionMisMatch()
		{
			Intent i = new Intent(ctx, Authorize.class);
			((Activity) ctx).startActivity(i);
		}

		@Override
		public void onAuthFail(int result, String err)
		{
		}

		@Override
		public void onAuthPassed(String name, WeiboToken token)
		{
			// Stores the token fields under the keys that shareToTengweibo reads back. The refresh
			// token is saved as an empty string and the authorization time in seconds.
			Util.saveSharePersistent(ctx, "ACCESS_TOKEN", token.accessToken);
			Util.saveSharePersistent(ctx, "EXPIRES_IN",
					String.valueOf(token.expiresIn));
			Util.saveSharePersistent(ctx, "OPEN_ID", token.openID);
			Util.saveSharePersistent(ctx, "REFRESH_TOKEN", "");
			Util.saveSharePersistent(ctx, "CLIENT_ID",
					Util.getConfig().getProperty("APP_KEY"));
			Util.saveSharePersistent(ctx, "AUTHORIZETIME",
					String.valueOf(System.currentTimeMillis() / 1000l));

			// Re-read from storage so accessToken matches what was just saved before sendTengWeiBo
			// builds the account.
			accessToken = Util.getSharePersistent(ctx, "ACCESS_TOKEN");

			sendTengWeiBo();
		}
	}
}
