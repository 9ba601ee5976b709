/*
 * Starts on the Forums screen of the active module and swaps whole screens into content_frame from
 * the options menu, each swap going on the activity's back stack. Back is offered first to the
 * callback that a root fragment registers, so a root pops its own child levels before the activity
 * leaves the screen. Lists hand over the picked topic or conversation through
 * appContext.forumState, and this activity shows it in a dialog. The toolbar can be slid out of
 * sight and back through hideToolbar and showToolbar, and a newly picked section always brings it
 * and the search bar back.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.wellaren.fragment.forum.ForumTopicRootFragment;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import app.common.callback.ForumBrowseCallback;
import common.app.constants.AppConstants;
import common.app.data.forum.ForumListItem;
import common.app.data.forum.ForumModule;
import common.app.util.DateUtils;
import common.app.util.ThemeUtils;
import core.common.model.forum.ForumConversation;

/**
 * The launcher: the configured module's forums, and from the options menu its topic sections and
 * inbox. A toolbar and the search bar below it lie over the content.
 */
public class MainActivity extends AppCompatActivity implements
        ForumTopicFragment.OnTopicSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {
    private ApplicationContext appContext;
    /**
     * Set by the root fragment that resumed last; while it is null, back goes straight to the
     * activity.
     */
    private ForumBrowseCallback callback;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared settings, forum client and screen state live on the application object, and
        // every later step reads them from here.
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        // The theme's background behind every screen, the inbox's too, which sets none of its own.
        getWindow().setBackgroundDrawableResource(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light);
        toolbar = findViewById(R.id.toolbar);
        String barColor = appContext.themeManager.getThemeColors().ActionBarBgColor;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // configured colour must have a form such as "#RRGGBB".
        toolbar.setBackgroundColor(Color.parseColor(barColor));
        toolbar.setTitleTextColor(ThemeUtils.getContrastColor(barColor));
        setSupportActionBar(toolbar);
        // Registered here so barController and hideSearchBarOverInbox can move or hide the bar;
        // until this line runs, barController has no bar and its calls do nothing.
        appContext.barController.searchBar = findViewById(R.id.app_bar_search);
        // Runs after each change to the activity's back stack, including the pop that brings the
        // inbox back, so the bar is hidden whenever the inbox ends up as the current screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                hideSearchBarOverInbox();
            }
        });
        // On recreation the fragment manager restores the screen that was showing, and adding a
        // root again would put a second one over it.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // The Forums root takes its module under "ModuleId", and onOptionsItemSelected passes
            // it the same way.
            bundle.putLong("ModuleId", appContext.moduleManager.activeModuleId);
            Fragment root = new ForumBrowseRootFragment();
            root.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, root).commit();
        }
    }

    /**
     * The inbox's list leaves no room for the search bar. A topic list shows it in search bar mode 2,
     * and a forum level of the Forums screen hides it.
     */
    private void hideSearchBarOverInbox() {
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumConversationBoxFragment) {
            appContext.barController.searchBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in happens in another activity: the menus are built again for what the user may do now.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_sections, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch starts from a ForumTopicRootFragment and an empty bundle: the section items
        // only add their display mode, while Forums and Inbox swap in another fragment.
        long moduleId = appContext.moduleManager.activeModuleId;
        int id = item.getItemId();
        Bundle bundle = new Bundle();
        Fragment fragment = new ForumTopicRootFragment();
        // The toolbar's up arrow takes the same path as the back key, so the callback is consulted
        // first.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.section_forums) {
            fragment = new ForumBrowseRootFragment();
            bundle.putLong("ModuleId", moduleId);
        } else if (id == R.id.section_inbox) {
            fragment = new ForumConversationBoxFragment();
        } else if (id == R.id.section_subscribed) {
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Subscribed);
        } else if (id == R.id.section_latest) {
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Timeline);
        } else if (id == R.id.section_unread) {
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Unread);
        } else if (id == R.id.section_participated) {
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Participated);
        } else if (id == R.id.section_my_topics) {
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.StartedBy);
        } else if (id == R.id.section_my_replies) {
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.RepliedBy);
        } else {
            // Items not handled here return before any screen is replaced.
            return super.onOptionsItemSelected(item);
        }
        // Every new screen gets the module and, when signed in, the user's name and id from the
        // module's session; for example, picking Latest while signed in yields ARG_DISPLAY_MODE
        // Timeline, ARG_MODULE_ID, ARG_USER_NAME and ARG_USER_ID.
        bundle.putLong("ARG_MODULE_ID", moduleId);
        ForumModule module = appContext.forumManager.getModule(moduleId);
        if (module.isSignedIn()) {
            // The session map must hold both values as strings for these casts to succeed.
            bundle.putString("ARG_USER_NAME", (String) module.session.get("username"));
            bundle.putString("ARG_USER_ID", (String) module.session.get("user_id"));
        }
        fragment.setArguments(bundle);
        // Added to the back stack, so back returns to the screen that was showing before, and the
        // back stack listener then hides the search bar if that screen is the inbox.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
        // A section always opens with the toolbar and the search bar in place, even if a list had
        // slid them away.
        showToolbar(null);
        appContext.barController.onBarsShown();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The callback pops a level inside the current root and consumes the key; only when it
        // returns false (root detached or at its first level) does the activity pop its own back
        // stack or finish.
        if (callback != null && callback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setCallback(ForumBrowseCallback callback) {
        this.callback = callback;
    }

    public boolean isToolbarVisible() {
        // Only an unshifted toolbar counts as visible, so a partial translation reads as hidden.
        return toolbar.getTranslationY() == 0;
    }

    /** Moves the toolbar up out of sight, then runs andThen if there is one. */
    public void hideToolbar(Runnable andThen) {
        // Shifting by the toolbar's bottom edge moves all of it above the window top; for example,
        // a toolbar whose bottom is at 168px gets translationY -168.
        toolbar.setTranslationY(-toolbar.getBottom());
        if (andThen != null) {
            andThen.run();
        }
    }

    public void showToolbar(Runnable andThen) {
        toolbar.setTranslationY(0);
        if (andThen != null) {
            andThen.run();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The ids passed in go unused: the list has already put the full item into
        // forumState.selectedItem, and the dialog is built from that.
        showTopic(this, appContext.forumState.selectedItem);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ForumConversation conversation = appContext.forumState.selectedConversation;
        // userInfo maps each author to a map whose "username" holds raw bytes, decoded here as
        // UTF-8; when there is no entry for the author, the author value itself is shown.
        Map<String, Object> author = (Map<String, Object>) conversation.userInfo.get(conversation.author);
        new AlertDialog.Builder(this)
                .setTitle(conversation.title)
                .setMessage(describe(this, author == null ? conversation.author
                        : new String((byte[]) author.get("username"), StandardCharsets.UTF_8), conversation.date, null))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows the topic that a list stored in forumState.selectedItem. */
    public static void showTopic(Activity activity, ForumListItem topic) {
        // The dialog shows the last reply's time when there is one, otherwise the post time.
        new AlertDialog.Builder(activity)
                .setTitle(topic.title)
                .setMessage(describe(activity, topic.authorName,
                        topic.lastReplyTime != null ? topic.lastReplyTime : topic.postTime, topic.shortContent))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String describe(Activity activity, String author, Date date, String content) {
        // A null author leaves the text empty, so it then begins with ", "; for example, author
        // "ann", a date and content "hi" give "ann, <date> <time>", a blank line, then "hi".
        StringBuilder text = new StringBuilder(author == null ? "" : author);
        if (date != null) {
            // Both the date and the time are formatted in the device's default time zone.
            text.append(", ").append(DateUtils.formatDate(activity, date, TimeZone.getDefault()))
                    .append(' ').append(DateUtils.formatTime(activity, date, TimeZone.getDefault()));
        }
        if (content != null) {
            text.append("\n\n").append(content);
        }
        return text.toString();
    }
}
