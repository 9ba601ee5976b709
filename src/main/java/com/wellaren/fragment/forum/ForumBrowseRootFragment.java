/*
 * Hosts the forum browse screen by showing a child ForumBrowseFragment inside its own layout,
 * passing on the module id it was given. The child is added once, from a task posted to the main
 * looper after the activity is created. On every resume it registers a ForumBrowseCallback with
 * MainActivity, and failures in both steps are logged through ErrorLogger.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;

import app.common.callback.ForumBrowseCallback;
import common.app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Arguments must be set before this runs; a missing "ModuleId" key gives 0.
        moduleId = getArguments().getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A zero delay still defers the transaction until after this lifecycle callback
            // returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the transaction if the fragment was detached before the posted task
                    // ran.
                    if (!isAdded()) return;

                    FragmentManager fm = getChildFragmentManager();
                    // default fragment

                    Fragment f = fm.findFragmentByTag("ForumBrowseFragment");
                    // Looking up the child by tag reuses one that already exists, so recreation
                    // does not add a second browse fragment.
                    if (f == null) {
                        f = new ForumBrowseFragment();

                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        f.setArguments(bundle);

                        f.setRetainInstance(true);
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            // Assumes the host is MainActivity; any other host throws ClassCastException, which is
            // caught and logged.
            MainActivity activity = (MainActivity) getActivity();
            ForumBrowseCallback callback = new ForumBrowseCallback(activity, this);
            activity.setCallback(callback);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }
}
