/*
 * Catches exceptions that no thread handles, reports a short trace to the server, then hands the
 * exception off or ends the process. init must run once, early, to save the previous default
 * handler and install this one. uncaughtException then starts a FeedbackThread and waits up to
 * three seconds for its upload. After that it passes the exception to the saved handler if there
 * is one; otherwise it sleeps three seconds and kills the process.
 */
package com.torviria.weishang.common;

import android.content.Context;

import com.torviria.weishang.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告.
 * <p>
 * 创建一个CrashHandler实例 CrashHandler crashHandler = CrashHandler.getInstance();
 * <p>
 * 注册,通常在Application中 crashHandler.init(getApplicationContext());
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final boolean DEBUG = true;
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    // CrashHandler实例
    private static CrashHandler INSTANCE;

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CrashHandler();
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context ctx) {
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false on every path, so this branch runs whenever a previous
        // handler was saved. The else branch runs only when there was none.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            // With no prior handler nothing else ends the process, so it is killed directly and
            // System.exit(10) is called after.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }


    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        if (ex != null) {
            // The upload runs on its own thread so the join can cap the wait at 3000 ms. A slow or
            // failed request cannot hold the crashing thread longer than that.
            Thread feedback = new Thread(new FeedbackThread(ex));
            feedback.start();
            try {
                // 等待错误报告发送完成(最多3秒),再交给默认处理器结束进程
                feedback.join(3000);
            } catch (InterruptedException e) {
            }
        }

        return false;
    }


    /**
     * 异常反馈
     */
    class FeedbackThread implements Runnable {
        private String content;

        public FeedbackThread(Throwable ex) {
            StringBuffer sb = new StringBuffer();

            // Keeps ex.toString() plus at most the first seven frames, each written as "class
            // method is name(line)". A 20-frame trace therefore gives 8 lines.
            StackTraceElement[] frames = ex.getStackTrace();
            int length = frames.length;
            if (length > 7) {
                length = 7;
            }
            sb.append(ex.toString()).append("\n");

            for (int i = 0; i < length; i++) {
                StackTraceElement frame = frames[i];
                String line = frame.getClassName() + "  method is " + frame.getMethodName() + "(" + frame.getLineNumber() + ")";

                sb.append(line).append("\n");
            }

            content = sb.toString();
        }

        @Override
        public void run() {
            // Posts content, phone type and HttpUtil.md5 to error/createMessage.json under
            // HttpUtil.Host. Any exception is swallowed so reporting cannot throw inside the crash
            // path.
            try {
                String path=HttpUtil.Host+"error/createMessage.json";
                Map<String, String> rawParams=new HashMap<String, String>();
                rawParams.put("content", content);
                rawParams.put("phoneType", "Android");
                rawParams.put("md5", HttpUtil.md5);

                HttpUtil.postRequest(path, rawParams);
            } catch (final Exception e) {
            }
        }
    }

}
