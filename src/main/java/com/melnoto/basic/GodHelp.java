/*
 * Base game activity that turns bridge requests into Android dialogs or SDK hook calls. onCreate
 * passes its Handler and itself to ApowoJNIHelper.init, so each Message the bridge posts reaches
 * handleMessage, which dispatches on the MessageIndex code. The two text-input requests open an
 * AlertDialog with an EditText and send any non-empty text back through
 * ApowoJNIHelper._returnEditText. The SDK hooks do nothing here; subclasses override them, as
 * MainActivity does with sdkPay. onCreate also registers two repeating daily broadcast alarms, for
 * 12:00 and 18:00.
 */
package com.melnoto.basic;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Silences the lint warning about the anonymous Handler holding a reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class GodHelp extends Cocos2dxActivity {

    /**
     * Holds the field of the most recently opened input dialog; the OK handler reads it and then
     * clears it.
     */
    private EditText editText;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes without a case, such as WECHAT or ANDROIDDEVICEID, are ignored.
            switch (msg.what) {
            case MessageIndex.SDKLOGIN:
                sdkLogin();
                break;
            case MessageIndex.SDKPAY:
                sdkPay((String[]) msg.obj);
                break;
            case MessageIndex.SDK_TRACK:
                sdkTrack((String[]) msg.obj);
                break;
            case MessageIndex.INPUTROLENAME:
                inputRoleName((String) msg.obj);
                break;
            case MessageIndex.ANDROIDCHAT:
                androidChat(msg.arg1);
                break;
            case MessageIndex.SDK_HIDEFLOAT:
                // obj holds a Boolean boxed from the bridge's boolean argument; this cast unboxes
                // it for the hook.
                sdkHideFloat((Boolean) msg.obj);
                break;
            case MessageIndex.SDK_LOGOUT:
                sdkLogout();
                break;
            case MessageIndex.SDK_CHANGE_USER:
                sdkChangeUser();
                break;
            case MessageIndex.SDK_EXIT:
                sdkExit();
                break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkname = getPackageName();
        Log.i("packagename", pkname);

        createNoti();

        // Registers the handler and listener after super.onCreate, so that bridge calls made from
        // then on have a target.
        ApowoJNIHelper.init(mHandler, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // don't sleep
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // recover sleep mode
        getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void onDestory() {
        super.onDestroy();
    }

    public int getIconId() {
        // getIdentifier returns 0 if the package has no drawable named "icon".
        return getResources().getIdentifier(getIconName(), "drawable",
                getPackageName());
    }

    private String getIconName() {
        return "icon";
    }

    private void createNoti() {
        // 获得一个AlarmManager对象

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // 设定到某一个时刻

        calendar.set(Calendar.HOUR_OF_DAY, 12);

        calendar.set(Calendar.MINUTE, 00);

        calendar.set(Calendar.SECOND, 0);
        // Moves a time that has already passed to the next day; at 15:00 the first trigger is
        // tomorrow 12:00, at 09:00 it is today 12:00. Milliseconds are not reset, so they carry
        // over from the current time.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // 创建一个Intent对象

        Intent intent12 = new Intent(this, OneReceiver.class);
        // Each alarm uses its own receiver class and action, so the two PendingIntents stay
        // distinct even though both use request code 0, and each cancel call clears only its own
        // alarm.
        intent12.setAction("ALARM_ACTION");


        // 一个将在未来某个时刻执行的pending

        PendingIntent pi12 = PendingIntent.getBroadcast(this, 0, intent12, 0);

        // 取消pending

        am.cancel(pi12);
        // 准备启动pending

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi12);

        // Resets to the current time, because the noon calculation may already have added a day.
        calendar.setTimeInMillis(System.currentTimeMillis());

        // 设定到某一个时刻
        calendar.set(Calendar.HOUR_OF_DAY, 18);

        calendar.set(Calendar.MINUTE, 00);

        calendar.set(Calendar.SECOND, 0);
        // Same rule for 18:00: at 20:00 the first trigger is tomorrow 18:00.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // 创建一个Intent对象

        Intent intent18 = new Intent(this, TwoReceiver.class);
        // Its action differs from the noon alarm, so cancelling pi18 does not touch pi12.
        intent18.setAction("ALARM_ACTION_2");
        // 一个将在未来某个时刻执行的pending

        PendingIntent pi18 = PendingIntent.getBroadcast(this, 0, intent18, 0);

        // 取消pending

        am.cancel(pi18);

        // 准备启动pending

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi18);

    }

    /**
     * 输入角色名字
     */
    private void inputRoleName(String defaultName) {
        editText = new EditText(this);
        editText.setText(defaultName);
        // Caps names at 6 characters; the input-type flag asks the keyboard for capital letters.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        new AlertDialog.Builder(this).setTitle("请取一个响亮的仙名").setIcon(getIconId())
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Editable text = editText.getText();
                        // Clearing the field after the read means the next dialog starts from a
                        // new EditText.
                        editText = null;
                        // Empty input sends nothing back, the same as pressing cancel, so the
                        // native side gets a reply only for non-empty text.
                        if (text.length() != 0) {
                            String roleName = text.toString();
                            // Goes through the wrapper so that the native returnEditText runs on
                            // the GL thread.
                            ApowoJNIHelper._returnEditText(roleName);
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * 打开聊天界面
     */
    private void androidChat(int length) {
        editText = new EditText(this);
        // The length comes from the message's arg1; a length of 0 lets nothing be typed.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                length) });
        new AlertDialog.Builder(this).setTitle("请输入...").setIcon(null)
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Editable text = editText.getText();
                        editText = null;
                        if (text.length() != 0) {
                            String content = text.toString();
                            ApowoJNIHelper._returnEditText(content);
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Empty hooks: in this class the matching messages are received but nothing happens, unless a
     * subclass overrides them.
     */
    protected void sdkLogin() {

    }

    protected void sdkLogout() {

    }

    protected void sdkPay(String[] param) {

    }

    protected void sdkTrack(String[] strs) {

    }

    protected void sdkHideFloat(boolean hide) {

    }

    protected void sdkChangeUser() {

    }

    protected void sdkExit() {

    }
}
