// Stand-in for the SDK's own server (the sign-in and payment backend that GameConfig's hosts name,
// the IM token server and the button-link service): a plain HTTP server on 127.0.0.1 that answers each
// path the app calls with the fields the app reads, keeping accounts, uids, bound phones and orders in memory.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalbezo.gp.utils.AesCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Runs an HTTP server on a loopback port that the system picks; it starts in the constructor, so
 * baseUrl() gives a usable address as soon as the object exists, and stop() ends it. Each
 * request's query string and form body are merged into one map, with body values winning on a
 * repeated key. The path and that map are logged in calls and lastParams, and answer() picks a
 * JSON reply by path; an unknown path or a JSONException gives a 404 "not found". Accounts, device
 * and social ids, phones, SMS codes, orders and payments live in the maps above and are changed by
 * requests under the object's lock, and one counter hands out uids to both registered accounts and
 * device or social sign-ins. stapiurl.php points all three hosts back at this same server, so the
 * app's later calls come here too.
 */
public class SdkServer {

    static class Account {
        String username, password, email, uid;
    }

    private final HttpServer server;
    private final Random random = new Random();
    private int nextUid = 10001;
    private int nextOrder = 1;

    public final Map<String, Account> accounts = new HashMap<>();      // username -> account
    public final Map<String, String> deviceUids = new HashMap<>();      // device payload / social id -> uid
    public final Map<String, String> boundPhones = new HashMap<>();     // uid -> area + phone
    public final Map<String, String> smsCodes = new HashMap<>();        // token -> code
    public final Map<String, JSONObject> orders = new HashMap<>();      // ey_order_id -> order
    public final Set<String> creditedGoogleOrders = new HashSet<>();
    public final Map<String, List<JSONObject>> payments = new HashMap<>(); // uid -> credited payments
    public final Set<String> blacklist = new HashSet<>();               // locked user ids
    public final Set<String> giftsSent = new HashSet<>();               // gift page + uid
    /** Flags handed out by upgrade.php and activeinfo.php; "Wiki", when set, is getButtonLink.php's guide link (null: left out). */
    public final Map<String, String> flags = new HashMap<>();
    /** Google Play public key handed out by googlekey.php (none: the app keeps its configured key). */
    public String googleKey;
    public String lastSmsCode;
    public final List<String> calls = new ArrayList<>();
    public final Map<String, Map<String, String>> lastParams = new HashMap<>();

    public SdkServer() throws IOException {
        flags.put("isShowFloat", "1");
        flags.put("isShowBBS", "0");
        flags.put("isShowContact", "1");
        flags.put("isLoginBtn", "1");
        flags.put("switch", "0");
        flags.put("isUpdate", "0");
        flags.put("uprDesc", "A new version is available");
        flags.put("Share", "1");
        flags.put("Invite", "0");
        flags.put("Like", "0");
        flags.put("cnpaymentflag", "0");
        flags.put("rateflag", "1");
        flags.put("paymentflag", "1");
        flags.put("fbflag", "1");
        flags.put("localc", "1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized boolean wasCalled(String path) {
        return calls.contains(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(read(exchange.getRequestBody())));
        String answer;
        synchronized (this) {
            calls.add(path);
            lastParams.put(path, params);
            try {
                answer = answer(path, params);
            } catch (JSONException e) {
                answer = null;
            }
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String path, Map<String, String> p) throws JSONException {
        JSONObject jo = new JSONObject();
        switch (path) {
            case "":
            case "wiki":
                return "ok";
            case "stapiurl.php":
                return jo.put("status", "1").put("url1", baseUrl()).put("url2", baseUrl()).put("url3", baseUrl()).toString();
            case "googlekey.php":
                return googleKey == null ? jo.put("Status", "0").toString()
                        : jo.put("Status", "1").put("googlekey", googleKey).toString();
            case "upgrade.php":
                jo.put("Status", "1").put("urlBuildid", p.get("currentbuildid"));
                for (String key : new String[]{"switch", "isUpdate", "uprDesc", "isShowFloat", "isShowContact", "isLoginBtn", "isShowBBS"}) {
                    jo.put(key, flags.get(key));
                }
                return jo.toString();
            case "activeinfo.php":
                jo.put("Status", "1");
                for (String key : new String[]{"Share", "Invite", "Like", "cnpaymentflag", "rateflag", "paymentflag", "isShowBBS", "fbflag"}) {
                    jo.put(key, flags.get(key));
                }
                return jo.toString();
            case "getlocalcurrency.php":
                return jo.put("Status", "1").put("Code", flags.get("localc")).toString();
            case "reg.php":
                return register(p.get("Username"), p.get("Password"), p.get("Email"));
            case "authorize.php": {
                Account account = accounts.get(p.get("Username"));
                if (account == null) {
                    return jo.put("Status", "0").put("Code", "101").toString();
                }
                if (!encrypt(account.password).equals(p.get("Password"))) {
                    return jo.put("Status", "0").put("Code", "103").toString();
                }
                return jo.put("Status", "1").put("Code", "100").put("Uid", account.uid).toString();
            }
            case "v2/slg/sign_in_device.php": {
                String payload = p.get("payload");
                if (payload == null || payload.isEmpty()) {
                    return jo.put("status", "0").put("code", "101").put("message", "device not recognised").toString();
                }
                boolean isNew = !deviceUids.containsKey(payload);
                String uid = socialUid(payload);
                JSONObject data = new JSONObject().put("user_id", uid).put("is_new_user", isNew ? "1" : "0")
                        .put("twitter_is_bound", "0").put("line_is_bound", "0").put("eyou_is_bound", "0")
                        .put("email_is_bound", "0").put("phone_is_bound", boundPhones.containsKey(uid) ? "1" : "0");
                return jo.put("status", "1").put("code", "100").put("message", "ok").put("data", data.toString()).toString();
            }
            case "googlelogin.php": {
                boolean isNew = !deviceUids.containsKey("google:" + p.get("userid"));
                return jo.put("Status", "1").put("isnew", isNew ? "1" : "0").put("Sdkuid", socialUid("google:" + p.get("userid"))).toString();
            }
            case "twitterlogin.php": {
                boolean isNew = !deviceUids.containsKey("twitter:" + p.get("userID"));
                return jo.put("Status", "1").put("Is_new", isNew ? "1" : "0").put("Sdkuid", socialUid("twitter:" + p.get("userID"))).toString();
            }
            case "checkfacebook.php": {
                if (p.get("fbtoken") == null || p.get("fbtoken").isEmpty()) {
                    return jo.put("Status", "0").toString();
                }
                boolean isNew = !deviceUids.containsKey("facebook:" + p.get("userid"));
                return jo.put("Status", "1").put("Is_new", isNew ? "1" : "0").put("Sdkuid", socialUid("facebook:" + p.get("userid"))).toString();
            }
            case "me/ids_for_business":
                return jo.put("data", new JSONArray()).toString();
            case "storefacebook.php":
            case "pushHdInfo.php":
                return jo.put("Status", "1").toString();
            case "getmypwd.php": {
                Account account = accounts.get(p.get("username"));
                if (account == null || !account.email.equals(p.get("email"))) {
                    return jo.put("Status", "0").put("Code", "101").toString();
                }
                return jo.put("Status", "1").put("Code", "100").toString();
            }
            case "binduser.php": {
                if (accounts.containsKey(p.get("Username"))) {
                    return jo.put("Status", "0").put("Code", "401").toString();
                }
                Account account = newAccount(p.get("Username"), p.get("Password"), p.get("email"), p.get("Userid"));
                accounts.put(account.username, account);
                return jo.put("Status", "1").put("Code", "100").toString();
            }
            case "checkbindphone.php":
                return boundPhones.containsKey(p.get("uid")) ? jo.put("status", "1").put("code", "100").toString()
                        : jo.put("status", "0").put("code", "109").toString();
            case "getPhonecode.php": {
                if (p.get("phone") == null || p.get("phone").isEmpty()) {
                    return jo.put("Status", "0").put("Code", "101").put("info", "phone number required").toString();
                }
                String token = "t" + random.nextInt(1000000);
                lastSmsCode = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(token, p.get("area") + p.get("phone") + "/" + lastSmsCode);
                return jo.put("Status", "1").put("Code", "100").put("token", token).toString();
            }
            case "bindphone.php": {
                String sent = smsCodes.get(p.get("token"));
                if (sent == null || !sent.equals(p.get("area") + p.get("phone") + "/" + p.get("code"))) {
                    return jo.put("Status", "0").put("Code", "102").put("info", "wrong verification code").toString();
                }
                boundPhones.put(p.get("uid"), p.get("area") + p.get("phone"));
                return jo.put("Status", "1").put("Code", "100").toString();
            }
            case "editpwd.php": {
                String sent = smsCodes.get(p.get("token"));
                String phone = p.get("area") + p.get("phone");
                if (sent == null || !sent.equals(phone + "/" + p.get("code")) || !phone.equals(boundPhones.get(p.get("uid")))) {
                    return jo.put("Status", "0").put("Code", "102").put("info", "wrong verification code").toString();
                }
                Account account = byUid(p.get("uid"));
                if (account == null || !account.password.equals(p.get("old_pwd"))) {
                    return jo.put("Status", "0").put("Code", "103").put("info", "wrong password").toString();
                }
                account.password = p.get("new_pwd");
                return jo.put("Status", "1").put("Code", "100").put("uid", account.uid).toString();
            }
            case "paybl":
                return jo.put("Status", "1").put("Islock", blacklist.contains(p.get("userid")) ? "1" : "0").toString();
            case "v2/payment/google_order.php": {
                if (blacklist.contains(p.get("user_id"))) {
                    return jo.put("status", "0").put("code", "466").put("message", "account locked").toString();
                }
                String orderId = "EY" + (nextOrder++);
                JSONObject order = new JSONObject().put("ey_order_id", orderId).put("cp_order_id", p.get("cp_order_id"))
                        .put("sku", p.get("sku")).put("amount", p.get("amount")).put("user_id", p.get("user_id"));
                orders.put(orderId, order);
                return jo.put("status", "1").put("code", "100").put("message", "ok").put("data", order.toString()).toString();
            }
            case "v2/payment/google_callback.php":
                return googleCallback(parse(p.get("order_info")), jo);
            case "fbshare.php":
            case "fblike.php":
            case "fbinvite.php":
                return giftsSent.add(path + ":" + p.get("uid")) ? jo.put("Status", "1").toString()
                        : jo.put("Status", "0").put("Code", "409").toString();
            case "getuserpaydata.php": {
                JSONArray data = new JSONArray();
                List<JSONObject> list = payments.get(p.get("userid"));
                if (list != null) {
                    for (JSONObject payment : list) {
                        data.put(payment);
                    }
                }
                return jo.put("Status", "1").put("Userid", p.get("userid")).put("Data", data).toString();
            }
            case "getToken":
                if (p.get("userid") == null || p.get("userid").isEmpty()) {
                    return jo.put("status", "0").put("code", "101").toString();
                }
                return jo.put("status", "1").put("code", "100").put("token", "im" + p.get("userid") + "-" + random.nextInt(100000)).toString();
            case "getButtonLink.php":
                return jo.put("Twitter", "zalbezo").put("Wiki", flags.containsKey("Wiki") ? flags.get("Wiki") : baseUrl() + "wiki").toString();
            default:
                return null;
        }
    }

    private String register(String username, String password, String email) throws JSONException {
        JSONObject jo = new JSONObject();
        if (username == null || username.length() < 4) {
            return jo.put("Status", "0").put("Code", "101").toString();
        }
        if (password == null || password.length() < 6) {
            return jo.put("Status", "0").put("Code", "103").toString();
        }
        if (accounts.containsKey(username)) {
            return jo.put("Status", "0").put("Code", "401").toString();
        }
        Account account = newAccount(username, password, email, String.valueOf(nextUid++));
        accounts.put(username, account);
        return jo.put("Status", "1").put("Code", "100").put("Uid", account.uid).toString();
    }

    private String googleCallback(Map<String, String> info, JSONObject jo) throws JSONException {
        JSONObject order = orders.get(info.get("ey_order_id"));
        if (order == null) {
            return jo.put("status", "0").put("code", "404").put("message", "order not found").toString();
        }
        if (blacklist.contains(info.get("Lnid"))) {
            return jo.put("status", "0").put("code", "466").put("message", "account locked").toString();
        }
        if (!creditedGoogleOrders.add(info.get("Gorid"))) {
            return jo.put("status", "0").put("code", "409").put("message", "order already credited").toString();
        }
        List<JSONObject> list = payments.get(info.get("Lnid"));
        if (list == null) {
            list = new ArrayList<>();
            payments.put(info.get("Lnid"), list);
        }
        list.add(new JSONObject().put("amount", info.get("Amount")).put("channel", "googlePay"));
        return jo.put("status", "1").put("code", "100").put("message", "ok").toString();
    }

    private Account newAccount(String username, String password, String email, String uid) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.email = email == null ? "" : email;
        account.uid = uid;
        return account;
    }

    private Account byUid(String uid) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private String socialUid(String key) {
        String uid = deviceUids.get(key);
        if (uid == null) {
            uid = String.valueOf(nextUid++);
            deviceUids.put(key, uid);
        }
        return uid;
    }

    private static String encrypt(String text) {
        try {
            return new AesCipher().encrypt(text);
        } catch (Exception e) {
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (Exception e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
