// Stand-in for the Unity engine's player view (the engine is not here): a view holding the
// SurfaceView "unitySurfaceView"; messages to Unity objects are written as log lines.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        SurfaceView surface = new SurfaceView(context);
        surface.setId(getResources().getIdentifier("unitySurfaceView", "id", context.getPackageName()));
        addView(surface);
    }

    /**
     * Unity calls the named object's method, but this stub only writes a log line.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
