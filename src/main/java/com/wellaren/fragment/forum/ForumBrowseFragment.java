package com.wellaren.fragment.forum;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.HashTagApps.BitcoinNewsApp.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import common.app.constants.AppConstants;
import common.app.data.forum.ForumEntry;
import common.app.support.AsyncTaskBase;
import common.app.util.DimensionUtils;
import common.app.util.ErrorLogger;

/**
 * Lists one level of a module's forums: the top level, or the sub-forums of the "ForumId"
 * argument. A forum with sub-forums (or one that takes none but sub-forums) opens the next level,
 * any other forum its topic list; both replace this fragment on the parent's child back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public TextView emptyView;
    /** Every forum of the module, once loaded; this level's rows are those whose parent is forumId. */
    public List<ForumEntry> forums;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId", "-1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_conversation_box, container, false);
        view.setBackgroundResource(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            listView = view.findViewById(R.id.list);
            // The first row starts below the toolbar, and over a section's topic list below the
            // 50dp search bar too; both lie over the list.
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
            listView.setPadding(0, TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics())
                    + DimensionUtils.dpToPx(appContext, onForumsScreen() ? 4 : 54), 0, 0);
            listView.setClipToPadding(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                    openForum((ForumEntry) parent.getItemAtPosition(position));
                }
            });
            if (forums == null) {
                new ForumLoadTask().execute();
            } else {
                showForums();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The forum levels of the Forums screen offer no search; a topic list shows the bar again.
        if (onForumsScreen()) {
            appContext.barController.searchBar.setVisibility(View.GONE);
        }
    }

    /** True on the Forums screen; false over a section's topic list, whose search bar stays. */
    private boolean onForumsScreen() {
        return getParentFragment() instanceof ForumBrowseRootFragment;
    }

    public void showForums() {
        List<ForumEntry> level = new ArrayList<>();
        for (ForumEntry forum : forums) {
            if (forumId.equals(forum.parentId)) {
                level.add(forum);
            }
        }
        listView.setAdapter(new ForumAdapter(getActivity(), level));
        emptyView.setVisibility(level.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void openForum(ForumEntry forum) {
        boolean hasChildren = false;
        for (ForumEntry x : forums) {
            if (forum.id.equals(x.parentId)) {
                hasChildren = true;
                break;
            }
        }
        Fragment next;
        Bundle bundle = new Bundle();
        if (forum.isSubOnly || hasChildren) {
            next = new ForumBrowseFragment();
            bundle.putLong("ModuleId", moduleId);
            bundle.putString("ForumId", forum.id);
        } else {
            next = new ForumTopicFragment();
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putString("ARG_FORUM_ID", forum.id);
            bundle.putSerializable("ARG_DISPLAY_MODE", AppConstants.ForumDisplayMode.Browse);
        }
        next.setArguments(bundle);
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(getId(), next)
                .addToBackStack(null)
                .commit();
    }

    public class ForumLoadTask extends AsyncTaskBase<Void, Void, List<ForumEntry>> {

        @Override
        public void onPreExecute() {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public List<ForumEntry> doInBackground(Void... params) {
            // The board's configuration (guest search, read state) comes with the first list, so the
            // topic lists' menus know it when they are built.
            if (appContext.forumManager.getModule(moduleId).config == null) {
                appContext.forumManager.loadConfig(moduleId);
            }
            return appContext.forumManager.getForums(moduleId);
        }

        @Override
        public void onPostExecute(List<ForumEntry> result) {
            if (getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (result == null) {
                emptyView.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            forums = result;
            showForums();
        }
    }

    public class ForumAdapter extends ArrayAdapter<ForumEntry> {

        public ForumAdapter(Context context, List<ForumEntry> forums) {
            super(context, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(dark
                        ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            TextView title = convertView.findViewById(R.id.title);
            title.setText(getItem(position).name);
            title.setTextColor(color);
            ((ImageView) convertView.findViewById(R.id.icon)).setColorFilter(color);
            return convertView;
        }
    }
}
