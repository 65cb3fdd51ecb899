/*
 * Serializable holder of three plain strings: a type, a resource and a platform.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class Target implements Serializable {

	private static final long serialVersionUID = 7252003569505785555L;

    public String Type;
    public String Resource;
    public String Platform;
}
