/*
 * Holds a three-part version number and orders two versions by major, then minor, then build,
 * returning 1, -1 or 0 at the first part that differs.
 */
package com.tornetia.smartcare.android.t3.models;

public class Version {

    public Version() {
    }

    public int getMajor() { return Major; }
    public void setMajor(int major) { this.Major = major; }
    private int Major;

    public int getMinor() { return Minor; }
    public void setMinor(int minor) { this.Minor = minor; }
    private int Minor;

    public int getBuild() { return Build; }
    public void setBuild(int build) { this.Build = build; }
    private int Build;

    /**
     * A null argument makes any version compare as -1. Example: 2.1.5 against 2.1.9 ties on major
     * and minor, then build 5 < 9 gives -1.
     */
    public int compareTo(Version version)  {
        if (version == null) return -1;
        
        if (getMajor() > version.getMajor()) {
            return 1;
        } else if (getMajor() < version.getMajor()) {
            return -1;
        } else {
            // major is equal
            if (getMinor() > version.getMinor()) {
                return 1;
            } else if (getMinor() < version.getMinor()) {
                return -1;
            } else {
                // major and minor is equal
                if (getBuild() > version.getBuild()) {
                    return 1;
                } else if (getBuild() < version.getBuild()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
