/*
 * Shows the user agreement text, read line by line from an asset file, and returns a result
 * carrying isOk set to true when the confirm button is tapped. readEula gives empty text if the
 * asset can't be read, and closes its reader in every case.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torviria.weishang.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ClassName: UserAgreementActivity 
 * <p>Description: 用户使用协议</p>
 */
public class UserAgreementActivity extends Activity {
	private TextView txtOk ;
	private TextView txtAgreen;

	private static String FILE = "xieyi.txt";
	
	//返回结果码
	private final int resultCode = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);
		
		init();
	}
	
	// ----------------------初始化--------------------------
	private void init(){
		txtAgreen = (TextView) findViewById(R.id.txtAgreen);
		txtAgreen.setText(readEula(this));
		
		txtOk = (TextView) findViewById(R.id.txtOk);
        txtOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Sends result code 1001 with isOk true; leaving by Back sets no result here.
				Intent intent = new Intent();
				intent.putExtra("isOk", true);
		        setResult(resultCode, intent);
		        finish();
		        overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
	}
	
	/**
	 * <p>Description: 读取用户使用协议内容</p>
	 */
	private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(FILE)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // Each line gets a trailing newline, so a two-line file yields "a\nb\n".
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            closeStream(in);
        }
    }

    /**
     * Close errors are ignored because the text has already been read or the read has already
     * failed.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            	
            }
        }
    }
}
