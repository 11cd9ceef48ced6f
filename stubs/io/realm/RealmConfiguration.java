// Stands in for Realm Java's io.realm.RealmConfiguration: which file a Realm opens (name under the
// files dir given to Realm.init), its key, schema version, migration and model classes (modules).
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmConfiguration {

    final File file;
    final byte[] key;
    final long schemaVersion;
    final RealmMigration migration;
    final Set<Class<?>> classes;
    final boolean compactOnLaunch;

    private RealmConfiguration(Builder b) {
        file = new File(b.directory, b.name);
        key = b.key;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
        classes = b.classes;
        compactOnLaunch = b.compactOnLaunch;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public static class Builder {
        private final File directory = Realm.filesDir();
        private String name = "default.realm";
        private byte[] key;
        private long schemaVersion;
        private RealmMigration migration;
        private final Set<Class<?>> classes = new LinkedHashSet<>();
        private boolean compactOnLaunch;

        public Builder name(String filename) {
            // Accepts a null or empty file name as given, unlike Realm, which throws
            // IllegalArgumentException for either.
            name = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes. Yours was: " + (key == null ? 0 : key.length));
            }
            this.key = key.clone();
            return this;
        }

        public Builder schemaVersion(long version) {
            // Accepts a negative version, unlike Realm, which throws IllegalArgumentException for
            // a version below zero.
            schemaVersion = version;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            // Accepts null, unlike Realm, which throws IllegalArgumentException for a null
            // migration.
            this.migration = migration;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            classes.clear();
            List<Object> all = new ArrayList<>(Arrays.asList(additionalModules));
            all.add(0, baseModule);
            for (Object module : all) {
                RealmModule m = module.getClass().getAnnotation(RealmModule.class);
                if (m == null) {
                    throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule. Add @RealmModule to the class definition.");
                }
                classes.addAll(Arrays.asList(m.classes()));
            }
            return this;
        }

        public Builder compactOnLaunch() {
            compactOnLaunch = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
