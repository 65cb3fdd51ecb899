package com.tornetia.smartcare.android.t3.helpers;

import android.util.Log;

import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.Target;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;

public final class T3ActionParser {

        /**
         * Must be private, this class should only ever be referenced statically.
         * This should never be instantiated.
         */
        private T3ActionParser() { }

        /**
         * The anonymous subclass lets this static initializer reach its enclosing class,
         * T3ActionParser, for the log tag.
         */
        private static final String TAG = LoggingUtility.getTagFromClass(new Object(){}.getClass().getEnclosingClass());
        private static final LoggingUtility logger = new LoggingUtility(TAG);

        private static final String CHARSET_NAME = "UTF-8";

        /**
         * Parses the provided URI and returns an Action that represents the specified URI.
         * @param t3UriString The URI to parse.
         * @return An Action that represents the parsed URI.
         */
        public static Action parse(final String t3UriString) {
                Action parsedData = null;
                if (t3UriString != null) {
                        final String t3Uri = t3UriString.trim();
                        if (t3Uri.toLowerCase().startsWith("t3://")) {
                                URI uri;
                                try {
                                        // URI.create throws on malformed input such as an
                                        // unescaped space, and that is turned into a null result
                                        // here.
                                        uri = URI.create(t3Uri);
                                }
                                catch (Exception ex) {
                                        return parsedData;
                                }

                                parsedData = T3ActionParser.parse(uri);
                        }
                }

                return parsedData;
        }

        /**
         * Parses the provided URI and returns an Action that represents the specified URI.
         * @param t3Uri The URI to parse.
         * @return An Action that represents the parsed URI.
         */
        public static Action parse(final URI t3Uri) {
                Action parsedData = null;
                if (t3Uri != null) {
                        String actionName = t3Uri.getPath();
                        actionName = actionName.replaceAll("/+$", "");
                        int i = actionName.lastIndexOf("/");
                        if (i >= 0 && !actionName.endsWith("/")) {
                                actionName = actionName.substring(i + 1);
                        }

                        parsedData = new Action();
                        parsedData.Name = actionName;
                        parsedData.Constants = getQueryConstants(t3Uri);
                        parsedData.Variables = new String[0];
                        final Target androidTarget = new Target();
                        androidTarget.Platform = "Android";
                        androidTarget.Type = "Native";
                        androidTarget.Resource = t3Uri.toString();
                        parsedData.Targets = new Target[] { androidTarget };
                }

                return parsedData;
        }

        private static Constant[] getQueryConstants(final URI t3Uri) {
                final ArrayList<Constant> ret = new ArrayList<Constant>();
                ret.add(new Constant(SystemVariables.T3URL, t3Uri.toString()));
                String query = t3Uri.getRawQuery();
                if (query != null && query.length() > 0) {
                        final String[] queryParams = query.split("&");
                        for (String param : queryParams) {
                                // Only pairs that split into exactly two parts, with a non-blank
                                // name and a non-empty value, are kept. "id=5" is kept, while
                                // "flag", "x=" and "a=b=c" are dropped. Splitting the raw query
                                // keeps an encoded "&" or "=" inside a value intact, and decoding
                                // then turns "+" and "%20" into spaces. Duplicate names are all
                                // kept, in order.
                                String[] paramSplit = param.split("=");
                                if (paramSplit.length == 2 && paramSplit[0].trim().length() > 0 && paramSplit[1].length() > 0) {
                                        try {
                                                final Constant constant = new Constant(URLDecoder.decode(paramSplit[0], CHARSET_NAME), URLDecoder.decode(paramSplit[1], CHARSET_NAME));
                                                ret.add(constant);
                                        }
                                        catch(UnsupportedEncodingException e) {
                                                logger.logError(String.format("Could not decode Url. Exception: %s", Log.getStackTraceString(e)));
                                        }
                                }
                        }
                }

                Constant[] arrRet = new Constant[ret.size()];
                arrRet = ret.toArray(arrRet);

                return arrRet;
        }
}
