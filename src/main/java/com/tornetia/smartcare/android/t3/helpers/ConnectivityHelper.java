package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper methods for determining internet connectivity.
 */
@SuppressWarnings("deprecation")
public final class ConnectivityHelper {

    /**
     * Private constructor to hide the implicit public one.
     */
    private ConnectivityHelper() {
    }

    /**
     * Testing Flag.
     **/
    private static boolean isOfflineMode = false;
    
    /**
     * Last connection test Date
     **/
    private static Date lastConnectionTestDate = null;
    
    /**
     * Last connection test Result
     **/
    private static boolean lastConnectionTest = false;

    /**
     * This method allows you to force the app into offline mode.
     */
    public static void forceOfflineMode() {
        // This is a static, process-wide flag. While it is set, isOnline, getNetworkInfo and
        // isConnected report offline without asking the system.
        isOfflineMode = true;
    }

    /**
     * This method allows you to remove the forcing offline mode switch.
     */
    public static void stopForcingOfflineMode() {
        if (isOfflineMode) {
            isOfflineMode = false;
        }
    }

    /**
     * Determines if the device can find a connection to the internet
     * or if it is forced to be offline.
     * @param context the current Android context.
     * @return true if it can find an internet connection
     * or false if the device is forced to be offline.
     */
    public static boolean isOnline(Context context) {

    	//If it's on the main thread we should do an async test
        return isOnline(context, Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Test to see if there's a connection available.
     * @param asyncTest true to run the connection test in an AsyncTask,
     * false to run it on the calling thread.
     * @param connectionTestUrl the host name whose DNS lookup is tested.
     * @return true if the DNS lookup and the connection test both succeed.
     */
    public static boolean connectionCheck(boolean asyncTest, String connectionTestUrl) {
    	
    	// Starts false, so a null host makes the whole check fail.
    	boolean testDNS = false;
    	boolean testConnection = true;

        if (connectionTestUrl != null) {
        	testDNS = testDNS(connectionTestUrl);
        }

        if (asyncTest) {
        	testConnection = doTestConnection(DefaultSettings.TEST_CONNECTION_URL);
        }
        else {
        	testConnection = testConnection(DefaultSettings.TEST_CONNECTION_URL);
        }

        // Both the DNS lookup and the HTTP check must succeed.
        if (testDNS == false || testConnection == false) {
            return false;
        }
        else {
        	return true;
        }

    }

    /**
     * Determines if the device can find a connection to the internet
     * or if it is forced to be offline.
     * @param context the current Android context.
     * @param mainThread true if it is on the Main Thread or false if it is on a background thread.
     * @return true if it can find an internet connection
     * or false if the device is forced to be offline.
     */
    public static boolean isOnline(Context context, boolean mainThread) {

        boolean connected = false;

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Forced offline mode returns false with no network query.
        if (!isOfflineMode) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = null;
            String webApiHost = null;

            try {
            	info = cm.getActiveNetworkInfo();
            	// If reading the network info or parsing the host throws, info is reset to null
            	// and the device is reported offline.
            	webApiHost = Uri.parse(DefaultSettings.TEST_CONNECTION_URL).getHost();
            }
            catch (Exception ex)
            {
            	info = null;
            }

            // Only a Wi-Fi connection is probed with DNS and HTTP. Any other connected network
            // counts as online without a probe.
            if (info != null && info.isConnected()) {
            	if (isConnectedWifi(context)) {
	            	connected = connectionCheck(mainThread, webApiHost);
	            }
	            else {
	            	connected = true;
	            }
            }
        }

        return connected;
    }

    /**
     * Gets the NetworkInfo.
     * @param context The current Android context.
     * @return the NetworkInfo object.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo ni = null;

        // In offline mode this returns null, so isConnectedWifi, isConnectedMobile and
        // isConnectedFast all report false.
        if (!isOfflineMode) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = cm.getActiveNetworkInfo();
        }

        return ni;
    }

    /**
     * Determines if the device is connected to the internet.
     * Returns false if the app is set to Test (offline) mode.
     *
     * @param context The current Android context.
     * @return true if the device is connected to the internet and false if there is no connection to the internet.
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        if (!isOfflineMode) {
            NetworkInfo ni = ConnectivityHelper.getNetworkInfo(context);

            if (ni != null && ni.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * Determines if the device is connected to the internet via Wifi.
     *
     * @param context The current Android context.
     * @return true if the device is connected via Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);
        return (netInfo != null && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Determines if the device is connected to the internet via Mobile data.
     *
     * @param context The current Android context.
     * @return true if the device is connected via Mobile data.
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);
        return (netInfo != null && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Determines if the device is connected to the internet via a Fast connection (i.e., WiFi, 3G or faster).
     *
     * @param context The current Android context.
     * @return true if the device is connected via WiFi, 3G or faster.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo network = getNetworkInfo(context);
        return (network != null && network.isConnected()
                && isConnectionFast(network.getType(), network.getSubtype()));
    }

    /**
     * Determines if a given network type and network subtype is considered fast.
     *
     * @param type        the network type to check.
     * @param subType     the network subtype to check.
     * @return true if the network and subtype are considered fast.
     */
    public static boolean isConnectionFast(int type, int subType) {
        // Wi-Fi always counts as fast. Any type other than Wi-Fi or mobile counts as slow.
        if(type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if(type == ConnectivityManager.TYPE_MOBILE) {
            // 1xRTT, CDMA, EDGE and GPRS count as slow, and EVDO, eHRPD, HSPA, HSPA+, UMTS, LTE and
            // NR as fast. Any subtype not listed, including unknown ones, falls to default and
            // counts as slow.
            switch(subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return true;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Test the DNS of the passed in Hostname (service URL)
     * @param hostname the hostname of the web service
     * @return true for success, false if no connection.
     */
    private static boolean testDNS(String hostname) {
        boolean connected = true;
        try {
	        DNSResolver dnsRes = new DNSResolver(hostname);
	        Thread t = new Thread(dnsRes);
	        t.start();
	        // The wait lasts up to 3000 ms. The resolver thread keeps running after a timeout, and
	        // a still-null address counts as failure.
	        t.join(DefaultSettings.TEST_DNS_RESOLVER_TIMEOUT);
	        InetAddress inetAddr = dnsRes.get();
	        if (inetAddr == null) {
	            connected = false;
	        }
        } catch(Exception e) {
            Log.e(ConnectivityHelper.class.getName(),
                    String.format("testDNS exception. For %s - Exception: %s.",
                    hostname, e.toString()));
            connected = false;
        }

        return connected;
    }

    /**
     * Generic DNS Resolver used as a part of ConnectivityHelper.testDNS.
     */
    private static class DNSResolver implements Runnable {
        private String domain;
        private InetAddress inetAddr;

        public DNSResolver(String domain) {
            this.domain = domain;
        }

        public void run() {
            try {
                InetAddress addr = InetAddress.getByName(domain);
                set(addr);
            } catch (UnknownHostException e) {
                Log.e(DNSResolver.class.getName(),
                        String.format("DNSResolver run exception. For %s - Exception: %s.",
                        domain, e.toString()));
            }
        }

        /**
         * Synchronized because the resolver thread writes the address while the waiting thread
         * reads it.
         */
        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;
        }

        public synchronized InetAddress get() {
            return inetAddr;
        }
    }

    /**
     * Test the connection to the passed in URL in an AsyncTask and wait for its result.
     * @param hostname the URL to test
     * @return true for success, false if no connection.
     */
    private static boolean doTestConnection(String hostname) {
        
    	boolean connected = false;

        try {
            TestConnection tc = new TestConnection();
            // The probe runs on the pool, so other tasks queued on the serial executor cannot hold
            // it up, and the wait ends after the probe's connect and read timeouts. A timeout, a
            // failure in the task, or an interrupt surfaces here and gives false.
            tc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostname);
            connected = tc.get(DefaultSettings.TEST_CONNECTION_CNTIMEOUT + DefaultSettings.TEST_CONNECTION_SOTIMEOUT, TimeUnit.MILLISECONDS).booleanValue();

        } catch(Exception e) {
            connected = false;
        }

        return connected;
    }   
     
    
    /**
     * Test the connection to the specified URL.
     * @param hostname the URL to test.
     * @return true for success, false if no connection.
     */
    private static boolean testConnection(String hostname) {
        HttpHead request = null;
        HttpClient httpClient = null;
        int statusCode = 0;
        boolean connected = false;
        
        Date current = new Date();
        // Results are cached for 10000 ms. Example: after a success at t=0, a call at 9 s returns
        // true with no request, and a call at 11 s sends a new HEAD. A non-200 status records
        // nothing, so the next call probes again.
        if (lastConnectionTestDate != null && (current.getTime() - lastConnectionTestDate.getTime()) < DefaultSettings.TEST_CONNECTION_SAVE_TIME) {
        	 return lastConnectionTest;
        }

        try {
            HttpParams myParams = new BasicHttpParams();

            // Each probe waits at most 3000 ms to connect and 3000 ms for data.
            HttpConnectionParams.setConnectionTimeout(myParams, DefaultSettings.TEST_CONNECTION_CNTIMEOUT);
            HttpConnectionParams.setSoTimeout(myParams, DefaultSettings.TEST_CONNECTION_SOTIMEOUT);
            httpClient = new DefaultHttpClient(myParams);   
            
            request = new HttpHead(hostname);
            statusCode = httpClient.execute(request).getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
            	lastConnectionTestDate = new Date();
            	lastConnectionTest = true;
                connected = true;
            }
            else {                
                Log.e(ConnectivityHelper.class.getName(),
                        String.format("testConnection not successful. For %s - Status code = %d", hostname, statusCode));
            }
        } 
        catch(ClientProtocolException clientProtocolException) {
            Log.e(ConnectivityHelper.class.getName(),
                    String.format("testConnection failure. For %s - Exception: %s.", hostname, clientProtocolException.toString()));
            
            if (request != null && !request.isAborted()) {
                request.abort();
            }
            
            lastConnectionTestDate = new Date();
        	lastConnectionTest = false;
            connected = false;
        }
        catch(IOException ioe) {

            // A 401 is logged as access denied, anything else as a failure.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                Log.e(ConnectivityHelper.class.getName(),
                        String.format("testConnection access denied. For %s - Status code = %d", hostname, statusCode));
            }
            else {
                Log.e(ConnectivityHelper.class.getName(),
                        String.format("testConnection failure. For %s - Exception: %s.", hostname, ioe.toString()));
            }

            if (request != null && !request.isAborted()) {
                request.abort();
            }
            
            lastConnectionTestDate = new Date();
        	lastConnectionTest = false;
            connected = false;
        }
        finally {
            if (httpClient != null) {
                // Every call builds its own client, so shutting down its connection manager
                // releases all of that client's connections.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return connected;
    }


    /**
     * Test connection used in the isOnline method call as a part of ConnectivityHelper.testConnection.
     */
    protected static class TestConnection extends AsyncTask<String, Void, Boolean> {

        protected boolean testResult = false;
        protected boolean testFinished = false;

        @Override
        protected Boolean doInBackground(String... urls) {
            // Only the first URL is tested. Calling with no arguments throws inside the task, and
            // doTestConnection turns that into false.
            String url = urls[0];
            return testConnection(url);
        }

        @Override
        protected void onPostExecute(Boolean testStatus) {
            testFinished = true;
            testResult = testStatus;
        }
    }
}
