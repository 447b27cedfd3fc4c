/*
 * Shared intent extra keys and integer request codes, so sending and receiving screens use
 * identical values.
 */
package com.torviria.weishang.common;

/**
 * CLass 字义常量
 */
public class Constans {
    public static final String INVITATION_KEY = "invitaion";//帖子对象索索引
    public static final String INTENT_KEY = "intent";//活动意图传递索引
    public static final int EDITPRODUCT_CODE = 1010;//编辑商品请求码
    public static final int RETURNSHOPMANAGE_CODE = 1011;//商品管理回调请求码
    public static final int TIMEOUT_CODE = 4001;//会话过期
}
