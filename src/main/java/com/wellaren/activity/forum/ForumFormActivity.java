package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.context.ApplicationContext;

import common.app.repository.ForumRepository;
import common.app.support.AsyncTaskBase;

/**
 * A form that the forum screens open: an empty field is refused before anything is sent; the
 * board's answer is awaited off the main thread; when it accepts, the form closes with result 1,
 * else the board's message (or the standard error) is shown.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    private EditText[] fields;

    /** The form's layout and its fields, in the order in which send gets their texts. */
    protected abstract int[] form();

    /** Sends the fields' texts to the board; runs off the main thread. */
    protected abstract ForumRepository.ForumPage<String> send(String[] values);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        int[] form = form();
        setContentView(form[0]);
        fields = new EditText[form.length - 1];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = findViewById(form[i + 1]);
        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString();
            if (values[i].trim().isEmpty()) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
        }
        new AsyncTaskBase<Void, Void, ForumRepository.ForumPage<String>>() {
            @Override
            public ForumRepository.ForumPage<String> doInBackground(Void... params) {
                return send(values);
            }

            @Override
            public void onPostExecute(ForumRepository.ForumPage<String> result) {
                if (result.success) {
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(ForumFormActivity.this, TextUtils.isEmpty(result.errorMessage)
                            ? getString(R.string.standard_error_message) : result.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
