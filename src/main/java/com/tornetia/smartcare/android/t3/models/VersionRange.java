/*
 * Pairs a version with a minimum version, each held as its own settable field with no check
 * between them.
 */
package com.tornetia.smartcare.android.t3.models;

public class VersionRange {
    public Version getVersion() { return Version; }
    public void setVersion(Version version) { this.Version = version; }
    private Version Version;
    
    public Version getMinVersion() { return MinVersion; }
    public void setMinVersion(Version minVersion) { this.MinVersion = minVersion; }
    private Version MinVersion;
}
