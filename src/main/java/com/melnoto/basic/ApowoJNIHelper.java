/*
 * Carries requests in both directions between the cocos2dx native layer and the Android activity.
 * The private static methods, which their comments mark as called from cocos2dx, wrap each request
 * in a Message tagged with a MessageIndex code and post it to the Handler stored by init, so
 * GodHelp's handleMessage handles it on that Handler's thread. The underscore-prefixed public
 * methods go the other way: each wraps a native call in a Runnable given to the listener's
 * runOnGLThread, so native code runs on the GL thread. init must run before any other method,
 * because both static fields start out null.
 */
package com.melnoto.basic;

import android.os.Handler;
import android.os.Message;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * android cocos2dx 调用C++相关封装
 * 
 */
public class ApowoJNIHelper {

    /**
     * Handler given to init; each posting method dereferences it, and only sdkLogin checks that it
     * is set.
     */
    private static Handler mHandler;
    /**
     * Listener passed to init (GodHelp passes itself), whose runOnGLThread queues every native
     * callback.
     */
    private static Cocos2dxHelper.Cocos2dxHelperListener sCocos2dxHelperListener;

    // 初始化函数 处理来自cocos2dx的Message
    public static void init(Handler handler,
            Cocos2dxHelper.Cocos2dxHelperListener pCocos2dxHelperListener) {
        ApowoJNIHelper.mHandler = handler;
        ApowoJNIHelper.sCocos2dxHelperListener = pCocos2dxHelperListener;
    }

    /**
     * 来自cocos2dx,输入角色名字
     * 
     * @param roleName
     */
    private static void androidRoleName(String roleName) {
        // obtainMessage binds the message to mHandler, so sendToTarget delivers it to that
        // handler; GodHelp shows the name as the dialog's default text.
        Message msg = ApowoJNIHelper.mHandler.obtainMessage();
        msg.what = MessageIndex.INPUTROLENAME;
        msg.obj = roleName;
        msg.sendToTarget();
    }

    /**
     * 来自cocos2dx,打开聊天界面
     * 
     * @param length
     */
    private static void androidChat(int length) {
        Message msg = ApowoJNIHelper.mHandler.obtainMessage();
        msg.what = MessageIndex.ANDROIDCHAT;
        // The length travels in arg1 and becomes the maximum length of the chat input field.
        msg.arg1 = length;
        msg.sendToTarget();
    }

    private static void sdkLogin() {
        // Without this check, a call made before init would throw a NullPointerException.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MessageIndex.SDKLOGIN;
            msg.sendToTarget();
        }
    }

    private static void sdkLogout() {
        Message msg = ApowoJNIHelper.mHandler.obtainMessage();
        msg.what = MessageIndex.SDK_LOGOUT;
        msg.sendToTarget();
    }

    private static void sdkPay(String[] strs) {
        Message msg = mHandler.obtainMessage();
        msg.what = MessageIndex.SDKPAY;
        // The array is passed on as is; MainActivity.sdkPay reads index 0 as order id, 1 as sku, 2
        // as price and 3 as server base URL.
        msg.obj = strs;
        msg.sendToTarget();
    }

    private static void sdkExit() {
        Message msg = mHandler.obtainMessage();
        msg.what = MessageIndex.SDK_EXIT;
        msg.sendToTarget();
    }

    private static void sdkTrack(String[] strs) {
        Message msg = mHandler.obtainMessage();
        msg.what = MessageIndex.SDK_TRACK;
        msg.obj = strs;
        msg.sendToTarget();
    }

    private static void sdkHideFloat(boolean hide) {
        Message msg = mHandler.obtainMessage();
        msg.what = MessageIndex.SDK_HIDEFLOAT;
        // The boolean is boxed into obj; GodHelp casts it back to Boolean and unboxes it.
        msg.obj = hide;
        msg.sendToTarget();
    }

    // ****************** 自定义方法,以_开头 *******************//
    public static void _returnUidAndToken(final String pUid, final String pToken) {
        // Deferring the call hands it to the GL thread instead of running native code on the
        // caller's thread.
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                returnUidAndToken(pUid, pToken);
            }
        });
    }
    
    /**
     * 返回Edittext输入
     * 
     * @param content
     */
    public static void _returnEditText(final String content) {
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                returnEditText(content);
            }
        });
    }

    public static void _nativeInitPlugins(final String pkname) {
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                nativeInitPlugins(pkname);
            }
        });
    }

    public static void _nativeUnLoadPlugins() {
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                nativeUnLoadPlugins();
            }
        });
    }

    /**
     * The message is posted before the native call is queued, but the two run on different
     * threads, so which one runs first is not fixed.
     */
    public static void _accountSwitch() {
        Message msg = mHandler.obtainMessage();
        msg.what = MessageIndex.SDK_CHANGE_USER;
        msg.sendToTarget();
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                accountSwitch();
            }
        });
    }

    public static void _payResult(final boolean rlt) {
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                payResult(rlt);
            }
        });
    }
    
    public static void _saveRechargeData(final String tradeId,final String payId){
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            public void run() {
                saveRechargeData(tradeId,payId);
            }
        });       
    }

    // native methods
    public static native void nativeInitPlugins(String pkname);

    /**
     * Like the other native methods, this one has no Java body; the underscore wrappers call it on
     * the GL thread.
     */
    public static native void nativeUnLoadPlugins();

    public static native void accountSwitch();

    public static native void payResult(boolean rlt);

    public static native void returnUidAndToken(String pUid, String pToken);

    /**
     * Private, so Java code reaches it only through _returnEditText.
     */
    private static native void returnEditText(String content);

    public static native void saveRechargeData(String pTradeId,String pPayId);

}
