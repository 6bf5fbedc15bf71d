// Stand-in for Play services' Block Store delete request (the Play services app is not here).
package com.google.android.gms.auth.blockstore;

import java.util.List;

public class DeleteBytesRequest {
    final List<String> keys;

    private DeleteBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public static class Builder {
        private List<String> keys = List.of();

        public Builder setKeys(List<String> keys) {
            this.keys = keys;
            return this;
        }

        public DeleteBytesRequest build() {
            return new DeleteBytesRequest(keys);
        }
    }
}
