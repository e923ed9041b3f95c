/*
 * Posts a reminder notification when the receiver's broadcast arrives; OneReceiver uses id 12 and
 * the noon text, and TwoReceiver reuses showNoti with its own id and text. showNoti finds the icon
 * and message by resource name at runtime, titles the notice with the app's label, and makes a tap
 * open the app's launch activity and dismiss the notice.
 */
package com.melnoto.basic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

/**
 * 中午12点的每日提醒
 */
public class OneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id serves as both the notification id and the PendingIntent request code, so the
        // noon and evening notices neither replace each other nor share one pending intent.
        showNoti(context, 12, "noti_noon");
    }

    /**
     * 发出通知, 点击打开游戏
     */
    protected void showNoti(Context context, int id, String textName) {
        String pkname = context.getPackageName();
        Resources res = context.getResources();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkname);
        // getIdentifier returns 0 for a name it cannot find, and getString(0) then throws
        // Resources.NotFoundException.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(res.getIdentifier("icon", "drawable", pkname))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(res.getString(res.getIdentifier(textName, "string", pkname)))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch, 0));
        // From API 26 a notification needs a channel; creating "daily" again on each call is
        // allowed and keeps the existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("daily", "daily",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("daily");
        }
        nm.notify(id, builder.build());
    }
}
