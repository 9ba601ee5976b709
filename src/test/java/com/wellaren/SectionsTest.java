/*
 * Opens each section from MainActivity's options menu and checks the rows the board sends for it,
 * the subscribed list's navigation, the inbox's conversation dialog, the dark theme's background
 * and what a guest is told. openSection signs in and launches; showSection clicks a menu item and
 * waits for a different list with items, which assertSection then checks by first title and item
 * count.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.app.data.forum.ForumListItem;
import core.common.model.forum.ForumConversation;

/** The sections that MainActivity's options menu opens, for alice, and the inbox. */
public class SectionsTest extends ForumTestBase {

    private MainActivity openSection(int menuId) {
        app.forumManager.signIn(app.moduleManager.activeModuleId, "alice", "alice123");
        MainActivity activity = launch();
        showSection(activity, menuId);
        return activity;
    }

    private static ListView showSection(MainActivity activity, int menuId) {
        // The list shown before the click is kept, so the wait does not accept it as the new
        // section.
        ListView before = shownList(activity);
        shadowOf(activity).clickMenuItem(menuId);
        waitUntil(() -> {
            ListView list = shownList(activity);
            // The adapter count includes header and footer rows, so more than two means real items
            // have arrived.
            return list != null && list != before && list.getAdapter() != null && list.getAdapter().getCount() > 2;
        });
        return shownList(activity);
    }

    private static void assertSection(MainActivity activity, int menuId, String firstTitle, int rows) {
        ListView list = showSection(activity, menuId);
        // items leaves out header and footer, so rows counts the section's entries alone.
        assertEquals(firstTitle, ((ForumListItem) item(list, 0)).title);
        assertEquals(rows, items(list));
    }

    @Test
    public void eachTopicSectionListsItsTopicsFromTheBoard() {
        MainActivity activity = openSection(R.id.section_latest);
        // openSection already opened this first section, so it is checked directly instead of
        // through assertSection.
        assertEquals("Taproot adoption numbers", ((ForumListItem) item(shownList(activity), 0)).title);
        assertSection(activity, R.id.section_unread, "Cannot upload avatar", 17);
        assertSection(activity, R.id.section_participated, "Taproot adoption numbers", 19);
        assertSection(activity, R.id.section_my_topics, "Halving countdown thread", 9);
        assertSection(activity, R.id.section_my_replies, "Taproot adoption numbers", 10);
    }

    @Test
    public void subscribedListsForumRowsFirstAndOpensThemInTheSectionsFrames() {
        MainActivity activity = openSection(R.id.section_subscribed);
        ListView list = shownList(activity);
        assertEquals(ForumListItem.ItemType.Forum, ((ForumListItem) item(list, 0)).type);
        // items counts the forum rows and the topic rows after them together.
        assertEquals(6, items(list));

        // A leaf forum: its topics in the topic frame.
        tap(activity, "Help Desk");
        waitForText(activity, "Cannot upload avatar");
        // Back from the leaf's topics returns to the subscribed list, shown by one of its topic
        // titles.
        activity.onBackPressed();
        waitForText(activity, "Halving countdown thread");

        // A forum with sub-forums: the next level in the browse frame above, then a leaf from there.
        tap(activity, "General");
        waitForText(activity, "Off Topic");
        tap(activity, "Off Topic");
        waitForText(activity, "Coffee or tea");
        activity.onBackPressed();
        waitForText(activity, "Off Topic");
    }

    @Test
    public void theInboxListsConversationsAndShowsTheTappedOne() {
        MainActivity activity = openSection(R.id.section_inbox);
        tap(activity, "Moderation rota");

        // Tapping a conversation stores it in forumState.selectedConversation and shows it in a
        // dialog, searched here for the sender's name.
        ForumConversation conversation = app.forumState.selectedConversation;
        assertEquals("2", conversation.id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "alice"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDarkInboxIsDarkFromTopToBottom() {
        // Set before launch so MainActivity starts in the dark theme.
        app.themeManager.darkTheme = true;
        MainActivity activity = openSection(R.id.section_inbox);
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the draw produce real pixels; the bottom-centre pixel must
        // match the dark background, so content ending short of the screen's bottom fails.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));

        assertEquals(activity.getColor(R.color.main_background_dark), bitmap.getPixel(screen.getWidth() / 2, screen.getHeight() - 1));
    }

    @Test
    public void theInboxOfAGuestShowsTheBoardsRefusal() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.section_inbox);
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        // Besides the board's refusal toast, the list shows its empty text.
        assertTrue(findText(activity.getWindow().getDecorView(), activity.getString(R.string.empty_list)) != null);
    }

    @Test
    public void myTopicsOfAGuestShowsTheBoardsRefusal() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.section_my_topics);
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        // A guest's my-topics gets a different refusal from the board than the inbox.
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
    }
}
