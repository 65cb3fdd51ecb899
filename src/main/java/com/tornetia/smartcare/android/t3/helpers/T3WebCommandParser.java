package com.tornetia.smartcare.android.t3.helpers;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

public class T3WebCommandParser {

	/**
	 * The anonymous object's enclosing class is this class, so the tag follows the class in a
	 * static context without naming it.
	 */
	private static final String TAG = LoggingUtility.getTagFromClass(new Object(){}.getClass().getEnclosingClass());
	private static final LoggingUtility logger = new LoggingUtility(TAG);

    private static final String CHARSET_NAME = "UTF-8";

    private T3WebCommandParser() {}

    public static Map<String, String> parse(String t3UriString) {
        Map<String, String> t3WebCommand = null;
        if ((t3UriString != null)) {
            t3UriString = t3UriString.trim();
            // Only the t3 scheme is checked here, and the check is
            // case-insensitive.
            if (t3UriString.toLowerCase().startsWith("t3://")) {
                URI t3Uri = null;
                try {
                    t3Uri = URI.create(t3UriString);
                }
                catch (Exception e) {
                    // A string that passes the prefix check but is not a valid URI gives null, the
                    // same as a string without the prefix.
                    return t3WebCommand;
                }

                t3WebCommand = parse(t3Uri);
            }
        }

        return t3WebCommand;
    }

    public static Map<String, String> parse(URI t3Uri) {
        Map<String, String> t3WebCommand = null;
        if (t3Uri != null) {
            // Extract the command (or parent path) from the URI path.
            String command = t3Uri.getPath().replaceAll("/+$", "");
            // Example: path /menu/open/ loses its trailing slashes, becoming /menu/open, and the
            // text after the last slash, open, is the command; a path of / leaves an empty
            // command.
            int slash = command.lastIndexOf("/");
            if ((slash >= 0) && !command.endsWith("/")) command = command.substring(slash + 1);

            // Add the command and any other arguments from the query to the result.
            t3WebCommand = getQueryMap(t3Uri.getRawQuery());
            // This is put after the query is parsed, so a query parameter named web-command is
            // overwritten by the path command.
            t3WebCommand.put("web-command", command);
        }

        return t3WebCommand;
    }

    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new TreeMap<String, String>();
        if (query != null) {
            String[] params = query.split("&");
            for (String param : params) {
                String[] nameValue = param.split("=");
                // Only pairs that split into exactly two parts are kept: a=1 is kept, while a= or
                // a bare flag gives one part and a=b=c gives three, and those are dropped.
                if (nameValue.length == 2) {
                    String name = null;
                    String value = null;
                    try {
                        name = URLDecoder.decode(nameValue[0], CHARSET_NAME).trim();
                    } catch (UnsupportedEncodingException e) {
                        logger.logError(String.format("Could not decode Url. Exception: %s", Log.getStackTraceString(e)));
                        continue;
                    }

                    try {
                        value = URLDecoder.decode(nameValue[1], CHARSET_NAME).trim();
                    } catch (UnsupportedEncodingException e) {
						logger.logError(String.format("Could not decode Url. Exception: %s", Log.getStackTraceString(e)));
                        continue;
                    }

                    // Names are trimmed after decoding, so two names equal after trimming keep the
                    // later value; the TreeMap keeps keys in sorted order.
                    map.put(name, value);
                }
            }
        }

        return map;
    }
	
}
