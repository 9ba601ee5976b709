/*
 * Checks that the search bar stays hidden on the forum levels and shows over a topic list, and
 * that a query submitted from it opens ForumSearchActivity with matching topics or its empty view.
 * search runs the shared path: launch, check the bar on both screens, expand the toolbar's search
 * item, submit the query, then build the search screen from the intent MainActivity started.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import common.app.util.DimensionUtils;

/** Searching from the search bar under MainActivity's toolbar (search bar mode 2), which a topic list shows. */
public class SearchTest extends ForumTestBase {

    private ForumSearchActivity search(String query) {
        MainActivity activity = launch();
        View searchBar = activity.findViewById(R.id.app_bar_search);
        // No search on the forum levels: the first row sits right below the toolbar.
        assertFalse(searchBar.isShown());
        View toolbar = activity.findViewById(R.id.toolbar);
        // With the bar hidden, the first row must sit less than 50 dp below the toolbar, so a
        // hidden bar that still takes space fails here.
        int gap = shownList(activity).getChildAt(0).getTop() - toolbar.getBottom();
        assertTrue(gap >= 0 && gap < DimensionUtils.dpToPx(app, 50));

        openForum(activity, "Altcoins", "Ethereum staking yields");
        assertTrue(searchBar.isShown());

        // Clicking the bar expands the toolbar's search item; submitting in its SearchView starts
        // the search screen with the query in ARG_SEARCH_QUERY.
        searchBar.performClick();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        assertTrue(item.isActionViewExpanded());
        ((SearchView) item.getActionView()).setQuery(query, true);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(query, intent.getStringExtra("ARG_SEARCH_QUERY"));
        return Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
    }

    @Test
    public void aSubmittedQueryShowsTheMatchingTopicsOnTheSearchScreen() {
        ForumSearchActivity activity = search("lightning");
        View screen = activity.getWindow().getDecorView();
        waitForText(activity, "Lightning channel fees rising");

        assertNotNull(findText(screen, "Hardware wallet firmware update"));
        assertEquals("lightning", activity.getSupportActionBar().getTitle());
        // The count below the header is two, one row for each title checked above.
        assertEquals(2, shownList(activity).getAdapter().getCount() - shownList(activity).getHeaderViewsCount());
    }

    @Test
    public void aQueryWithoutMatchesShowsTheEmptyView() {
        ForumSearchActivity activity = search("nothing like this");
        // With no match the empty view must become shown within waitUntil's 15 seconds.
        waitUntil(() -> activity.findViewById(R.id.empty).isShown());
    }
}
