/*
 * Handles broadcasts from the push SDK, choosing the work by the integer "action" extra. A
 * forwarded message payload is parsed from JSON into a NoticeVo, shown as a system notification
 * and saved to SharedPreferences. A start-up response stores the client id in the static
 * UserInfo.clientId, and an online-state change is only logged. sendNoice turns the notice type
 * into a title through two parallel resource arrays before it builds the notification.
 */
package com.torviria.weishang.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.NoticeVo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.LoadingActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 个推SDK服务的回调事件处理
 * 10001：接收个推Server转发的消息
 * 10002：SDK服务启动的响应，获取clientid
 * 10007：个推账号在线状态发生变化的回调
 */
public class IMessagingReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        //获取SDK发送的相关信息
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when "action" is absent, which falls through to the default case and
        // does nothing.
        switch (bundle.getInt("action")){
        case 10001:
            //收到个推Server转发的消息
            byte[] payloadBytes = bundle.getByteArray("payload");
            String msgID = bundle.getString("msg");
            if(payloadBytes != null && payloadBytes.length > 0)
            {
                // Decoded with the platform default charset, since none is given.
                String payload = new String(payloadBytes); 
                if(payload!=null){
                	sendNoice(ctx,payload);
                }
            }
            break;
            
        case 10002:
            //bundle中包括clientid
            String cid = bundle.getString("clientid");
            // A static field shared by the whole process; each start-up response overwrites it,
            // and it becomes null if the bundle has no clientid.
            UserInfo.clientId = cid;
            break;
        case 10007:
        	
            //cid在线状态发生变化的回调
            Object onlineState = bundle.get("onlineState");            
            Log.e("eeeee", "1231");
            break;
        default:
            break;
        }
    }
    public void sendNoice(Context ctx,String str){
		Gson gson = new Gson();
	 	Type type = new TypeToken<NoticeVo>(){}.getType();
	 	NoticeVo notice = gson.fromJson(str, type);
	 	// The two arrays are parallel: names[i] is the title for type items[i]. With items {1, 2}
	 	// and a notice type of 2, the title is names[1].
	 	int[] items = ctx.getResources().getIntArray(R.array.noicetype_index);
		String[] names = ctx.getResources().getStringArray(R.array.noicetype_ch);
		String title = null;
		// The loop does not stop at a match, so the last matching index wins; an unmatched type
		// leaves title null.
		for(int i = 0;i<items.length;i++){
			if(items[i] == notice.getType()){
				title = names[i];
			}
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();  
		notification.icon = R.drawable.ic_weishang;
		notification.tickerText = notice.getContent();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		Intent intent = new Intent(ctx,LoadingActivity.class);
		// The intent is started from a receiver context rather than an activity, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);  
		notification.setLatestEventInfo(ctx, title, notice.getContent(), pi);
		// A fixed id of 1 makes each new notice replace the previous notification instead of
		// stacking.
		nm.notify(1, notification);
		inputFile(ctx,title,notice.getContent());
	}
	/**
	 * Keeps only the latest notice: each call overwrites noice_title and noice_content in the
	 * "weishang" preferences, and commit writes them synchronously.
	 */
	private void inputFile(Context ctx, String title, String content) {
		SharedPreferences preferences = ctx.getSharedPreferences("weishang", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("noice_title", title);
		editor.putString("noice_content", content);
		editor.commit();
	}
}
