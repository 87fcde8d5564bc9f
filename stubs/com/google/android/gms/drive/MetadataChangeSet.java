/* Stand-in for the legacy Drive Android API's MetadataChangeSet (not served; legacy code only). */
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    private MetadataChangeSet() {
    }

    public static class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet();
        }
    }
}
