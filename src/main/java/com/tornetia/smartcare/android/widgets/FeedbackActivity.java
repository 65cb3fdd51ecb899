/*
 * Shows one question of a feedback form per activity instance and chains instances together until
 * the form is submitted. onCreate builds the header, connection banner and a wait splash, then
 * populateFeedback either takes the form definition from the intent or fetches it on a background
 * task and hands it back through a Handler to renderFeedback, which builds the question body.
 * Pressing next records the answer in the shared answers list through clearAnswers and addAnswer.
 * It then either starts a new instance for the next question, passing the form, question name and
 * answers as extras, or posts all answers in completeFeedback. Result codes travel back down the
 * chain through onActivityResult, so a finished, homed or failed form closes every open instance,
 * while progressOn and progressOff swap the splash and the body around each load.
 */
package com.tornetia.smartcare.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectionToast;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.LockableScrollView;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.Stopwatch;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Item;
import com.tornetia.smartcare.android.widgets.misc.FeedbackHelper;
import com.tornetia.smartcare.android.widgets.models.FeedbackMetadata;
import com.tornetia.smartcare.android.widgets.models.FeedbackType;
import com.tornetia.smartcare.android.widgets.models.Option;
import com.tornetia.smartcare.android.widgets.models.Question;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Everything here runs on the main thread through lifecycle callbacks and listeners, except the
 * two AsyncTask bodies and the Timer task, which hand their results back through handlers.
 */
public class FeedbackActivity extends ConnectivityMonitorActivity {

    /**
     * Joins the metadata source and feedback type in the fetch URL, e.g. base "svc/" with source
     * "m" and type "f" gives "svc/m/f".
     */
    private static final String Separator = "/";

    /**
     * Extra key for the whole form definition; it is also the Bundle key for the fetched form in
     * the handler message, so both paths read the form under the same key.
     */
    public static final String FEEDBACK_TYPE_DATA_KEY = "com.tornetia.smartcare.android.t3.feedback_type.feedback_data";
    /**
     * Used only inside handler messages to mark a failed fetch or submit; in the fetch handler its
     * presence, not its text, picks the error branch.
     */
    private static final String FEEDBACK_ERROR_DATA_KEY = "com.tornetia.smartcare.android.t3.feedback_type.feedback_error";
    /**
     * Names the question this instance shows; when it is absent or empty, getQuestion falls back
     * to the first question of the form.
     */
    public static final String QUESTION_NAME_KEY = "com.tornetia.smartcare.android.t3.feedback_type.question_name";
    /**
     * Extra holding the answers gathered by earlier instances as an ArrayList of Item; a missing
     * or differently typed value is replaced by an empty list.
     */
    public static final String ANSWER_DATA_KEY = "com.tornetia.smartcare.android.t3.feedback_type.answers";
    private IntentData settings;
    private UUID clientKey;
    private WidgetHelper helper;
    private PixelConverter converter;
    /**
     * Read once in onCreate; when false, no layout is built and only the error dialog shows.
     */
    private boolean hasConnectivity;
    /**
     * The tag comes from LoggingUtility for this object; the logger is used only for the image
     * load error.
     */
    private final String TAG = LoggingUtility.getTagFromObject(this);
    private LoggingUtility logger = new LoggingUtility(TAG);
    private ConnectionToast connectionBox;
    private LinearLayout mainLayout;
    private LinearLayout waitLayout;
    private LockableScrollView scrollView;
    private LinearLayout bodyLayout;
    private FeedbackType feedbackType;
    private String questionName;
    /**
     * Copied from the current question in renderFeedback and checked only for free text answers.
     */
    private boolean isRequired;
    private TextView title;
    private Button homeButton;
    private Button nextButton;
    /**
     * At most one of freeFormAnswer, radioOptions and checkBoxOptions is set by renderFeedback,
     * according to the question type, and redirectToNextQuestion tests them in that order to
     * choose how the answer is read. When none is set, pressing next records nothing and moves
     * nowhere.
     */
    private EditText freeFormAnswer;
    private RadioGroup radioOptions;
    private ArrayList<CheckBox> checkBoxOptions;
    /**
     * Shared answers list: it starts from the intent extra, has this question's entries replaced
     * on each next press, and is then passed on to the next instance or submitted.
     */
    private ArrayList<Item> answers;
    /**
     * Pending splash-hide timer; each progressOff call creates a new Timer, and the next
     * progressOn or progressOff cancels it.
     */
    private Timer timer;
    /**
     * Delay in milliseconds between progressOff and the splash actually being hidden.
     */
    private static final long WAIT_TIMER = 750;
    /**
     * Request code for chained question activities; onActivityResult reacts only to results
     * carrying it.
     */
    private static final int QUESTION_LAUNCH_CODE = 7312;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the Timer
     * thread run on the main thread, where views may be changed.
     */
    private Handler mTimerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = SettingsHelper.get(this);
        this.clientKey = ClientKeyHelper.getOrGenerateKey(this);
        this.helper = new WidgetHelper(this.getIntent());
        this.converter = new PixelConverter(this);
        this.hasConnectivity = ConnectivityHelper.isOnline(this);

        // Without a network the activity stops here with an error dialog whose Return button
        // finishes it; none of the views below exist then, which is why later code null-checks
        // them.
        if (!this.hasConnectivity) {
            this.displayError("Your device is not connected to any network. This operation cannot continue.");
        } else {
            this.questionName = this.getIntent().getStringExtra(QUESTION_NAME_KEY);
            Serializable answerData = this.getIntent().getSerializableExtra(ANSWER_DATA_KEY);
            // The cast is unchecked: the extra is only verified to be an ArrayList, and its
            // elements are used as Item later.
            if ((answerData != null) && (answerData instanceof ArrayList<?>)) {
                this.answers = (ArrayList<Item>)answerData;
            } else {
                this.answers = new ArrayList<Item>();
            }

            this.mainLayout = new LinearLayout(this);
            this.mainLayout.setOrientation(LinearLayout.VERTICAL);
            this.mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            // A drawable resource id of 0 means none is configured, so the plain background color
            // is used instead.
            if (this.settings.getBackgroundDrawableId() != 0) {
                this.mainLayout.setBackgroundDrawable(this.getResources().getDrawable(this.settings.getBackgroundDrawableId()));
            } else {
                this.mainLayout.setBackgroundColor(this.settings.getBackgroundColor());
            }

            // Top Bar
            RelativeLayout headerLayout = new RelativeLayout(this);
            headerLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, this.converter.toUnscaled(40)));
            headerLayout.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, this.settings.getPrimaryColor()));
            this.title = new TextView(this);
            this.title.setFocusable(true);
            this.title.setFocusableInTouchMode(true);
            this.title.setTextColor(this.settings.getPrimaryTextColor());
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            this.title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.title.setLayoutParams(titleParams);
            // Tapping the title hides the soft keyboard of the text answer, when one exists;
            // returning false lets the touch go on, so the focusable title can still take focus.
            this.title.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if ((FeedbackActivity.this.freeFormAnswer != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                        InputMethodManager mgr = (InputMethodManager)FeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(FeedbackActivity.this.freeFormAnswer.getWindowToken(), 0);
                    }
                    return false;
                }
            });
            headerLayout.addView(this.title);
            this.homeButton = new Button(this, null, android.R.attr.buttonStyleSmall);
            this.homeButton.setText("Home");
            this.homeButton.setTextColor(this.settings.getTopBarButtonTextColor());
            this.homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            this.homeButton.setWidth(this.converter.toUnscaled(65));
            // Multiplying the default button background by the configured color tints it while
            // keeping its shape and shading.
            this.homeButton.getBackground().setColorFilter(new PorterDuffColorFilter(this.settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
            RelativeLayout.LayoutParams homeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            homeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            homeParams.setMargins(3, 6, 0, 0);
            this.homeButton.setLayoutParams(homeParams);
            this.homeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // RESULT_FIRST_USER goes back to the parent instance, whose onActivityResult
                    // finishes it too, so the whole chain of questions closes.
                    FeedbackActivity.this.setResult(RESULT_FIRST_USER);
                    FeedbackActivity.this.finish();
                    // Passing 0, 0 turns off the exit animation; every finish in this class does
                    // the same, so a chain of instances closes without visible transitions.
                    FeedbackActivity.this.overridePendingTransition(0, 0);
                }
            });
            headerLayout.addView(this.homeButton);
            this.mainLayout.addView(headerLayout);
            this.connectionBox = new ConnectionToast(this);
            this.mainLayout.addView(this.connectionBox);
            View separator = new View(this);
            separator.setBackgroundColor(this.settings.getSeparatorColor());
            separator.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
            this.mainLayout.addView(separator);

            // Wait splash
            this.waitLayout = new LinearLayout(this);
            this.waitLayout.setOrientation(LinearLayout.VERTICAL);
            this.waitLayout.setGravity(Gravity.CENTER);
            this.waitLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {this.settings.getBackgroundSplashColor()[0], this.settings.getBackgroundSplashColor()[1]}));
            this.waitLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
            // The click, long-click and touch listeners consume all input on the splash, so taps
            // there are not passed on while it is showing.
            this.waitLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                }
            });
            this.waitLayout.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            this.waitLayout.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Whenever the splash loses focus it asks for focus back; posting defers the request
            // until the current focus change has finished.
            this.waitLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        FeedbackActivity.this.mainLayout.post(new Runnable() {
                            public void run() {
                                FeedbackActivity.this.waitLayout.requestFocus();
                            }
                        });
                    }
                }
            });

            // A missing or blank configured message falls back to "Loading...".
            String waitMessage = this.helper.getVariableOrConstant("waitMessage");
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setEnabled(true);
            LinearLayout.LayoutParams waitProgressParams = new LinearLayout.LayoutParams(this.converter.toUnscaled(75), this.converter.toUnscaled(75));
            waitProgressParams.bottomMargin = this.converter.toUnscaled(25);
            this.waitLayout.addView(progressBar, waitProgressParams);
            TextView waitText = new TextView(this);
            waitText.setGravity(Gravity.CENTER_HORIZONTAL);
            waitText.setTextColor(this.settings.getBackgroundTextColor());
            waitText.setTextSize(14);
            waitText.setLineSpacing(0, (float)1.2);
            waitText.setPadding(this.converter.toUnscaled(25), 0, this.converter.toUnscaled(25), 0);
            if ((waitMessage != null) && (waitMessage.trim().length() > 0)) {
                waitText.setText(waitMessage.trim());
            } else {
                waitText.setText("Loading...");
            }
            LinearLayout.LayoutParams waitTextParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
            // Starts invisible but still takes its space; progressOn shows it and turnProgressOff
            // removes it from the layout with GONE.
            this.waitLayout.setVisibility(View.INVISIBLE);
            this.waitLayout.addView(waitText, waitTextParams);
            // The splash is added before the body; renderFeedback adds the scroll view after it,
            // and the progress methods keep only one of the two visible.
            this.mainLayout.addView(this.waitLayout);

            // Initial view
            this.setContentView(this.mainLayout);
            // Rendering goes into mainLayout, which is already the content view at this point.
            this.populateFeedback();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child finishes with RESULT_OK after submitting, or with RESULT_FIRST_USER after Home
        // or an error, so this instance passes the same code on and finishes, unwinding the chain
        // one level at a time. RESULT_CANCELED, as from the back key, leaves this instance open on
        // its question.
        if ((requestCode == QUESTION_LAUNCH_CODE) && (resultCode != RESULT_CANCELED)) {
            this.setResult(resultCode);
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Next is disabled when pressed; coming back here from a child, for example by back,
        // enables it again. It is null when no question was rendered.
        if (this.nextButton != null) {
            this.nextButton.setEnabled(true);
        }
    }

    /**
     * Chained instances receive the form in the intent and render at once; the first instance
     * fetches it. The fetch needs non-blank serviceUrl, metadataSource and feedbackType values
     * from the widget helper, and any missing one ends in an error dialog instead of a request.
     */
    private void populateFeedback() {
        Serializable feedbackTypeData = this.getIntent().getSerializableExtra(FEEDBACK_TYPE_DATA_KEY);
        if ((feedbackTypeData != null) && (feedbackTypeData instanceof FeedbackType)) {
            this.feedbackType = (FeedbackType)feedbackTypeData;
            this.renderFeedback();
            this.progressOff();
        } else {
            final String url = this.getServiceUrl();
            final String metadataSourceValue = this.helper.getVariableOrConstant("metadataSource");
            if ((metadataSourceValue == null) || (metadataSourceValue.trim().length() == 0)) {
                this.displayError("No metadata source has been specified.");
            } else {
                final String feedbackTypeValue = this.helper.getVariableOrConstant("feedbackType");
                if ((feedbackTypeValue == null) || (feedbackTypeValue.trim().length() == 0)) {
                    this.displayError("No feedback type has been specified.");
                } else if (url != null) {
                    // A null url has had its error shown by getServiceUrl.
                    this.progressOn();
                    // Created here on the main thread, so handleMessage runs there and may touch
                    // views while the task below runs off it. Any error text maps to one generic
                    // connection message, and a missing or differently typed form maps to "No data
                    // was returned.".
                    final Handler feedbackPopulateHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String error = msg.getData().getString(FEEDBACK_ERROR_DATA_KEY);
                            if (error != null) {
                                FeedbackActivity.this.progressOff();
                                FeedbackActivity.this.displayError("There was a problem connecting to the SmartCare services. "
                                    + "Make sure you are connected to the internet.");
                            } else {
                                Serializable feedbackTypeData = msg.getData().getSerializable(FEEDBACK_TYPE_DATA_KEY);
                                if ((feedbackTypeData != null) && (feedbackTypeData instanceof FeedbackType)) {
                                    FeedbackActivity.this.feedbackType = (FeedbackType)feedbackTypeData;
                                    FeedbackActivity.this.renderFeedback();
                                    FeedbackActivity.this.progressOff();
                                } else {
                                    FeedbackActivity.this.progressOff();
                                    FeedbackActivity.this.displayError("No data was returned.");
                                }
                            }
                        }
                    };

                    class FeedbackPopulateTask extends AsyncTask<Void, Void, Void> {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ServiceProxy service = new ServiceProxy(FeedbackActivity.this,
                                                                    FeedbackActivity.this.settings.getContext(),
                                                                    FeedbackActivity.this.clientKey,
                                                                    FeedbackActivity.this.settings.getConnectionTimeout(),
                                                                    FeedbackActivity.this.settings.getSoTimeout());
                            String output = null;
                            String error = null;
                            try {
                                // Any exception is reduced to its message, and the proxy is closed
                                // in every case. If the exception has no message, error stays
                                // null, and with no output the handler reports that no data was
                                // returned.
                                output = service.webGet(url + metadataSourceValue + Separator + feedbackTypeValue);
                            }
                            catch (Exception e) {
                                error = e.getMessage();
                            }
                            finally {
                                service.close();
                            }

                            // The bundle carries the error, the form, both or neither; the handler
                            // checks the error first.
                            Bundle resultBundle = new Bundle();
                            if (error != null) {
                                resultBundle.putString(FEEDBACK_ERROR_DATA_KEY, error);
                            }

                            // Deserializing happens here, off the main thread; the handler only
                            // checks the type of what arrives.
                            if (output != null) {
                                JavaScriptSerializer serializer = new JavaScriptSerializer();
                                resultBundle.putSerializable(FEEDBACK_TYPE_DATA_KEY, serializer.<FeedbackType>deserialize(FeedbackType.class, output));
                            }

                            Message message = new Message();
                            message.setData(resultBundle);
                            feedbackPopulateHandler.sendMessage(message);
                            return null;
                        }
                    }
                    (new FeedbackPopulateTask()).execute();
                }
            }
        }
    }

    /**
     * Builds the body only when the form has questions and the current question has non-blank
     * text; otherwise nothing is added, and the caller's progressOff just hides the splash.
     * getQuestion also fixes questionName here, which the answer handling later depends on.
     */
    private void renderFeedback() {
        if ((this.feedbackType != null) && (this.feedbackType.Questions != null) && (this.feedbackType.Questions.length != 0)) {
            final Question question = this.getQuestion();
            if ((question != null) && (question.Text != null) && (question.Text.trim().length() != 0)) {
                // Only the free text branch of redirectToNextQuestion enforces this flag.
                this.isRequired = question.Required;
                if (this.feedbackType.Heading != null) {
                    this.title.setText(this.feedbackType.Heading);
                }

                // Body layout, which is scrollable vertically
                this.bodyLayout = new LinearLayout(this);
                this.bodyLayout.setFocusable(true);
                this.bodyLayout.setFocusableInTouchMode(true);
                this.bodyLayout.setOrientation(LinearLayout.VERTICAL);
                this.bodyLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                this.scrollView = new LockableScrollView(this);
                this.scrollView.setFocusable(true);
                this.scrollView.setFocusableInTouchMode(true);
                this.scrollView.setScrollbarFadingEnabled(false);
                final TextView questionText = new TextView(this);
                questionText.setFocusable(true);
                questionText.setFocusableInTouchMode(true);
                questionText.setTypeface(Typeface.DEFAULT_BOLD);
                questionText.setTextColor(this.settings.getBackgroundTextColor());
                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                questionText.setText(question.Text);
                questionText.setLineSpacing(0, (float)1.2);
                // Touching the question text moves focus to it once the touch is handled; when the
                // text answer had focus, its focus listener then unlocks the scroll view again.
                questionText.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        FeedbackActivity.this.bodyLayout.post(new Runnable() {
                            public void run() {
                                questionText.requestFocus();
                            }
                        });
                        return false;
                    }
                });

                LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                questionParams.setMargins(this.converter.toUnscaled(15), this.converter.toUnscaled(10), this.converter.toUnscaled(15), this.converter.toUnscaled(10));
                this.bodyLayout.addView(questionText, questionParams);

                // The image is loaded through ImageLoader.load on the main thread; only a
                // malformed URL is caught, logged and the image skipped.
                if ((question.ImageUrl != null) && (question.ImageUrl.trim().length() > 0)) {
                    ImageView questionImage = new ImageView(this);

                    try {
                        URL[] urls = { new URL(question.ImageUrl.trim()) };
                        BitmapDrawable bitmap = ImageLoader.load(this, urls[0]);
                        questionImage.setImageDrawable(bitmap);

                        LinearLayout.LayoutParams questionImageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        questionImageParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        questionImageParams.setMargins(0, this.converter.toUnscaled(10), 0, this.converter.toUnscaled(10));
                        this.bodyLayout.addView(questionImage, questionImageParams);
                    } catch (MalformedURLException e) {
                        this.logger.logError(String.format("Could not load question image. Exception: %s", Log.getStackTraceString(e)));
                    }
                }

                // Types other than these five render no answer control, leaving only the next
                // button.
                if ("freeform".equals(question.Type)
                        || "text".equals(question.Type)
                        || "number".equals(question.Type)) {
                    this.renderFreeText(this.converter, question.Name, question.Type);
                } else if ("option_radio".equals(question.Type)) {
                    this.renderRadioOptions(this.converter, question.Name, question.Options);
                } else if ("option_checkbox".equals(question.Type)) {
                    this.renderCheckBoxOptions(this.converter, question.Name, question.Options);
                }

                // With no Next name the question is the last one, so Home is hidden; radio
                // questions keep it because each option can name its own next question.
                if (((question.Next == null) || (question.Next.trim().length() == 0)) && !"option_radio".equals(question.Type)) {
                    this.homeButton.setVisibility(View.GONE);
                }

                this.nextButton = new Button(this);
                // The tag holds the next question's name, or "" to mean submit;
                // redirectToNextQuestion reads it for text and checkbox questions.
                this.nextButton.setTag((question.Next != null) && (question.Next.trim().length() > 0) ? question.Next.trim() : "");
                this.nextButton.setText((question.ButtonLabel != null) && (question.ButtonLabel.trim().length() > 0) ? question.ButtonLabel.trim() : "Next");
                this.nextButton.setTextColor(this.settings.getPrimaryTextColor());
                this.nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // As with the page background, an id of 0 means no drawable, so the default
                // background is tinted instead.
                if (this.settings.getButtonDrawableId() != 0) {
                    this.nextButton.setBackgroundDrawable(this.getResources().getDrawable(this.settings.getButtonDrawableId()));
                } else {
                    this.nextButton.getBackground().setColorFilter(new PorterDuffColorFilter(this.settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
                }

                LinearLayout.LayoutParams nextButtonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                nextButtonParams.setMargins(this.converter.toUnscaled(10), this.converter.toUnscaled(10), this.converter.toUnscaled(10), this.converter.toUnscaled(10));
                this.nextButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        FeedbackActivity.this.nextButton.setEnabled(false);
                        // redirectToNextQuestion records this answer, then opens the next question
                        // (the chosen option's for radio questions) or completes the form.
                        FeedbackActivity.this.redirectToNextQuestion();
                    }
                });
                this.bodyLayout.addView(this.nextButton, nextButtonParams);

                // Add the content in
                this.scrollView.addView(this.bodyLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                this.mainLayout.addView(this.scrollView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            }
        }
    }

    /**
     * One EditText serves three types: freeform is an eight-line field that scrolls itself, while
     * text and number are single-line fields whose Go key submits. The question name is stored in
     * its tag and read back as the answer's name.
     */
    private void renderFreeText(PixelConverter converter, String questionName, String questionType) {
        this.freeFormAnswer = new EditText(this);
        this.freeFormAnswer.setFocusable(true);
        this.freeFormAnswer.requestFocus();
        this.freeFormAnswer.setFocusableInTouchMode(true);
        this.freeFormAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.freeFormAnswer.setTag(questionName);
        // The outer scroll view is locked while the field has focus, which is from the start
        // because it requests focus, so dragging inside a multi-line field scrolls the field
        // instead of the page.
        this.scrollView.setIsScrollable(false);
        this.freeFormAnswer.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Go submits only when a current question with text exists; unlike the next
                // button, this path does not disable the button first.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Question question = FeedbackActivity.this.getQuestion();
                    if ((question != null) && (question.Text != null) && (question.Text.trim().length() != 0)) {
                        FeedbackActivity.this.redirectToNextQuestion();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        this.freeFormAnswer.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                FeedbackActivity.this.scrollView.setIsScrollable(!hasFocus);
            }
        });

        if ("freeform".equals(questionType)) {
            this.freeFormAnswer.setLines(8);
            this.freeFormAnswer.setGravity(Gravity.TOP);
            this.freeFormAnswer.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            this.freeFormAnswer.setVerticalScrollBarEnabled(true);
            this.freeFormAnswer.setMovementMethod(new ScrollingMovementMethod());
        } else {
            this.freeFormAnswer.setImeOptions(EditorInfo.IME_ACTION_GO);
            this.freeFormAnswer.setSingleLine();

            if ("number".equals(questionType)) {
                this.freeFormAnswer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                // DigitsKeyListener(false, false) accepts neither a sign nor a decimal point, so
                // only the digits 0 to 9 can be typed.
                DigitsKeyListener keyListener = new DigitsKeyListener(false, false);
                this.freeFormAnswer.setKeyListener(keyListener);
            }
        }

        LinearLayout.LayoutParams freeFormParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        freeFormParams.setMargins(converter.toUnscaled(10), 0, converter.toUnscaled(10), converter.toUnscaled(10));
        this.bodyLayout.addView(this.freeFormAnswer, freeFormParams);
    }

    /**
     * Options with a null Name are skipped. The tag is either the Name alone or Name|Next, e.g.
     * "yes|q3", which redirectToNextQuestion splits to choose the branch.
     */
    private void renderRadioOptions(PixelConverter converter, String questionName, Option[] options) {
        if ((options != null) && (options.length != 0)) {
            this.radioOptions = new RadioGroup(this);
            for (int i = 0; i < options.length; ++i) {
                Option option = options[i];
                if (option.Name != null) {
                    RadioButton answer = new RadioButton(this);
                    // Ids are i + 1, so they start at 1, and skipped options leave gaps; e.g.
                    // valid options at indexes 0 and 2 get ids 1 and 3.
                    answer.setId(i + 1);
                    if ((option.Next != null) && (option.Next.trim().length() > 0)) {
                        answer.setTag(option.Name + "|" + option.Next.trim());
                    } else {
                        answer.setTag(option.Name);
                    }

                    answer.setTextColor(this.settings.getBackgroundTextColor());
                    answer.setText(option.Text);
                    answer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    answer.setPadding(converter.toUnscaled(50), answer.getPaddingTop(), answer.getPaddingRight(), answer.getPaddingBottom());
                    this.radioOptions.addView(answer, new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }

            LinearLayout.LayoutParams radioOptionsParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            radioOptionsParams.setMargins(converter.toUnscaled(10), 0, converter.toUnscaled(10), converter.toUnscaled(10));
            this.bodyLayout.addView(this.radioOptions, radioOptionsParams);
        }
    }

    /**
     * Boxes go straight into the body, and the list keeps them in option order so their checked
     * state can be read. Each option's Next is stored in the tag, but for checkbox questions the
     * next question comes from the next button's tag.
     */
    private void renderCheckBoxOptions(PixelConverter converter, String questionName, Option[] options) {
        if ((options != null) && (options.length != 0)) {
            this.checkBoxOptions = new ArrayList<CheckBox>();
            for (int i = 0; i < options.length; ++i) {
                Option option = options[i];
                if (option.Name != null) {
                    CheckBox answer = new CheckBox(this);
                    answer.setId(i + 1);
                    if ((option.Next != null) && (option.Next.trim().length() > 0)) {
                        answer.setTag(option.Name + "|" + option.Next.trim());
                    } else {
                        answer.setTag(option.Name);
                    }

                    answer.setTextColor(this.settings.getBackgroundTextColor());
                    answer.setText(option.Text);
                    answer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    answer.setPadding(converter.toUnscaled(50), answer.getPaddingTop(), answer.getPaddingRight(), answer.getPaddingBottom());

                    LinearLayout.LayoutParams checkBoxOptionsParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    checkBoxOptionsParams.setMargins(converter.toUnscaled(10), 0, converter.toUnscaled(10), 0);
                    this.bodyLayout.addView(answer, checkBoxOptionsParams);
                    this.checkBoxOptions.add(answer);
                }
            }
        }
    }

    /**
     * Removes earlier answers for this question first, so pressing next again, e.g. after
     * returning from a child, replaces them instead of adding duplicates. A failed check shows an
     * info dialog and enables the next button again, leaving the question open.
     */
    private void redirectToNextQuestion() {
        this.clearAnswers(this.questionName);
        if (this.freeFormAnswer != null) {
            // Free form text or number; text is needed only when the question is required
            String questionName = this.freeFormAnswer.getTag().toString().trim();
            String answerText = this.freeFormAnswer.getText().toString().trim();
            if (answerText.trim().length() > 0) {
                this.addAnswer(questionName, answerText.trim());
            } else if (this.isRequired) {
                this.displayInfo("Please enter some text to continue.");
                this.nextButton.setEnabled(true);
                return;
            } else {
                this.addAnswer(questionName, null);
            }

            // A non-empty tag names the next question; an empty one means this is the last
            // question, so all answers are submitted.
            if (this.nextButton.getTag().toString().length() > 0) {
                this.launchNextQuestion(this.nextButton.getTag().toString());
            } else {
                this.completeFeedback();
            }
        } else if (this.radioOptions != null) {
            // Single option; require a selection
            int selectedId = this.radioOptions.getCheckedRadioButtonId();
            // -1 means nothing is selected; ids start at 1, so any positive id belongs to a
            // rendered button.
            if (selectedId > 0) {
                RadioButton answer = (RadioButton)this.radioOptions.findViewById(selectedId);
                // The stored value is the option's display text, not its Name.
                this.addAnswer(this.questionName, answer.getText().toString());

                // For example, tag "yes|q3" splits into ["yes", "q3"] and launches q3, while tag
                // "no" gives one part and submits the form.
                String[] nextArr = answer.getTag().toString().split("\\|");
                if ((nextArr.length == 2) && (nextArr[1] != null) && (nextArr[1].length() > 0)) {
                    this.launchNextQuestion(nextArr[1]);
                } else {
                    this.completeFeedback();
                }
            } else {
                this.displayInfo("Please select an answer to continue.");
                this.nextButton.setEnabled(true);
            }
        } else if (this.checkBoxOptions != null) {
            // Multiple options; allow selection and loop through all possible choices
            boolean hasAnswer = false;
            for (CheckBox answer : this.checkBoxOptions) {
                if (answer.isChecked()) {
                    this.addAnswer(this.questionName, answer.getText().toString());
                    hasAnswer = true;
                }
            }

            // An unanswered checkbox question records one entry with a null value and moves on; it
            // is not blocked, whatever Required says.
            if (!hasAnswer) {
                this.addAnswer(this.questionName, null);
            }

            // As for free text, the next button's tag decides between the next question and
            // submitting.
            if (this.nextButton.getTag().toString().length() > 0) {
                this.launchNextQuestion(this.nextButton.getTag().toString());
            } else {
                this.completeFeedback();
            }
        }
    }

    /**
     * Returns the trimmed configured base with a slash appended when it lacks one, e.g. " svc "
     * becomes "svc/" and "svc/" stays as it is; a missing or blank value shows an error dialog and
     * returns null.
     */
    private String getServiceUrl() {
        String url = this.helper.getVariableOrConstant("serviceUrl");
        if ((url == null) || (url.trim().length() == 0)) {
            this.displayError("No service URL has been specified.");
            url = null;
        } else {
            if (!url.trim().endsWith("/")) {
                url = url.trim() + "/";
            } else {
                url = url.trim();
            }
        }

        return url;
    }

    /**
     * When questionName is null or empty, it is set to the first question's name, so the first
     * instance of a chain shows question one. Returns the first question whose Name matches,
     * skipping null entries, or null when none does.
     */
    private Question getQuestion() {
        Question question = null;
        if ((this.questionName == null) || (this.questionName.length() == 0)) {
            this.questionName = this.feedbackType.Questions[0].Name;
        }

        if (this.questionName != null) {
            for (int i = 0; i < this.feedbackType.Questions.length; ++i) {
                if ((this.feedbackType.Questions[i] != null) && (this.questionName.equals(this.feedbackType.Questions[i].Name))) {
                    question = this.feedbackType.Questions[i];
                    break;
                }
            }
        }

        return question;
    }

    /**
     * Walks backwards so that removing an entry does not shift indexes still to be visited; e.g.
     * with matches at 1 and 3, index 3 is removed first and index 1 still points at the right
     * entry.
     */
    private void clearAnswers(String questionName) {
        if (questionName == null) {
            throw new IllegalArgumentException("questionName is null");
        }
        for (int i = this.answers.size() - 1; i >= 0; --i) {
            if (questionName.equals(this.answers.get(i).Name)) {
                this.answers.remove(i);
            }
        }
    }

    /**
     * Appends and never replaces, so a question can hold several entries, one per checked box, and
     * the value may be null for a skipped answer.
     */
    private void addAnswer(String questionName, String answerText) {
        if (questionName == null) {
            throw new IllegalArgumentException("questionName is null");
        }
        Item answer = new Item();
        answer.Name = questionName;
        answer.Value = answerText;
        this.answers.add(answer);
    }

    /**
     * Shows the splash, then on a background task builds metadata from the helper and every
     * collected answer, serializes it and POSTs it. On error the handler logs, hides the splash
     * and shows the message in an error dialog; on success it finishes with RESULT_OK, which each
     * parent passes down through onActivityResult.
     */
    private void completeFeedback() {
        this.progressOn();
        final Handler feedbackStoreHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                String error = msg.getData().getString(FEEDBACK_ERROR_DATA_KEY);
                if (error != null) {
                    Log.e("Feedback widget", "Data could not be received: " + error);
                    FeedbackActivity.this.progressOff();
                    FeedbackActivity.this.displayError(error);
                } else {
                    FeedbackActivity.this.setResult(RESULT_OK);
                    FeedbackActivity.this.finish();
                    FeedbackActivity.this.overridePendingTransition(0, 0);
                }
            }
        };

        class FeedbackStoreTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                FeedbackMetadata metadata = FeedbackHelper.create(FeedbackActivity.this.helper, FeedbackActivity.this.answers);
                ServiceProxy service = new ServiceProxy(FeedbackActivity.this,
                                                        FeedbackActivity.this.settings.getContext(),
                                                        FeedbackActivity.this.clientKey,
                                                        FeedbackActivity.this.settings.getConnectionTimeout(),
                                                        FeedbackActivity.this.settings.getSoTimeout());
                Stopwatch watch = Stopwatch.startNew();
                JavaScriptSerializer serializer = new JavaScriptSerializer();
                String serializedMetadata = serializer.serialize(metadata);
                // Both timing logs read the same stopwatch, started just before serializing.
                Log.d("Feedback widget", String.format("Data serialized in %d milliseconds", watch.getElapsedTime()));
                // Trailing slashes are stripped first, so a reporting URL of "r", "r/" or "r//"
                // all become "r/user-feedback".
                String serviceUrl = FeedbackActivity.this.settings.getReportingUrl().replaceAll("/+$", "") + "/user-feedback";

                String error = null;
                try {
                    // As with the fetch, any exception becomes its message and the proxy is closed
                    // either way.
                    service.webInvoke(serviceUrl, "POST", serializedMetadata);
                } catch (Exception e) {
                    error = e.getMessage();
                } finally {
                    service.close();
                }

                Log.d("Feedback widget", String.format("Data sent in %d milliseconds", watch.getElapsedTime()));
                Bundle resultBundle = new Bundle();
                if (error != null) {
                    resultBundle.putString(FEEDBACK_ERROR_DATA_KEY, error);
                }

                Message message = new Message();
                message.setData(resultBundle);
                feedbackStoreHandler.sendMessage(message);
                return null;
            }
        }
        (new FeedbackStoreTask()).execute();
    }

    /**
     * Starts a fresh instance and copies the action variables extra into it. It also passes the
     * already loaded form, so the child skips the fetch, along with the next question's name and
     * the answers so far. The request code ties the child's result back to onActivityResult.
     */
    private void launchNextQuestion(String questionName) {
        Intent launchIntent = new Intent(this, FeedbackActivity.class);
        launchIntent.putExtra("com.tornetia.smartcare.android.t3.action_variables", this.getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.action_variables"));
        launchIntent.putExtra(FeedbackActivity.FEEDBACK_TYPE_DATA_KEY, this.feedbackType);
        launchIntent.putExtra(FeedbackActivity.QUESTION_NAME_KEY, questionName);
        launchIntent.putExtra(FeedbackActivity.ANSWER_DATA_KEY, this.answers);
        this.startActivityForResult(launchIntent, QUESTION_LAUNCH_CODE);
    }

    /**
     * Return only dismisses the dialog, leaving the question on screen.
     */
    private void displayInfo(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton("Return", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Return ends this instance with RESULT_FIRST_USER, which also closes every parent in the
     * chain, just like Home.
     */
    private void displayError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNegativeButton("Return", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FeedbackActivity.this.setResult(RESULT_FIRST_USER);
                FeedbackActivity.this.finish();
                FeedbackActivity.this.overridePendingTransition(0, 0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void connectivityLost() {
        // Null when the activity started offline, as no layout is built then.
        if (this.connectionBox != null) {
            this.connectionBox.show();
        }
    }

    @Override
    public void connectivityFound() {
        // Same null guard as connectivityLost.
        if (this.connectionBox != null) {
            this.connectionBox.hide();
        }
    }

    /**
     * Cancelling a pending timer keeps an earlier progressOff from hiding the splash while new
     * work runs, e.g. while submitting. The body is removed from the layout with GONE; before
     * renderFeedback it does not exist yet.
     */
    private void progressOn() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        if (this.scrollView != null) {
            this.scrollView.setVisibility(View.GONE);
        }

        if (this.waitLayout != null) {
            this.waitLayout.setVisibility(View.VISIBLE);
        }
    }

    private void progressOff() {
        // The splash stays up for WAIT_TIMER (750 ms) after the work is done before
        // turnProgressOff swaps it for the question body. An earlier timer is cancelled first.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // A cancelled Timer cannot schedule again, so each call needs a new one.
        this.timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                FeedbackActivity.this.mTimerHandler.post(new Runnable() {
                    public void run () {
                        FeedbackActivity.this.turnProgressOff();
                    }
                });
            }
        };

        this.timer.schedule(timerTask, WAIT_TIMER);
    }

    /**
     * Runs on the main thread through mTimerHandler; the null guards cover the case where nothing
     * was rendered.
     */
    private void turnProgressOff() {
        if (this.scrollView != null) {
            this.scrollView.setVisibility(View.VISIBLE);
        }

        if (this.waitLayout != null) {
            this.waitLayout.setVisibility(View.GONE);
        }
    }

}
