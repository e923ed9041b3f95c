// Stand-in for Google Play's in-app billing service (version 3) on the Robolectric host. It keeps
// what is owned per sku and answers unpaid: the buy screen comes back canceled unless the test's
// own pay() pays it. Purchases are signed (SHA1withRSA) with its own RSA key; publicKey() gives
// out the public half.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBilling extends IInAppBillingService.Stub {

    private final Context mContext;
    private final KeyPair mKeys;
    /** Owned purchases: sku to purchase JSON. */
    public final Map<String, String> owned = new LinkedHashMap<>();
    /** The sku and payload of the last buy screen. */
    public String sku;
    public String payload;
    private String mPaid;
    private final Map<String, String> mTokens = new LinkedHashMap<>();

    public PlayBilling(Context context) throws Exception {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    public String publicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The test's own call: pays the open buy screen; the purchase is then owned. */
    public synchronized void pay() throws Exception {
        String token = "token-" + System.nanoTime();
        mPaid = new JSONObject().put("orderId", "GPA." + System.nanoTime())
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token)
                .toString();
        owned.put(sku, mPaid);
        mTokens.put(token, sku);
    }

    /** What the buy screen hands back. */
    public synchronized Intent buyScreenResult() throws Exception {
        Intent data = new Intent().putExtra("RESPONSE_CODE", mPaid == null ? 1 : 0);
        if (mPaid != null) {
            data.putExtra("INAPP_PURCHASE_DATA", mPaid).putExtra("INAPP_DATA_SIGNATURE", sign(mPaid));
        }
        return data;
    }

    private String sign(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Only "inapp" at version 3 is answered as supported here, while Play also supports "subs".
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        this.sku = sku;
        payload = developerPayload;
        mPaid = null;
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Unlike Play's service, this stub ignores type and continuationToken, returns every owned
     * purchase in one page, and puts no INAPP_PURCHASE_ITEM_LIST of skus in the bundle.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String json : data) {
                signatures.add(sign(json));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
        String sku = mTokens.remove(token);
        if (sku == null) {
            return 8;
        }
        owned.remove(sku);
        return 0;
    }
}
