/*
 * Serializable envelope pairing an event with its device and T3 data.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class EventMetadata implements Serializable {
    private static final long serialVersionUID = -8320257014341289815L;
    public Device Device;
    public Event Event;
    public T3 T3;
}
