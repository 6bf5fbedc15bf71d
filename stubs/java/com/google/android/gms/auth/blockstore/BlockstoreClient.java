// Stand-in for Play services' Block Store client (the Play services app is not here): it keeps
// the bytes per key on the device, in the app's preferences, and answers with Tasks.
package com.google.android.gms.auth.blockstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Every Task returned here is already complete, where Block Store's tasks complete later through
 * Play services.
 */
public class BlockstoreClient {
    public final Context context;
    private final SharedPreferences store;

    BlockstoreClient(Context context) {
        this.context = context;
        store = context.getSharedPreferences("blockstore", Context.MODE_PRIVATE);
    }

    /** Answers the number of bytes stored. */
    public Task<Integer> storeBytes(StoreBytesData data) {
        store.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).apply();
        return Tasks.forResult(data.bytes.length);
    }

    public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        Map<String, RetrieveBytesResponse.BlockstoreData> found = new HashMap<>();
        for (String key : request.keys) {
            String value = store.getString(key, null);
            if (value != null) {
                found.put(key, new RetrieveBytesResponse.BlockstoreData(Base64.decode(value, Base64.NO_WRAP)));
            }
        }
        return Tasks.forResult(new RetrieveBytesResponse(found));
    }

    /** Answers whether anything was deleted. */
    public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
        boolean deleted = false;
        SharedPreferences.Editor editor = store.edit();
        for (String key : request.keys) {
            deleted |= store.contains(key);
            editor.remove(key);
        }
        editor.apply();
        return Tasks.forResult(deleted);
    }
}
