/*
 * Edits analytics event bundles in place according to per-channel JSON settings.
 */
package com.fenvitix.api.tool;

import android.os.Bundle;

import com.fenvitix.foundation.INTLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class INTLTools {
    /**
     * Removes from an event's params the keys that extFields blocks for channel, as in
     * {"block_keys":{"Facebook":["xwid"]}}. Empty or unreadable extFields remove nothing.
     */
    public static void removeBlockKeysFromEventParams(Bundle params, String extFields, String channel) {
        if (params == null || extFields == null || extFields.isEmpty()) {
            return;
        }
        try {
            JSONObject blockKeys = new JSONObject(extFields).optJSONObject("block_keys");
            // A missing block_keys object or channel entry leaves keys null, so the loop removes
            // nothing. With Firebase's ["level"] in the example, channel Facebook keeps level.
            JSONArray keys = blockKeys == null ? null : blockKeys.optJSONArray(channel);
            for (int i = 0; keys != null && i < keys.length(); i++) {
                params.remove(keys.getString(i));
            }
        } catch (JSONException e) {
            INTLLog.w("removeBlockKeysFromEventParams: " + e.getMessage());
        }
    }
}
