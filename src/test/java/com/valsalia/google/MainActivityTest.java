/*
 * Runs MainActivity under Robolectric and checks the reminders, the text-input dialogs, the JNI
 * bridge calls and the purchase path. When asked, start registers a PlayBilling service for the
 * billing bind intent, then builds the activity, waits for the first inventory query and opens a
 * GameServer that sdkPay points at. Native calls are read from NativeGame.CALLS, and asynchronous
 * work is driven by idling the main looper through idleUntil. Purchase tests that need signatures
 * to verify call trustBilling to put in a helper keyed to billing's public key.
 */
package com.valsalia.google;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melnoto.basic.ApowoJNIHelper;
import com.melnoto.google.util.IabHelper;

import java.lang.reflect.Method;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.GameServer;
import standin.NativeGame;
import standin.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The only native call made at startup, in NativeGame's format: method name, then its
     * arguments in brackets.
     */
    static final String INIT = "nativeInitPlugins[com.valsalia.google]";

    MainActivity activity;
    PlayBilling billing;
    GameServer server;

    /** Starts the app as Android does, with or without the Play Store's billing service. */
    void start(boolean withBilling) throws Exception {
        // CALLS is static, so it has to be cleared for each test or calls from earlier tests would
        // show up.
        NativeGame.CALLS.clear();
        if (withBilling) {
            Application app = RuntimeEnvironment.getApplication();
            billing = new PlayBilling(app);
            // Both the package manager entry and the bind mapping are needed: IabHelper.startSetup
            // first checks queryIntentServices, which without the entry reports billing
            // unavailable, and only then binds.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "BillingService";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "BillingService"), billing);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without billing there is nothing to wait for; with it, this waits until one "Query
        // inventory finished." line has been logged under MainActivity.TAG.
        idleUntil(() -> !withBilling || logged("Query inventory finished.") == 1);
        server = new GameServer();
    }

    @After
    public void stop() {
        // ShadowLog.stream is static, so it is reset here to keep one test's stdout echo from
        // carrying over to the next.
        ShadowLog.stream = null;
        server.stop();
    }

    /** Runs the main looper (GL queue, dialogs, billing and HTTP callbacks) until done, 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls in real time because billing and HTTP work run on other threads: each idle runs
        // what they have posted to the main looper, and the 20 ms sleep gives them time to move
        // on.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static long logged(String message) {
        // Matches by prefix, so messages with extra detail after the text still count.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .filter(l -> l.msg.startsWith(message)).count();
    }

    /** The C++ game calling ApowoJNIHelper through JNI. */
    static void game(String name, Object... args) throws Exception {
        // Matches ApowoJNIHelper methods by name only and invokes every overload as a static call
        // with the given arguments; a name with no match does nothing.
        for (Method m : ApowoJNIHelper.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(null, args);
            }
        }
        // Idles once so that work the call posts, such as dialogs or GL-queue events, has run
        // before the test checks it.
        shadowOf(getMainLooper()).idle();
    }

    static boolean spinnerShown() {
        // Checks isShowing because the latest dialog stays recorded after it is dismissed.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void start() throws Exception {
        // Echoes logs to stdout for this test only; stop clears it again.
        ShadowLog.stream = System.out;
        start(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals("com.valsalia.google", ShadowLog.getLogsForTag("packagename").get(0).msg);
        // Two alarms, one for each reminder receiver, as the next test checks.
        assertEquals(2, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(List.of(INIT), NativeGame.CALLS);
    }

    @Test
    public void dailyRemindersPostNotificationsThatOpenTheGame() throws Exception {
        start(false);
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        List<String> seen = new ArrayList<>();
        // Records each alarm as hour:minute plus its target receiver, then fires it so that
        // receiver posts its notice; OneReceiver at noon reads "12:0 ..." because MINUTE is not
        // zero-padded.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Each alarm repeats daily.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            seen.add(at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + " "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
            shadowOf(am).fireAlarm(alarm);
            shadowOf(getMainLooper()).idle();
        }
        // Each posted notice must open MainActivity, so its text is paired with the activity the
        // content intent opens.
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            assertEquals("仙途", shadowOf(n).getContentTitle());
            seen.add(shadowOf(n).getContentText() + " "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        // Sorted because alarm and notification order is not fixed; digits sort before CJK
        // characters, which gives the expected order.
        seen.sort(null);
        assertEquals(List.of("12:0 com.melnoto.basic.OneReceiver", "18:0 com.melnoto.basic.TwoReceiver",
                "午时已到，快回来领取修炼奖励吧！ .MainActivity", "夜幕降临，仙友们都在等你一同修炼！ .MainActivity"), seen);
    }

    @Test
    public void roleNameDialogReturnsTheNameUnlessEmpty() throws Exception {
        start(false);
        // Two rounds: a seven-character name that must come back cut to its first six characters,
        // then an empty name that must not reach the game at all.
        for (String typed : new String[] { "一二三四五六七", "" }) {
            // The name passed in is the dialog's prefilled text.
            game("androidRoleName", "李逍遥");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("请取一个响亮的仙名", shadowOf(dialog).getTitle());
            assertEquals(activity.getIconId(), shadowOf(dialog).getIconId());
            EditText field = (EditText) shadowOf(dialog).getView();
            assertEquals("李逍遥", field.getText().toString());
            field.setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(List.of(INIT, "returnEditText[一二三四五六]"), NativeGame.CALLS);
    }

    @Test
    public void chatDialogReturnsAtMostMaxCharacters() throws Exception {
        start(false);
        // A limit of 4 cuts "hello" down to "hell".
        game("androidChat", 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请输入...", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText("hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(INIT, "returnEditText[hell]"), NativeGame.CALLS);
    }

    @Test
    public void bridgeCallsRunTheirNativeOnTheGLThreadAndSdkHooksAreQuiet() throws Exception {
        start(false);
        // Direct calls to these bridge methods must not reach the game until the GL queue runs;
        // after game() idles the looper below, all five arrive in order.
        ApowoJNIHelper._returnUidAndToken("uid", "token");
        ApowoJNIHelper._accountSwitch();
        ApowoJNIHelper._payResult(true);
        ApowoJNIHelper._saveRechargeData("trade", "pay");
        ApowoJNIHelper._nativeUnLoadPlugins();
        assertEquals(List.of(INIT), NativeGame.CALLS);
        game("sdkLogin");
        game("sdkLogout");
        // Cast to Object so the array is passed as one argument instead of being spread by
        // varargs.
        game("sdkTrack", (Object) new String[] { "level", "2" });
        game("sdkHideFloat", true);
        game("sdkExit");
        assertEquals(List.of(INIT, "returnUidAndToken[uid, token]", "accountSwitch[]",
                "payResult[true]", "saveRechargeData[trade, pay]", "nativeUnLoadPlugins[]"),
                NativeGame.CALLS);
        // None of the SDK hooks may open a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** sdkPay as the game calls it: {ordid, sku, price, server base url}. */
    void sdkPay(String ordid) throws Exception {
        game("sdkPay", (Object) new String[] { ordid, "gold_60", "6.00", server.url() });
    }

    void answerBuyScreen() throws Exception {
        Intent data = billing.buyScreenResult();
        // The request code must match RC_REQUEST, or the helper's handleActivityResult would not
        // accept the result.
        assertEquals(MainActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Answers RESULT_OK only when the reply holds purchase data and RESULT_CANCELED otherwise,
        // which IabHelper reports as code 1.
        shadowOf(activity).callOnActivityResult(MainActivity.RC_REQUEST,
                data.hasExtra("INAPP_PURCHASE_DATA") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Test
    public void buyCanceledQueriesTheInventoryAgain() throws Exception {
        start(true);
        sdkPay("ord1");
        assertTrue(spinnerShown());
        assertEquals("gold_60", billing.sku);
        // The developer payload the activity sends is JSON with the ordid, the price and the
        // notify URL under the server's base URL.
        assertEquals(new JSONObject().put("ordid", "ord1").put("price", "6.00")
                .put("url", server.url() + "/asset/googleinpay/notify").toString(), billing.payload);
        answerBuyScreen();
        // The cancel makes the activity query the inventory again, which logs the second finished
        // line, and the spinner then closes.
        idleUntil(() -> logged("Query inventory finished.") == 2);
        assertFalse(spinnerShown());
    }

    @Test
    public void purchaseCheckRefusesWhatTheEmptyKeyCannotVerify() throws Exception {
        start(true);
        // An issued ordid leaves only the signature check able to stop the notify; with the
        // activity's own helper, the purchase stays owned and the server receives nothing.
        sdkPay(server.issue("6.00"));
        billing.pay();
        answerBuyScreen();
        idleUntil(() -> logged("Query inventory finished.") == 2);
        assertTrue(billing.owned.containsKey("gold_60"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void withoutBillingServiceSdkPayDoesNothing() throws Exception {
        start(false);
        sdkPay("ord1");
        assertFalse(spinnerShown());
        // No buy screen is launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /** Tests begin behind the purchase check: a helper with the billing stand-in's public key. */
    void trustBilling() throws Exception {
        // Puts in a helper whose key matches billing's signatures, then idles so
        // onServiceConnected runs and mService is set before any buy.
        activity.mHelper = new IabHelper(activity, billing.publicKey());
        activity.mHelper.startSetup(result -> { });
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void paidPurchaseIsSettledByTheServerThenConsumed() throws Exception {
        start(true);
        trustBilling();
        String ordid = server.issue("6.00");
        sdkPay(ordid);
        billing.pay();
        // Read before the answer, since a settled purchase is consumed and removed from owned.
        String purchase = billing.owned.get("gold_60");
        Intent paid = billing.buyScreenResult();
        answerBuyScreen();
        idleUntil(() -> billing.owned.isEmpty() && !spinnerShown());
        // The notify carries the price as total_fee, the exact purchase JSON and its signature,
        // and trade_status 0.
        JSONObject notify = server.settled.get(ordid);
        assertEquals("6.00", notify.getString("total_fee"));
        assertEquals(purchase, notify.getString("json"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), notify.getString("sign"));
        assertEquals(0, notify.getInt("trade_status"));
    }

    @Test
    public void alreadyOwnedSkuIsConsumedThenBoughtAgain() throws Exception {
        start(true);
        trustBilling();
        // gold_60 is still owned from ord1, so buying it for ord2 must consume it first; the test
        // passes once billing receives a buy whose payload names ord2.
        sdkPay("ord1");
        billing.pay();
        sdkPay("ord2");
        idleUntil(() -> billing.payload.contains("ord2"));
    }

    @Test
    public void restorePostsEveryOwnedPurchaseAndConsumesEach() throws Exception {
        start(true);
        trustBilling();
        for (String price : new String[] { "6.00", "30.00" }) {
            // Both skus are bought directly through billing without the activity, each with a
            // server-issued ordid, so both are owned when the inventory query runs.
            billing.getBuyIntent(3, "com.valsalia.google", "gold_" + price, "inapp", new JSONObject()
                    .put("ordid", server.issue(price)).put("price", price)
                    .put("url", server.url() + "/asset/googleinpay/notify").toString());
            billing.pay();
        }
        // Runs the activity's own inventory listener, the path that settles and consumes every
        // owned purchase.
        activity.mHelper.queryInventoryAsync(activity.mGotInventoryListener);
        idleUntil(() -> logged("Consumption successful.") == 2);
        assertTrue(billing.owned.isEmpty());
        assertEquals(2, server.settled.size());
    }

    @Test
    public void refusedNotifyIsRetriedOnceMoreAtTheLastTry() throws Exception {
        start(true);
        trustBilling();
        // An unissued ordid makes the server refuse the notify. Starting from an mRequestCnt of 5,
        // the test expects exactly one more try, two notifies in total, with the purchase left
        // owned.
        sdkPay("unissued");
        activity.mRequestCnt = 5;
        billing.pay();
        answerBuyScreen();
        idleUntil(() -> logged("complete request error") == 2);
        assertEquals(2, server.received.size());
        assertTrue(billing.owned.containsKey("gold_60"));
    }
}
