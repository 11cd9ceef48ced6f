/*
 * Immutable value holding a description, a version string and a name. toString shows the name and
 * version but not the description.
 */
package com.welnemex.util;

public class Version {
    private final String description;
    private final String version;
    private final String name;

    public Version(String description, String version, String name) {
        this.description = description;
        this.version = version;
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The description is left out: name "SDK" with version "1.2" prints as "SDK 1.2".
        return name + " " + version;
    }
}
