/*
 * Pairs a response code with a message; only 0 counts as success, so every other code, negative
 * ones included, is a failure.
 */
package com.melnoto.google.util;

/**
 * 内购操作的结果: 计费服务的返回码 (0 成功) 或 IabHelper 自己的错误码 (负数) 及说明
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Appends the code, so new IabResult(3, "x") prints as "IabResult: x (response: 3)".
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
