/*
 * Static helpers for the client: blocking HTTP calls run on a throwaway thread, app state is kept
 * as strings in the SFOODGW preference file, and there are file and folder helpers, language
 * switching, contact inserts, and device and version checks. Every POST and GET variant goes
 * through HttpRequest, which hands its FutureTask to OnWorker and waits for it, so callers block
 * until they get the reply or "ERROR". Login-time values such as the policy JSON, the server and
 * the language are all read and written through Prefs, and ClearApp wipes them together with the
 * default preferences. Contact saving always checks WRITE_CONTACTS first and builds one batch per
 * contact.
 */
package com.telvidor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.telvidor.sing.DocConverterForSynap2016;
import com.telvidor.sing.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class MOUtils {

    private static final String TAG = "MOUtils";

    // 다운로드 폴더 아래 앱 전용 폴더 이름
    private static final String APP_FOLDER = "Sing";

    // 연락처 쓰기 권한 요청 코드
    public static final int REQUEST_CODE_WRITE_CONTACTS = 1024;

    /**
     * Result of GetDeviceBrand; Android covers every device that matches neither of the other
     * brands.
     */
    public enum DeviceBrand { Android, Samsung, LG }

    private MOUtils() {
    }

    /**
     * Every tag is prefixed with SFOODGW| and the message goes through String.valueOf, so a null
     * message is logged as the text null instead of failing.
     */
    public static void WriteLog(String tag, String msg) {
        Log.i("SFOODGW|" + tag, String.valueOf(msg));
    }

    /**
     * The single store for login state, policy, server, language and device id; every reader and
     * writer must use this same name and mode to see the same values.
     */
    private static SharedPreferences Prefs(Context ctx) {
        return ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
    }

    /**
     * 통신: 요청은 작업 스레드에서 실행하고 결과를 기다린다. 서버에 닿지 못하면 "ERROR".
     */
    private static String HttpRequest(final String method, final String url, final String body) {
        // The callable runs on the worker thread that OnWorker starts; any exception it throws
        // reaches OnWorker and becomes "ERROR".
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // EscapeUrl percent-encodes the URL before it is parsed, so the request line
                // carries only printable ASCII.
                HttpURLConnection conn = (HttpURLConnection) new URL(EscapeUrl(url)).openConnection();
                try {
                    // A connect that takes over 10 s, or a read stalled for over 30 s, throws, and
                    // the caller gets "ERROR".
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod(method);
                    // Only a non-null body switches the connection to output and marks it as UTF-8
                    // JSON; GET passes null and sends nothing.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }
                    // For status 400 and above, the server's error body is read and returned as
                    // is, so callers can receive an error page rather than "ERROR"; a missing
                    // error stream gives "ERROR".
                    InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    if (is == null) {
                        return "ERROR";
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    is.close();
                    // The whole body is decoded as UTF-8, whatever charset the response declares.
                    return new String(bos.toByteArray(), "UTF-8");
                } finally {
                    // disconnect runs in finally, so the connection is released even when the
                    // write or the read throws.
                    conn.disconnect();
                }
            }
        });
        // The method and URL go into the log line that is written if the task fails.
        return OnWorker(task, "ERROR", "HttpRequest(" + method + ") " + url);
    }

    /**
     * 호출자는 메인 스레드: 작업 스레드에서 실행하고 끝날 때까지 기다린다. 실패하면 fallback.
     */
    private static <T> T OnWorker(FutureTask<T> task, T fallback, String what) {
        // A fresh thread is started for every call; get has no timeout, so the wait is bounded
        // only by the connection timeouts inside the task.
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            WriteLog(TAG, what + " catch: " + e.toString());
            return fallback;
        }
    }

    /**
     * 안드로이드의 HttpURLConnection처럼 URL의 공백, 제어문자, 비ASCII 문자는 UTF-8 퍼센트 인코딩으로 보낸다.
     */
    private static String EscapeUrl(String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            // The mask gives 0 to 255, so bytes of multi-byte characters are not negative. Bytes
            // from 0x21 to 0x7E stay literal and all others become %XX: "a b" becomes "a%20b", and
            // the two UTF-8 bytes of é become %C3%A9. A % already present is left as is.
            int c = b & 0xFF;
            sb.append(c > 0x20 && c < 0x7F ? String.valueOf((char) c) : String.format("%%%02X", c));
        }
        return sb.toString();
    }

    /**
     * All the POST variants reach HttpRequest unchanged; the body is sent verbatim with a JSON
     * content type.
     */
    public static String HttpPostRequestEnc(String url, String body) {
        return HttpRequest("POST", url, body);
    }

    public static String HttpPostRequestEncForLoginNew(String url, JSONObject body) {
        return HttpRequest("POST", url, body.toString());
    }

    public static String HttpPostRequestEncForWidget(String url, String body) {
        return HttpRequest("POST", url, body);
    }

    public static String HttpPostRequest(String url, String body) {
        return HttpRequest("POST", url, body);
    }

    /**
     * A null body makes HttpRequest send a GET with no body.
     */
    public static String HttpGetRequest(String url) {
        return HttpRequest("GET", url, null);
    }

    /**
     * MP 위젯: {WidgetInfo:"<token>"}를 POST 하고 countObj를 "메일|결재|일정|통합"으로 돌려준다.
     */
    public static String CallWebService(Context ctx, String url, String token) {
        if (url == null || url.isEmpty()) {
            // An empty url falls back to the stored server followed by the widget path resource.
            url = GetGWServer(ctx) + ctx.getString(R.string.mp_url_gw_widget);
        }
        try {
            String res = HttpRequest("POST", url, new JSONObject().put("WidgetInfo", token).toString());
            // A transport failure passes through as plain "ERROR", while server and parse failures
            // come back as "ERROR|" plus a reason, so callers can tell them apart.
            if (res.equals("ERROR")) {
                return res;
            }
            JSONObject json = new JSONObject(res);
            // A missing status reads as an absent value and yields "ERROR|" with nothing after it.
            if (!json.optString("status").equals("SUCCESS")) {
                return "ERROR|" + json.optString("status");
            }
            JSONObject count = json.getJSONObject("countObj");
            // For example, countObj {Mail:3, Approval:1, Schedule:0, Integrated:4} yields
            // "3|1|0|4"; a missing count throws and returns "ERROR|" with the exception text.
            return count.getString("Mail") + "|" + count.getString("Approval") + "|"
                    + count.getString("Schedule") + "|" + count.getString("Integrated");
        } catch (Exception e) {
            return "ERROR|" + e.toString();
        }
    }

    public static Drawable LoadImageToDrawableFromWeb(final String url) {
        FutureTask<Drawable> task = new FutureTask<>(new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {
                // A status of 400 or higher makes getInputStream throw, so the caller gets null.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                try {
                    InputStream is = conn.getInputStream();
                    // createFromStream returns null for data it cannot decode, and that null
                    // reaches the caller too.
                    Drawable d = Drawable.createFromStream(is, "src");
                    is.close();
                    return d;
                } finally {
                    conn.disconnect();
                }
            }
        });
        return OnWorker(task, null, "LoadImageToDrawableFromWeb");
    }

    /**
     * 저장값 (SFOODGW)
     */
    public static String getDeviceID(Context ctx) {
        // ANDROID_ID is preferred. When the platform gives none, the id saved earlier is reused,
        // and only a first run without either makes a random UUID. Writing the id back on every
        // call keeps that UUID stable on later calls.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = Prefs(ctx).getString("device_id", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
            }
        }
        Prefs(ctx).edit().putString("device_id", id).commit();
        return id;
    }

    public static void SetUserID(Context ctx, String id) {
        Prefs(ctx).edit().putString("user_id", id).commit();
    }

    public static String GetUserID(Context ctx) {
        return Prefs(ctx).getString("user_id", "NA");
    }

    // time이 null이면 지금 시각을 로그인 시각으로 남긴다
    public static void SetUserLogin(Context ctx, String time) {
        if (time == null) {
            // The time is formatted in the device's default time zone, not in UTC as GetUTCNow
            // uses.
            time = GetFormatedDateTime("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis()));
        }
        Prefs(ctx).edit().putString("user_logintime", time).commit();
    }

    public static void SetUserInfoNew(Context ctx, String info) {
        Prefs(ctx).edit().putString("user_info", info).commit();
    }

    public static String GetUserInfoNew(Context ctx) {
        return Prefs(ctx).getString("user_info", "NA");
    }

    // 0: AES 키, 1: IV, 2: PK, 3: XK(3DES)
    public static void SetGWInfo(Context ctx, String value, int idx) {
        // The index is appended to the key, so idx 2 is stored as gw_info2; GetGWInfo must use the
        // same index, and it returns "" for an index that was never set.
        Prefs(ctx).edit().putString("gw_info" + idx, value).commit();
    }

    public static String GetGWInfo(Context ctx, int idx) {
        return Prefs(ctx).getString("gw_info" + idx, "");
    }

    public static String GetGWServer(Context ctx) {
        // "NA" means no server was stored; CallWebService uses this value as a URL prefix.
        return Prefs(ctx).getString("gw_server", "NA");
    }

    public static String GetCompanyCode(Context ctx) {
        return Prefs(ctx).getString("company_code", "DEV");
    }

    // 로그인 때 저장한 정책(JSON)의 값이 "Y"이면 true
    public static boolean GetPolicy(String name, Context ctx) {
        try {
            // For example, a stored policy {"Screen":"Y"} makes GetPolicy("Screen") true; "N",
            // "y", a missing name, no stored policy or unparsable JSON all give false.
            return new JSONObject(Prefs(ctx).getString("policy", "")).optString(name).equals("Y");
        } catch (Exception e) {
            return false;
        }
    }

    public static int GetPolicyInt(String name, Context ctx) {
        try {
            // optInt also reads numeric strings: {"LogOutAutoTimeLimit":"11"} gives 11, and a
            // missing name or an unreadable policy gives 0.
            return new JSONObject(Prefs(ctx).getString("policy", "")).optInt(name, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    // 저장값 초기화 (앱은 종료하지 않음)
    public static void ClearApp(Context ctx) {
        // Clears the SFOODGW file and the default preferences, which also hold the lock settings,
        // each with a synchronous commit.
        Prefs(ctx).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
    }

    // 로그아웃: 저장값과 앱 files 폴더 내용을 지운다
    public static void ClearAppFilesDir(Context ctx) {
        ClearApp(ctx);
        // The files directory itself stays; only what is inside it is removed.
        DeleteFolderRecursive(ctx.getFilesDir(), ctx);
    }

    /**
     * 파일/폴더
     */
    public static String GetFolder() {
        // The path is the public Downloads folder plus Sing, and it ends with a slash so callers
        // can append a file name directly.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + "/" + APP_FOLDER + "/";
    }

    public static void CreateFolder(Context ctx) {
        File folder = new File(GetFolder());
        // mkdirs also makes missing parent folders; a failure is only logged, so callers must not
        // assume the folder exists.
        if (!folder.exists() && !folder.mkdirs()) {
            WriteLog(TAG, "CreateFolder fail: " + folder);
        }
    }

    public static long GetFolderSize(File file) {
        // A plain file gives its length, and a path that does not exist gives 0. Directories sum
        // their children recursively, and a listing that fails counts as 0.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += GetFolderSize(f);
            }
        }
        return size;
    }

    public static String FormattedFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int i = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB: 1536 gives 1.5 KB, 1023
        // gives 1,023 B, and 2 TB stays as 2,048 GB.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        // DecimalFormat follows the default locale, so the separators can differ, for example 1,5
        // KB.
        return new DecimalFormat("#,##0.#").format(value) + " " + units[i];
    }

    // 폴더 안의 내용을 모두 지운다 (폴더 자체는 남김). 모두 지워지면 true
    public static boolean DeleteFolderRecursive(File dir, Context ctx) {
        boolean result = true;
        // listFiles is null when dir is not a readable directory; the result is then true with
        // nothing deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Children are emptied before f.delete(), because a non-empty directory cannot
                    // be deleted. The &= keeps going after a failure and reports false at the end.
                    result &= DeleteFolderRecursive(f, ctx);
                }
                result &= f.delete();
            }
        }
        return result;
    }

    public static String GetFileNameAndExtension(String url) {
        // Drops the query and fragment, then keeps the last path segment: "/a/b.pdf?x=1#p" gives
        // "b.pdf", and a path ending in / gives "".
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String GetExtension(String path) {
        // The dot is searched for only in the last segment: "dir.v2/file" gives "", and "x.tar.GZ"
        // gives "gz".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String GetMimeType(String ext) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return mime == null ? "*/*" : mime;
    }

    public static String GetParamValueFromURL(String url, String key) {
        try {
            // Returns null when the key is absent; a URI whose query cannot be read throws and
            // also gives null.
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception e) {
            return null;
        }
    }

    // filename*=UTF-8''이름 또는 filename="이름"
    public static String GetFileNameFromContentDisp(String cd) {
        if (cd == null) {
            return "";
        }
        // The first pass looks only for filename*, so its encoded name wins over filename=
        // wherever it appears: filename*=UTF-8''my%20file.pdf gives "my file.pdf".
        for (String part : cd.split(";")) {
            String p = part.trim();
            try {
                if (p.toLowerCase(Locale.US).startsWith("filename*=")) {
                    String v = p.substring(10).replace("\"", "");
                    // Everything after the two apostrophes is percent-decoded as UTF-8; a decode
                    // failure is logged and the loop moves on to the next part.
                    return URLDecoder.decode(v.substring(v.indexOf("''") + 2), "UTF-8");
                }
            } catch (Exception e) {
                WriteLog(TAG, "GetFileNameFromContentDisp catch: " + e.toString());
            }
        }
        for (String part : cd.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.US).startsWith("filename=")) {
                // Quotes are removed and the name is trimmed; no filename parameter gives "", as
                // does a null header.
                return p.substring(9).replace("\"", "").trim();
            }
        }
        return "";
    }

    /**
     * 언어
     */
    public static String[] InitialLanguageCodeList(Context ctx) {
        // Codes and titles are parallel arrays: index i of one matches index i of the other, and
        // index 0 is the default.
        return new String[]{"ko", "en"};
    }

    public static String[] InitialLanguageTitleList(Context ctx) {
        return new String[]{ctx.getString(R.string.utils_lang_ko), ctx.getString(R.string.utils_lang_en)};
    }

    public static void SetAppLanguageCode(Context ctx, String code) {
        Prefs(ctx).edit().putString("app_language", code).commit();
    }

    public static String GetAppLanguageCode(Context ctx) {
        // Defaults to "ko", which is index 0 of the code list.
        return Prefs(ctx).getString("app_language", "ko");
    }

    public static String GetAppLanguageName(Context ctx) {
        String[] codes = InitialLanguageCodeList(ctx);
        String[] titles = InitialLanguageTitleList(ctx);
        String code = GetAppLanguageCode(ctx);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) {
                return titles[i];
            }
        }
        // An unknown stored code shows the first title.
        return titles[0];
    }

    public static void LocaleSet(Context ctx) {
        Locale locale = new Locale(GetAppLanguageCode(ctx));
        // Sets both the JVM default locale and this context's resource configuration; only
        // resources looked up afterwards use the new language.
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * 화면 이동
     */
    public static void GoDocConverter(Activity act, String fileId, String fullUri) {
        // The document screen receives the file id and the full URI under the extras FileID and
        // FullURI.
        Intent intent = new Intent(act, DocConverterForSynap2016.class);
        intent.putExtra("FileID", fileId);
        intent.putExtra("FullURI", fullUri);
        act.startActivity(intent);
    }

    public static void GoBrowser(Activity act, String url) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            WriteLog(TAG, "GoBrowser catch: " + e.toString());
        }
    }

    /**
     * 연락처: AddContact(이름, 부서/직책, 휴대폰, 이메일, 회사전화, 메모)
     */
    public static void AddContact(final Activity act, String name, String dept, String mobile, String email, String phone, String note) {
        // Without permission, the request is shown and the call returns without saving, so the
        // caller must repeat it after the grant.
        if (!CheckContactPermission(act)) {
            return;
        }
        // Company and title are passed empty, so the organization row carries only the department.
        if (InsertContact(act, null, name, "", dept, "", mobile, phone, email, note)) {
            // The toast is posted to the UI thread, so this method may also run on another thread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, act.getString(R.string.utils_contact_saved), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 서버 목록의 연락처 저장. 항목: userID, displayName, companyName, deptName, jobTitleName,
     * mobile, phoneNumber, email. 전에 이 기능으로 저장한 같은 userID의 연락처는 새로 바꾼다.
     */
    public static void AddContactList(Activity act, JSONArray list) {
        if (!CheckContactPermission(act)) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) {
                continue;
            }
            // The SOURCE_ID tags contacts made by this method; userID is used when present and
            // displayName otherwise, for example SFOODGW|u123.
            String sourceId = "SFOODGW|" + p.optString("userID", p.optString("displayName"));
            try {
                // Deleting the raw contacts with that SOURCE_ID first is what replaces an earlier
                // copy; a failed delete is logged and the insert still runs.
                act.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.SOURCE_ID + "=?", new String[]{sourceId});
            } catch (Exception e) {
                WriteLog(TAG, "AddContactList delete catch: " + e.toString());
            }
            InsertContact(act, sourceId, p.optString("displayName"), p.optString("companyName"), p.optString("deptName"),
                    p.optString("jobTitleName"), p.optString("mobile"), p.optString("phoneNumber"), p.optString("email"), "");
        }
    }

    private static boolean CheckContactPermission(final Activity act) {
        // Returns true only when WRITE_CONTACTS is already granted. Otherwise it asks on the UI
        // thread and returns false at once, and the answer reaches the activity with
        // REQUEST_CODE_WRITE_CONTACTS.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE_WRITE_CONTACTS);
            }
        });
        return false;
    }

    private static boolean InsertContact(Context ctx, String sourceId, String name, String company, String dept, String title,
                                         String mobile, String phone, String email, String note) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact insert must stay first, because every data row uses back reference 0 to
        // take its new id. A null account type and name make a contact that is stored only on the
        // device.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, sourceId)
                .build());
        // AddContactData skips rows for empty values, so a contact may end up with only a name.
        AddContactData(ops, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name, null, 0);
        AddContactData(ops, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, mobile,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        AddContactData(ops, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, phone,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        AddContactData(ops, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS, email,
                ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        AddContactData(ops, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.NOTE, note, null, 0);
        // The organization row is added only when company, dept or title is non-empty.
        if (!(company + dept + title).isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, dept)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }
        try {
            // applyBatch runs all the operations together; a failure returns false, and AddContact
            // then shows no toast.
            ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            WriteLog(TAG, "InsertContact catch: " + e.toString());
            return false;
        }
    }

    private static void AddContactData(ArrayList<ContentProviderOperation> ops, String mime, String column, String value,
                                       String typeColumn, int type) {
        // Null or empty values add no row.
        if (value == null || value.isEmpty()) {
            return;
        }
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mime)
                .withValue(column, value);
        // Name and note have no type column, so their callers pass null.
        if (typeColumn != null) {
            b.withValue(typeColumn, type);
        }
        ops.add(b.build());
    }

    /**
     * 기기/앱 정보
     */
    public static boolean Rooted(Context ctx) {
        // Any one sign is enough: a build tagged test-keys, or an su binary or Superuser.apk at
        // one of the listed paths.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
                "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};
        for (String p : paths) {
            if (new File(p).exists()) {
                return true;
            }
        }
        return false;
    }

    // 서명 인증서의 SHA-256 (Base64, 줄바꿈 없음). 못 구하면 ""
    public static String GetAPKHash(Context ctx) {
        try {
            // Only the first signature is hashed; the 32-byte SHA-256 digest encodes to 44 Base64
            // characters.
            Signature[] sigs = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (sigs == null || sigs.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            WriteLog(TAG, "GetAPKHash catch: " + e.toString());
            return "";
        }
    }

    public static String InstalledAppVersion(Context ctx) {
        try {
            String ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // A null versionName gives "", just as a failed lookup does.
            return ver == null ? "" : ver;
        } catch (Exception e) {
            return "";
        }
    }

    // 설치된 버전이 서버 버전과 같거나 높으면 true (서버 값이 비었거나 읽을 수 없으면 true)
    public static boolean CompareVer(String server, String installed) {
        try {
            // Parts are compared numerically from left to right, and missing parts count as 0.
            // Server 1.2.10 against installed 1.2.9 gives false, 1.2.5 against 1.3 gives true, and
            // 1.2 against 1.2.0 gives true. A part that is not a number makes parseInt throw, and
            // the result is then true.
            String[] s = server.trim().split("\\.");
            String[] v = installed.trim().split("\\.");
            for (int i = 0; i < Math.max(s.length, v.length); i++) {
                int sn = i < s.length ? Integer.parseInt(s[i]) : 0;
                int vn = i < v.length ? Integer.parseInt(v[i]) : 0;
                if (sn != vn) {
                    return vn > sn;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public static DeviceBrand GetDeviceBrand(Context ctx) {
        // Brand and manufacturer are joined as "brand|manufacturer" in lower case. Samsung is
        // tested first, and LG matches "lge" anywhere or "lg" as a whole side, for example
        // "lg|lge".
        String brand = (Build.BRAND + "|" + Build.MANUFACTURER).toLowerCase(Locale.US);
        if (brand.contains("samsung")) {
            return DeviceBrand.Samsung;
        } else if (brand.contains("lge") || brand.startsWith("lg|") || brand.endsWith("|lg")) {
            return DeviceBrand.LG;
        }
        return DeviceBrand.Android;
    }

    /**
     * 문자열/시간
     */
    public static String DigitFill(int value, int width) {
        // DigitFill(7, 3) gives "007"; a longer value is not cut, so DigitFill(1234, 2) gives
        // "1234".
        return String.format(Locale.US, "%0" + width + "d", value);
    }

    public static String encodeURIComponent(String s) {
        if (s == null) {
            return "";
        }
        try {
            // URLEncoder writes form encoding; the replaces turn + back into %20 and leave ! ' ( )
            // ~ literal, so "a b(c)" gives "a%20b(c)". A null input gives "".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (Exception e) {
            return s;
        }
    }

    public static String decodeURIComponent(String s) {
        if (s == null) {
            return "";
        }
        try {
            // A + is first turned into %2B so it decodes to a literal plus rather than a space:
            // "a+b%20c" gives "a+b c". Malformed input such as "%zz" throws and is returned
            // unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String GetFormatedDateTime(String pattern, Date date) {
        // Locale.US keeps ASCII digits and English month names; the device's default time zone
        // applies.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    // 현재 UTC 시각 "yyyyMMddHHmmss"
    public static String GetUTCNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Fixed to UTC, so the result does not depend on the device's time zone; it is always 14
        // digits.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
