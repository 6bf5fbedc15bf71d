// Stand-in for Play services' Block Store data to store (the Play services app is not here).
package com.google.android.gms.auth.blockstore;

public class StoreBytesData {
    final String key;
    final byte[] bytes;

    private StoreBytesData(String key, byte[] bytes) {
        this.key = key;
        this.bytes = bytes;
    }

    public static class Builder {
        /**
         * An unset key stays null here, where Block Store falls back to its default key.
         */
        private String key;
        private byte[] bytes = new byte[0];

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        /** Nothing leaves this device here. */
        public Builder setShouldBackupToCloud(boolean shouldBackupToCloud) {
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(key, bytes);
        }
    }
}
