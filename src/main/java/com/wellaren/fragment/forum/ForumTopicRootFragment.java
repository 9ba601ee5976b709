package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.activity.MainActivity;

import app.common.callback.ForumBrowseCallback;
import common.app.util.ErrorLogger;

/**
 * Hosts one topic section (its arguments are ForumTopicFragment's) in forum_topic_root_frame. The
 * forums that the section's list opens go on this fragment's child back stack: a leaf forum in the
 * same frame, a forum with sub-forums in forum_browse_root_frame, which lies above it.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.setCallback(new ForumBrowseCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
