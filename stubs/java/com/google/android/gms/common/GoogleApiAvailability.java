// Stand-in for Play services' GoogleApiAvailability (play-services-base), whose answers come from
// the Play services app on the device, a host program that is not here: it answers from the
// device, SUCCESS when the package com.google.android.gms is installed, else SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation is checked here; the library also reports outdated, disabled or
            // invalid Play services.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            // Other codes fall through here; the library names each known code.
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    public Task<Void> checkApiAvailability(BlockstoreClient client) {
        int result = isGooglePlayServicesAvailable(client.context);
        return result == ConnectionResult.SUCCESS
                ? Tasks.forResult(null)
                : Tasks.forException(new ApiException(new Status(result)));
    }
}
