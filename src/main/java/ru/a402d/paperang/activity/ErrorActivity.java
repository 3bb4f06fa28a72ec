/*
 * Shows an error text passed in the launching intent's EXTRA_SUBJECT and closes when onClick is
 * called.
 */
package ru.a402d.paperang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.a402d.paperang.R;

public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        TextView errorEdit = findViewById(R.id.textViewError);
        // A missing extra gives null, which the TextView shows as empty.
        String errCap = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        errorEdit.setText(errCap);
    }

    public void onClick(View target) {
        finish();
    }

}
