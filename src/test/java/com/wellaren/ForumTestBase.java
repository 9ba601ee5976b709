package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import forumboard.ForumBoardStub;

/** Starts the forum board stand-in from its seed before each test, on the port the app's setting names. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ForumTestBase {
    protected ForumBoardStub board;
    protected ApplicationContext app;

    @Before
    public void startBoard() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.forum_xml_url)).getPort();
        board = ForumBoardStub.start(port, Paths.get("stubs/forumboard/board.tsv"));
    }

    @After
    public void stopBoard() {
        if (board != null) {
            board.stop();
        }
    }

    /** Runs the main looper until the condition holds (background calls finish on their own threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** MainActivity started as the launcher, once its forums have loaded. */
    public MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(activity, "Help Desk");
        return activity;
    }

    /** MainActivity with the topics of a forum under Crypto, once the given title shows. */
    public MainActivity openForum(String forum, String shownTitle) {
        return openForum(launch(), forum, shownTitle);
    }

    /** The same from the forums' first level, on the activity given. */
    public static MainActivity openForum(MainActivity activity, String forum, String shownTitle) {
        tap(activity, "Crypto");
        waitForText(activity, forum);
        tap(activity, forum);
        waitForText(activity, shownTitle);
        return activity;
    }

    /** Waits until the list the user sees shows the text. */
    public static void waitForText(Activity activity, String text) {
        waitUntil(() -> shownList(activity) != null && findText(shownList(activity), text) != null);
    }

    /** Taps the row of a shown list that holds the text, as a finger would. */
    public static void tap(Activity activity, String text) {
        View view = findText(shownList(activity), text);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        waitUntil(() -> true);
    }

    /** The list the user sees on top (a list laid over another comes later in the view tree), or null. */
    public static ListView shownList(Activity activity) {
        List<View> lists = new ArrayList<>();
        collectLists(activity.getWindow().getDecorView(), lists);
        return lists.isEmpty() ? null : (ListView) lists.get(lists.size() - 1);
    }

    private static void collectLists(View view, List<View> lists) {
        if (view instanceof ListView && view.isShown()) {
            lists.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** The list's i-th item, below its header. */
    public static <T> T item(ListView list, int i) {
        return (T) list.getItemAtPosition(list.getHeaderViewsCount() + i);
    }

    /** How many items the list holds, below its header and above its footer. */
    public static int items(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The first shown TextView below root whose text contains the given text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
