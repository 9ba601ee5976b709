package app.common.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;

/**
 * What MainActivity calls on the root fragment that the user sees: back goes one level up in the
 * root's child back stack.
 */
public class ForumBrowseCallback {
    private final Fragment rootFragment;

    public ForumBrowseCallback(MainActivity activity, Fragment rootFragment) {
        this.rootFragment = rootFragment;
    }

    /** Pops the root's top level; false when the root is gone or already at its first level. */
    public boolean onBackPressed() {
        if (!rootFragment.isAdded()) {
            return false;
        }
        FragmentManager fm = rootFragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }
}
