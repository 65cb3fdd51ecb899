/*
 * Serializable plain data for an event: its ID, its feature and the items it carries.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class Event implements Serializable {
    private static final long serialVersionUID = -7278099203635126458L;
    public String EventID;
    public String Feature;
    public Item[] Items;
}
