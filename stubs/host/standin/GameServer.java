// Stand-in for the game server's notify endpoint (POST /asset/googleinpay/notify) on 127.0.0.1.
// Like the game server, it settles only the orders it issued: a notify with an issued ordid, the
// matching total_fee and not yet settled gets {"errcode":"200"}; any other gets "400".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    private final HttpServer mServer;
    private final Map<String, String> mIssued = new ConcurrentHashMap<>();
    /** Every notify received, and the settled ones by ordid. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> settled = new ConcurrentHashMap<>();

    public GameServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/asset/googleinpay/notify", this::notify);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Issues an order of the given price; returns its ordid. */
    public String issue(String price) {
        String ordid = "ord" + (mIssued.size() + 1);
        mIssued.put(ordid, price);
        return ordid;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void notify(HttpExchange exchange) throws IOException {
        String errcode = "400";
        try {
            JSONObject notify = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(notify);
            String ordid = notify.getString("ordid");
            if ("POST".equals(exchange.getRequestMethod())
                    && notify.getString("total_fee").equals(mIssued.get(ordid))
                    && settled.putIfAbsent(ordid, notify) == null) {
                errcode = "200";
            }
        } catch (JSONException e) {
            errcode = "500";
        }
        byte[] body = ("{\"errcode\":\"" + errcode + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
