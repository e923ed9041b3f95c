/*
 * Parses one purchase's JSON in the constructor and exposes the fields it reads through getters.
 * The raw JSON and the signature are kept exactly as received, so they can be verified or
 * forwarded later.
 */
package com.melnoto.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔内购: Google Play 给出的购买数据 (JSON) 及其签名
 */
public class Purchase {

    String mSku;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here, which IabHelper turns into a parse error or a
        // failed refresh.
        JSONObject o = new JSONObject(mOriginalJson);
        // optString and optInt give an empty string or 0 for missing keys instead of throwing.
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
