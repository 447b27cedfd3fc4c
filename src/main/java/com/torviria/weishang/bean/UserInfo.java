/*
 * Keeps the current user's profile as static strings, one copy per process shared by all code.
 * Fields stay null until assigned, except replyCount and score, which start at "0".
 */
package com.torviria.weishang.bean;

public class UserInfo {

    public static String areas;
    public static String productClassTypes;
    public static String productClassTypesCH;
    public static String userAlias;
    public static String statuts;
    public static String areasCH;
    public static String userId;
    public static String userRealName;
    public static String userContent;
    public static String userImage;
    public static String userPhone;
    public static String userPassword;
    public static String userQQ;
    public static String userName;
    public static String userSex;
    public static String userEmail;
    public static String userMic;
    public static String clientId;
    public static  String storeId;
    public static  String replyCount = "0";
    public static String mood;
    public static String qrCode;
    public static String score = "0";
}
