/*
 * Collects an optional email and a feedback message, validates them and sends them with diagnostic
 * text from the launching intent. onCreate creates the repository, binds views, sets up the
 * toolbar and then loads intent data, which may start a media probe on the output file. The fields
 * fileInfo, executedCommand and outputInfo are filled there and read later when the user presses
 * send. A send happens only with network access; after the repository reports onSaved, the user is
 * thanked and the activity closes.
 */
package com.draranor.audio_video_manager.feedback;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.video_converter_compressor.R;

import app.notification.ConfirmCallback;
import app.dialogutils.AppHelper;
import app.dialogutils.NetworkUtils;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Compared in onActivityResult to recognise the result of an account picker.
     */
    private static int accountPickRequestCode = 1;

    private String executedCommand;
    private String fileInfo;
    private String outputInfo;
    private String outputFilePath;

    private FeedbackRepository repository;
    private Button sendButton;
    private EditText emailInput;
    private EditText messageInput;

    /**
     * Enforced by the LengthFilter on the message box and shown as the counter's upper bound.
     */
    private int maxMessageLength = 1000;
    private TextView charCounter;
    private MediaProbeProcessor processor;

    private Toolbar toolbar;

    private void showToast(String message) {
        AppHelper.showToast(this, message, Toast.LENGTH_LONG);
    }

    /**
     * Passes the current length and the 1000 maximum into the feedback_text_counter format string.
     */
    private void updateCharCounter(int messageLegth) {
        this.charCounter.setText(getString(R.string.feedback_text_counter, messageLegth, maxMessageLength));
    }

    /**
     * Sends the user's input together with the diagnostic fields captured in loadIntentData; the
     * thank-you toast and finish() run only when the repository calls onSaved.
     */
    private void sendFeedback(String email, String feedbackMessage) {
        repository.saveFeedback(email, feedbackMessage, fileInfo, executedCommand, outputInfo, new FeedbackSavedListener() {
            @Override
            public void onSaved() {
                showToast(getString(R.string.feedback_thanks_msg));
                FeedbackActivity.this.finish();
            }
        });
    }

    /**
     * Both inputs are trimmed before checking, so a trimmed message of 19 characters is rejected
     * and one of 20 passes.
     */
    private void submitFeedback() {
        final String email = emailInput.getText().toString().trim();
        final String message = messageInput.getText().toString().trim();

        if (message.length() < 20) {
            showToast(getString(R.string.feedback_min_len_msg));
            return;
        }

        // An empty email is accepted only after the user confirms the warning; the feedback is
        // then sent with a null email, and the network is checked at confirmation time.
        if (email.isEmpty()) {
            AppHelper.showConfirmDialog(this, null,
                    getString(R.string.warning_txt),
                    getString(R.string.empty_email_msg),
                    new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            if (NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
                                sendFeedback(null, message);
                            } else {
                                AppHelper.showMessageDialog(FeedbackActivity.this, FeedbackActivity.this.getResources().getString(R.string.attention), FeedbackActivity.this.getResources().getString(R.string.connection_error_msg_for_feedback), false, null);
                            }
                        }
                    });

            // Stops here so the non-empty-email path below does not also run.
            return;
        }

        // Without a connection nothing is sent and an attention dialog appears instead; the
        // activity stays open, so the typed text is kept.
        if (NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
            sendFeedback(email, message);
        } else {
            AppHelper.showMessageDialog(this, this.getResources().getString(R.string.attention), this.getResources().getString(R.string.connection_error_msg_for_feedback), false, null);
        }

    }

    /**
     * Any of the three extras may be null. outputInfo is set only when the probe calls onFailure,
     * so it stays null if no output path was passed or that callback has not run before the user
     * submits.
     */
    private void loadIntentData(){
        this.fileInfo = getIntent().getStringExtra("file_info_msg_for_feedback");
        this.executedCommand = getIntent().getStringExtra("executed_command_for_feedback");
        this.outputFilePath = getIntent().getStringExtra("output_file_path_for_feedback");

        this.processor = new MediaProbeProcessor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                setOutputInfo(processor.getProbeOutput());
            }
        });


        // With no output file path, no probe is started.
        if (this.outputFilePath != null) {
            ProcessingInfo processingInfo = new ProcessingInfo(Uri.parse(this.outputFilePath),0L);
            this.processor.start(processingInfo);
        }

    }

    /**
     * Views must be found before setupMessageInput, which reads charCounter and messageInput.
     */
    private void bindViews(){
        this.charCounter = findViewById(R.id.char_counter);
        this.emailInput = findViewById(R.id.et_email);
        this.messageInput = findViewById(R.id.et_message);
        this.sendButton = findViewById(R.id.btn_send);
        this.sendButton.setOnClickListener(this);
        setupMessageInput();
    }

    private void setOutputInfo(String outputInfo){
        this.outputInfo = outputInfo;
    }

    private void setupMessageInput() {
        // Shows zero before any text is typed.
        this.updateCharCounter(0);
        messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxMessageLength)});
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the trimmed text, so spaces at either end don't add to the shown length,
                // while the LengthFilter limits the raw text to 1000 characters.
                updateCharCounter(messageInput.getText().toString().trim().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void setupToolbar(){
        this.toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow acts like the back button and leaves without sending.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Fills the email box with the chosen account name; other request codes and cancelled
        // results are ignored.
        if (requestCode == accountPickRequestCode && resultCode == RESULT_OK) {
            String emailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            this.emailInput.setText(emailAddress);

        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId()== R.id.btn_send) {
            submitFeedback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags Crashlytics reports with the current screen name.
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY","FeedbackActivity");
        setContentView(R.layout.activity_feedback);
        this.repository = new FeedbackRepository(this);

        bindViews();

        setupToolbar();

        loadIntentData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
