// Stand-in for the game's native library cocos2dcpp (Cocos2d-x engine and C++ game) on the
// Robolectric host: takes ApowoJNIHelper's natives and records each call, in order.
package standin;

import com.melnoto.basic.ApowoJNIHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApowoJNIHelper.class, isInAndroidSdk = false)
public class NativeGame {

    /** What reached the game: "name[arguments]". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private static void record(String name, Object... args) {
        CALLS.add(name + Arrays.toString(args));
    }

    @Implementation
    protected static void nativeInitPlugins(String pkname) {
        record("nativeInitPlugins", pkname);
    }

    @Implementation
    protected static void nativeUnLoadPlugins() {
        record("nativeUnLoadPlugins");
    }

    @Implementation
    protected static void accountSwitch() {
        record("accountSwitch");
    }

    @Implementation
    protected static void payResult(boolean rlt) {
        record("payResult", rlt);
    }

    @Implementation
    protected static void returnUidAndToken(String pUid, String pToken) {
        record("returnUidAndToken", pUid, pToken);
    }

    @Implementation
    protected static void returnEditText(String content) {
        record("returnEditText", content);
    }

    @Implementation
    protected static void saveRechargeData(String pTradeId, String pPayId) {
        record("saveRechargeData", pTradeId, pPayId);
    }
}
