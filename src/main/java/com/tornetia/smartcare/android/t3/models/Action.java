/*
 * Serializable plain data holder for a named action with its variables, constants and targets, all
 * public fields.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class Action implements Serializable {
    private static final long serialVersionUID = 8337216939961003152L;
    public String Name;
    public String[] Variables;
    public Constant[] Constants;
    public Target[] Targets;
}
