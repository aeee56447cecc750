/*
 * STAND-IN (test only, not part of the app): one small HTTP server on 127.0.0.1 that plays the
 * company's push/MDM server, its groupware server and Google's Cloud Vision endpoint for the app
 * under test. It keeps real state (users, devices, phone book, widget counts, FIDO requests, logs),
 * seeded from stubs/server/seed.json or from a JSONObject a test passes, and computes every answer
 * from that state and the request. Paths are those of src/main/res/values/urls.xml.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static final String APP_VERSION_KEY = "SING_ANDROID";   // R.string.app_version
    public static final String DOC_PATH = "/gw/mobile/docviewer";
    public static final String PHOTO_PREFIX = "/gw/mobile/photo/";

    public static class User {
        public String id, password, name, userCode;
        public String userInfo;                       // issued at login, null until then
        public JSONObject policy = new JSONObject();  // "Y"/"N" flags, LogOutAutoTimeLimit number
        public String aesKey, iv, pk, xk;             // GW keys made at login (32/16/24/24 chars; IV 8 for MP)
        public boolean mp;                            // seed "platform":"MP": keys fit 3DES (8-char IV)
        public String fido = "";                      // e.g. "FINGERPRINT,PINCODE,PATTERN"
        public String mdm = "N", voiceRecognition = "N";
        public boolean needsApproval;                 // login answers CANDIDATED until a device is OK
        public Map<String, Integer> counts = new ConcurrentHashMap<>(); // Mail, Approval, Schedule, Integrated
    }

    public static class Device {
        public String deviceId, status = "UNREGISTERED", userId, pushId, message;
        public boolean primary;
        public boolean logoutMdm;                     // logout answers "MDM"
    }

    public static class FidoRequest {
        public String userId, authKey, authType, extra, state = "PENDING";
        public boolean mp;
        public String eqAuthKind, authEqInfo, description;
    }

    public static class LogEntry {
        public String method, path, query, raw;
        public JSONObject body;                       // null when the body is not JSON
    }

    public static class LocationReport {
        public String kind, deviceId, time;           // kind: GET, CHKMANAGE, LOST, WIPEEXECUTE
        public double lon = Double.NaN, lat = Double.NaN, alt = Double.NaN;
        public JSONObject body;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<JSONObject> phoneBook = new CopyOnWriteArrayList<>();
    public final List<FidoRequest> fidoRequests = new CopyOnWriteArrayList<>();
    public final List<LogEntry> log = new CopyOnWriteArrayList<>();
    public final List<JSONObject> pageMoveLog = new CopyOnWriteArrayList<>();
    public final List<JSONObject> downloadLog = new CopyOnWriteArrayList<>();
    public final List<LocationReport> locations = new CopyOnWriteArrayList<>();
    public volatile String appVersion = "1.0.0";
    public volatile String gwUrl;                     // url_getgwurl's answer; null = this server
    public volatile String modifiedTime;              // sent as ModifiedTime only when set
    public volatile byte[] apk;

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;

    public static StubServer start(int port) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        return start(port, new JSONObject(text));
    }

    public static StubServer start(int port, JSONObject seed) throws Exception {
        StubServer s = new StubServer();
        s.load(seed);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    private void load(JSONObject seed) throws Exception {
        appVersion = seed.optString("appVersion", appVersion);
        modifiedTime = seed.has("modifiedTime") ? seed.getString("modifiedTime") : null;
        JSONArray a = seed.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id");
            u.password = o.getString("password");
            u.name = o.optString("name", u.id);
            u.userCode = o.optString("userCode", u.id);
            u.policy = o.optJSONObject("policy") != null ? o.getJSONObject("policy") : new JSONObject();
            u.fido = o.optString("fido", "");
            u.mdm = o.optString("mdm", "N");
            u.voiceRecognition = o.optString("voiceRecognition", "N");
            u.needsApproval = o.optBoolean("needsApproval");
            u.mp = "MP".equals(o.optString("platform"));
            for (String k : new String[]{"Mail", "Approval", "Schedule", "Integrated"})
                u.counts.put(k, o.has("counts") ? o.getJSONObject("counts").optInt(k) : 0);
            users.put(u.id, u);
        }
        a = seed.optJSONArray("devices");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Device d = new Device();
            d.deviceId = o.getString("deviceId");
            d.status = o.optString("status", "UNREGISTERED");
            d.userId = o.has("userId") ? o.getString("userId") : null;
            d.pushId = o.has("pushId") ? o.getString("pushId") : null;
            d.message = o.has("message") ? o.getString("message") : null;
            d.primary = o.optBoolean("primary");
            d.logoutMdm = o.optBoolean("logoutMdm");
            devices.put(d.deviceId, d);
        }
        a = seed.optJSONArray("phoneBook");
        for (int i = 0; a != null && i < a.length(); i++) phoneBook.add(a.getJSONObject(i));
        if (seed.has("apkFile")) {
            apk = Files.readAllBytes(Paths.get(seed.getString("apkFile")));
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                zip.putNextEntry(new ZipEntry("assets/version.txt"));
                zip.write((APP_VERSION_KEY + " " + appVersion + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            apk = bos.toByteArray();
        }
    }

    // ---- FIDO: a request as the groupware would start it; answers the push data the app receives
    public JSONObject requestFido(String userId, String authType, String extra) throws Exception {
        return requestFido(userId, authType, extra, false);
    }

    public synchronized JSONObject requestFido(String userId, String authType, String extra, boolean mp) throws Exception {
        User u = users.get(userId);
        if (u == null || u.aesKey == null) throw new IllegalStateException("user not logged in: " + userId);
        FidoRequest f = new FidoRequest();
        f.userId = userId;
        f.authKey = randomText(16);
        f.authType = authType;
        f.extra = extra;
        f.mp = mp;
        fidoRequests.add(f);
        String plain = u.id + "|" + extra + "|" + f.authKey + "|" + authType;
        String token = mp ? tdes(true, plain, u.xk, u.iv) : aes(true, plain, u.aesKey, u.iv);
        return new JSONObject().put("authtoken", token).put("reqbody", "reqbody=" + token)
                .put("title", "FIDO 인증 요청").put("body", u.name + "님, " + authType + " 인증을 요청합니다.");
    }

    // ---- HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            LogEntry e = new LogEntry();
            e.method = ex.getRequestMethod();
            String uri = ex.getRequestURI().toString();  // raw: "//mobile/x" (push_server ending in "/") stays a path
            int q = uri.indexOf('?');
            e.path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/");
            e.query = q < 0 ? null : uri.substring(q + 1);
            e.raw = new String(in, StandardCharsets.UTF_8);
            try {
                e.body = e.raw.trim().isEmpty() ? null : new JSONObject(e.raw);
            } catch (Exception notJson) {
                e.body = null;
            }
            log.add(e);
            synchronized (this) {
                route(ex, e, e.body != null ? e.body : new JSONObject());
            }
        } catch (Exception err) {
            send(ex, 500, "text/plain", ("server error: " + err).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, LogEntry e, JSONObject b) throws Exception {
        String p = e.path;
        switch (p) {
            case "/mobile/getgwurl": json(ex, result("OK", gwUrl != null ? gwUrl : baseUrl())); return;
            case "/mobile/checkstatus": json(ex, checkStatus(b)); return;
            case "/mobile/checkstatuswithtoken": json(ex, checkStatusWithToken(b)); return;
            case "/mobile/login": json(ex, login(b)); return;
            case "/mobile/regpushid": json(ex, regPushId(b)); return;
            case "/mobile/app/sing.apk": send(ex, 200, "application/vnd.android.package-archive", apk); return;
            case "/mobile/logout": json(ex, logout(b)); return;
            case "/mobile/log/gwurl": json(ex, logUrl(b, pageMoveLog)); return;
            case "/mobile/log/filedownload": json(ex, logUrl(b, downloadLog)); return;
            case "/mobile/syncphonenumberinfo": json(ex, syncPhoneNumbers(b)); return;
            case "/mobile/phonenumberlist": json(ex, phoneNumberList(b)); return;
            case "/mobile/phonenumbersearch": json(ex, phoneNumberSearch(b)); return;
            case "/mobile/location/get": json(ex, location("GET", b)); return;
            case "/mobile/location/chkmanage": json(ex, location("CHKMANAGE", b)); return;
            case "/mobile/location/loss": json(ex, location("LOST", b)); return;
            case "/mobile/location/wipeexecute": json(ex, location("WIPEEXECUTE", b)); return;
            case "/gw/mobile/images/login_bg.png":
            case "/mp/images/login_bg.png": send(ex, 200, "image/png", png(90, 160, 0x1E4A8C)); return;
            case "/gw/mobile/images/noimg.png": send(ex, 200, "image/png", png(64, 64, 0x9E9E9E)); return;
            case "/gw/mobile/widget": json(ex, widget(b.optString("WidgetInfo", e.raw.trim()), b, false)); return;
            case "/mp/widget": json(ex, widget(b.optString("WidgetInfo", e.raw.trim()), b, true)); return;
            case "/gw/mobile/fido": json(ex, fido(b, false)); return;
            case "/mp/fido": json(ex, fido(query(e.query), true)); return;
            case "/v1/images:annotate": vision(ex, e, b); return;
            case DOC_PATH: docViewer(ex, query(e.query)); return;
        }
        String[] pages = {"portal", "Portal", "notice", "Notice", "org", "Organization",
                "mail", "Mail", "approval", "Approval", "schedule", "Schedule"};
        for (int i = 0; i < pages.length; i += 2) {
            if (p.equals("/gw/mobile/" + pages[i]) || p.equals("/mp/" + pages[i])) {
                page(ex, pages[i + 1], p.startsWith("/mp/"), e);
                return;
            }
        }
        if (p.startsWith(PHOTO_PREFIX)) {
            for (JSONObject person : phoneBook) {
                if (p.equals(person.optString("photoPath"))) {
                    send(ex, 200, "image/png", png(64, 64, person.optString("userCode").hashCode() & 0xFFFFFF));
                    return;
                }
            }
        }
        send(ex, 404, "application/json; charset=utf-8", result("FAIL", "없는 주소입니다: " + p).toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- push/MDM server
    private static String defaultMessage(String status) {
        switch (status) {
            case "OK": return "정상 등록된 기기입니다.";
            case "CANDIDATED": return "기기 등록 승인 대기 중입니다. 관리자 승인 후 이용하실 수 있습니다.";
            case "DISABLED": return "사용이 중지된 기기입니다. 관리자에게 문의하세요.";
            case "LOST": return "분실 신고된 기기입니다. 관리자에게 문의하세요.";
            case "INVALID": return "사용자 정보가 올바르지 않습니다. 다시 로그인하세요.";
            default: return "등록되지 않은 기기입니다.";
        }
    }

    private JSONObject status(String status, Device d) throws Exception {
        String msg = d != null && d.message != null ? d.message : defaultMessage(status);
        return new JSONObject().put("Status", status).put("Message", msg);
    }

    private JSONObject checkStatus(JSONObject b) throws Exception {
        Device d = devices.get(b.optString("DeviceID"));
        return status(d == null ? "UNREGISTERED" : d.status, d);
    }

    private JSONObject checkStatusWithToken(JSONObject b) throws Exception {
        Device d = devices.get(b.optString("DeviceID"));
        User u = userByInfo(b.optString("UserInfo"));
        if (d == null || "UNREGISTERED".equals(d.status)) return status("UNREGISTERED", d);
        if (u == null || !u.id.equals(d.userId)) return status("INVALID", null);
        JSONObject out = status(d.status, d);
        if ("OK".equals(d.status)) loginFields(out, u, d);
        return out;
    }

    private JSONObject login(JSONObject b) throws Exception {
        User u = users.get(b.optString("UserID"));
        if (u == null || !u.password.equals(b.optString("UserPW")))
            return new JSONObject().put("Status", "FAIL").put("Message", "아이디 또는 비밀번호가 올바르지 않습니다.");
        String id = b.optString("DeviceID");
        Device d = devices.get(id);
        if (d != null && ("DISABLED".equals(d.status) || "LOST".equals(d.status))) return status(d.status, d);
        if (d == null) {
            d = new Device();
            d.deviceId = id;
            devices.put(id, d);
        }
        if (!u.id.equals(d.userId)) {
            d.primary = true;
            for (Device o : devices.values())
                if (o != d && u.id.equals(o.userId) && o.primary) d.primary = false;
            d.userId = u.id;
            d.status = "UNREGISTERED";
        }
        if (!"OK".equals(d.status)) d.status = u.needsApproval ? "CANDIDATED" : "OK";
        String push = b.optString("PushID");
        if (!push.isEmpty() && !push.equals("null")) d.pushId = push;
        u.userInfo = randomText(40);
        u.aesKey = randomText(32);
        u.iv = randomText(u.mp ? 8 : 16);
        u.pk = randomText(24);
        u.xk = randomText(24);
        JSONObject out = status(d.status, d).put("UserInfo", u.userInfo);
        if ("OK".equals(d.status)) loginFields(out, u, d);
        return out;
    }

    private void loginFields(JSONObject out, User u, Device d) throws Exception {
        out.put("UserInfo", u.userInfo);
        out.put("IsPrimary", d.primary);
        out.put("IsManage", "Y".equals(u.mdm));
        out.put("Policy", u.policy.toString());
        out.put("GWEncAESKey", u.aesKey).put("GWEncIV", u.iv).put("GWEncPK", u.pk).put("GWEncXK", u.xk);
        out.put("MDM", u.mdm);
        out.put("GWUrl", baseUrl());
        out.put("GWDocUrl", baseUrl() + DOC_PATH);
        out.put("FidoAuthType", new JSONObject().put("Android", u.fido).toString());
        out.put("VoiceRecognition", u.voiceRecognition);
        if (modifiedTime != null) out.put("ModifiedTime", modifiedTime);
        out.put("AppVer", new JSONObject().put(APP_VERSION_KEY, appVersion).toString());
        out.put("PushID", d.pushId == null ? "NA" : d.pushId);
    }

    private JSONObject regPushId(JSONObject b) throws Exception {
        String id = b.optString("DeviceID");
        String push = b.optString("PushID");
        if (id.isEmpty() || push.isEmpty() || push.equals("null")) return result("FAIL", "DeviceID와 PushID가 필요합니다.");
        Device d = devices.get(id);
        String info = b.optString("UserInfo", "NA");
        if (d != null && d.userId != null && !info.equals("NA") && !info.isEmpty()) {
            User u = users.get(d.userId);
            if (u == null || !info.equals(u.userInfo)) return result("FAIL", defaultMessage("INVALID"));
        }
        if (d == null) {
            d = new Device();
            d.deviceId = id;
            devices.put(id, d);
        }
        d.pushId = push;
        return result("OK", "PushID 등록 완료");
    }

    private JSONObject logout(JSONObject b) throws Exception {
        Device d = devices.get(b.optString("DeviceID"));
        if (d == null || d.userId == null) return result("FAIL", defaultMessage("UNREGISTERED"));
        if (d.logoutMdm) return result("MDM", "MDM 관리 중인 기기는 로그아웃할 수 없습니다.");
        d.userId = null;
        d.status = "UNREGISTERED";
        d.primary = false;
        return result("OK", "로그아웃 되었습니다.");
    }

    private JSONObject logUrl(JSONObject b, List<JSONObject> list) throws Exception {
        list.add(b);
        return devices.containsKey(b.optString("DvcId")) ? result("OK", "기록됨") : result("FAIL", defaultMessage("UNREGISTERED"));
    }

    private JSONObject syncPhoneNumbers(JSONObject b) throws Exception {
        if (userByInfo(b.optString("LInfo")) == null) return result("FAIL", defaultMessage("INVALID"));
        List<String> userCodes = List.of(b.optString("UserCodes").split("[;,|\\s]+"));
        List<String> groupCodes = List.of(b.optString("GroupCodes").split("[;,|\\s]+"));
        JSONArray out = new JSONArray();
        for (JSONObject person : phoneBook) {
            String user = person.optString("userCode"), group = person.optString("deptCode");
            if ((!user.isEmpty() && userCodes.contains(user)) || (!group.isEmpty() && groupCodes.contains(group)))
                out.put(person);
        }
        return result("OK", out.toString());
    }

    private JSONObject phoneNumberList(JSONObject b) throws Exception {
        if (userByInfo(b.optString("LInfo")) == null) return result("FAIL", defaultMessage("INVALID"));
        return result("OK", new JSONArray(phoneBook).toString());
    }

    private JSONObject phoneNumberSearch(JSONObject b) throws Exception {
        if (userByInfo(b.optString("LInfo")) == null) return result("FAIL", defaultMessage("INVALID"));
        String digits = b.optString("SearchNumber").replaceAll("\\D", "");
        for (JSONObject person : phoneBook) {
            if (!digits.isEmpty() && (digits.equals(person.optString("phoneNumberSearch").replaceAll("\\D", ""))
                    || digits.equals(person.optString("mobileSearch").replaceAll("\\D", ""))))
                return result("OK", person.toString());
        }
        return result("FAIL", "일치하는 번호가 없습니다.");
    }

    private JSONObject location(String kind, JSONObject b) throws Exception {
        LocationReport r = new LocationReport();
        r.kind = kind;
        r.body = b;
        r.deviceId = b.has("DvcId") ? b.optString("DvcId") : b.optString("DeviceID");
        Object cood = b.opt("Cood");
        if (cood instanceof JSONObject) {
            JSONObject c = (JSONObject) cood;
            r.lat = number(c.optString("lat"));
            r.lon = number(c.optString("lng"));
            r.alt = number(c.optString("alt"));
            r.time = c.optString("time");
        } else if (cood != null) {
            String[] c = cood.toString().split("_");   // "lon_lat_alt"
            r.lon = c.length > 0 ? number(c[0]) : Double.NaN;
            r.lat = c.length > 1 ? number(c[1]) : Double.NaN;
            r.alt = c.length > 2 ? number(c[2]) : Double.NaN;
            r.time = b.optString("Time");
        }
        locations.add(r);
        return devices.containsKey(r.deviceId) ? result("OK", kind + " 위치 저장") : result("FAIL", defaultMessage("UNREGISTERED"));
    }

    // ---- groupware server
    /** Decrypts a mobile token "||lang|device_id|time|package|UserInfo|"; answers [user, fields] or null. */
    private Object[] mobileToken(String token, boolean mp) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) {
            if (u.userInfo == null) continue;
            try {
                String plain = mp ? tdes(false, token, u.pk, u.iv) : aes(false, token, u.aesKey, u.iv);
                String[] f = plain.split("\\|", -1);
                Device d = f.length >= 7 ? devices.get(f[3]) : null;
                if (f.length >= 7 && f[6].equals(u.userInfo) && d != null && u.id.equals(d.userId) && "OK".equals(d.status))
                    return new Object[]{u, f};
            } catch (Exception wrongKey) {
                // not this user's key
            }
        }
        return null;
    }

    private void page(HttpExchange ex, String name, boolean mp, LogEntry e) throws IOException {
        String token = ex.getRequestHeaders().getFirst("mobiletoken");
        if (token == null) token = query(e.query).optString("mobilepcview", null);
        Object[] t = mobileToken(token, mp);
        if (t == null) {
            send(ex, 401, "text/html; charset=utf-8", html("인증 실패", "<p>" + name + ": mobiletoken 이 없거나 올바르지 않습니다.</p>"));
            return;
        }
        User u = (User) t[0];
        String[] f = (String[]) t[1];
        send(ex, 200, "text/html; charset=utf-8", html(name, "<p id=\"user\">" + esc(u.name) + " (" + esc(u.id) + ")</p>"
                + "<p id=\"device\">" + esc(f[3]) + "</p><p id=\"lang\">" + esc(f[2]) + "</p><p id=\"query\">"
                + esc(e.query == null ? "" : e.query) + "</p>"));
    }

    private void docViewer(HttpExchange ex, JSONObject q) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", html("문서 뷰어", "<p id=\"fid\">" + esc(q.optString("fid"))
                + "</p><p id=\"filePath\">" + esc(q.optString("filePath")) + "</p>"));
    }

    private JSONObject widget(String token, JSONObject b, boolean mp) throws Exception {
        Object[] t = mobileToken(token, mp);
        if (t == null) return new JSONObject().put("status", "FAIL").put("message", defaultMessage("INVALID"));
        User u = (User) t[0];
        JSONObject counts = new JSONObject();
        for (String menu : b.optString("menuListStr", "Mail;Approval;Schedule;Integrated;").split(";"))
            if (!menu.isEmpty()) counts.put(menu, String.valueOf(u.counts.getOrDefault(menu, 0)));
        return new JSONObject().put("status", "SUCCESS").put("countObj", counts);
    }

    /** CP: body keys authKey, logonID, ...; MP: query keys AuthKey, LogonID, ... */
    private JSONObject fido(JSONObject b, boolean mp) throws Exception {
        String logonId = b.optString(mp ? "LogonID" : "logonID");
        String authKey = b.optString(mp ? "AuthKey" : "authKey");
        String authType = b.optString(mp ? "AuthType" : "authType");
        String reqMode = b.optString(mp ? "ReqMode" : "reqMode");
        String authToken = decode(b.optString(mp ? "AuthToken" : "authToken"));
        String mauthToken = decode(b.optString(mp ? "MAuthToken" : "mauthToken"));
        User u = users.get(logonId);
        String error = null;
        FidoRequest match = null;
        if (u == null || u.aesKey == null) {
            error = "로그인하지 않은 사용자입니다.";
        } else {
            try {
                String[] m = (mp ? tdes(false, mauthToken, u.xk, u.iv) : aes(false, mauthToken, u.aesKey, u.iv)).split("\\|", -1);
                String[] a = (mp ? tdes(false, authToken, u.xk, u.iv) : aes(false, authToken, u.aesKey, u.iv)).split("\\|", -1);
                for (FidoRequest f : fidoRequests)
                    if (f.userId.equals(u.id) && f.mp == mp && "PENDING".equals(f.state) && f.authKey.equals(authKey)
                            && f.authType.equals(authType) && m.length == 5 && a.length == 4
                            && m[0].equals(u.id) && m[1].equals(f.extra) && m[2].equals(f.authKey) && m[3].equals(f.authType)
                            && String.join("|", a).equals(String.join("|", m[0], m[1], m[2], m[3])))
                        match = f;
                if (match == null) error = "일치하는 인증 요청이 없습니다.";
            } catch (Exception badToken) {
                error = "인증 토큰을 해독할 수 없습니다.";
            }
        }
        if (match != null && !reqMode.equals("MobileSucc") && !reqMode.equals("MobileFail")) error = "reqMode 오류: " + reqMode;
        if (error != null) {
            return mp ? new JSONObject().put("resCode", "99").put("resMessage", error)
                    : new JSONObject().put("status", "FAIL").put("resMessage", error);
        }
        match.state = reqMode.equals("MobileSucc") ? "SUCCESS" : "FAIL";
        match.eqAuthKind = decode(b.optString(mp ? "EQ_AuthKind" : "eq_AuthKind"));
        match.authEqInfo = decode(b.optString(mp ? "AuthEQ_Info" : "authEQ_Info"));
        match.description = decode(b.optString(mp ? "Description" : "description"));
        return mp ? new JSONObject().put("resCode", "00").put("resMessage", "OK")
                : new JSONObject().put("status", "SUCCESS").put("resMessage", "OK");
    }

    // ---- Google Cloud Vision stand-in: "reads" only what the bytes themselves tell
    private void vision(HttpExchange ex, LogEntry e, JSONObject b) throws Exception {
        // Any non-empty key passes here, whereas Cloud Vision rejects a key it does not recognise.
        if (query(e.query).optString("key").isEmpty() || !b.has("requests")) {
            JSONObject err = new JSONObject().put("error", new JSONObject().put("code", 400).put("message", "key and requests are required"));
            send(ex, 400, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray responses = new JSONArray();
        JSONArray requests = b.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            // Only inline image.content is read, and each request's features list is ignored;
            // Cloud Vision also accepts an image by source URI and runs only the features
            // requested.
            String content = requests.getJSONObject(i).getJSONObject("image").optString("content")
                    .replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace("=", "");
            byte[] img = Base64.getDecoder().decode(content + "==".substring(0, (4 - content.length() % 4) % 4));
            int[] size = imageSize(img);
            CRC32 crc = new CRC32();
            crc.update(img);
            // The description is made-up text giving format, pixel size, byte length and CRC32,
            // rather than text read from the picture, as Vision's text detection returns.
            String text = String.format("%s %dx%d\n%d bytes\nCRC32 %08X", size[0] > 0 ? size[2] == 1 ? "JPEG" : "PNG" : "IMAGE",
                    size[0], size[1], img.length, crc.getValue());
            JSONObject ann = new JSONObject().put("description", text).put("score", size[0] > 0 ? 1.0 : 0.0);
            // An all-dark picture gets an empty object, like Vision's empty response for an image
            // without text. Here "dark" means red, green and blue all below 32 on every pixel, and
            // not the absence of readable text; every other picture gets one annotation, even when
            // it holds no text.
            responses.put(dark(img) ? new JSONObject() : new JSONObject().put("textAnnotations", new JSONArray().put(ann)));
        }
        json(ex, new JSONObject().put("responses", responses));
    }

    /** A picture with every pixel dark (the lens covered) holds no text: Vision answers an empty response. */
    private static boolean dark(byte[] b) {
        try {
            java.awt.image.BufferedImage im = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(b));
            for (int y = 0; im != null && y < im.getHeight(); y++)
                for (int x = 0; x < im.getWidth(); x++)
                    if ((im.getRGB(x, y) & 0xE0E0E0) != 0) return false;
            return im != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** {width, height, 1 = JPEG / 2 = PNG}; zeros when unreadable. */
    private static int[] imageSize(byte[] b) {
        if (b.length > 24 && (b[0] & 0xFF) == 0x89 && b[1] == 'P')
            return new int[]{u16(b, 18), u16(b, 22), 2};
        for (int i = 2; b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && i + 9 < b.length; ) {
            int marker = b[i + 1] & 0xFF;
            if ((b[i] & 0xFF) != 0xFF) break;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                return new int[]{u16(b, i + 7), u16(b, i + 5), 1};
            i += 2 + u16(b, i + 2);
        }
        return new int[]{0, 0, 0};
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    // ---- helpers
    private User userByInfo(String info) {
        for (User u : users.values()) if (u.userInfo != null && u.userInfo.equals(info)) return u;
        return null;
    }

    private static JSONObject result(String result, String message) throws Exception {
        return new JSONObject().put("Result", result).put("Message", message);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** encodeURIComponent undone; '+' stays '+' (Base64). Text that is not encoded comes back as is. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JSONObject query(String raw) {
        JSONObject q = new JSONObject();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            try {
                if (eq > 0) q.put(part.substring(0, eq), decode(part.substring(eq + 1)));
            } catch (Exception ignored) {
                // org.json refuses only a null key
            }
        }
        return q;
    }

    private String randomText(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    /** The app's AES256CipherUtils: AES/CBC/PKCS5Padding, key and IV = the strings' bytes, Base64 text. */
    public static String aes(boolean encrypt, String text, String key, String iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return crypt(c, encrypt, text);
    }

    /** The app's TripleDesUtils: DESede/CBC, key = the key string's bytes (24); IV = first 8 bytes of the IV string. */
    public static String tdes(boolean encrypt, String text, String key, String iv) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        byte[] ivBytes = new byte[8];
        System.arraycopy(iv.getBytes(StandardCharsets.UTF_8), 0, ivBytes, 0, 8);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"), new IvParameterSpec(ivBytes));
        return crypt(c, encrypt, text);
    }

    private static String crypt(Cipher c, boolean encrypt, String text) throws Exception {
        if (encrypt) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getDecoder().decode(text.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A solid w x h PNG (8-bit RGB). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
