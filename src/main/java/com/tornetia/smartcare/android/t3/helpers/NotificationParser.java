/*
 * Fetches a notification feed over HTTP and turns its XML into a list of Notification objects by
 * acting as its own SAX handler. parse() builds an Apache HttpClient with connection and read
 * timeouts, then either sends a GET for the whole URL or, when the settings ask for the new
 * security methods, POSTs the query-string pairs as a form body to the part before "?". The
 * response stream is parsed with this object as the callback target: startElement opens the list
 * on "feed" and a fresh record on "content", characters gathers text, and endElement copies that
 * text into the field named by the closing tag and then empties the buffer. Any failure is logged,
 * and parse() returns whatever list was built, or an empty one.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.util.Log;

import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationParser extends DefaultHandler
{
	/**
	 * Parses <time> text made of a date, a literal T, a time and a time-zone part; text that does
	 * not match leaves Time unset. The format is kept per parser instance because SimpleDateFormat
	 * holds mutable state.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");

	/**
	 * Stays null until a feed element starts, so content elements outside a feed are ignored.
	 */
	private ArrayList<Notification> notifications;
	/**
	 * The record being filled between a content start tag and its end tag; while null, endElement
	 * skips field handling.
	 */
	private Notification currentNotification;
	/**
	 * Shared by characters() and endElement(); it is cleared after every end tag, so it holds only
	 * the text since the previous end tag.
	 */
	private StringBuilder text;
	private String urlString;
	private Context context;

	public NotificationParser(Context context, String url)
	{
		if (url == null || url.length() == 0)
		{
			throw new IllegalArgumentException("url is null or empty");
		}

		urlString = url;
		text = new StringBuilder();
		this.context = context;
	}

	public ArrayList<Notification> parse()
	{
		// Read once per call; only the security flag is used, to choose POST or GET.
		final IntentData settings = SettingsHelper.get(context);
		InputStream urlInputStream = null;
		HttpClient httpClient = null;

		try
		{

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = DefaultSettings.CONNECTION_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = DefaultSettings.SO_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response;

			if (settings.getUseNewSecurityMethods())
			{
				List<NameValuePair> keyvals = new ArrayList<NameValuePair>();

				//Need to break the URL up into its parts in order to
				//properly construct it using POST instead of GET.
				String[] urlvsquery = this.urlString.split("\\?");
				// Requires a "?" in the URL; without one, index 1 throws, the outer catch logs it,
				// and an empty list is returned.
				String[] params = urlvsquery[1].split("&");

				for (String p: params)
				{
					// The split is at the first "=", so "a=b=c" becomes key "a" and value "b=c"; a
					// pair with no "=" gives -1 and substring throws, ending the fetch.
					int idx = p.indexOf("=");
					keyvals.add(new BasicNameValuePair(p.substring(0, idx), p.substring(idx + 1)));
				}

				String url = urlvsquery[0];
				HttpPost request = new HttpPost(url);
				request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(keyvals));
				response = httpClient.execute(request);
			}
			else
			{
				HttpGet request = new HttpGet(urlString);
				response = httpClient.execute(request);
			}

			// The body stream is read by the SAX parser below, so the connection must stay open
			// until parsing ends.
			urlInputStream = response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();

			if (spf != null)
			{
				SAXParser sp = spf.newSAXParser();

				// Do not resolve external entities from the remote feed.
				try
				{
					// If the reader does not support either feature, the exception is swallowed
					// and parsing goes ahead with the reader's defaults.
					sp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
					sp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (Exception ex)
				{
				}

				// Callbacks arrive on this object during the call, filling notifications before
				// parse() returns.
				sp.parse(urlInputStream, this);
			}
		}
		catch (Exception ex)
		{
			Log.e("Notification Feed Error", ex.toString());
		}
		finally
		{
			if (httpClient != null)
			{
				// Runs on success and on failure, releasing the client's connections after parsing
				// has finished with the stream.
				httpClient.getConnectionManager().shutdown();
			}
		}

		// notifications is null when the request failed before a feed element was seen, or when
		// the document had no feed element.
		return notifications != null ? notifications : new ArrayList<Notification>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Falls back to localName when qName is blank; all tag comparisons below ignore case.
		String name = (qName != null && qName.trim().length() > 0 ? qName : localName);

		if (name.equalsIgnoreCase("feed"))
		{
			// A second feed element would replace the list and drop the records gathered so far.
			notifications = new ArrayList<Notification>();
		}
		else if (name.equalsIgnoreCase("content") && notifications != null)
		{
			// A new content start replaces any record that has not yet been closed.
			currentNotification = new Notification();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (currentNotification != null)
		{
			String name = (qName != null && qName.trim().length() > 0 ? qName : localName);

			if (name.equalsIgnoreCase("content"))
			{
				// notifications is non-null here, because a record is only created after a feed
				// element has created the list.
				notifications.add(currentNotification);
				currentNotification = null;
			}
			else if (name.equalsIgnoreCase("id"))
			{
				try
				{
					// Non-numeric or empty text leaves ID at its previous value.
					this.currentNotification.ID = Integer.parseInt(text.toString().trim());
				}
				catch (Exception ex)
				{
				}
			}
			else if (name.equalsIgnoreCase("title"))
			{
				currentNotification.Title = text.toString().trim();
			}
			else if (name.equalsIgnoreCase("description"))
			{
				currentNotification.Description = text.toString().trim();
			}
			else if (name.equalsIgnoreCase("time"))
			{
				try
				{
					currentNotification.Time = dateFormat.parse(text.toString().trim());
				}
				catch (Exception ex)
				{
				}
			}
			else if (name.equalsIgnoreCase("url"))
			{
				String url = text.toString().trim();

				// Blank text keeps any earlier Url; the same applies to account below.
				if (url.length() > 0)
				{
					currentNotification.Url = url;
				}
			}
			else if (name.equalsIgnoreCase("account"))
			{
				String account = text.toString().trim();

				if (account.length() > 0)
				{
					currentNotification.AccountID = account;
				}
			}
			else if (name.equalsIgnoreCase("reference"))
			{
				String reference = text.toString().trim();

				if (reference.length() > 0)
				{
					try
					{
						currentNotification.Reference = UUID.fromString(reference);
					}
					catch (Exception ex)
					{
						// Text that is not a valid UUID clears Reference instead of keeping an
						// earlier value.
						currentNotification.Reference = null;
					}
				}
			}
		}

		// Runs for every end tag, even outside a content block, so text between records never
		// leaks into the next field.
		this.text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		text.append(ch, start, length);
	}
}
