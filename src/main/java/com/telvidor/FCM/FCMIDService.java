/*
 * Sends this device's FCM token to the push server. IdRegHandler takes the server base from the
 * SFOODGW preferences and appends the url_regpushid path. It builds the body from the device ID,
 * the token and the user info, then posts it with MOUtils.HttpPostRequestEnc.
 */
package com.telvidor.FCM;

import android.content.Context;

import com.telvidor.sing.R;
import com.telvidor.utils.MOUtils;

import org.json.JSONObject;

/**
 * Registers this device's FCM token with the push server.
 */
public class FCMIDService {
    private static final String TAG = "FCMIDService";

    public static void IdRegHandler(Context ctx, String token) {
        String SERVER = ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).getString("push_server", "NA");
        // NA is the lookup default, so a missing push_server setting ends here before any request
        // is made.
        if (SERVER.equals("NA")) {
            MOUtils.WriteLog(TAG, "IdRegHandler| push_server invalid!!");
            return;
        }
        // Only one trailing slash is removed, as for the other push server calls.
        if (SERVER.endsWith("/"))
            SERVER = SERVER.substring(0, SERVER.length() - 1);
        SERVER += ctx.getString(R.string.url_regpushid);

        String params = "{DeviceID:\"" + MOUtils.getDeviceID(ctx) + "\",";
        params += "PushID:\"" + token + "\",";
        params += "UserInfo:\"" + MOUtils.GetUserInfoNew(ctx) + "\"}";

        String response = MOUtils.HttpPostRequestEnc(SERVER, params);
        MOUtils.WriteLog(TAG, "IdRegHandler| response: " + response);
        try {
            // A response that is not JSON, or has no Result key, is caught and logged. The method
            // returns nothing either way.
            MOUtils.WriteLog(TAG, "IdRegHandler| Result: " + new JSONObject(response).getString("Result"));
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "IdRegHandler| catch: " + e.toString());
        }
    }
}
