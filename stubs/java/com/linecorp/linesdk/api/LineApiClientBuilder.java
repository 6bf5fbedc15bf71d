// Stand-in for the LINE SDK's API client builder (a sign-in service, not served here): a built
// client is written as a log line.
package com.linecorp.linesdk.api;

import android.content.Context;
import android.util.Log;

public class LineApiClientBuilder {
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        // The context is unused here.
        this.channelId = channelId;
    }

    public LineApiClient build() {
        Log.i("LINE", "API client built for channel " + channelId);
        return new LineApiClient(channelId);
    }
}
