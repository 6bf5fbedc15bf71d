/*
 * Keeps a small authorization blob in Google Play services Block Store and reads it back,
 * reporting the read result to the plugin callback bridge as Base64 inside JSON. Each instance is
 * built for one direction only. instanceForRead prepares the chunk keys to fetch, and
 * instanceForSave splits the bytes into chunks to store plus keys to delete. A read races a
 * scheduled timeout against the asynchronous Block Store response; the first to arrive is reported
 * and the later one is dropped. Read failure paths hand back an empty map, so a result is still
 * reported.
 */
package com.fenvitix.api.tool;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class INTLAuthDataBlockStore {
    /**
     * Receives chunk bytes keyed by chunk key; an empty map stands for a failed or missing read.
     */
    private interface ReadBlockStoreResultCallback {
        void onReadBlockStoreDataResult(Map<String, byte[]> dataMap);
    }

    private static final String LOG_TAG = "INTLAuthDataBlockStore ";

    private static final String AUTH_DATA_CHUNK_KEY_PREFIX = "INTL_AUTH_DATA_CHUNK_";
    /**
     * This is the size of each chunk and also the largest blob prepareForSave accepts, since only
     * MAX_AUTH_DATA_CHUNK_COUNT = 1 chunk is kept.
     */
    private static final int AUTH_DATA_CHUNK_SIZE = 4080;
    private static final int MAX_AUTH_DATA_CHUNK_COUNT = 1; // 最大支持保存的块数量

    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 2; // 默认读取超时时间, 单位秒

    /**
     * Filled once in a constructor: a read instance fills readKeys, a save instance fills
     * saveDataEntries and deleteKeys, and the lists for the other direction stay empty.
     */
    private List<String> readKeys;
    private Map<String, byte[]> saveDataEntries;
    private List<String> deleteKeys;
    /**
     * Runs only the read timeout. It is shut down on the first notify, so one instance can time
     * one read.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledFuture = null;
    /**
     * Set by the first notifyReadAuthDataResult call, so any later timeout or read result is
     * dropped.
     */
    private final AtomicBoolean hasNotifiedReadResult = new AtomicBoolean(false);

    private INTLAuthDataBlockStore() {
        saveDataEntries = new TreeMap<>();
        deleteKeys = new ArrayList<>();
        readKeys = new ArrayList<>();
        prepareForRead();
    }

    private INTLAuthDataBlockStore(byte[] authDataBytes) {
        saveDataEntries = new TreeMap<>();
        deleteKeys = new ArrayList<>();
        readKeys = new ArrayList<>();
        prepareForSave(authDataBytes);
    }

    public static INTLAuthDataBlockStore instanceForRead() {
        return new INTLAuthDataBlockStore();
    }

    public static INTLAuthDataBlockStore instanceForSave(byte[] authDataBytes) {
        return new INTLAuthDataBlockStore(authDataBytes);
    }

    /**
     * Needs an instance from instanceForRead; a save instance has empty readKeys. The timer is
     * armed before the read starts, so a response that never arrives is still reported as empty
     * once the timeout fires. baseParamsJson is passed back unchanged in the result.
     */
    public void readAuthDataFromBlockStore(final String baseParamsJson) {
        INTLLog.i(LOG_TAG + "start readAuthDataFromBlockStore");
        // If Block Store cannot be used, an empty result is reported at once and no timer is
        // started.
        if (!isBlockStoreAvailable()) {
            notifyReadAuthDataResult(baseParamsJson, new byte[]{});
            return;
        }
        startReadAuthDataTimeoutTimer(baseParamsJson);
        readDataFromBlockStore(readKeys, new ReadBlockStoreResultCallback() {
            @Override
            public void onReadBlockStoreDataResult(Map<String, byte[]> dataMap) {
                byte[] authDataBytes = combineAuthData(dataMap);
                INTLLog.i(LOG_TAG + "readDataFromBlockStore size: " + authDataBytes.length);
                notifyReadAuthDataResult(baseParamsJson, authDataBytes);
            }
        });
    }

    private void startReadAuthDataTimeoutTimer(final String baseParamsJson) {
        try {
            // The delay comes from AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS, with a default of 2. A
            // non-numeric setting makes getConfig return -1, and ScheduledExecutorService runs a
            // task with a negative delay at once.
            int reinstallTimeoutSeconds = INTLConfig.getConfig("AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS", DEFAULT_READ_TIMEOUT_SECONDS);
            scheduledFuture = executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    INTLLog.i(LOG_TAG + "readAuthDataFromBlockStore timeout");
                    byte[] authDataBytes = new byte[]{};
                    notifyReadAuthDataResult(baseParamsJson, authDataBytes);
                }
            }, reinstallTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    /**
     * Called on every notify, including from inside the timeout task. cancel(false) lets a task
     * that is already running finish, and shutdown stops any further scheduling on this instance.
     */
    private void cancelScheduledTimeoutTimer(){
        try {
            if(scheduledFuture != null){
                scheduledFuture.cancel(false);
            }
            executorService.shutdown();
        } catch (Exception e) {
        }
    }

    private void notifyReadAuthDataResult(String baseParamsJson, byte[] authDataBytes) {
        cancelScheduledTimeoutTimer();
        // getAndSet checks and marks in one atomic step. The timeout task and the read callback
        // can run on different threads, and only the first caller gets past this point.
        if (hasNotifiedReadResult.getAndSet(true)) {
            INTLLog.i(LOG_TAG + "notifyReadAuthDataResult already notified");
            return;
        }
        // The result codes are fixed. Success versus empty shows only in the auth_data field and
        // in the log.
        INTLResult result = new INTLResult(101, 0);
        boolean isSuccess = false;
        try {
            String authDataBase64 = "";
            // Null or empty bytes leave auth_data as an empty string. This covers the timeout,
            // unavailability and read-failure paths.
            if (authDataBytes != null && authDataBytes.length != 0) {
                // Base64.DEFAULT breaks longer output into lines, so whoever reads auth_data must
                // accept newlines.
                authDataBase64 = Base64.encodeToString(authDataBytes, Base64.DEFAULT);
                isSuccess = true;
            }
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("auth_data", authDataBase64);
            resultJSON.put("base_params", baseParamsJson);
            result.extra_json_ = resultJSON.toString();
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "notifyReadAuthDataResult error: " + e.getMessage());
        }
        INTLLog.i(LOG_TAG + "notifyReadAuthDataResult is success: " + isSuccess);
        // Sent even if building the JSON threw; in that case extra_json_ is not assigned here.
        IT.onPluginRetCallback(2301, result, IT.createSequenceId());
    }

    /**
     * Joins the chunks in readKeys order and skips any key the read did not return. The buffer is
     * sized from every map value. For example, a chunk 0 of 4080 bytes gives back those 4080
     * bytes, and a null map gives an empty array.
     */
    private byte[] combineAuthData(Map<String, byte[]> dataMap) {
        if (dataMap == null) {
            return new byte[0];
        }
        int size = 0;
        for (byte[] chunk : dataMap.values()) {
            size += chunk.length;
        }
        byte[] chunk = new byte[size];
        int offset = 0;
        for (String k : readKeys) {
            byte[] data = dataMap.get(k);
            if (data == null) {
                continue;
            }
            System.arraycopy(data, 0, chunk, offset, data.length);
            offset += data.length;
        }
        return chunk;
    }

    /**
     * Needs an instance from instanceForSave. Writes are started in key order, then unused chunk
     * keys are deleted. Every call is asynchronous and its outcome is only logged, so the caller
     * learns nothing about success.
     */
    public void saveAuthDataToBlockStore() {
        INTLLog.i(LOG_TAG + "start saveAuthDataToBlockStore");
        if (!isBlockStoreAvailable()) {
            return;
        }
        for (Map.Entry<String, byte[]> entry : saveDataEntries.entrySet()) {
            saveDataToBlockStore(entry.getKey(), entry.getValue());
        }
        deleteDataInBlockStore(deleteKeys);
    }

    /**
     * With MAX_AUTH_DATA_CHUNK_COUNT = 1, this adds the single key INTL_AUTH_DATA_CHUNK_0.
     */
    private void prepareForRead() {
        for (int i = 0; i < MAX_AUTH_DATA_CHUNK_COUNT; i++) {
            readKeys.add(chunkKeyForIndex(i));
        }
    }

    /**
     * Each chunk index below MAX_AUTH_DATA_CHUNK_COUNT ends up either stored or marked for
     * deletion, so a stale chunk from an earlier save is cleared.
     */
    private void prepareForSave(byte[] bytes) {
        byte[] saveBytes = bytes;
        // Empty and oversized input both become zero bytes. That produces no chunks, so the stored
        // chunk is deleted instead of written. For example, 5000 bytes exceeds 4080, so chunk 0 is
        // queued for deletion.
        if (saveBytes == null || saveBytes.length == 0) {
            INTLLog.e(LOG_TAG + "save authData empty");
            saveBytes = new byte[0];
        } else if (getMaxSupportedAuthDataSize() < saveBytes.length) {
            INTLLog.e(LOG_TAG + "save authData too large, size: " + saveBytes.length);
            saveBytes = new byte[0];
        }
        List<byte[]> chunks = splitDataIntoChunks(saveBytes, AUTH_DATA_CHUNK_SIZE);
        int chunkSize = chunks.size();
        for (int i = 0; i < MAX_AUTH_DATA_CHUNK_COUNT; i++) {
            String key = chunkKeyForIndex(i);
            if (i < chunkSize) {
                saveDataEntries.put(key, chunks.get(i));
            } else {
                deleteKeys.add(key);
            }
        }
        INTLLog.i(LOG_TAG + "save authData, size: " + saveBytes.length + ", chunkSize: " + chunkSize);
    }

    private static String chunkKeyForIndex(int index) {
        return AUTH_DATA_CHUNK_KEY_PREFIX + index;
    }

    private static List<byte[]> splitDataIntoChunks(byte[] data, int chunkSize) {
        if (data == null || data.length == 0) {
            return new ArrayList<>();
        }

        // Ceiling division: 4080 bytes gives (4080 + 4079) / 4080 = 1 chunk, and 4081 bytes gives
        // 2, the last holding 1 byte.
        int totalChunks = (data.length + chunkSize - 1) / chunkSize;
        List<byte[]> dataChunks = new ArrayList<>(totalChunks);
        for (int i = 0; i < totalChunks; i++) {
            int from = i * chunkSize;
            int to = Math.min(from + chunkSize, data.length);
            byte[] chunk = new byte[to - from];
            System.arraycopy(data, from, chunk, 0, chunk.length);
            dataChunks.add(chunk);
        }
        return dataChunks;
    }

    /**
     * Equals the size of one chunk, which matches the single chunk slot that is kept.
     */
    private static int getMaxSupportedAuthDataSize() {
        return AUTH_DATA_CHUNK_SIZE;
    }

    /**
     * Checked before both read and save. The same activity is later used to get the Block Store
     * client, so a null activity must stop things here.
     */
    private static boolean isBlockStoreAvailable() {
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e(LOG_TAG + "INTLSDK.getActivity() return null");
            return false;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            INTLLog.e(LOG_TAG + "isGooglePlayServicesAvailable return false");
            return false;
        }
        boolean supportAPILevel = Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT; // below 21 not supported
        if (!supportAPILevel) {
            INTLLog.e(LOG_TAG + "Android API level not met");
            return false;
        }
        return true;
    }

    /**
     * Exceptions thrown while building the request or the client become an empty result, so the
     * read path still reaches notifyReadAuthDataResult.
     */
    private static void readDataFromBlockStore(final List<String> needReadKeys, final ReadBlockStoreResultCallback callback) {
        INTLLog.i(LOG_TAG + "readDataFromBlockStore keys: " + needReadKeys);
        try {
            callBlockStoreReadBytes(needReadKeys, callback);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "readDataFromBlockStore exception: " + e.getMessage());
            callback.onReadBlockStoreDataResult(new TreeMap<String, byte[]>());
        }
    }

    private static void callBlockStoreReadBytes(final List<String> needReadKeys, final ReadBlockStoreResultCallback callback) {
        INTLLog.i(LOG_TAG + "callBlockStoreReadBytes started keys: " + needReadKeys);
        RetrieveBytesRequest retrieveBytesRequest = new RetrieveBytesRequest.Builder()
                .setKeys(needReadKeys)
                .build();

        final BlockstoreClient client = Blockstore.getClient(INTLSDK.getActivity());

        // The availability check is asynchronous. retrieveBytes is issued only from its success
        // listener, and a failed check answers the callback with an empty map.
        GoogleApiAvailability.getInstance().checkApiAvailability(client)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        INTLLog.i(LOG_TAG + "callBlockStoreReadBytes BlockStore api available, start retrieve bytes");
                        client.retrieveBytes(retrieveBytesRequest).addOnCompleteListener(
                                new OnCompleteListener<RetrieveBytesResponse>() {
                                    @Override
                                    public void onComplete(Task<RetrieveBytesResponse> task) {
                                        INTLLog.i(LOG_TAG + "callBlockStoreReadBytes retrieve bytes onComplete");
                                        onReadBlockStoreComplete(task, callback);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        INTLLog.e(LOG_TAG + "callBlockStoreReadBytes checkApiAvailability exception: " + e.getMessage());
                        callback.onReadBlockStoreDataResult(new TreeMap<String, byte[]>());
                    }
                });
    }

    /**
     * task.getResult throws when the task failed, and the catch turns that into an empty map.
     * Otherwise each returned key's bytes are copied into a sorted map.
     */
    private static void onReadBlockStoreComplete(Task<RetrieveBytesResponse> task, ReadBlockStoreResultCallback callback) {
        try {
            RetrieveBytesResponse retrieveBytesResult = task.getResult();
            Map<String, RetrieveBytesResponse.BlockstoreData> blockstoreDataMap = retrieveBytesResult.getBlockstoreDataMap();
            INTLLog.i(LOG_TAG + "readDataFromBlockStore onComplete success: " + task.isSuccessful() + ", chunk count: " + blockstoreDataMap.size());
            Map<String, byte[]> dataMap = new TreeMap<>();
            for (Map.Entry<String, RetrieveBytesResponse.BlockstoreData> entry : blockstoreDataMap.entrySet()) {
                String key = entry.getKey();
                RetrieveBytesResponse.BlockstoreData blockstoreData = entry.getValue();
                byte[] bytes = blockstoreData.getBytes();
                INTLLog.i(LOG_TAG + "read AuthDataChunk, key: " + key + ", size: " + bytes.length);
                dataMap.put(key, bytes);
            }
            callback.onReadBlockStoreDataResult(dataMap);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "onReadBlockStoreComplete exception: " + e.getMessage());
            callback.onReadBlockStoreDataResult(new TreeMap<String, byte[]>());
        }
    }

    /**
     * A null or empty key is ignored and nothing is written.
     */
    private static void saveDataToBlockStore(final String key, byte[] data) {
        INTLLog.i(LOG_TAG + "saveDataToBlockStore key: " + key);
        if (key == null || key.length() == 0) {
            return;
        }
        try {
            callBlockStoreSaveBytes(key, data);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "saveDataToBlockStore exception: " + e.getMessage());
        }
    }

    private static void callBlockStoreSaveBytes(final String key, byte[] data) {
        INTLLog.i(LOG_TAG + "callBlockStoreSaveBytes started key: " + key);
        // The entry is not marked for cloud backup.
        StoreBytesData storeBytesData = new StoreBytesData.Builder()
                .setKey(key)
                .setBytes(data)
                .setShouldBackupToCloud(false)
                .build();

        final BlockstoreClient client = Blockstore.getClient(INTLSDK.getActivity());

        GoogleApiAvailability.getInstance().checkApiAvailability(client)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        INTLLog.i(LOG_TAG + "callBlockStoreSaveBytes BlockStore api available, start save bytes");
                        client.storeBytes(storeBytesData).addOnCompleteListener(
                                new OnCompleteListener<Integer>() {
                                    @Override
                                    public void onComplete(Task<Integer> task) {
                                        onSaveBlockStoreComplete(task, key);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        INTLLog.e(LOG_TAG + "callBlockStoreSaveBytes checkApiAvailability exception: " + e.getMessage());
                    }
                });
    }

    /**
     * The result code is only logged as a count; nothing reaches the caller.
     */
    private static void onSaveBlockStoreComplete(Task<Integer> task, String key) {
        try {
            Integer resultCode = task.getResult();
            INTLLog.i(LOG_TAG + "save AuthDataChunk, key: " + key + ", count: " + resultCode);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "onSaveBlockStoreComplete exception: " + e.getMessage());
        }
    }

    /**
     * Skips the Block Store call when there is nothing to delete, for example after a normal
     * one-chunk save.
     */
    private static void deleteDataInBlockStore(final List<String> needDeleteKeys) {
        INTLLog.i(LOG_TAG + "deleteDataInBlockStore keys: " + needDeleteKeys);
        if (needDeleteKeys == null || needDeleteKeys.size() == 0) {
            return;
        }
        try {
            callBlockStoreDeleteBytes(needDeleteKeys);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "deleteDataInBlockStore exception: " + e.getMessage());
        }
    }

    /**
     * Follows the same pattern as callBlockStoreSaveBytes: an availability check, then an
     * asynchronous delete whose outcome is only logged.
     */
    private static void callBlockStoreDeleteBytes(final List<String> keys) {
        INTLLog.i(LOG_TAG + "callBlockStoreDeleteBytes started keys: " + keys);
        DeleteBytesRequest deleteBytesRequest = new DeleteBytesRequest.Builder()
                .setKeys(keys)
                .build();

        final BlockstoreClient client = Blockstore.getClient(INTLSDK.getActivity());

        GoogleApiAvailability.getInstance().checkApiAvailability(client)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        INTLLog.i(LOG_TAG + "callBlockStoreDeleteBytes BlockStore api available, start delete bytes");
                        client.deleteBytes(deleteBytesRequest).addOnCompleteListener(
                                new OnCompleteListener<Boolean>() {
                                    @Override
                                    public void onComplete(Task<Boolean> task) {
                                        onDeleteBlockStoreComplete(task, keys);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        INTLLog.e(LOG_TAG + "callBlockStoreDeleteBytes checkApiAvailability exception: " + e.getMessage());
                    }
                });
    }

    private static void onDeleteBlockStoreComplete(Task<Boolean> task, List<String> keys) {
        try {
            Boolean result = task.getResult();
            INTLLog.i(LOG_TAG + "delete AuthDataChunks, keys: " + keys + ", result: " + result);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "onDeleteBlockStoreComplete exception: " + e.getMessage());
        }
    }
}
