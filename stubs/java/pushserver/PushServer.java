/* Stand-in for the app's alarm, cloud-account and update server, which is out of reach here. The app
 * finds it on port 9999 under the host names in PushPrefs.getServerUrl, ServerUrlResolver and
 * DeviceManager (the test hosts file maps them to 127.0.0.1). An HTTP server on 127.0.0.1:9999 with
 * in-memory state, answering the endpoints and fields that the app's request classes send and parse:
 *   /ServiceInter/UserRegister, Subscribe, GetSubscribe, GetAlarmDetail, SubCancel (key "errorcode"),
 *   /Users/UserEnroll, UserLogin, DeviceCl and /UserInfo/xunshian/RetrieveUserInfo (key "errorCode"),
 *   /Update/GetVersion and the APK it names, /Update/app.apk.
 * Tests and the start driver start it (start() gives a fresh server with empty state); the app never
 * does. What the server would learn from elsewhere enters through its own calls: addAlarm (a device's
 * alarm report), addAccountDevice (a device added to an account by another client) and
 * setLatestVersion (a published release). */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer implements HttpHandler {
    public static final int PORT = 9999;
    private static PushServer running;

    private final HttpServer server;
    // push users: push channel id (puid) -> uid, and each uid's subscriptions: devid -> channel -> type mask
    private final Map<String, Integer> uidByPuid = new HashMap<String, Integer>();
    private final Map<Integer, Map<String, Map<Integer, Integer>>> subscriptions = new HashMap<Integer, Map<String, Map<Integer, Integer>>>();
    private final List<long[]> alarms = new ArrayList<long[]>();       // uid, type, channel, time
    private final List<String> alarmDevices = new ArrayList<String>(); // device id of each alarm
    private final Map<String, List<String>> phoneDevices = new HashMap<String, List<String>>();
    // accounts: name -> {password, e-mail, userID}, and each userID's devices
    private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
    private final Map<Integer, List<JSONObject>> accountDevices = new HashMap<Integer, List<JSONObject>>();
    private int latestVersion = -1;
    private String releaseNotes;

    private PushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a fresh server (stopping one that runs) and returns it. */
    public static synchronized PushServer start() throws IOException {
        stop();
        running = new PushServer();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** A device's alarm report: the alarm enters the history of the push user uid. */
    public synchronized void addAlarm(int uid, String deviceId, int type, int channel, long time) {
        alarms.add(new long[] {uid, type, channel, time});
        alarmDevices.add(deviceId);
    }

    /** Creates an account; returns its userID, or -1 when the name is taken. */
    public synchronized int addAccount(String userName, String passWord, String eMail) {
        if (accounts.containsKey(userName)) {
            return -1;
        }
        int userId = accounts.size() + 1;
        accounts.put(userName, new String[] {passWord, eMail, Integer.toString(userId)});
        accountDevices.put(userId, new ArrayList<JSONObject>());
        return userId;
    }

    /** A device added to the account by another client, in the fields UserLogin returns. */
    public synchronized void addAccountDevice(String userName, String deviceId, String deviceName, String deviceIP,
            int devicePort, int deviceChannel, String deviceUserName, String devicePassWord) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("deviceID", deviceId);
        device.put("deviceName", deviceName);
        device.put("deviceIP", deviceIP);
        device.put("devicePort", devicePort);
        device.put("deviceChannel", deviceChannel);
        device.put("deviceUserName", deviceUserName);
        device.put("devicePassWord", devicePassWord);
        accountDevices.get(Integer.parseInt(accounts.get(userName)[2])).add(device);
    }

    /** Publishes a release: GetVersion names it and /Update/app.apk serves it. */
    public synchronized void setLatestVersion(int versionCode, String notes) {
        latestVersion = versionCode;
        releaseNotes = notes;
    }

    /** The uid registered for a push channel id, or null. */
    public synchronized Integer uidOf(String puid) {
        return uidByPuid.get(puid);
    }

    /** The device serial keys the phone last reported with SubCancel, or null. */
    public synchronized List<String> phoneDevices(String imei) {
        return phoneDevices.get(imei);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            synchronized (this) {
                if (path.equals("/Update/app.apk")) {
                    body = latestVersion < 0 ? null : ("APK of version " + latestVersion).getBytes("UTF-8");
                    type = "application/vnd.android.package-archive";
                } else {
                    JSONObject answer = answer(path, query, exchange.getRequestHeaders().getFirst("Host"));
                    body = answer == null ? null : answer.toString().getBytes("UTF-8");
                }
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private JSONObject answer(String path, Map<String, String> q, String host) throws JSONException {
        JSONObject r = new JSONObject();
        if (path.equals("/ServiceInter/UserRegister")) {
            String puid = q.get("puid");
            if (puid == null || puid.isEmpty()) {
                return result(r, "errorcode", 2, "no push id");
            }
            Integer uid = uidByPuid.get(puid);
            if (uid == null) {
                uid = uidByPuid.size() + 1;
                uidByPuid.put(puid, uid);
                subscriptions.put(uid, new HashMap<String, Map<Integer, Integer>>());
            }
            return result(r, "errorcode", 0, "ok").put("uid", uid.intValue());
        } else if (path.equals("/ServiceInter/Subscribe")) {
            Map<String, Map<Integer, Integer>> devices = subscriptions.get(parseInt(q.get("uid")));
            if (devices == null) {
                return result(r, "errorcode", 1, "user not registered");
            }
            JSONArray asked = new JSONObject(q.get("subscribes")).getJSONArray("subscribes");
            JSONArray results = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject s = asked.getJSONObject(i);
                Map<Integer, Integer> channels = devices.get(s.getString("devid"));
                if (channels == null) {
                    channels = new HashMap<Integer, Integer>();
                    devices.put(s.getString("devid"), channels);
                }
                for (int channel : channels(s.getLong("channelmask"))) {
                    channels.put(channel, s.getInt("typemask"));
                }
                results.put(result(new JSONObject().put("devid", s.getString("devid")), "errorcode", 0, "ok"));
            }
            return result(r, "errorcode", 0, "ok").put("results", results);
        } else if (path.equals("/ServiceInter/GetSubscribe")) {
            Map<String, Map<Integer, Integer>> devices = subscriptions.get(parseInt(q.get("uid")));
            JSONArray asked = new JSONObject(q.get("getSubs")).getJSONArray("getSubs");
            JSONArray subscribes = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject s = asked.getJSONObject(i);
                JSONObject entry = new JSONObject().put("devid", s.getString("devid"));
                if (devices == null) {
                    subscribes.put(result(entry, "errorcode", 1, "user not registered"));
                    continue;
                }
                Map<Integer, Integer> channels = devices.get(s.getString("devid"));
                JSONArray subscribe = new JSONArray();
                for (int channel : channels(s.getLong("channelmask"))) {
                    Integer mask = channels == null ? null : channels.get(channel);
                    subscribe.put(new JSONObject().put("channel", channel).put("typemask", mask == null ? 0 : mask));
                }
                subscribes.put(result(entry, "errorcode", 0, "ok").put("subscribe", subscribe));
            }
            return (devices == null ? result(r, "errorcode", 1, "user not registered") : result(r, "errorcode", 0, "ok"))
                    .put("subscribes", subscribes);
        } else if (path.equals("/ServiceInter/GetAlarmDetail")) {
            int uid = parseInt(q.get("uid"));
            if (!subscriptions.containsKey(uid)) {
                return result(r, "errorcode", 1, "user not registered");
            }
            long start = Long.parseLong(q.get("startTime"));
            long end = Long.parseLong(q.get("endTime"));
            int max = Integer.parseInt(q.get("getNum"));
            List<Integer> found = new ArrayList<Integer>();
            for (int i = 0; i < alarms.size(); i++) {
                long[] a = alarms.get(i);
                if (a[0] == uid && a[3] >= start && a[3] <= end) {
                    int at = found.size();
                    while (at > 0 && alarms.get(found.get(at - 1))[3] > a[3]) {
                        at--;
                    }
                    found.add(at, i);
                }
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray details = new JSONArray();
            for (int i = 0; i < found.size() && i < max; i++) {
                long[] a = alarms.get(found.get(i));
                details.put(new JSONObject().put("type", Long.toString(a[1])).put("channel", a[2])
                        .put("datetime", format.format(new Date(a[3])))
                        .put("description", new JSONObject().put("deviceID", alarmDevices.get(found.get(i))).toString()));
            }
            if (found.size() > max) {
                // more remain: the closing entry (channel -1) tells where the next query starts
                details.put(new JSONObject().put("type", "0").put("channel", -1)
                        .put("datetime", format.format(new Date(alarms.get(found.get(max))[3]))).put("description", "{}"));
            }
            return result(r, "errorcode", 0, "ok").put("alarmDetails", details);
        } else if (path.equals("/ServiceInter/SubCancel")) {
            List<String> macs = new ArrayList<String>(Arrays.asList(q.get("DevMac").trim().split("\\|")));
            macs.remove("null");
            macs.remove("");
            phoneDevices.put(q.get("Imei"), macs);
            return result(r, "errorcode", 0, "0");
        } else if (path.equals("/Users/UserEnroll")) {
            if (addAccount(q.get("userName"), q.get("passWord"), q.get("eMail")) < 0) {
                return result(r, "errorCode", 0, "user exists");
            }
            return result(r, "errorCode", 1, "enrolled");
        } else if (path.equals("/Users/UserLogin")) {
            String[] account = accounts.get(q.get("userName"));
            if (account == null || !account[0].equals(q.get("passWord"))) {
                return result(r, "errorCode", 3009, "unknown user or wrong password");
            }
            int userId = Integer.parseInt(account[2]);
            return result(r, "errorCode", 3008, "ok").put("userID", userId)
                    .put("devices", new JSONArray(accountDevices.get(userId)));
        } else if (path.equals("/UserInfo/xunshian/RetrieveUserInfo")) {
            for (String[] account : accounts.values()) {
                if (account[1] != null && account[1].equalsIgnoreCase(q.get("eMail"))) {
                    return result(r, "errorCode", 4004, "mail sent");
                }
            }
            return result(r, "errorCode", 4003, "unknown e-mail");
        } else if (path.equals("/Users/DeviceCl")) {
            List<JSONObject> devices = accountDevices.get(parseInt(q.get("userID")));
            String deviceId = new JSONObject(q.get("device")).getString("deviceID");
            if ("1".equals(q.get("operation")) && devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getString("deviceID").equals(deviceId)) {
                        devices.remove(i);
                        return result(r, "errorCode", 604, "device removed");
                    }
                }
            }
            return result(r, "errorCode", 600, "no such device or operation");
        } else if (path.equals("/Update/GetVersion") && latestVersion >= 0) {
            return r.put("versionCode", latestVersion).put("url", "http://" + host + "/Update/app.apk")
                    .put("zh", releaseNotes).put("en", releaseNotes).put("tr", releaseNotes);
        }
        return null;
    }

    private static JSONObject result(JSONObject r, String codeKey, int code, String reason) throws JSONException {
        return r.put(codeKey, code).put("reason", reason);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // The channel numbers (1-based, bit n-1 of the mask) that a channel mask names.
    private static List<Integer> channels(long mask) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < 64; i++) {
            if ((mask & (1L << i)) != 0) {
                list.add(i + 1);
            }
        }
        return list;
    }
}
