/*
 * Shows one forum module's conversations as a paged, endlessly scrolling list and reports a tapped
 * conversation to the host activity through OnConversationSelectedListener. ConversationLoadTask
 * fetches page page+1 of pageSize items from the forum manager in the background. It then appends
 * them to ConversationAdapter, advances page and clears hasMore when a short page arrives.
 * Reaching the bottom of the list, the refresh menu item and a result code of 1 from the
 * new-conversation screen each start a load. The fields page, hasMore, loadTask and adapter are
 * shared state read by the scroll listener, the menu handlers and the task. onCreate must run
 * before onActivityCreated, which uses appContext, and a spacer header makes every list position
 * one higher than its adapter index.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import core.common.model.forum.ConversationResult;
import core.common.model.forum.ForumConversation;
import common.app.data.forum.ForumModule;
import common.app.util.DateUtils;
import common.app.util.DimensionUtils;
import common.app.util.ErrorLogger;
import common.app.util.ThemeUtils;
import common.app.repository.ForumRepository;
import common.app.support.AsyncTaskBase;
import common.app.support.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps its adapter and load task in fields, so when only its view is rebuilt, onActivityCreated
 * reattaches the earlier results instead of fetching page 0 again.
 */
public class ForumConversationBoxFragment extends Fragment {
    /**
     * Set in onAttach from the host activity; it receives the module ID and conversation ID when a
     * row is tapped.
     */
    public OnConversationSelectedListener listener;
    /**
     * Application object, set in onCreate; it gives access to forumManager, forumState and
     * themeManager.
     */
    public ApplicationContext appContext;
    /**
     * Index of the last page loaded successfully; -1 means none, so the first task asks for page
     * 0. Refresh and a new-conversation result of 1 reset it to -1.
     */
    public int page = -1;
    /**
     * Items requested per page; a page shorter than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every fetch and to
     * the activities this fragment starts.
     */
    public long moduleId;
    public ForumModule module;
    /**
     * Loading row shown under the list while more pages may exist; it is removed once paging ends.
     */
    public View footerView;
    /**
     * Cleared once a page returns fewer than pageSize items. After that, scrolling stops loading
     * and the loading footer is removed; a reload from page 0 sets it again.
     */
    public boolean hasMore = true;
    public ListView listView;
    public TextView emptyView;
    /**
     * Most recent load task, null until the first load. Scrolling starts a fetch only when this
     * task is FINISHED, and refresh also when it is null.
     */
    public ConversationLoadTask loadTask;
    /**
     * Created by the first successful load and kept across view rebuilds; later pages are appended
     * to it.
     */
    public ConversationAdapter adapter;
    /**
     * Checked by the scroll listener before loading more, and set back to false after each
     * successful page.
     */
    public boolean loading = false;

    /*
     * The activity that creates an instance of this fragment must implement
     * this interface in order to receive event callbacks. Each method passes
     * the ID of the selected item to the respective list item
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Resolves the actionBarSize theme attribute to pixels, returning -1 if it is not defined; the
     * TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attr = new int[] { R.attr.actionBarSize };
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attr);

        final int actionBarSize = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return actionBarSize;
    }

    /**
     * Fades the progress bar out with fade_out_fast. ProgressBarFadeListener sets it GONE when the
     * fade ends, because the animation does not change the view's visibility. It does nothing once
     * the view is gone, and errors are only logged.
     */
    public final void hideProgressBarAnimated() {

        try {
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressBarFadeListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Takes a ListView position, so it subtracts one for the spacer header: tapping list position
     * 1 opens adapter item 0. The conversation is stored in forumState.selectedConversation before
     * the listener runs, so it is already set when the listener is called.
     */
    public final void openConversation(int position) {
        ForumConversation conversation = adapter.getItem(position - 1);
        appContext.forumState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Makes the progress bar visible; if the view is missing, the failure is caught and only
     * logged.
     */
    public final void displayProgressBar() {
        try {
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets up the views and listeners, then either shows results kept from an earlier view or
     * starts the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        try {

            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            // The module ID must be in the fragment arguments. Without them getArguments() is
            // null, and the rest of the setup is skipped by the catch, which only logs.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            module = appContext.forumManager.getModule(moduleId);
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            // The empty text colour follows the dark or light theme.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = view.findViewById(R.id.list);
            // The list stays hidden until a load result decides between it and the empty view.
            listView.setVisibility(View.GONE);

            // add header
            View header = new View(getActivity());
            // The spacer header is the action bar height plus 2dp tall. For example, a 168px
            // action bar on a screen where 2dp is 6px gives a 174px header, pushing the first card
            // down by that much.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F));
            header.setLayoutParams(params);
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);

            // add event listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The spacer header and the loading footer hold no conversation.
                    if (parent.getItemAtPosition(position) != null) {
                        openConversation(position);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Fires once the last row, footer included, is on screen. With a header, 20
                    // conversations and the footer, totalItemCount is 22, so firstVisibleItem 17
                    // plus 5 visible rows triggers it. It is skipped when paging has ended or
                    // loading is set.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {

                        // Requires the earlier task to be finished, so scrolling never starts a
                        // second fetch while one is in flight.
                        if (loadTask != null && loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer is added only while more pages may exist; a view rebuilt after paging has
            // ended gets no footer.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // loadTask survives a view rebuild. A finished task means its data is already in
            // adapter, so the list is reattached without fetching. A running task is left alone,
            // and its onPostExecute sets the adapter. With no task yet, page 0 is requested.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task with no adapter means every load so far failed, because
                        // only success creates the adapter, so the empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Handles the result of the new-conversation screen, which is started with request code 8 from
     * onOptionsItemSelected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 8 with result code 1 clears the list and reloads it from page 0; any
        // other result leaves the list as it is.
        if (requestCode == 8) {
            if (resultCode == 1) {
                if (adapter != null) {
                    // Clearing first keeps the reloaded page 0 from being appended after the old
                    // items.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    /**
     * setHasOptionsMenu lets this fragment add its refresh and new-conversation items. appContext
     * is set here because every later callback uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

            // On an opaque white action bar both icons are tinted white; otherwise grey600.
            int actionBarBgColor = ThemeUtils.getColorValue(appContext.themeManager.getThemeColors().ActionBarBgColor);
            // Both branches set the same icons and differ only in the tint colour.
            if (actionBarBgColor == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Without a sign-in, the sign-in activity is started from the application context and not
        // for a result, so finishing it triggers no reload. Signed-in users get the
        // new-conversation screen with request code 8, which onActivityResult answers.
        if (itemId == R.id.menu_new_conversation) {
            if (!module.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivityForResult(intent, 8);
            }
        } else if (itemId == R.id.menu_refresh) {
            // Refresh is ignored while a load is still running; otherwise it clears the list and
            // restarts paging from page 0.
            if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-enables refresh each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows this fragment's options menu again whenever it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads one page of conversations. page is read in the background and advanced only in
     * onPostExecute after success, so a failed fetch leaves page unchanged and the next attempt
     * asks for the same page again.
     */
    public class ConversationLoadTask extends AsyncTaskBase<Void, Void, ForumRepository.ForumPage<ConversationResult>> {

        public ConversationLoadTask() {
        }

        @Override
        public void onPreExecute() {
            // Hides the empty view while a fetch is in progress.
            emptyView.setVisibility(View.GONE);
            displayProgressBar();
        }

        @Override
        public ForumRepository.ForumPage<ConversationResult> doInBackground(Void... params) {
            try {
                // For example, after pages 0 and 1 have loaded, page is 1 and this requests page
                // 2.
                int nextPage = page + 1;
                return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception ex) {
                // Any failure is logged and turned into a null result, which onPostExecute treats
                // as an error.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.ForumPage<ConversationResult> result) {
            // The fragment may have been detached while the fetch ran; its views and getString
            // cannot be used then.
            if (!isAdded()) {
                return;
            }

            // Error path: no result, success false, or no conversation list. The empty view is
            // shown and a toast explains the error.
            if (result == null || !result.success || result.result == null || result.result.conversations == null || result.result.conversations.size() < 0) {

                // update list
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String errorMessage = null;
                // The server's error message is preferred; a missing or empty one falls back to
                // standard_error_message.
                if (result != null && result.errorMessage != null
                        && result.errorMessage.length() > 0) {
                    errorMessage = result.errorMessage;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), errorMessage,
                        Toast.LENGTH_LONG).show();
            } else {
                // page moves on only here, so the next task started by scrolling asks for the
                // following page.
                page = page + 1;

                // The first successful page builds the adapter with the card layout that matches
                // the theme.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box, result.result.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box, result.result.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {

                    // Later pages are appended, and the list is given the adapter again only if it
                    // currently has none.
                    adapter.addAll(result.result.conversations);

                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a page of 13 items ends paging. A page of exactly 20 keeps
                // hasMore, and the next page may then return 0 items to end it.
                if (result.result.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // A successful load can still leave the adapter empty, for example when page 0
                // returns no conversations; the empty view is shown then.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After page 0 the list is scrolled to the first conversation, just below the
                // header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                hideProgressBarAnimated();

            }

            // Runs on both paths, so the progress bar also fades out after an error.
            hideProgressBarAnimated();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Hides the given progress bar when its fade-out finishes; the start and repeat events are
     * ignored.
     */
    public class ProgressBarFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressBarFadeListener(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView timeView;
        public SimpleDraweeView iconView;
        public TextView contentView;
    }

    /**
     * Binds ForumConversation items to cards inflated from layoutId, the dark or light card chosen
     * by the caller. The overridden getView never uses the textViewResourceId passed to
     * ArrayAdapter.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext appContext;
        public List<ForumConversation> items;
        public LayoutInflater inflater;
        public int layoutId;

        public ConversationAdapter(Context context, int textViewResourceId,
                              List<ForumConversation> objects, int layoutId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();

            items = objects;
            this.layoutId = layoutId;

            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder;
                // A null convertView means a new row, so the card is inflated and its views are
                // cached. Otherwise the holder cached in the row's tag is reused.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutId, null, false);

                    holder = new ConversationViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = convertView.findViewById(R.id.shortcontent);
                    holder.iconView = convertView.findViewById(R.id.usericon);

                    convertView.setTag(holder);

                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                // Reads from items, the list given to the constructor, at the adapter position,
                // which already excludes the list header.
                final ForumConversation conversation = items.get(position);
                String username = null;
                if (conversation.userInfo != null) {
                    String iconUrl = null;
                    // userInfo maps author names to per-user maps. icon_url holds a string, and
                    // username holds bytes that are decoded with the platform's default charset.
                    if (conversation.userInfo.containsKey(conversation.author)) {
                        HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.userInfo.get(conversation.author);
                        if (userInfo.containsKey("icon_url")) {
                            iconUrl = (String) userInfo.get("icon_url");
                        }
                        if (userInfo.containsKey("username")) {
                            byte[] fullnameBytes = (byte[]) userInfo.get("username");
                            username = new String(fullnameBytes);
                        }
                    }

                    // Fresco loads the avatar from the URL. Passing the row's old controller lets
                    // a recycled row reuse it rather than building a new one from scratch.
                    if (iconUrl != null && iconUrl.length() > 0) {
                        Uri uri = Uri.parse(iconUrl);
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        controllerBuilder.setOldController(holder.iconView.getController());
                        DraweeController imageController = controllerBuilder.build();
                        holder.iconView.setController(imageController);
                    } else {
                        // With no icon URL, the row shows the theme's default avatar.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.iconView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.iconView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                } else {
                    // With no userInfo at all, the row shows the same theme-dependent default
                    // avatar.
                    holder.iconView.setImageResource(appContext.themeManager.isDarkTheme()
                            ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }

                // fall back to the author when no user name is known
                if (username == null) {
                    username = conversation.author;
                }
                holder.authorView.setText(username);


                // Display time
                Date dateTime = conversation.date;
                // Same-day dates show a relative time and older ones an absolute date, both in the
                // device's default time zone.
                if (dateTime != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (DateUtils.isSameDay(dateTime, new Date())) {
                        // relative time
                        holder.timeView.setText(DateUtils.getRelativeTime(appContext,
                                dateTime, TimeZone.getDefault()));
                    } else {
                        // absolute date
                        holder.timeView.setText(DateUtils.formatDate(appContext,
                                dateTime, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date leaves the time view visible with empty text.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // For both themes, the title gets the title colour, and time, author and content
                // share the footer colour.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_title));

                    holder.timeView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));

                    holder.contentView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));

                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_title));

                    holder.timeView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));

                    holder.contentView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                }

                // A missing or empty title hides the title view.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A binding error is logged and the row is returned as far as it was filled.
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }
}
