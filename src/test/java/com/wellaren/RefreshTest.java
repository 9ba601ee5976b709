package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

import common.app.data.forum.ForumListItem;

/**
 * Lists load again from their first page on a pull or the refresh item, show what changed on the
 * board and page on from there; a keyboard on their spacer rows opens nothing.
 */
public class RefreshTest extends ForumTestBase {

    private void postElsewhere() {
        app.forumManager.signIn(app.moduleManager.activeModuleId, "bob", "bob123");
        app.forumManager.newTopic(app.moduleManager.activeModuleId, "3", "Posted meanwhile", "Text");
        app.forumManager.newConversation(app.moduleManager.activeModuleId, "alice", "Written meanwhile", "Text");
    }

    @Test
    public void pullingTheTopicListDownReloadsIt() {
        MainActivity activity = openForum("Altcoins", "Ethereum staking yields");
        postElsewhere();
        View swipe = activity.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int y = 160; y <= 460; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));

        // The list at its top lets the pull start; the layout calls onRefresh once its spinner has
        // settled, an animation that only runs as frames are drawn, so the call is made here.
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SwipeRefreshLayout.OnRefreshListener) root.getChildFragmentManager()
                .findFragmentById(R.id.forum_browse_root_frame)).onRefresh();
        waitForText(activity, "Posted meanwhile");
        assertEquals("Posted meanwhile", ((ForumListItem) item(shownList(activity), 0)).title);
    }

    @Test
    public void theInboxsRefreshItemReloadsIt() {
        app.forumManager.signIn(app.moduleManager.activeModuleId, "alice", "alice123");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.section_inbox);
        waitForText(activity, "Meetup on Friday");
        postElsewhere();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitForText(activity, "Written meanwhile");
    }

    /** A keyboard's down arrow, pressed until it moves the list's selection no further. */
    private static void keyDownToTheEnd(ListView list) {
        list.requestFocus();
        while (list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))) {
            // next row
        }
    }

    private static void pressEnter(ListView list) {
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Enter on the spacer header, where the keyboard starts, and on the loading footer, where it stops. */
    private static void pressEnterOnTheSpacerRows(ListView list) {
        list.requestFocus();
        pressEnter(list);
        keyDownToTheEnd(list);
        pressEnter(list);
    }

    /** Waits for the list's last page, reloads it from the refresh item, and pages it to its end again. */
    private static void reloadAndPageAgain(MainActivity activity, ListView list, int all) {
        waitUntil(() -> items(list) == all);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertFalse(list.isShown());
        waitUntil(list::isShown);
        keyDownToTheEnd(list);
        waitUntil(() -> items(list) == all);
    }

    @Test
    public void aTopicListReloadedAfterItsLastPageStillPagesOn() {
        MainActivity activity = openForum("Bitcoin News", "Board upgrade this weekend");
        ListView topics = shownList(activity);
        pressEnterOnTheSpacerRows(topics);
        assertNull(app.forumState.selectedItem);
        reloadAndPageAgain(activity, topics, 27);
    }

    @Test
    public void anInboxReloadedAfterItsLastPageStillPagesOn() {
        long module = app.moduleManager.activeModuleId;
        app.forumManager.signIn(module, "bob", "bob123");
        for (int i = 0; i < 19; i++) {
            app.forumManager.newConversation(module, "alice", "Note " + i, "Text");
        }
        app.forumManager.signIn(module, "alice", "alice123");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.section_inbox);
        waitForText(activity, "Note");
        ListView inbox = shownList(activity);
        pressEnterOnTheSpacerRows(inbox);
        assertNull(app.forumState.selectedConversation);
        reloadAndPageAgain(activity, inbox, 21);
    }
}
