// Stand-in for Play services' Block Store (the Play services app is not here).
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public class Blockstore {
    public static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient(context);
    }
}
