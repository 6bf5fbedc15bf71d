// Stand-in for the LINE SDK's API client (a sign-in service, not served here): the project only
// builds it for its channel.
package com.linecorp.linesdk.api;

public class LineApiClient {
    public final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }
}
