/*
 * Static helpers: formats a millisecond timestamp string as a year-month-day date, and flags a
 * click within two seconds of the last accepted one.
 */
package com.torviria.weishang.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式转换
 */
public class TimeUtils
{
	private static long lastClickTime;  
	
	public static String getStrTime(String cc_time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long lcc_time = Long.valueOf(cc_time);
		return sdf.format(new Date(lcc_time));

	}
	
	
	
	/** 
     * 防止快速点击的方法
     */  
    public static boolean isFastDoubleClick() 
    {  
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;  
        if ( 0 < timeD && timeD < 2000 )   
        {     
            return true;       
        }       
        // Only accepted clicks update lastClickTime, so taps at 0, 1500 and 2500 ms after an
        // accepted one give false, true, false.
        lastClickTime = time;   
        return false;  
    }  
}
