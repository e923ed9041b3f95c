/*
 * Evening version of OneReceiver: same notification path, with id 18 and the evening text.
 */
package com.melnoto.basic;

import android.content.Context;
import android.content.Intent;

/**
 * 晚上18点的每日提醒
 */
public class TwoReceiver extends OneReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        showNoti(context, 18, "noti_evening");
    }
}
