/*
 * Posts the user's credentials as serialized JSON to the service and turns the JSON reply into a
 * UserToken. The settings from SettingsHelper and the stored client key from ClientKeyHelper are
 * loaded before the first request. On a 401 whose WWW-Authenticate challenge is not marked stale,
 * the request is sent once more with an Authorization header. That header echoes the challenge and
 * adds a token: a Base64 SHA-256 hash of the application id, customer id and client key. A 400 or
 * 401 gives an empty UserToken, other failures are logged and give null, and a reply body is
 * deserialized by getResults.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tornetia.smartcare.android.t3.models.Credentials;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.UserToken;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * Helper methods for authenticating users against the service.
 */
@SuppressWarnings("deprecation")
public final class AuthHelper {

    /**
     * Private constructor to hide the implicit public one.
     */
    private AuthHelper() {
    }



    /**
     * authenticates the user against the service.
     *
     * @param context      the current Android context.
     * @param resourcePath        the path to the service methods.
     * @param userInfo the user credentials information.
     * @return UserToken
     */
    public static UserToken authenticate(
            final Context context,
            final String resourcePath,
            Credentials userInfo) {
        UserToken userToken = null;
        String json = null;
        // The settings supply the auth context and timeouts for the proxy, and later the ids
        // hashed by generateToken.
        IntentData intentData = SettingsHelper.get(context);
        // The key is generated and stored on first use, so the same key, and the same token, is
        // used on later calls.
        UUID clientKey = ClientKeyHelper.getOrGenerateKey(context);
        JavaScriptSerializer serializer = new JavaScriptSerializer();
        ServiceProxy service = null;

        try {
            service = new ServiceProxy(context, 
            		intentData.getContext(), 
            		clientKey,
            		intentData.getConnectionTimeout(), 
            		intentData.getSoTimeout());

            // This first attempt carries no Authorization header, so a challenge-based service
            // answers with 401 and control moves to the catch block.
            json = service.webInvoke(resourcePath, "POST", serializer.serialize(userInfo));

        } catch (Exception e) {

            // Only a 401 starts the challenge response; the status and headers come from the
            // proxy's last response.
            if (service.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                for (Header header : service.getLastResponseHeaders()) {

                    if (header.getName().equals("WWW-Authenticate") && header.getValue() != null) {
                        // A challenge marked stale=TRUE is not answered; if no header qualifies,
                        // control falls through to the 400/401 check below.
                        if (!header.getValue().contains("stale=TRUE")) {
                            // For example, a challenge value X realm="r" becomes X realm="r",
                            // token="<hash>" on the retried POST.
                            service.appendAdditionalHeader("Authorization", String.format("%s, token=\"%s\"",
                                    header.getValue(),
                                    generateToken(intentData, clientKey)));

                            try {
                                json = service.webInvoke(resourcePath, "POST", serializer.serialize(userInfo));
                            }
                            catch (Exception ex) {
                                // On the retry, 400 or 401 means the credentials were rejected and
                                // gives an empty UserToken; any other failure leaves json null, so
                                // the result is null.
                                if (service.getStatusCode() != HttpStatus.SC_BAD_REQUEST && service.getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
                                    json = null;
                                    if (ex != null && ex.getMessage() != null) {
                                        Log.e("Action logging error", ex.getMessage());
                                    }
                                }
                                else {
                                    return new UserToken();
                                }
                            }
                            finally {
                                if (service != null) {
                                    service.close();
                                }
                            }

                            // Returning here means only the first qualifying challenge is
                            // answered; the outer finally still runs.
                            return getResults(serializer, json);
                        }
                    }
                }
            }

            // An empty UserToken marks a rejection, while null, returned further down, marks any
            // other failure.
            if (service.getStatusCode() == HttpStatus.SC_BAD_REQUEST || service.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return new UserToken();
            }

            json = null;
            if (e != null && e.getMessage() != null) {
                Log.e("Action logging error", e.getMessage());
            }

        } finally {
            if (service != null) {
                service.close();
            }
        }

        userToken = getResults(serializer, json);
        return userToken;
    }

    /**
     * parses the JSON string into a UserToken.
     *
     * @param serializer the serializer used for parsing
     * @param json the JSON to parse
     * @return the UserToken, or null if there is no JSON
     */
    private static UserToken getResults(
            JavaScriptSerializer serializer,
            String json) {
        if (json == null) {
            return null;
        }
        else {
            return serializer.deserialize(UserToken.class, json);
        }
    }

    /**
     * generates a token for authentication.
     *
     * @param intentData the current settings.
     * @param clientKey the client key.
     * @return the generated token
     */
    private static String generateToken(
    		IntentData intentData, 
    		UUID clientKey) {

        String token = null;

        // make sure the application and customer ids are populated
        AuthContext authContext = intentData.getContext();
        // Both ids must be non-blank; otherwise the token is null.
        if (authContext == null
                || authContext.getApplicationId() == null
                || authContext.getApplicationId().trim().length() == 0
                || authContext.getCustomerId() == null
                || authContext.getCustomerId().trim().length() == 0) {
            return token;
        }

        String str = String.format("T3T0k3n %s:%s:%s",
        		authContext.getApplicationId(), 
        		authContext.getCustomerId(),
                clientKey.toString());

        // create the SHA 256 hash
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return token;
        }

        try {
            digest.update(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return token;
        }

        // NO_WRAP keeps the output on one line; the 32-byte digest encodes to 44 characters, the
        // last one being '=' padding.
        token = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        token = token.replaceAll("\\n+$", "");

        return token;
    }

}
