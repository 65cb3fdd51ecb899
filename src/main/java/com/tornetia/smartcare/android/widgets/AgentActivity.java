/*
 * Screen that loads a support queue's details from a web service and lets the user call that
 * queue. onCreate builds the whole view tree in code and then calls populateQueueData. A
 * background task GETs serviceUrl plus the queue name, deserializes the reply into a Queue and
 * passes it, or an error, in a Bundle to a UI-thread Handler. The handler hides the wait view and
 * either shows an error text or fills the text lines and wires the call button. The first press of
 * that button also starts a single escalation POST, and every press dials the queue's number.
 */
package com.tornetia.smartcare.android.widgets;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectionToast;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.widgets.models.EscalationEvent;
import com.tornetia.smartcare.android.widgets.models.Queue;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * SmartCare Android Agent Activity Class
 */
public class AgentActivity extends ConnectivityMonitorActivity {
    /**
     * Seed for the IdGenerator used in the constructor; the ids it yields let RelativeLayout rules
     * refer to the icon, the bordered text block and the first text line.
     */
    public static final int ACTIVITY_ID_SEED = 9500001;

    private static final String CONNECTIVITY_ERROR_TEXT = "There was a problem connecting to the support queue. Please try again later.";

    private final static String QUEUE_TYPE_DATA_KEY = "com.tornetia.smartcare.android.t3.agent.queue_data";
    private final static String QUEUE_ERROR_DATA_KEY = "com.tornetia.smartcare.android.t3.agent.agent_error";

    private final int ICON_ID;
    private final int TEXT_BORDER_LAYOUT_ID;
    private final int LINE1_ID;

    private LinearLayout waitLayout;
    private TextView line1;
    private RelativeLayout textLayout;
    private Button callButton;

    private ConnectionToast connectionBox;
    private IntentData settings;
    private WidgetHelper helper;
    private UUID clientKey;
    /**
     * Set after the call button's first press has run escalateConditions, so later presses skip
     * escalation; reset to false in each onCreate.
     */
    private boolean conditionsEscalated;
    private PixelConverter converter;

    public AgentActivity() {
        IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
        ICON_ID = generator.getId();
        TEXT_BORDER_LAYOUT_ID = generator.getId();
        LINE1_ID = generator.getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        conditionsEscalated = false;

        settings = SettingsHelper.get(this);

        helper = new WidgetHelper(getIntent());

        clientKey = ClientKeyHelper.getOrGenerateKey(this);
        converter = new PixelConverter(AgentActivity.this);
       
        // This local shadows the settings field. Both are filled from SettingsHelper.get(this),
        // and the rest of onCreate reads the local.
        IntentData settings = SettingsHelper.get(this);
        final LinearLayout mainLayout =  new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // A background drawable id of 0 means no drawable is configured, so the plain background
        // colour is used.
        if(settings.getBackgroundDrawableId() != 0)
            mainLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
        else
            mainLayout.setBackgroundColor(settings.getBackgroundColor());
        
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        final RelativeLayout bar =  new RelativeLayout(this);
        bar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, converter.toUnscaled(40)));

        bar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                settings.getPrimaryColor()));

        // Add the header
        final TextView header = new TextView(this);
        header.setText(helper.getTitleString());
        header.setTextColor(settings.getPrimaryTextColor());
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        header.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        header.setGravity(Gravity.CENTER);

        final RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.setLayoutParams(headerParams);

        bar.addView(header);

        // Add the back button
        final Button cancelButton = new Button(this, null, android.R.attr.buttonStyleSmall);
        cancelButton.setText("Home");
        cancelButton.setTextColor(settings.getTopBarButtonTextColor());
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cancelButton.setWidth(converter.toUnscaled(65));

        // MULTIPLY tints the default button background with the configured colour while keeping
        // its shading.
        cancelButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(),
                PorterDuff.Mode.MULTIPLY)); // Tint the button

        final RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancelParams.setMargins(3, 6, 0, 0);
        cancelButton.setLayoutParams(cancelParams);

        // The Home button takes the same path as the hardware back key.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        bar.addView(cancelButton);

        mainLayout.addView(bar);

        // Add the network connection warning.
        connectionBox = new ConnectionToast(this);
        mainLayout.addView(connectionBox);

        // 1 pixel separation line between the header bar and the body.
        final View seperator = new View(this);
        seperator.setBackgroundColor(settings.getSeparatorColor());
        seperator.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
        mainLayout.addView(seperator);

        // Spinner area shown while the queue loads; both the render handler and displayQueueError
        // set it GONE.
        waitLayout = new LinearLayout(this);
        waitLayout.setOrientation(LinearLayout.VERTICAL);
        waitLayout.setGravity(Gravity.CENTER);
        waitLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
            new int[] { settings.getBackgroundSplashColor()[0], settings.getBackgroundSplashColor()[1] }));
        waitLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // The empty click listener, the long-click and touch listeners that return true, and a
        // focus listener that posts a request to regain focus keep input held on this view while
        // loading.
        waitLayout.setOnClickListener(new OnClickListener() { public void onClick(View v) { } });
        waitLayout.setOnLongClickListener(new OnLongClickListener() { public boolean onLongClick(View v) { return true; } });
        waitLayout.setOnTouchListener(new OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { return true; } });
        waitLayout.setOnFocusChangeListener(new OnFocusChangeListener() { public void onFocusChange(View v, boolean hasFocus) { if (hasFocus == false) { mainLayout.post(new Runnable() { public void run() { waitLayout.requestFocus(); } }); } } });

        ProgressBar progress = new ProgressBar(this);
        progress.setEnabled(true);

        LayoutParams progressLayout = new LayoutParams(converter.toUnscaled(75), converter.toUnscaled(75));
        progressLayout.bottomMargin = converter.toUnscaled(25);
        waitLayout.addView(progress, progressLayout);

        mainLayout.addView(waitLayout);

        // add the body to be scrollable.
        final ScrollView scrollingBody =  new ScrollView(this);
        scrollingBody.setFillViewport(true);

        LayoutParams scrollingBodyParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Weight 1 lets the scroll body take the height left after the bar, warning, separator
        // and, while visible, the wait view.
        scrollingBodyParams.weight = 1;

        final RelativeLayout body =  new RelativeLayout(this);

        body.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        body.setPadding(converter.toUnscaled(6), converter.toUnscaled(6), converter.toUnscaled(6), converter.toUnscaled(6));

        final RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bodyParams.setMargins(1, 1, 1, 1);
        body.setLayoutParams(bodyParams);

        final RelativeLayout textBorderLayout = new RelativeLayout(this);
        textBorderLayout.setId(TEXT_BORDER_LAYOUT_ID);
        textBorderLayout.setBackgroundColor(Color.BLACK);
        textBorderLayout.setPadding(1, 1, 1, 1);

        final RelativeLayout.LayoutParams textlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        textlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textBorderLayout.setLayoutParams(textlayoutParams);

        textLayout = new RelativeLayout(this);
        textLayout.setBackgroundColor(Color.WHITE);
        textLayout.setPadding(converter.toUnscaled(5), converter.toUnscaled(10), converter.toUnscaled(5), converter.toUnscaled(10));

        // Add the customer support icon
        final ImageView icon = new ImageView(this);
        icon.setId(ICON_ID);
        // A drawable id of 0 means no custom icon, so the bundled customer_support.png is loaded.
        // An IOException is swallowed and leaves the icon empty.
        if(settings.getCustomerSupportDrawableId() == 0) {
            try{
                icon.setImageDrawable(ImageLoader.load(this,"customer_support.png"));
            }
            catch( IOException e) { }
        }
        else {
            icon.setImageDrawable(getResources().getDrawable(settings.getCustomerSupportDrawableId()));
        }
        
        final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(iconParams);
        
        textLayout.addView(icon);

        line1 = new TextView(this);
        line1.setId(LINE1_ID);
        line1.setTextColor(Color.DKGRAY);
        line1.setTextSize(18);
        line1.setPadding(converter.toUnscaled(10), 0, 0, 0);
        line1.setLineSpacing(0, 1.2f);

        final RelativeLayout.LayoutParams line1Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        line1Params.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        line1.setLayoutParams(line1Params);

        textLayout.addView(line1);

        textBorderLayout.addView(textLayout);

        body.addView(textBorderLayout);

        // add the call button.
        callButton = new Button(this);
        callButton.setText("Call Now");
        callButton.setTextColor(settings.getPrimaryTextColor());
        callButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // With no custom button drawable (id 0), the default background is tinted with the top-bar
        // button colour.
        if(settings.getButtonDrawableId() != 0) {
            callButton.setBackgroundDrawable(getResources().getDrawable(settings.getButtonDrawableId()));
        }
        else {
            callButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(),
                PorterDuff.Mode.MULTIPLY)); // Tint the button
        }

        final RelativeLayout.LayoutParams cbparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        cbparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Puts the button under the bordered text block, which is why that block carries
        // TEXT_BORDER_LAYOUT_ID.
        cbparams.addRule(RelativeLayout.BELOW, TEXT_BORDER_LAYOUT_ID);
        cbparams.topMargin = converter.toUnscaled(15);

        body.addView(callButton, cbparams);

        scrollingBody.addView(body);

        mainLayout.addView(scrollingBody, scrollingBodyParams);

        // Set the content view
        setContentView(mainLayout);

        // Populate queue data into the required text views
        populateQueueData();        
    }

    // Takes care of the back button key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventHandled = false;

        // The back key goes through goBack and is reported as handled. Any other key falls through
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) { // Back button pressed
            goBack();
            isEventHandled = true;
        }
        else {
            isEventHandled = super.onKeyDown(keyCode, event);
        }

        return isEventHandled;
    }        

    ///
    /// Escalates the event conditions.
    ///
    private void escalateConditions() {
        // Escalation needs all three values non-blank: account id from s_userId, origin from orig,
        // and reason. If any is missing it is skipped, but the call itself still dials.
        final String accountId = helper.getVariableOrConstant("s_userId");
        final String origin = helper.getVariableOrConstant("orig");
        final String reason = helper.getVariableOrConstant("reason");

        if(accountId == null || accountId.trim().length() == 0 || 
            origin == null || origin.trim().length() == 0 ||
            reason == null || reason.trim().length() == 0) {
            Log.i("Connect-to-Agent escalation", "No event escalation necessary");
            return;
        }

        // With no service URL nothing is sent. The caller still sets conditionsEscalated, so
        // escalation is not tried again on later presses.
        final String serviceUrl = helper.getVariableOrConstant("serviceUrl");

        if(serviceUrl == null || serviceUrl.trim().length() == 0) {
            Log.e("Connect-to-Agent escalation error", "No service url provided");
            return;
        }

        // Runs the POST on an AsyncTask thread, so the dial in the click handler proceeds without
        // waiting for it.
        class EscalationTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(Void... params) {
                EscalationEvent event = new EscalationEvent(accountId, reason, origin);
                JavaScriptSerializer serializer = new JavaScriptSerializer();
                final String eventData = serializer.serialize(event);

                ServiceProxy proxy = new ServiceProxy(AgentActivity.this,
                                                      settings.getContext(),
                                                      clientKey,
                                                      settings.getConnectionTimeout(),
                                                      settings.getSoTimeout());
                // Example: a URL ending in "/api/queues/" or "/api/queues" becomes
                // ".../api/condition". Any other URL is posted to unchanged.
                final String escalationUrl = serviceUrl.trim().replaceAll("/queues/?$", "/condition");
                // Failures are only logged. Nothing is reported to the user and the call goes
                // ahead regardless.
                try {
                    proxy.webInvoke(escalationUrl, "POST", eventData);
                    Log.i("Connect-to-Agent escalation", "Connecting to " + escalationUrl);
                    Log.i("Connect-to-Agent escalation", 
                        String.format("An event '%s' from the origin '%s' has been escalated", reason, origin));
                }
                catch(Exception e) {
                    if(e != null) {
                        Log.e("Connect-to-Agent escalation error", e.toString());
                    }
                } 
                finally {
                    proxy.close();
                }

                return null;
            }
        }

        new EscalationTask().execute();
    }

    ///
    /// Called when the back-button is pressed.
    ///
    private void goBack() {
        // When launched from notifications, the cancel result carries the launch_notifications
        // extra set to true. Otherwise the result has no data.
        if(helper.getLaunchFromNotifications()) {
            final Intent returnedIntent = new Intent();
            returnedIntent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
            setResult(android.app.Activity.RESULT_CANCELED, returnedIntent);
        } 
        else {
            setResult(android.app.Activity.RESULT_CANCELED);
        }

        finish();
        // Zero resources turn off the exit transition animation.
        overridePendingTransition(0, 0);
    }

    private void displayQueueError() {
        // Goes through runOnUiThread because it is also called from QueueRetrieveTask's background
        // thread, where views must not be touched.
        runOnUiThread(new Runnable() { public void run() 
            { 
                line1.setText(CONNECTIVITY_ERROR_TEXT);
                waitLayout.setVisibility(View.GONE);
            }
        });
    }

    ///
    /// Allows the static activity to be populated with the queue data
    ///
    private void populateQueueData() {
        // The Handler is created with no looper argument during onCreate, so it binds to the UI
        // thread and handleMessage may update views directly.
        final Handler queueRenderHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The spinner is hidden first, whatever the outcome.
                waitLayout.setVisibility(View.GONE);

                // A non-null error means webGet threw. If the exception's message was null, no
                // error key is stored, and the missing queue data falls into the second error
                // branch below.
                final String error = msg.getData().getString(QUEUE_ERROR_DATA_KEY);
                if(error != null) {
                    Log.e("Agent Queue Error", error);
                    displayQueueError();
                }
                else {
                    final Serializable queueMessage = msg.getData().getSerializable(QUEUE_TYPE_DATA_KEY);

                    // Covers both an absent payload and one that deserialized to something other
                    // than a Queue. A Queue whose Name is null is also treated as a failure below.
                    if(queueMessage == null || !(queueMessage instanceof Queue)) {
                        Log.e("Agent Queue Error", "Queue data could not be retrieved");
                        displayQueueError(); 
                        return;
                    }

                    final Queue queue = (Queue)queueMessage;
                    if(queue == null || queue.Name == null){
                        Log.e("Agent Queue Error", "Queue data could not be deserialized");
                        displayQueueError(); 
                        return;
                    }


                    if(queue.DisplayText1 != null && queue.DisplayText1.trim().length() > 0) {
                        line1.setText(queue.DisplayText1);                                    
                    }

                    if(queue.DisplayText2 != null && queue.DisplayText2.trim().length() > 0) {
                        final TextView line2 = new TextView(AgentActivity.this);
                        line2.setTextColor(Color.DKGRAY);
                        line2.setTextSize(18);
                        line2.setPadding(converter.toUnscaled(6), 0, 0, 0);
                        line2.setLineSpacing(0, 1.2f);

                        final RelativeLayout.LayoutParams line2Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                        if(line1.getText().length() > 40) {
                            line2Params.addRule(RelativeLayout.BELOW, LINE1_ID);
                        }
                        else {
                            line2Params.addRule(RelativeLayout.BELOW, ICON_ID);
                        }

                        line2Params.topMargin = converter.toUnscaled(10);

                        line2.setLayoutParams(line2Params);

                        textLayout.addView(line2);

                        line2.setText(queue.DisplayText2);
                    }

                    // The listener is set only on success, so after any error the Call Now button
                    // does nothing when pressed.
                    callButton.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Escalation is attempted once per activity instance. The flag is set
                            // right after escalateConditions starts, whether or not the POST later
                            // succeeds.
                            if(! conditionsEscalated) {
                                escalateConditions();
                                conditionsEscalated = true;
                            }

                            // ACTION_CALL places the call directly instead of opening the dialler,
                            // and it requires the CALL_PHONE permission. Dnis is URI-encoded into
                            // the tel: URI.
                            final Intent dialIntent = new Intent(Intent.ACTION_CALL);
                            dialIntent.setData(Uri.parse("tel:" + Uri.encode(queue.Dnis)));
                            startActivity(dialIntent);
                        }
                    });                
                }
            }
        };

        // A missing serviceUrl or queue name calls displayQueueError directly and sends no
        // message. Every other outcome reaches queueRenderHandler as a Message.
        class QueueRetrieveTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(Void... params) {
                final String serviceUrl = helper.getVariableOrConstant("serviceUrl");
                if(serviceUrl == null || serviceUrl.trim().length() == 0) {
                    Log.e("Agent Queue Error", "No service URL provided");
                    displayQueueError();
                    return null;
                }

                final String queue = helper.getVariableOrConstant("queue");
                if(queue == null || queue.trim().length() == 0) {
                    Log.e("Agent Queue Error", "No service queue name provided");
                    displayQueueError();
                    return null;
                }

                // Makes sure a slash separates the base URL from the queue name. Example:
                // ".../queues" with queue "support" gives ".../queues/support"; a URL already
                // ending in "/" is kept as is.
                String serviceUrlCopy = serviceUrl;
                if(!serviceUrlCopy.endsWith("/")) {
                    serviceUrlCopy = serviceUrlCopy + "/";
                }

                ServiceProxy proxy = new ServiceProxy(AgentActivity.this,
                                                      settings.getContext(),
                                                      clientKey,
                                                      settings.getConnectionTimeout(),
                                                      settings.getSoTimeout());
                String queueData = null;
                String error = null;

                try {
                    queueData = proxy.webGet(serviceUrlCopy.trim() + queue.trim());
                }
                catch(Exception e) {
                    error = e.getMessage();
                } 
                finally {
                    // The proxy is closed whether the GET succeeded or threw.
                    proxy.close();
                }

                // The bundle holds the error key, the queue key, or neither. An empty bundle ends
                // in the handler's "could not be retrieved" error.
                Bundle bundle = new Bundle();
                if(error != null) {
                    bundle.putString(QUEUE_ERROR_DATA_KEY, error);
                }

                if(queueData != null) {
                    JavaScriptSerializer serializer = new JavaScriptSerializer();
                    // The deserialized object is stored without checks; its type and Name are
                    // validated in handleMessage.
                    bundle.putSerializable(QUEUE_TYPE_DATA_KEY, serializer.deserialize(Queue.class, queueData));
                }

                Message msg = new Message();
                msg.setData(bundle);

                // Hands the result to the UI thread; views are never touched from this background
                // thread.
                queueRenderHandler.sendMessage(msg);

                return null;
            }
        }

        new QueueRetrieveTask().execute();
    }

    /**
     * Replaces the base class toasts with the inline warning bar built in onCreate.
     */
    @Override
    public void connectivityLost() {
        connectionBox.show();
    }

    @Override
    public void connectivityFound() {
        connectionBox.hide();
    }
}
