/*
 * Launches MainActivity and checks the first screen: the browse root fragment fills the content
 * frame, the top-level forum Crypto is drawn, and the toolbar and action bar are present.
 */
package com.wellaren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;

import org.junit.Test;

public class AppStartTest extends ForumTestBase {

    @Test
    public void launcherShowsTheModulesTopForumsUnderItsToolbar() {
        MainActivity activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumBrowseRootFragment);
        assertNotNull(findText(activity.getWindow().getDecorView(), "Crypto"));
        assertTrue(activity.isToolbarVisible());
        assertNotNull(activity.getSupportActionBar());
    }
}
