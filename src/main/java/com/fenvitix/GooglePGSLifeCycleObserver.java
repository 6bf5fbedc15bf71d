/*
 * Fans each activity result out to every handler in one static queue that the whole process
 * shares. The static block registers a single observer with INTLSDK when the class loads, so
 * results reach the queue only after that.
 */
package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.core.interfaces.IActivityEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every activity result that INTLSDK receives to the Play Games handlers waiting in
 * mActivityMessageQueue, keyed by the request code that each waits for; a handler decides itself
 * what to do with a result and when to leave the queue.
 */
public class GooglePGSLifeCycleObserver implements IActivityEventHandler {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    static {
        INTLSDK.registerActivityEventHandler(new GooglePGSLifeCycleObserver());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Snapshot first: a handler may remove itself from the SparseArray during its call, which
        // would shift the indices and skip entries if the loop walked the array directly.
        List<IActivityEventHandler> handlers = new ArrayList<>();
        for (int i = 0; i < mActivityMessageQueue.size(); i++) {
            handlers.add(mActivityMessageQueue.valueAt(i));
        }
        for (IActivityEventHandler handler : handlers) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
