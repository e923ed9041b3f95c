/*
 * Wraps the billing service's bound interface. startSetup binds and checks in-app support, and
 * after that launchPurchaseFlow, queryInventoryAsync and consumeAsync all go through the shared
 * mService. A purchase begins in launchPurchaseFlow, which remembers its request code and
 * listener, and ends when the activity passes its result to handleActivityResult. Purchase data
 * from a buy result or from a query is admitted only after verifyPurchase checks it against the
 * constructor's key. Setup and purchase listeners run on the connection or calling thread, while
 * query and consume results are posted to the main looper; dispose unbinds and drops any pending
 * purchase.
 */
package com.melnoto.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play 内购 (In-app Billing v3): 绑定计费服务, 查询已购商品, 购买, 消耗.
 * 每笔购买都用公钥 (base64 X.509) 验证签名 (SHA1withRSA), 验证不过的一律拒绝.
 * ...Async 在后台线程执行, 在主线程回调.
 */
public class IabHelper {

    /**
     * 0, 1 and 3 are compared with or reported for billing service replies; -1001 and -1003 are
     * raised by this helper itself, for exceptions and for failed signatures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    static final String TAG = "IabHelper";

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper at construction, so query and consume results reach their listeners
     * on the main thread whichever thread started them.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending purchase: mPurchaseListener is non-null only from a successful launch until its
     * result is handled, dispose runs, or the launch throws; mRequestCode matters only while that
     * listener is set.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than ctx itself, so the helper holds no reference
        // to the activity it was given.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // No service answers the bind intent, so unavailability is reported at once on the
        // caller's thread, nothing is bound and mService stays null.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // mService is set before the support check, so it is already usable when the
                // listener hears of success; a failed check still leaves it set.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Success requires the service to answer 0 for API version 3 and type "inapp";
                    // any other code reaches the listener as a failure.
                    result = new IabResult(mService.isBillingSupported(3,
                            mContext.getPackageName(), "inapp"), "Checking for in-app billing 3 support.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error while setting up in-app billing: " + e);
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then meet a null service, and their try blocks turn the
                // NullPointerException into IABHELPER_ERROR.
                mService = null;
            }
        };
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Unbinds only if setup got as far as creating the connection; clearing mPurchaseListener
        // makes any late activity result return false.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        try {
            // extraData becomes the purchase's developer payload, which Purchase later reads back
            // as developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
                    "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refused buy reports the service's own code and starts nothing, so no purchase is
            // left pending.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These must be stored before the buy screen starts, because handleActivityResult
            // matches the returning result against them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // The launch failed, for example because mService or BUY_INTENT was null, so no result
            // will come; the pending listener is dropped and the error is reported at once.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR,
                    "Failed to launch the purchase flow: " + e), null);
        }
    }

    /** @return 是否为购买流程的结果 (由本 helper 处理) */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when nothing is pending because no purchase
        // was launched, its result was already handled, or dispose ran.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a repeated result with the same code is ignored.
        mPurchaseListener = null;
        // Missing data means -1001; data without a RESPONSE_CODE extra counts as OK and leaves
        // resultCode to decide.
        int response = data == null ? IABHELPER_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        Purchase purchase = null;
        // Examples: RESULT_CANCELED gives 1 whatever the code; RESULT_OK with code 7 gives 7; any
        // other resultCode with code 0 gives -1001, so a failure never carries the success code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR
                    : response, "Purchase failed.");
        } else {
            // Reached only when data is non-null, since response 0 requires it; a missing extra is
            // null and fails inside verifyPurchase instead of throwing here.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A Purchase is built only after its signature checks out, so a success result
                // never comes with unverified data.
                if (verifyPurchase(purchaseData, dataSignature)) {
                    purchase = new Purchase(purchaseData, dataSignature);
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed.");
                }
            } catch (JSONException e) {
                // The data was signed but is not valid JSON, so Purchase's constructor threw.
                result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
            }
        }
        // Runs synchronously on the caller's thread, unlike the query and consume callbacks.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // A fresh Inventory for each call; on failure it still goes to the listener,
                // holding any verified purchases from pages read before the error.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Consumes by purchase token and reports the service's code as it is, where 0
                    // is success.
                    result = new IabResult(mService.consumePurchase(3, mContext.getPackageName(),
                            purchase.getToken()), "Consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error while consuming: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    IabResult queryPurchases(Inventory inv) throws Exception {
        String continueToken = null;
        // Pages through owned items: the first call passes a null token, each reply may carry a
        // continuation token, and the loop stops once that token is null or empty. Example: pages
        // of 3 and 2 items take two calls and add up to 5 purchases, less any that fail
        // verification.
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp",
                    continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A non-OK page returns early, and purchases added from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory.");
            }
            ArrayList<String> purchaseDataList = ownedItems
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems
                    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // The two lists are read in step by index. An entry that fails verification is
                // logged and skipped without failing the refresh, while malformed JSON throws and
                // fails the whole query.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED. Not adding item.");
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    boolean verifyPurchase(String signedData, String signature) {
        try {
            // Decodes the key on every call and verifies SHA1withRSA over the UTF-8 bytes of the
            // signed JSON against the base64-decoded signature. Any exception, such as a bad key,
            // null data or an undecodable signature, is logged and counts as a failed check, so
            // this method never throws.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
