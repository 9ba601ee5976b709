package com.wellaren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends ForumTestBase {

    @Test
    public void launcherShowsTheModulesTopForumsUnderItsToolbar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        waitUntil(() -> findText(screen, "Help Desk") != null);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumBrowseRootFragment);
        assertNotNull(findText(screen, "Crypto"));
        assertTrue(activity.isToolbarVisible());
        assertNotNull(activity.getSupportActionBar());
    }
}
