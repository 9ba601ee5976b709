/*
 * Shows one forum's topics in a list that loads 20 items a page, for the display mode named in the
 * fragment arguments (browse, subscribed, participated, unread, timeline, started-by, replied-by
 * or search). TopicLoadTask fetches the next page through appContext.forumManager in its
 * background step, turns the entries into ForumListItem rows and appends them to TopicAdapter.
 * Scrolling to the bottom starts the next page. Pull-to-refresh, the refresh menu item and a
 * new-topic result of 1 start a reload after setting pageIndex back to -1. The fields pageIndex,
 * loadMore, loading and loadTask are shared by all these entry points and decide whether another
 * page is requested. A tap opens a topic through the host's OnTopicSelectedListener or swaps in a
 * child fragment for a forum row, and the context menu shares a topic or toggles its subscription
 * with an optimistic icon change.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import common.app.constants.AppConstants;
import common.app.data.forum.ForumEntry;
import common.app.data.forum.ForumListItem;
import common.app.data.forum.ForumModule;
import common.app.data.forum.TopicEntry;
import common.app.util.DateUtils;
import common.app.util.DimensionUtils;
import common.app.util.ErrorLogger;
import common.app.util.ThemeUtils;
import common.app.repository.ForumRepository;
import common.app.support.AsyncTaskBase;
import common.app.support.ColorUtils;
import common.app.support.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the SearchView listeners so a submitted query opens ForumSearchActivity, the swipe
 * listener for pull-to-refresh, and the observable scroll callbacks that show or hide the action
 * button and toolbar by scroll direction. The host activity must implement
 * OnTopicSelectedListener, which onAttach enforces.
 */
public class ForumTopicFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Application object set in onCreate; nearly every later callback reads its managers and
	 * settings, so it must be set before the view callbacks run.
	 */
	private ApplicationContext appContext;

	/**
	 * Host activity cast in onAttach; openTopicItemAt hands the chosen topic's ids to it.
	 */
	private OnTopicSelectedListener listener;

	/**
	 * Used only by onRefresh, to clear the swipe spinner one second later.
	 */
	private final Handler handler = new Handler();

	/**
	 * Search action item found in onCreateOptionsMenu; the app-bar search text view wired in
	 * onResume expands it, and onQueryTextSubmit collapses it.
	 */
	private MenuItem searchMenuItem = null;

	private SearchView searchView;

	/**
	 * Module id from ARG_MODULE_ID, passed to every forumManager call and to the activities this
	 * fragment starts.
	 */
	private long moduleId;

	private ObservableListView listView;

	/**
	 * Created by the first load that returns data and then kept; later pages are appended with
	 * addAll, and a reload clears it instead of replacing it.
	 */
	private TopicAdapter adapter;

	/**
	 * Null until onActivityCreated starts the first load. When the view is rebuilt and this task
	 * is already FINISHED, the existing adapter is reattached instead of loading again; the
	 * refresh paths start a new task only when this one is FINISHED.
	 */
	private ForumTopicFragment.TopicLoadTask loadTask;

	/**
	 * Picks which forumManager query TopicLoadTask runs; only Browse shows the new-thread item and
	 * the floating button.
	 */
	private AppConstants.ForumDisplayMode displayMode;

	/**
	 * Whether another page may be requested. It is cleared when a page comes back shorter than
	 * pageSize, and always for StartedBy and RepliedBy, which load only once; a reload from page 0
	 * sets it again.
	 */
	private boolean loadMore = true;

	/**
	 * Set when a load starts and cleared when it ends, so the scroll listener does not start
	 * overlapping loads.
	 */
	private boolean loading = false;

	/**
	 * Index of the last page added; -1 means none, so the next load asks for pageIndex + 1 = 0.
	 * Each load that returns data increments it, and every reload from the top sets it back to -1.
	 */
	private int pageIndex = -1;

	/**
	 * Page size for the paged queries; a page shorter than this ends paging.
	 */
	private int pageSize = 20;

	/**
	 * userName and userId are passed to the participated, started-by and replied-by queries.
	 */
	private String userName;

	private String userId;

	/**
	 * Query for Search mode, passed with each page index to searchTopics.
	 */
	private String searchQuery;

	/**
	 * Number of padding headers above the adapter rows: 1 under ForumSearchActivity or
	 * MainActivity, 0 elsewhere. List positions count it, so each adapter lookup from a list
	 * position subtracts it.
	 */
	private int headerCount;

	/**
	 * Forum that Browse mode lists, also sent to ForumNewTopicActivity; stays null when the
	 * arguments lack ARG_FORUM_ID.
	 */
	private String forumId;

	/**
	 * Empty, clickable spacer whose height is derived from the action bar height, so the first row
	 * starts that far down.
	 */
	private View headerView;

	/**
	 * Loading row at the end of the list while more pages may follow; removed once loadMore is
	 * false.
	 */
	private View footerView;

	private TextView emptyView;

	private ForumModule forum;

	/**
	 * Set only when the host is MainActivity; scroll direction then hides or shows its toolbar.
	 */
	private MainActivity mainActivity;

	private MultiSwipeRefreshLayout swipeRefresh;

	private FloatingActionButton fab;

	/**
	 * True only in Browse mode, set in onCreateOptionsMenu; scroll handling toggles the button
	 * only while this is true.
	 */
	private boolean fabVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = view
				.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		// The spinner's start offset is action bar height + 50 dp + the start margin, and its end
		// offset is the same sum with the end margin, so it travels below those bars.
		int offsetStart = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_start_margin);
		int offsetEnd = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_end_margin);
		int actionBarSize = getActionBarHeight();
		int searchViewHeight =DimensionUtils.dpToPx(getContext(), 50.0F);
		swipeRefresh.setProgressViewOffset(false, actionBarSize+searchViewHeight+offsetStart, actionBarSize+searchViewHeight+offsetEnd);
		swipeRefresh.setSwipeableChildren(
				R.id.list,
				R.id.empty);

		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		appContext.screenTracker.trackScreen(AppConstants.UiEvent.FeedArticleView);
		// The host layout may lack this view, in which case findViewById returns null and the
		// block is skipped. Tapping it expands the search action item, and it is shown only when
		// the search-bar mode setting is 2.
		TextView searchView = getActivity().findViewById(
				R.id.app_bar_search);
		if (searchView != null) {
			searchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			if (appContext.layoutSettings.getSearchBarMode() == 2) {
				searchView.setVisibility(View.VISIBLE);
			} else {
				searchView.setVisibility(View.GONE);
			}
		}
		setMenuVisibility(true);
	}

	/**
	 * Does most of the setup: reads arguments, builds the header, footer and listeners, then
	 * reuses finished results or starts the first load. Everything runs in one try, so a missing
	 * argument bundle or view is logged and the rest of the setup is skipped.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");
			// Marks this module active and fetches its ForumModule, which the later callbacks read
			// as forum.
			appContext.moduleManager.setActiveModule(moduleId);
			forum = appContext.forumManager.getModule(moduleId);
			displayMode = (AppConstants.ForumDisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
			if (bundle.containsKey("ARG_FORUM_ID")) {
				forumId = bundle.getString("ARG_FORUM_ID");
			}

			View view = getView();
			emptyView = view.findViewById(R.id.empty);
			listView = view.findViewById(R.id.list);
			// The header is added only for these two hosts. Its height is the action bar size plus
			// dpToPx of 54 under MainActivity or of 4 under ForumSearchActivity, with the action
			// bar size as its minimum.
			headerCount = 0;
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int heightIncrease = getActivity() instanceof  MainActivity?50:0;
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, heightIncrease+4)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			listView.setScrollViewCallbacks(this);
			fab = view.findViewById(R.id.float_action_button);
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
				fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor),0.2));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// Applies the flag that onCreateOptionsMenu last stored; it starts false, so the
			// button stays hidden until that method runs in Browse mode.
			if (fabVisible) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}

			// Guests go to ForumSignInActivity instead. Signed-in users open ForumNewTopicActivity
			// with request code 4, and a result code of 1 from it reloads the list in
			// onActivityResult.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!forum.isSignedIn()) {
						Intent intent = new Intent(appContext,
								ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(intent);
						return;
					}
					Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					intent.putExtra("ARG_FORUM_ID", forumId);
					startActivityForResult(intent, 4);
				}
			});

			// Both views stay hidden, with only the progress bar from showLoadingBar showing,
			// until a load decides which one to show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// A long press then goes through onCreateContextMenu and onContextItemSelected.
			registerForContextMenu(listView);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
										View view,
										int position, long id) {
					// The adapter view's position counts the header, so the item is read here with
					// that position. The open helpers then get it minus headerCount.
					// The padding header and the loading footer hold no item.
					if (parent.getItemAtPosition(position) == null)
						return;
					if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
						openForumItemAt(position - headerCount);
					} else {
						openTopicItemAt(position - headerCount);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view,
									 int firstVisibleItem, int visibleItemCount,
									 int totalItemCount) {
					// Starts the next page when the last row, footer included, is on screen,
					// paging is still allowed and the previous task has finished. Example: 20
					// topics plus header and footer make 22 rows; first visible 16 with 6 visible
					// sums to 22, so page 1 loads. Because of the null check, scrolling never
					// starts the first load.
					if (loadMore
							&& visibleItemCount > 0
							&& totalItemCount > 0
							&& firstVisibleItem + visibleItemCount == totalItemCount
							&& !loading && loadTask != null
							&& loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
						loadTask = new TopicLoadTask();
						loadTask.execute();
					}
				}

				public void onScrollStateChanged(
						AbsListView view, int scrollState) {
				}
			});

			// The footer is added while no adapter has yet been set in this method, and only while
			// paging is still possible, so a rebuilt view for a finished single-page list gets
			// none.
			if (loadMore) {
				footerView = LayoutInflater.from(getActivity())
						.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// When the view is rebuilt and the instance kept its fields, a finished task means its
			// rows are already in adapter. They are reattached, and the list or the empty view is
			// shown by count without a reload. If the task is still running, its onPostExecute
			// sets up the list.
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
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new TopicLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 is the new-topic screen. A result code of 1 clears the rows and reloads
		// from page 0, without checking whether a load is running.
		if (requestCode == 4) {
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				loadMore = true;
				loadTask = new TopicLoadTask();
				loadTask.execute();
			}
		}
	}

	/**
	 * The host must implement OnTopicSelectedListener; otherwise the cast failure is rethrown with
	 * a message naming the activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.listener = ((OnTopicSelectedListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + "OnTopicSelectedListener");
		}
	}

	/**
	 * Context menu selections are offered to each fragment in turn, so a fragment the user cannot
	 * see returns false and leaves the item to another. info.position is a list position with the
	 * header included; toggleSubscribe and shareTopic subtract headerCount themselves.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (!getUserVisibleHint())
			return false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		try {
			if (item.getItemId() ==R.id.menu_toggle_subscribe)
			{
				toggleSubscribe(info.position);
				return true;
			}

			if (item.getItemId() ==R.id.menu_share)
			{
				shareTopic(info.position);
				return true;
			}

			if (item.getItemId() ==R.id.menu_jump_to_original_post)
			{
				return true;
			}

			if (item.getItemId() ==R.id.menu_jump_to_first_unread)
			{
				return true;
			}

			if (item.getItemId() ==R.id.menu_jump_to_most_recent)
			{
				return true;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Requests an options menu and, when the host is a MainActivity, keeps a reference to it for
	 * the toolbar handling in onUpOrCancelMotionEvent. The cast requires the app's Application
	 * object to be an ApplicationContext.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			this.mainActivity = (MainActivity) getActivity();
		}
		this.appContext = ((ApplicationContext) getActivity()
				.getApplicationContext());
	}

	/**
	 * Uses the row's title as the menu header and hides the subscribe item for guests.
	 * adapter.getItem takes the position minus headerCount. Any failure, such as an index outside
	 * the adapter, is logged and the menu gets no items.
	 */
	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v,
				menuInfo);
		try {
			ForumListItem listItem = adapter
					.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position - headerCount);
			if (listItem.title != null)
				menu.setHeaderTitle(listItem.title);
			getActivity().getMenuInflater().inflate(
					R.menu.forum_topic_context_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.menu_toggle_subscribe);
			if (!forum.isSignedIn())
				menuItem.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Final search-item state: hidden for guests when the forum does not allow guest search,
	 * otherwise shown only under MainActivity, where setupSearchView wires its SearchView. Icons
	 * are tinted white when ThemeUtils picks white as the contrast to the action bar colour, and
	 * grey600 otherwise.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.layoutSettings.getSearchBarMode() == 1) {
				searchMenuItem.setVisible(true);
			}
			if (!forum.isSignedIn() && !forum.canSearchAsGuest() )
			{
				searchMenuItem.setVisible(false);
			}
			else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadItem =  menu.findItem(R.id.menu_new_thread);
			newThreadItem.setVisible(displayMode == AppConstants.ForumDisplayMode.Browse);
			// The floating button follows the same rule as the new-thread item and appears only in
			// Browse mode. The flag is stored so that scroll handling and a rebuilt view honour
			// it.
			fabVisible = (displayMode == AppConstants.ForumDisplayMode.Browse);
			if (fabVisible) {
				fab.show(false);
			} else {
				fab.hide(false);
			}

			if (ThemeUtils.getContrastColor(
					appContext.themeManager.getThemeColors().ActionBarBgColor)==Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);
				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadItem, R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadItem, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			// Subscriptions are toggled per row from the context menu, so this options-menu item
			// is always hidden.
			MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
			subscribeMenuItem.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Refresh is ignored while a load is running. Otherwise Subscribed mode first calls
	 * clearSubscribedCache for the module, then the rows are cleared and paging restarts at page
	 * 0. New thread uses the same sign-in check as the floating button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() ==R.id.menu_refresh) {
			if ((loadTask == null)
					|| (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {

				if (displayMode == AppConstants.ForumDisplayMode.Subscribed) {
					appContext.forumManager.clearSubscribedCache(moduleId);
				}
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				loadMore = true;
				loadTask = new TopicLoadTask();
				loadTask.execute();
			}
		}else if (item.getItemId() ==R.id.menu_new_thread) {
			if (!forum.isSignedIn()) {
				Intent intent = new Intent(appContext,
						ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
				return super.onOptionsItemSelected(item);
			}
			Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
			intent.putExtra("ARG_MODULE_ID", moduleId);
			intent.putExtra("ARG_FORUM_ID", forumId);
			startActivityForResult(intent, 4);
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning false leaves typing to SearchView's default handling; only a submitted query does
	 * anything here.
	 */
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Opens ForumSearchActivity for the query instead of filtering this list, then collapses the
	 * expanded search item. Returning true marks the submit as handled.
	 */
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded()))
			searchMenuItem.collapseActionView();
		return true;
	}

	/**
	 * Returning false lets SearchView close in its usual way.
	 */
	public boolean onClose() {
		return false;
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * The spinner is cleared after a fixed 1000 ms whether or not the load has finished, and a
	 * pull while a load runs only shows the spinner. Otherwise this resets the same state as the
	 * refresh menu item.
	 */
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		if ((loadTask == null)
				|| (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {

			if (displayMode == AppConstants.ForumDisplayMode.Subscribed) {
				appContext.forumManager.clearSubscribedCache(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			loadMore = true;
			loadTask = new TopicLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * Lifting the finger after scrolling up hides the floating button and the MainActivity
	 * toolbar, and after scrolling down shows them again. Each changes only if it is not already
	 * in that state, and barController is told only when the toolbar actually changes.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (fabVisible && !fab.isHidden()) {
				fab.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (fabVisible && fab.isHidden()) {
				fab.show(true);
			}
		}
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarVisible()) {
					mainActivity.hideToolbar(null);
					appContext.barController.onBarsHidden();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarVisible()) {
					mainActivity.showToolbar(null);
					appContext.barController.onBarsShown();
				}
			}
		}
	}

	/**
	 * Holds the adapter index, with the header already removed by toggleSubscribe. onPreExecute
	 * resolves the index to a row and cancels for anything that is not a Topic.
	 */
	private class SubscribeToggleTask
			extends AsyncTaskBase<Void, Void, ForumRepository.SubscribeResult> {
		private ForumListItem topic;

		private int position;

		public SubscribeToggleTask(int index) {
			this.position = index;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showLoadingBar();
			try {
				this.topic = adapter
						.getItem(this.position);
				if ((this.topic == null)
						|| (this.topic.type != ForumListItem.ItemType.Topic)) {
					cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public ForumRepository.SubscribeResult doInBackground(Void... params) {
			try {
				// The flag is flipped before the request so the row already reads as toggled. A
				// thrown exception returns null, which onPostExecute treats as a failure.
				if (this.topic.isSubscribed) {
					this.topic.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, this.topic.topicId);
				} else {
					this.topic.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, this.topic.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumRepository.SubscribeResult result)
		{
			// The progress bar is hidden in every outcome. On success nothing else changes,
			// because toggleSubscribe already switched the icon. On failure, the server's message
			// is shown if there is one, otherwise the standard error.
			hideProgress();
			if ((result == null) || (!result.success)) {
				// The server kept its state, so the row's flag and icon go back.
				this.topic.isSubscribed = !this.topic.isSubscribed;
				adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Child views cached in each row's tag, so a recycled row skips findViewById. Forum rows fill
	 * only browseTitle and browseIcon; topic rows fill the rest.
	 */
	private class ViewHolder {
		TextView topicTitle;
		TextView replyCount;
		ImageView replyIcon;
		ImageView breaker1;

		TextView likeCount;
		ImageView likeIcon;
		ImageView breaker3;

		TextView viewCount;
		ImageView viewIcon;
		ImageView breaker2;

		ImageView subscribeIcon;
		TextView topicAuthor;
		TextView forumTitle;
		TextView shortContent;
		TextView topicTime;
		SimpleDraweeView userIcon;
		ImageView stickyIcon;
		ImageView announcementIcon;
		ImageView closeIcon;
		RelativeLayout forumTitleLayout;

		TextView browseTitle;
		ImageView browseIcon;
	}

	/**
	 * Renders two kinds of rows from one list of ForumListItem: forum rows use a themed browse
	 * card, and topic rows use itemLayout, which the fragment picks by theme. layoutResourceId
	 * only reaches the superclass, because getView inflates its own layouts.
	 */
	private class TopicAdapter extends ArrayAdapter<ForumListItem> {
        ApplicationContext appContext;
		int itemLayout;
        LayoutInflater inflater;

		public TopicAdapter(Context context, int layoutResourceId,
                List<ForumListItem> topics, int itemLayout) {
			super(context, layoutResourceId, topics);
            this.appContext = (ApplicationContext) context.getApplicationContext();
			this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * ListView recycles a row only into the same view type, so a forum card never receives a
		 * topic holder. The ItemType ordinals returned below must therefore lie in 0..1.
		 */
		public int getViewTypeCount() {
			return 2;
        }

        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each branch sets every view it uses, because a recycled row still shows the previous
			// item's colours and visibility.
			if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {

				try {
					ForumTopicFragment.ViewHolder vh;
					if (convertView == null) {

						if (appContext.themeManager.isDarkTheme()) {
							convertView = this.inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = this.inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}

						vh = new ForumTopicFragment.ViewHolder();
						vh.browseIcon = convertView.findViewById(R.id.icon);
						vh.browseTitle = convertView.findViewById(R.id.title);
						convertView.setTag(vh);
					} else {
						vh = (ForumTopicFragment.ViewHolder) convertView.getTag();
					}
					ForumListItem listItem = adapter.getItem(position);

					vh.browseTitle.setText(listItem.forumName);

					// When the forum tracks read state and the user is signed in, a forum with no
					// new post gets the dimmer footer colour for title and icon; otherwise both
					// get the title colour.
					if (appContext.themeManager.isDarkTheme()){
						if (forum.isReadStateEnabled() && forum.isSignedIn() && listItem.hasNewPost == false) {
							vh.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							vh.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							vh.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							vh.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (forum.isReadStateEnabled() && forum.isSignedIn() && listItem.hasNewPost == false) {
							vh.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							vh.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							vh.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							vh.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			} else {
				try {
					ForumTopicFragment.ViewHolder vh;
					if (convertView == null) {
						convertView = this.inflater.inflate(this.itemLayout, null, false);
						vh = new ForumTopicFragment.ViewHolder();
						vh.topicTitle = convertView.findViewById(R.id.topictitle);
						vh.replyCount = convertView.findViewById(R.id.reply_num);
						vh.replyIcon = convertView.findViewById(R.id.reply_icon);
						vh.breaker1 = convertView.findViewById(R.id.breaker);
						vh.likeCount = convertView.findViewById(R.id.like_num);
						vh.likeIcon = convertView.findViewById(R.id.like_icon);
						vh.breaker3 = convertView.findViewById(R.id.breaker3);
						vh.viewCount = convertView.findViewById(R.id.view_num);
						vh.viewIcon = convertView.findViewById(R.id.view_icon);
						vh.breaker2 = convertView.findViewById(R.id.breaker2);
						vh.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
						vh.topicAuthor = convertView.findViewById(R.id.topicauthor);
						vh.shortContent = convertView.findViewById(R.id.shortcontent);
						vh.topicTime = convertView.findViewById(R.id.topictime);
						vh.userIcon = convertView.findViewById(R.id.usericon);
						vh.stickyIcon = convertView.findViewById(R.id.topic_sticky);
						vh.announcementIcon = convertView.findViewById(R.id.topic_ann);
						vh.closeIcon = convertView.findViewById(R.id.close);
						vh.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
						vh.forumTitle = convertView.findViewById(R.id.forumtitle);
						convertView.setTag(vh);
					} else {
						vh = (ForumTopicFragment.ViewHolder) convertView.getTag();
					}
					ForumListItem listItem = adapter.getItem(position);
					if (appContext.themeManager.isDarkTheme()) {
						if (forum.isReadStateEnabled() && forum.isSignedIn() && listItem.hasNewPost == false) {
							vh.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							vh.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (forum.isReadStateEnabled() && forum.isSignedIn() && listItem.hasNewPost == false) {
							vh.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							vh.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

					// Strike-through is added or removed with a bit mask so the other paint flags
					// survive and a recycled row does not keep a deleted item's line.
					if (listItem.isDeleted) {
						vh.topicTitle.setPaintFlags(vh.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						vh.topicTitle.setPaintFlags(vh.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}

					vh.topicTitle.setText(listItem.title);
					if (appContext.themeManager.isDarkTheme()) {
						vh.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						vh.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						vh.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						vh.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						vh.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						vh.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						vh.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						vh.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						vh.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						vh.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						vh.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						vh.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}


					// The author falls back from authorName to authorDisplayName to
					// authorLoginName, and is blank when all three are null.
					String author = listItem.authorName != null
							? listItem.authorName
							: listItem.authorDisplayName != null
							? listItem.authorDisplayName
							: listItem.authorLoginName != null
							? listItem.authorLoginName
							: null;

					if (author == null) {
						vh.topicAuthor.setText("");
					} else {
						vh.topicAuthor.setText(author);
					}

					// A count of zero or less hides the number and its icon; for likes it also
					// hides breaker3.
					if (listItem.viewCount > 0) {
						vh.viewCount.setText(String.valueOf(listItem.viewCount));
						vh.viewCount.setVisibility(View.VISIBLE);
						vh.viewIcon.setVisibility(View.VISIBLE);
					} else {
						vh.viewCount.setVisibility(View.GONE);
						vh.viewIcon.setVisibility(View.GONE);
					}

					if (listItem.replyCount > 0) {
						vh.replyCount.setText(String.valueOf(listItem.replyCount));
						vh.replyCount.setVisibility(View.VISIBLE);
						vh.replyIcon.setVisibility(View.VISIBLE);
					} else {
						vh.replyCount.setVisibility(View.GONE);
						vh.replyIcon.setVisibility(View.GONE);
					}

					if (listItem.likeCount > 0) {
						vh.likeCount.setText(String.valueOf(listItem.likeCount));
						vh.likeCount.setVisibility(View.VISIBLE);
						vh.likeIcon.setVisibility(View.VISIBLE);
						vh.breaker3.setVisibility(View.VISIBLE);;
					} else {
						vh.likeCount.setVisibility(View.GONE);
						vh.likeIcon.setVisibility(View.GONE);
						vh.breaker3.setVisibility(View.GONE);
					}

					// Shows the last reply time if known, else the post time. A date on the same
					// day as now is shown as a time and any other as a date, both in the default
					// time zone. Example: a reply at 09:15 today shows a time, and one from
					// yesterday shows a date.
					Date date = listItem.lastReplyTime != null
							? listItem.lastReplyTime
							: listItem.postTime != null
							? listItem.postTime
							: null;
					if (date != null) {
						vh.topicTime.setVisibility(View.VISIBLE);
						Date now = new Date();
						if (DateUtils.isSameDay(date,
								now)) {
							vh.topicTime.setText(DateUtils.formatTime(appContext,
									date, TimeZone.getDefault()));
						} else {
							vh.topicTime.setText(DateUtils.formatDate(appContext,
									date, TimeZone.getDefault()));
						}
					} else {
						// With neither date the time view stays visible with empty text.
						vh.topicTime.setVisibility(View.VISIBLE);
						vh.topicTime.setText("");
					}

					if (listItem.shortContent != null && listItem.shortContent.length() > 0) {
						vh.shortContent.setText(listItem.shortContent);
						vh.shortContent.setVisibility(View.VISIBLE);
					} else {
						vh.shortContent.setVisibility(View.GONE);
					}

					// A non-empty icon URL is loaded through the drawee view; otherwise the themed
					// default avatar is set.
					if (listItem.iconUrl != null && listItem.iconUrl.length() > 0) {
						Uri uri = Uri.parse(listItem.iconUrl);
						vh.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							vh.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							vh.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (listItem.isClosed) {
						vh.closeIcon.setVisibility(View.VISIBLE);
					} else {
						vh.closeIcon.setVisibility(View.GONE);
					}

					if (listItem.isSticky) {
						vh.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						vh.stickyIcon.setVisibility(View.GONE);
					}

					if (listItem.isAnnouncement) {
						vh.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						vh.announcementIcon.setVisibility(View.GONE);
					}

					// Example: 5 replies, 0 views and a shown time give 2 fields, but not the
					// reply-plus-view pair, so only breaker2 appears; with all three fields shown,
					// both breakers appear.
					vh.breaker1.setVisibility(View.GONE);
					vh.breaker2.setVisibility(View.GONE);

					// Show separators only between the visible reply, view and time fields
					int visibleFields = 0;
					if (vh.replyCount.getVisibility() == View.VISIBLE) {
						visibleFields++;
					} if (vh.viewCount.getVisibility() == View.VISIBLE) {
						visibleFields++;
					} if (vh.topicTime.getVisibility() == View.VISIBLE) {
						visibleFields++;
					}
					if (visibleFields == 3){
						vh.breaker1.setVisibility(View.VISIBLE);
						vh.breaker2.setVisibility(View.VISIBLE);
					} else if (visibleFields == 2) {
						if (vh.replyCount.getVisibility() == View.VISIBLE && vh.viewCount.getVisibility() == View.VISIBLE && vh.topicTime.getVisibility() == View.GONE) {
							vh.breaker1.setVisibility(View.VISIBLE);
							vh.breaker2.setVisibility(View.GONE);
						} else {
							vh.breaker1.setVisibility(View.GONE);
							vh.breaker2.setVisibility(View.VISIBLE);
						}
					}

					if (listItem.isSubscribed) {
						vh.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						vh.subscribeIcon.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
			return convertView;
		}
	}

	/**
	 * Fetches one page for the current display mode, then appends it to the adapter, advances
	 * pageIndex and decides whether paging continues. Callers create a new instance for every
	 * load. success stays true unless a started-by or replied-by page reports a failure.
	 */
	private class TopicLoadTask
			extends AsyncTaskBase<Void, Void, Boolean> {
		List<TopicEntry> stickyTopics;
		List<TopicEntry> announcements;
		List<TopicEntry> topics;
       	List<ForumEntry> subscribedForums;
		String errorMessage;
		boolean success = true;

		@Override
		public void onPreExecute() {
			// loading blocks scroll-triggered loads. The progress bar shows only when the list is
			// empty, so while paging the rows stay visible and the footer serves as the indicator.
			loading = true;
			if ((adapter == null) || (adapter.getCount() == 0))
				showLoadingBar();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {

				// Requests the page after the last one added: -1 gives 0 on the first load or
				// after a reset.
				int index = pageIndex + 1;
				// Before querying, loads the module config if it is absent. If there is no session
				// it opens one, first initialising forumManager with the forum's XML URL and board
				// API key when needed.
				if (forum.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				if (forum.session == null) {
					if (!appContext.forumManager.isInitialized()) {
						String xmlUrl = appContext.forumConfig.getXmlUrl(forum);
						String boardApiKey = appContext.forumConfig.getBoardApiKey(forum);
						appContext.forumManager.initialize(xmlUrl, boardApiKey);
					}
					appContext.forumManager.openSession(moduleId);
				}
				if (displayMode == AppConstants.ForumDisplayMode.Browse) {
					// On the first page, Browse mode also fetches the TOP and ANN lists with the
					// same paging arguments; onPostExecute marks and prepends them.
					if (index == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, index, pageSize, "TOP");
						announcements = appContext.forumManager.getTopics(moduleId, forumId, index, pageSize, "ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId, index, pageSize, "");
				} else if (displayMode == AppConstants.ForumDisplayMode.Subscribed) {
					topics = appContext.forumManager.getSubscribedTopics(moduleId, index, pageSize);
					// Subscribed mode loads subscribed forums on page 0 only, after syncing them;
					// they become Forum rows ahead of the topics.
					if (index == 0) {
						appContext.forumManager.syncSubscribedForums(moduleId);
						subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == AppConstants.ForumDisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, index, pageSize, userName, userId);
				} else if (displayMode == AppConstants.ForumDisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, index, pageSize);
				} else if (displayMode == AppConstants.ForumDisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId, index, pageSize);
				} else if (displayMode == AppConstants.ForumDisplayMode.StartedBy) {
					// Started-by and replied-by return one unpaged result with their own success
					// flag and message, so loadMore is cleared here and no further page is
					// requested.
					ForumRepository.ForumPage forumPage  = appContext.forumManager.getTopicsStartedBy(moduleId,userName, userId);
					if (forumPage != null) {
						topics = (List<TopicEntry>) forumPage.result;
						success = forumPage.success;
						errorMessage = forumPage.errorMessage;
					}
					loadMore = false;
				} else if (displayMode == AppConstants.ForumDisplayMode.RepliedBy) {
					ForumRepository.ForumPage forumPage =appContext.forumManager.getTopicsRepliedBy(moduleId,userName, userId);
					if (forumPage != null) {
						topics = (List<TopicEntry>) forumPage.result;
						success = forumPage.success;
						errorMessage = forumPage.errorMessage;
					}
					loadMore = false;
				} else if (displayMode == AppConstants.ForumDisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId, index, pageSize, searchQuery);
				}
				return true;

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean result) {
			loading = false;
			try {
				// The fragment may have been detached while the task ran; returning early keeps
				// getString and the views from being used without a host.
				if (!isAdded()) {
					return;
				}
				// A reported failure keeps the existing rows. The list stays if it has any rows,
				// otherwise the empty view shows, and pageIndex is not advanced.
				if (!success) {
					if (! TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext,
								errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter!= null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					hideProgress();
					return;
				} else if ((result != null) && (result)) {

					// If nothing at all was fetched, the empty view shows and pageIndex is not
					// advanced.
					if ((topics == null)
							&& (subscribedForums == null)) {

						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						hideProgress();
						return;
					}

					// Reached only with data, so pageIndex now names the page just added, and 0
					// means the first.
					pageIndex++;
					if (pageIndex==0) {
						// Each entry is inserted at index 0, which reverses each list and puts
						// announcements above sticky topics. Example: stickies [A, B] and
						// announcements [C] give [C, B, A, regular topics]. Deleted entries are
						// skipped.
						if (stickyTopics != null && stickyTopics.size() > 0) {

							for (TopicEntry topicEntry : stickyTopics) {
								if (topicEntry.isDeleted) continue;
								topicEntry.isSticky = true;
								topics.add(0, topicEntry);
							}
						}
						if (announcements != null && announcements.size() > 0) {

							for (TopicEntry topicEntry : announcements) {
								if (topicEntry.isDeleted) continue;
								topicEntry.isAnnouncement = true;
								topics.add(0, topicEntry);
							}
						}
					}

					// Holds the rows for this page only: subscribed forums first, then each topic
					// copied field by field into a Topic row.
					List<ForumListItem> listItems = new ArrayList<ForumListItem>();

					if (subscribedForums != null && subscribedForums.size() > 0) {
						for (ForumEntry x : subscribedForums) {
							ForumListItem forumItem = new ForumListItem();
							forumItem.type = ForumListItem.ItemType.Forum;
							forumItem.forumId = x.id;
							forumItem.forumName = x.name;
							forumItem.hasNewPost = x.hasNewPost;
							listItems.add(forumItem);
						}
					}

					for (TopicEntry x : topics) {
						ForumListItem topic = new ForumListItem();
						topic.type = ForumListItem.ItemType.Topic;
						topic.forumId = x.forumId;
						topic.topicId =x.topicId;
						topic.title = x.title;
						topic.isSticky = x.isSticky;
						topic.isAnnouncement = x.isAnnouncement;
						topic.isClosed = x.isClosed;
						topic.isDeleted = x.isDeleted;
						topic.replyCount = x.replyCount;
						topic.hasNewPost = x.hasNewPost;
						topic.viewCount = x.viewCount;
						topic.authorName = x.authorName;
						topic.authorDisplayName = x.authorDisplayName;
						topic.authorLoginName = x.authorLoginName;
						topic.likeCount = x.likeCount;
						topic.lastReplyTime = x.lastReplyTime;
						topic.postTime = x.postTime;
						topic.shortContent = x.shortContent;
						topic.iconUrl = x.iconUrl;
						topic.isSubscribed = x.isSubscribed;
						topic.canStick = x.canStick;
						topic.canClose = x.canClose;
						topic.canDelete =x.canDelete;
						topic.canMove = x.canMove;
						topic.canApprove = x.canApprove;
						topic.canRename = x.canRename;
						topic.canSubscribe = x.canSubscribe;
						listItems.add(topic);
					}

					// The first page creates the adapter with the themed topic card and sets it on
					// the list; later pages append to it. The list may have lost its adapter when
					// its view was rebuilt, so it is set again in that case.
					if (adapter == null) {
						if (appContext.themeManager.isDarkTheme()) {
							adapter = new TopicAdapter(appContext,
									R.layout.forum_topic, listItems, R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new TopicAdapter(appContext,
									R.layout.forum_topic, listItems, R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(listItems);
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}

					// The size check also counts the prepended sticky and announcement topics.
					// Example: 15 regular + 3 sticky + 2 announcements = 20, so paging continues;
					// 12 regular topics alone end paging and remove the footer.
					if (topics.size() < pageSize) {
						loadMore = false;
					}

					if (!loadMore) {
						listView.removeFooterView(footerView);
					}

					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					// After the first page, the list jumps to the first row below the padding
					// header.
					if (pageIndex==0){
						listView.setSelectionAfterHeaderView();
					}

					hideProgress();
					return ;
				}
				// Reached when doInBackground returned false after logging an exception: a generic
				// error toast and the empty view.
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				hideProgress();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Implemented by the host activity, which receives the module, forum and topic ids of a tapped
	 * topic.
	 */
	public interface OnTopicSelectedListener {
		public void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Reads the theme's actionBarSize attribute in pixels, or -1 when it has no value; the
	 * TypedArray is recycled after the read.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * position is an adapter index. The tapped row is stored in forumState.selectedItem before the
	 * listener is called; non-topic rows are ignored.
	 */
	private void openTopicItemAt(int position) {
		try {
			ForumListItem topic = adapter.getItem(position);
			if (topic == null || topic.type != ForumListItem.ItemType.Topic)
				return;
			this.appContext.forumState.selectedItem = topic;
			this.listener.onTopicSelected(moduleId, topic.forumId, topic.topicId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Forum rows open with "-1" as the parent id, so openForum decides by the forum's own flags
	 * and children.
	 */
	private void openForumItemAt(int position) {
		try {
			ForumListItem forum = adapter.getItem(position);

			openForum(moduleId, forum.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	/**
	 * A forum that is not subscription-only and has no child forums opens as a new Browse-mode
	 * ForumTopicFragment; otherwise a ForumBrowseFragment lists it. Example: forum 5 with an entry
	 * whose parentId is "5" gets the browse fragment. Both replace a frame in the parent
	 * fragment's child manager and go on the back stack, so Back returns here.
	 * commitAllowingStateLoss lets the commit run after state is saved. Without a parent fragment
	 * the failure is logged.
	 */
	public void openForum(Long moduleId, String forumId, String parentForumId) {
		try {
			ForumModule forumModule = appContext.forumManager.getModule(moduleId);
			ForumEntry forumEntry = appContext.forumManager.getForum(moduleId, forumId);

			boolean hasChildren = false;
			if (forumEntry == null) {
				return;
			}
			if (!forumEntry.isSubOnly) {
				for (ForumEntry x : forumModule.forums){
					if (x.parentId.equals(forumId)) {
						hasChildren = true;
						break;
					}
				}
			}

			if ((!forumEntry.isSubOnly && !hasChildren) || (parentForumId == forumId)) {
				Fragment fragment = new ForumTopicFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ARG_FORUM_ID", forumId);
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Browse);
				fragment.setArguments(bundle);

				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			} else {
				Fragment fragment = new ForumBrowseFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ForumId", forumId);
				bundle.putLong("ModuleId", moduleId);
				fragment.setArguments(bundle);
				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	/**
	 * Sets up the action-bar SearchView: start-aligned text in the locale's direction, iconified
	 * until tapped, the search hint, the activity's searchable info when SearchManager is
	 * available, and this fragment as query and close listener.
	 */
	private void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo info = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Fades the progress bar out and lets HideProgressListener set it GONE at the end; nothing
	 * happens when the view is gone.
	 */
	private void hideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = getView().findViewById(
						R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				anim.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Shows the progress bar at once; hideProgress reverses it with a fade.
	 */
	private  void showLoadingBar() {
		try {
			ProgressBar progress = getView().findViewById(
							R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * position is a list position, so headerCount is subtracted. Only Topic rows are shared. The
	 * text is the title, two newlines, then the link from ForumRepository.buildTopicUrl, sent
	 * through a chooser; both Errors and Exceptions are logged.
	 */
	private void shareTopic(int position) {
		try {
			ForumListItem topic = adapter.getItem(position - headerCount);
			if (topic == null)
				return;
			if (topic.type != ForumListItem.ItemType.Topic)
				return;
			String link = ForumRepository.buildTopicUrl(forum, topic.topicId,
					topic.title,topic.forumId, topic.isAnnouncement);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT,
					topic.title);
			intent.putExtra(Intent.EXTRA_TEXT,
					topic.title + "\n\n" + link);
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent,
					getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * Optimistic: the visible row's subscribe icon is switched first, found by list position,
	 * while the task gets the adapter index. Example: with headerCount 1, a long press on list
	 * position 3 changes the row view at position 3 and toggles adapter item 2. The flag itself
	 * flips in the task's background step.
	 */
	public void toggleSubscribe(int position) {
		try {
			ForumListItem topic = adapter.getItem(position - headerCount);

			if (topic.isSubscribed) {
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
			} else {
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}
			new SubscribeToggleTask(position - headerCount).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * Keeps the bar so that the end of the fade can set it GONE; the other two callbacks do
	 * nothing.
	 */
	protected class HideProgressListener
			implements Animation.AnimationListener{
		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * ListView holds child views only for on-screen rows, indexed from the first visible position,
	 * so a list position outside that range returns null. Example: with first visible position 4,
	 * position 6 gives child 2.
	 */
	private View getChildViewAt(int position) {
		try {
			if ((position < listView.getFirstVisiblePosition())
					|| (position > listView
					.getLastVisiblePosition()))
				return null;
			return listView
					.getChildAt(position - listView.getFirstVisiblePosition());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}
}
