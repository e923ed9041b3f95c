/*
 * Integer codes that ApowoJNIHelper places in Message.what and GodHelp's handleMessage matches;
 * each must stay unique so that every request reaches its own case.
 */
package com.melnoto.basic;

public class MessageIndex {
    
    // 分享到微信朋友圈
    public static final int WECHAT = 2;    
    //获得一个设备的id
    public static final int ANDROIDDEVICEID = 7;
    //输入角色名字
    public static final int INPUTROLENAME = 8;
    // 打开聊天界面
    public static final int ANDROIDCHAT = 9;
    // sdk相关
    public static final int SDKLOGIN = 4;
    public static final int SDKPAY = 5;
    public static final int SDK_TRACK = 6;
    public static final int SDK_HIDEFLOAT = 17;
    public static final int SDK_LOGOUT = 18;
    public static final int SDK_CHANGE_USER = 19;
    public static final int SDK_EXIT = 20;
}
