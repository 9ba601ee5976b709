/*
 * Each test launches MainActivity under Robolectric, waits for text to appear, then asserts on the
 * list, views, dialogs and toasts that result.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.app.data.forum.ForumListItem;

/** Browsing the board from MainActivity: forum levels, a forum's topics, selection, scrolling, theme. */
public class BrowseTest extends ForumTestBase {

    private MainActivity openBitcoinNews() {
        // Opens the forum and waits until its first announcement is drawn, so the list is loaded
        // before any assertion.
        return openForum("Bitcoin News", "Board upgrade this weekend");
    }

    @Test
    public void forumLevelsOpenAndBackReturnsLevelByLevelThenLeaves() {
        MainActivity activity = openBitcoinNews();
        View screen = activity.getWindow().getDecorView();
        ListView topics = shownList(activity);
        // Announcements, then sticky topics (each list inserted at the top, so reversed), then the rest.
        assertEquals("Board upgrade this weekend", ((ForumListItem) item(topics, 0)).title);
        assertEquals("Read this first: posting rules", ((ForumListItem) item(topics, 1)).title);
        assertEquals("Useful links and FAQ", ((ForumListItem) item(topics, 2)).title);
        assertEquals("Taproot adoption numbers", ((ForumListItem) item(topics, 3)).title);

        // Back goes from the topic list to the forum's parent level, where Altcoins shows and the
        // search bar is hidden.
        activity.onBackPressed();
        waitForText(activity, "Altcoins");
        assertFalse(activity.findViewById(R.id.app_bar_search).isShown());
        // A second back reaches the top level: Help Desk shows and the sub-forum is gone, yet the
        // activity stays open.
        activity.onBackPressed();
        waitForText(activity, "Help Desk");
        assertNull(findText(screen, "Altcoins"));
        assertFalse(activity.isFinishing());
        // Only a back at the top level finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagingLoadsTheNextPageAtTheEndAndStopsOnAShortPage() {
        MainActivity activity = openBitcoinNews();
        ListView topics = shownList(activity);
        // 20 topics plus one live announcement and two sticky topics; the deleted announcement is left out.
        assertEquals(23, items(topics));
        // The single footer is the loading row, shown while more pages may follow.
        assertEquals(1, topics.getFooterViewsCount());

        // Selecting the last row reaches the end of the list, which loads the next page.
        topics.setSelection(topics.getAdapter().getCount() - 1);
        waitUntil(() -> topics.getFooterViewsCount() == 0);
        // 23 rows plus 4 from the short second page make 27, and the footer is gone because that
        // page was short.
        assertEquals(27, topics.getAdapter().getCount() - topics.getHeaderViewsCount());
        assertEquals("Weekly market wrap", ((ForumListItem) item(topics, 26)).title);
    }

    @Test
    public void aTappedTopicIsStoredAndShown() {
        MainActivity activity = openBitcoinNews();
        tap(activity, "Read this first");

        // The tap stores the topic as the selected item; its id is 25.
        assertEquals("25", app.forumState.selectedItem.topicId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the topic's text.
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Be kind, stay on topic, no referral links."));
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        MainActivity activity = openBitcoinNews();
        ListView topics = shownList(activity);
        View searchBar = activity.findViewById(R.id.app_bar_search);

        // A finger moving up from y 400 to 150 is an UP gesture: the toolbar hides and the search
        // bar slides above its place.
        swipe(topics, 400, 150);
        assertFalse(activity.isToolbarVisible());
        assertTrue(searchBar.getTranslationY() < 0);

        // Moving back down shows the toolbar and returns the search bar to offset 0.
        swipe(topics, 150, 400);
        assertTrue(activity.isToolbarVisible());
        assertEquals(0f, searchBar.getTranslationY(), 0f);
    }

    private static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Down, one move halfway and up, all at the same x, in the order ObservableListView reads
        // them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        waitUntil(() -> true);
    }

    @Test
    public void theDarkSettingGivesDarkRows() {
        // The dark flag is set before launch, so the rows are built with it.
        app.themeManager.darkTheme = true;
        MainActivity activity = openBitcoinNews();
        TextView title = findText(activity.getWindow().getDecorView(), "Board upgrade this weekend");

        assertEquals(activity.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        // Three parents up from the title's text view is the row whose background the theme
        // colours.
        View row = (View) title.getParent().getParent().getParent();
        assertEquals(activity.getColor(R.color.main_background_dark), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void aBoardThatIsDownShowsTheErrorAndTheEmptyView() {
        // With the board stopped, loading fails on launch: a toast with the standard error message
        // and the empty view are expected.
        board.stop();
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.empty).isShown());
    }
}
