/*
 * Adds Google Play in-app billing to the GodHelp activity. sdkPay stores the sku and a JSON
 * developer payload holding order id, price and notify URL, then launches the purchase through
 * mRequestHandler. A successful purchase goes to requestItem, which posts it to the game server;
 * only a reply whose errcode is "200" consumes the purchase, and other replies are retried a
 * limited number of times. A failed purchase triggers an inventory query that consumes any owned
 * copy of the sku and launches the purchase again. At startup, the inventory query sends every
 * owned purchase to the server.
 */
package com.valsalia.google;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.melnoto.basic.ApowoJNIHelper;
import com.melnoto.basic.GodHelp;
import com.melnoto.google.util.IabHelper;
import com.melnoto.google.util.IabResult;
import com.melnoto.google.util.Inventory;
import com.melnoto.google.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends GodHelp {

    static {
        // Runs when the class loads, so the native library is in place before any native method of
        // ApowoJNIHelper is called.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    // Debug tag, for logging
    static final String TAG = "GoogleGod";

    // The helper object
    IabHelper mHelper;
    /**
     * Set to result.isFailure() after each purchase attempt; true means the sku should be consumed
     * and bought again.
     */
    boolean mNeedBuy = false;
    ProgressDialog mWaitProgress = null;

    /**
     * Default sku, replaced by param[1] on each sdkPay.
     */
    String mSku = "angelbuyitem_2";
    /**
     * JSON payload built by sdkPay; it is attached to the purchase and read back in requestItem.
     */
    String mDeveloperInfo = "";
    Purchase mPurchase;

    /**
     * Number of server retries for the current purchase; sdkPay resets it to 0.
     */
    int mRequestCnt = 0;

    /**
     * Created on the thread that builds the activity. what 0 resends mPurchase to the server; what
     * 1 launches the purchase flow with the current mSku and mDeveloperInfo.
     */
    private Handler mRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                requestItem(mPurchase);
                break;
            case 1:
                mHelper.launchPurchaseFlow(MainActivity.this, mSku, RC_REQUEST,
                        mPurchaseFinishedListener, mDeveloperInfo);
                break;
            default:
                break;
            }
        }
    };
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            if (mNeedBuy) {
                // Only the current sku is consumed; other owned purchases are left alone on this
                // path.
                Purchase purchase = inventory.getPurchase(mSku);
                if (purchase != null) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            } else {
                // Startup path: each owned purchase is reported, and each requestItem call
                // overwrites mPurchase, so a later retry resends the last one.
                List<Purchase> purchases = inventory.getAllPurchases();
                for (Purchase pur : purchases) {
                    requestItem(pur);
                }
            }

            // The spinner is hidden even when the consume step has only just been queued.
            setWaitScreen(false);

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // On failure, the inventory query checks whether the sku is owned; if it is, the
            // consume callback launches the purchase again.
            mNeedBuy = result.isFailure();

            if (mNeedBuy) {
                mHelper.queryInventoryAsync(mGotInventoryListener);
                setWaitScreen(false);
            } else {
                // On success, the purchase is reported to the server first and consumed only after
                // the server confirms it.
                requestItem(purchase);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            if (mHelper != null) {
                if (result.isSuccess()) {
                    // successfully consumed; relaunch the pending purchase if needed
                    Log.d(TAG, "Consumption successful. Provisioning.");
                    // Launches the purchase again only when this consume followed a failed buy;
                    // consumes confirmed by the server leave mNeedBuy false.
                    if (mNeedBuy) {
                        Message msg = mRequestHandler.obtainMessage();
                        msg.what = 1;
                        msg.sendToTarget();
                    }
                } else {
                    complain("Error while consuming: " + result);
                }
                setWaitScreen(false);
                Log.d(TAG, "End consumption flow.");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queued on the GL thread; it relies on the listener that GodHelp.onCreate has just
        // registered through init.
        ApowoJNIHelper._nativeInitPlugins(getPackageName());
        String base64EncodedPublicKey = "";

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup leaves mHelper null, which turns sdkPay and every billing
                // listener into a no-op.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    // Delete IBHelper
                    mHelper = null;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }
                // IAB is fully set up. Now, let's get an inventory of stuff
                // we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to
                // in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Sets mHelper to null after disposing it, so listeners that run later see null and
            // return early.
            mHelper.dispose();
            mHelper = null;
        }
    }

    /** param: ordid, sku, price, server base url */
    @Override
    protected void sdkPay(String[] param) {
        // Pay requests are ignored while billing is not set up.
        if (mHelper != null) {
            setWaitScreen(true);
            Log.d(TAG, "Launching purchase flow for gas.");
            mRequestCnt = 0;
            mSku = param[1];
            // A base of "B" gives "B/asset/googleinpay/notify"; the notify URL is stored in the
            // payload, and requestItem posts to it.
            String url = param[3] + "/asset/googleinpay/notify";
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("ordid", param[0]);
                jObj.put("price", param[2]);
                jObj.put("url", url);

            } catch (JSONException e) {
                e.printStackTrace();
                // If the payload cannot be built, the method returns with the wait spinner still
                // showing.
                return;
            }
            // This string comes back through getDeveloperPayload, which is how requestItem finds
            // the order id, price and URL.
            mDeveloperInfo = jObj.toString();
            Log.d(TAG, "totol string :" + mDeveloperInfo);
            
            // The launch runs later from mRequestHandler's queue instead of being called directly
            // here.
            Message msg = mRequestHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    void setWaitScreen(boolean set) {
        if (set) {
            // Repeated calls with true keep a single dialog; with false, the dialog is dismissed
            // and the field is cleared so the next call can create a new one.
            if (mWaitProgress == null) {
                mWaitProgress = new ProgressDialog(this);
                mWaitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mWaitProgress.setMessage("wait for connecting....");
                mWaitProgress.show();
            }
        } else {
            Log.d(TAG, "set wait false !");
            if (mWaitProgress != null) {
                Log.d(TAG, "wait exit !");
                mWaitProgress.dismiss();
                mWaitProgress = null;
            }
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        // Logs the error and also shows it to the user in a dialog.
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    // retry the server notification a limited number of times
    void reRequestItem() {
        Log.d(TAG, "complete request error");
        // The counter starts at 0 and goes up before each retry, so a purchase gets 6 retries, 7
        // posts in all, before this returns.
        if (mRequestCnt > 5) {
            return;
        }
        mRequestCnt++;
        try {
            // Waits 5 seconds on the calling thread before queueing the retry.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Message msg = mRequestHandler.obtainMessage();
        msg.what = 0;
        // Code 0 resends mPurchase, which is the purchase given to the most recent requestItem
        // call.
        msg.sendToTarget();
    }

    void requestItem(Purchase pur) {
        // Stored so that reRequestItem can resend the same purchase.
        mPurchase = pur;
        final AsyncHttpClient client = new AsyncHttpClient();
        JSONObject postData = new JSONObject();
        try {

            // If the payload is not the JSON built by sdkPay, or a key is missing, a JSONException
            // ends the method: nothing is posted and nothing is retried.
            JSONObject jDeveloperInfo = new JSONObject(
                    pur.getDeveloperPayload());

            postData.put("json", pur.getOriginalJson());
            postData.put("ordid", jDeveloperInfo.getString("ordid"));
            postData.put("total_fee", jDeveloperInfo.getString("price"));

            // Sends the purchase state as the integer that Purchase reports.
            postData.put("trade_status", pur.getPurchaseState());
            postData.put("sign", pur.getSignature());

            String url = jDeveloperInfo.getString("url");

            ByteArrayEntity entity = new ByteArrayEntity(
                    postData.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type",
                    "application/json"));

            Log.d(TAG, "#" + entity.toString());

            client.post(this, url, entity, "application/json",
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "-#" + response.toString());

                            try {
                                // Only the string "200" counts as success; a missing errcode
                                // throws, is caught below, and leads to a retry.
                                if (response.getString("errcode").equals("200")) {
                                    // Consumes only after the server confirms; mNeedBuy is false
                                    // on this path, so the consume does not start a new purchase.
                                    mHelper.consumeAsync(pur,
                                            mConsumeFinishedListener);
                                    return;
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            reRequestItem();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            Log.e(TAG, "Error to request item");
                            // HTTP or network failures use the same limited retry as a reply
                            // without errcode "200".
                            reRequestItem();
                        }

                    });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
