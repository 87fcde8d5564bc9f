/* Stand-in for Realm's RealmConfiguration (Realm not served): names the in-memory store of the Realm stand-in. */
package io.realm;

import java.io.File;

public class RealmConfiguration {
    static final String DEFAULT_NAME = "default.realm";

    private final String path;
    private final boolean deleteRealmIfMigrationNeeded;

    RealmConfiguration(File directory, String name, boolean deleteRealmIfMigrationNeeded) {
        this.path = new File(directory, name).getAbsolutePath();
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    /** The path a real Realm file would have; the stand-in keys its store by it. */
    public String getPath() {
        return path;
    }

    /** Recorded only: the stand-in has one schema version, so no migration is ever needed. */
    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private final File directory;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            this.directory = Realm.filesDir();
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, DEFAULT_NAME, deleteRealmIfMigrationNeeded);
        }
    }
}
