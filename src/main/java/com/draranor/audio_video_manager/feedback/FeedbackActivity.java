/*
 * Takes free text and, when it is not blank, adds it as a new child under android/feedback in the
 * Firebase Realtime Database. The toolbar's up arrow acts as back, and the send button runs
 * sendFeedback.
 */
package com.draranor.audio_video_manager.feedback;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.draranor.audio_video_manager.R;
import com.google.firebase.database.FirebaseDatabase;

/**
 * A text field and a send button. The text goes to the same database as the bug reports, which
 * keeps the write until it can sync, so the screen closes once it is handed over.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText feedbackEditText;

    private void sendFeedback() {
        // The text is trimmed, so input made only of whitespace counts as empty and is never
        // written.
        String feedback = feedbackEditText.getText().toString().trim();
        if (feedback.isEmpty()) {
            Toast.makeText(this, R.string.feedback_empty_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // push() creates a new unique child key, so entries never overwrite each other;
            // setValue is not awaited, so the success toast does not wait for the server.
            FirebaseDatabase.getInstance().getReference().child("android/feedback").push().setValue(feedback);
            Toast.makeText(this, R.string.feedback_sent_msg, Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, R.string.feedback_failed_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.feedback));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        feedbackEditText = findViewById(R.id.feedback_edit_text);
        findViewById(R.id.feedback_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
    }
}
