/*
 * Drives MainActivity and the posting forms through Robolectric against the stub board that
 * ForumTestBase starts, checking what each form refuses, what it sends and how the list behind it
 * changes. Robolectric records a started activity rather than launching it, so each test takes the
 * recorded intent, builds the form from it, fills and sends it with fill, and hands the form's
 * result back to MainActivity with receiveResult. Signing in goes straight through forumManager
 * before the activity opens, so the lists load with that session.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.app.data.forum.ForumListItem;

/** Signing in, posting, sending a conversation and a topic row's long-press menu, end to end. */
public class PostingTest extends ForumTestBase {

    /**
     * Waits for one of the forum's seeded titles, so the topic list has loaded before a test reads
     * its rows.
     */
    private MainActivity openAltcoins() {
        return openForum("Altcoins", "Ethereum staking yields");
    }

    /**
     * Signs in on the repository's active module directly, skipping the sign-in form.
     */
    private void signIn() {
        app.forumManager.signIn(app.moduleManager.activeModuleId, "alice", "alice123");
    }

    /** Fills the form's fields in order and sends it; an empty text leaves its field empty. */
    private static void fill(Activity form, int[] ids, String... texts) {
        // ids and texts pair by index, so texts needs at least as many entries as ids.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(texts[i]);
        }
        // Clearing toasts first makes the wait below see only a toast raised by this send, not one
        // left by an earlier fill.
        ShadowToast.reset();
        form.findViewById(R.id.send).performClick();
        // A send either finishes the form or shows a toast, so either ends the wait; one that does
        // neither fails in waitUntil after 15 seconds.
        waitUntil(() -> form.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void aGuestIsSentToSignInWhichRefusesEmptyFieldsAndWrongPasswords() {
        MainActivity activity = openAltcoins();
        // As a guest the button starts the sign-in form on the application with
        // FLAG_ACTIVITY_NEW_TASK, so the intent is read from the application's shadow.
        activity.findViewById(R.id.float_action_button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        int[] fields = {R.id.user_name, R.id.password};
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // An empty password is refused with the fill_all_fields toast; a wrong one reaches the
        // board, whose refusal text becomes the toast.
        fill(form, fields, "alice", "");
        assertEquals(form.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        fill(form, fields, "alice", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        fill(form, fields, "alice", "alice123");
        assertTrue(form.isFinishing());
        assertTrue(app.forumManager.getModule(app.moduleManager.activeModuleId).isSignedIn());
    }

    @Test
    public void aPostedTopicShowsAtTheTopOfTheForumsList() {
        signIn();
        MainActivity activity = openAltcoins();
        activity.findViewById(R.id.float_action_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), request.intent.getComponent().getClassName());
        // Signed in, the same button starts the new-topic form for a result, with the Altcoins
        // forum's id in ARG_FORUM_ID.
        assertEquals("3", request.intent.getStringExtra("ARG_FORUM_ID"));

        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        int[] fields = {R.id.subject, R.id.text};
        // A subject of one space is refused like an empty field.
        fill(form, fields, " ", "Body");
        assertEquals(form.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        fill(form, fields, "Solana outage again", "Second time this month.");
        assertTrue(form.isFinishing());
        // The form finishes with result code 1; the test passes that code back to MainActivity and
        // then expects the new title as the list's first item.
        assertEquals(1, shadowOf(form).getResultCode());

        shadowOf(activity).receiveResult(request.intent, 1, null);
        waitForText(activity, "Solana outage again");
        assertEquals("Solana outage again", ((ForumListItem) item(shownList(activity), 0)).title);
    }

    @Test
    public void aSentConversationShowsInTheInbox() {
        signIn();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.section_inbox);
        // Waiting on a seeded conversation makes sure the inbox has loaded before the
        // new-conversation item is clicked.
        waitForText(activity, "Meetup on Friday");
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), request.intent.getComponent().getClassName());

        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        int[] fields = {R.id.recipient, R.id.title, R.id.text};
        // An unknown recipient is refused by the board, and the form stays open for the second
        // try.
        fill(form, fields, "nobody", "Hello", "Hi there");
        assertEquals("User not found: nobody", ShadowToast.getTextOfLatestToast());
        fill(form, fields, "bob", "Hello Bob", "Hi there");
        assertEquals(1, shadowOf(form).getResultCode());

        shadowOf(activity).receiveResult(request.intent, 1, null);
        waitForText(activity, "Hello Bob");
    }

    @Test
    public void aGuestsNewConversationOpensSignIn() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.section_inbox);
        // Without a session the inbox load ends in a toast; waiting for it keeps the menu click
        // below from racing that load.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the list's i-th item and picks a context menu item by title. */
    private static void contextMenu(ListView list, int i, String title) {
        // position counts header rows, while getChildAt counts only laid-out rows, hence the
        // subtraction: with one header and the first visible position 0, item 1 is child 2.
        int position = list.getHeaderViewsCount() + i;
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int k = 0; k < items.getCount(); k++) {
            // Every menu entry whose text equals the title is clicked; a title with no match
            // clicks nothing.
            if (title.equals(String.valueOf(items.getItemAtPosition(k)))) {
                items.performItemClick(null, k, k);
            }
        }
        // An already true condition still idles the main looper once, running the work the click
        // posted.
        waitUntil(() -> true);
    }

    @Test
    public void subscribingFromThePressedRowFlipsItsIconAndReachesTheBoard() {
        signIn();
        MainActivity activity = openAltcoins();
        ListView list = shownList(activity);
        ForumListItem pressed = item(list, 1);
        assertEquals("Dogecoin tipping bot", pressed.title);
        // The row's subscribe icon starts hidden and must show right after the pick, before the
        // board's answer is checked.
        View icon = list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon);
        assertFalse(icon.isShown());

        contextMenu(list, 1, activity.getString(R.string.toggle_subscribe));
        assertTrue(icon.isShown());
        // Polls the subscribed topics until the pressed topic's id appears, proving the subscribe
        // reached the board.
        waitUntil(() -> !app.forumManager.getSubscribedTopics(app.moduleManager.activeModuleId, 0, 20).isEmpty()
                && app.forumManager.getSubscribedTopics(app.moduleManager.activeModuleId, 0, 20).stream()
                .anyMatch(t -> t.topicId.equals(pressed.topicId)));
    }

    @Test
    public void aFailedSubscribeShowsTheStandardError() {
        signIn();
        MainActivity activity = openAltcoins();
        // Stopping the stub after the list loaded makes only the subscribe call fail.
        board.stop();
        contextMenu(shownList(activity), 0, activity.getString(R.string.toggle_subscribe));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingSendsTheTitleAndTheTopicsLink() {
        MainActivity activity = openAltcoins();
        contextMenu(shownList(activity), 1, activity.getString(R.string.share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the topic's link on the stub's host.
        assertEquals("Dogecoin tipping bot\n\nhttp://localhost:8765/viewtopic.php?f=3&t=30",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
