// Stand-in for Play services' Block Store read request (the Play services app is not here).
package com.google.android.gms.auth.blockstore;

import java.util.List;

public class RetrieveBytesRequest {
    final List<String> keys;

    private RetrieveBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public static class Builder {
        private List<String> keys = List.of();

        public Builder setKeys(List<String> keys) {
            this.keys = keys;
            return this;
        }

        public RetrieveBytesRequest build() {
            return new RetrieveBytesRequest(keys);
        }
    }
}
