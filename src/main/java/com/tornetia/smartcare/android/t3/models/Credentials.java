/*
 * Serializable login credentials: a non-empty ID, a non-null password and an optional version
 * string for additional values. The setters enforce the ID and password rules, and the validating
 * constructors go through them. The no-argument constructor skips them and leaves every field
 * null.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class Credentials implements Serializable {
    private static final long serialVersionUID = 6958813102359306449L;

    private String ID;
    private String Password;
    private String AdditionalValuesVersion;

    public Credentials() {
    }

    /**
     * Defaults the additional-values version to "0".
     */
    public Credentials(String id, String password) {
        this(id, password, "0");
    }

    public Credentials(String id, String password, String additionalValuesVersion) {
        setID(id);
        setPassword(password);
        setAdditionalValuesVersion(additionalValuesVersion);
    }

    public String getID() {
        return this.ID;
    }

    public String getPassword() {
        return this.Password;
    }

    public String getAdditionalValuesVersion() {
        return this.AdditionalValuesVersion;
    }

    public void setID(String id) {
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("id is null or empty");
        }

        this.ID = id;
    }

    public void setPassword(String password) {
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }

        this.Password = password;
    }

    /**
     * No validation, so null or empty versions are accepted.
     */
    public void setAdditionalValuesVersion(String version) {
        this.AdditionalValuesVersion = version;
    }
}
