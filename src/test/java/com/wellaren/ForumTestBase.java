package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.wellaren.context.ApplicationContext;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
        board = ForumBoardStub.start(8765, Paths.get("stubs/forumboard/board.tsv"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
