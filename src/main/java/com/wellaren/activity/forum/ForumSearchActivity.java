/*
 * Shows one ForumTopicFragment in search mode, fed with the extras this activity was started with.
 * A picked topic opens in the same dialog that MainActivity uses, read from the shared forumState.
 * The up arrow simply closes the activity.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;

import common.app.constants.AppConstants;

/**
 * The topics that match "ARG_SEARCH_QUERY" in the module "ARG_MODULE_ID", under a toolbar of its
 * own that names the query.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    private ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeColors().ActionBarBgColor));
        setSupportActionBar(toolbar);
        // The query passed in becomes the toolbar title.
        getSupportActionBar().setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the restored fragment is kept, so none is added again.
        if (savedInstanceState == null) {
            // The fragment receives the intent's extras as they are, so ARG_MODULE_ID and
            // ARG_SEARCH_QUERY reach it unchanged, with the Search display mode added.
            Bundle bundle = getIntent().getExtras();
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the activity that started the search.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Reuses MainActivity's dialog, built from the item that the list stored before calling.
        MainActivity.showTopic(this, appContext.forumState.selectedItem);
    }
}
