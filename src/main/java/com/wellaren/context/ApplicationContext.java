/*
 * Builds a single forum module from resource settings at start-up, hands it to a ForumRepository
 * and makes it the active module, then sets up the theme, layout settings and the image pipeline.
 * Screens reach all of this through the public fields of the application object, cast from
 * getApplicationContext(). Lists put the picked item into forumState, and the screen that opens
 * next reads it from there. BarController holds MainActivity's search bar so that other screens
 * can slide it together with the toolbar.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import com.HashTagApps.BitcoinNewsApp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import common.app.constants.AppConstants;
import common.app.data.forum.ForumListItem;
import common.app.data.forum.ForumModule;
import common.app.repository.ForumRepository;
import core.common.model.forum.ForumConversation;

/**
 * The application: holds the forum client, the settings from res/values/settings.xml and the
 * state that the forum screens share.
 */
public class ApplicationContext extends Application {
    /**
     * These objects are created with the application, while the fields below are filled in
     * onCreate, so they are only read after it has run.
     */
    public ForumState forumState = new ForumState();
    public ForumRepository forumManager;
    public ForumConfig forumConfig;
    public ThemeManager themeManager;
    public LayoutSettings layoutSettings;
    public ModuleManager moduleManager = new ModuleManager();
    public ScreenTracker screenTracker = new ScreenTracker();
    public BarController barController = new BarController();

    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        ForumModule module = new ForumModule();
        // The integer resource is widened to the module's id, which setActiveModule then makes the
        // id that every screen loads.
        module.id = res.getInteger(R.integer.forum_module_id);
        module.name = res.getString(R.string.forum_module_name);
        module.boardUrl = res.getString(R.string.forum_board_url);
        forumConfig = new ForumConfig(res.getString(R.string.forum_xml_url), res.getString(R.string.forum_board_api_key));
        forumManager = new ForumRepository(module);
        // The repository gets the module's XML URL and API key before any screen can ask it for
        // forums.
        forumManager.initialize(forumConfig.getXmlUrl(module), forumConfig.getBoardApiKey(module));
        moduleManager.setActiveModule(module.id);
        themeManager = new ThemeManager(res.getBoolean(R.bool.dark_theme),
                res.getString(R.string.action_bar_bg_color), res.getString(R.string.float_action_button_bg_color));
        layoutSettings = new LayoutSettings(res.getInteger(R.integer.search_bar_mode));
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
    }

    /** The forum screens start activities from here, outside any task: give them one. */
    @Override
    public void startActivity(Intent intent) {
        // Android refuses to start an activity from a context that is not an activity unless
        // FLAG_ACTIVITY_NEW_TASK is set, so the flag is added for every caller.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** What a list stored for the screen that opens next. */
    public static class ForumState {
        /**
         * Written by a list just before it notifies its listener, and overwritten by the next
         * pick.
         */
        public ForumConversation selectedConversation;
        public ForumListItem selectedItem;
    }

    public static class ForumConfig {
        private final String xmlUrl;
        private final String boardApiKey;

        public ForumConfig(String xmlUrl, String boardApiKey) {
            this.xmlUrl = xmlUrl;
            this.boardApiKey = boardApiKey;
        }

        /**
         * The module argument is ignored, so every module gets the same URL, and the same holds
         * for the key below.
         */
        public String getXmlUrl(ForumModule module) {
            return xmlUrl;
        }

        public String getBoardApiKey(ForumModule module) {
            return boardApiKey;
        }
    }

    /** The theme's colours, as "#RRGGBB". */
    public static class ThemeColors {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public static class ThemeManager {
        public boolean darkTheme;
        private final ThemeColors colors = new ThemeColors();

        public ThemeManager(boolean darkTheme, String actionBarBgColor, String floatActionButtonBgColor) {
            this.darkTheme = darkTheme;
            colors.ActionBarBgColor = actionBarBgColor;
            colors.FloatActionButtonBgColor = floatActionButtonBgColor;
        }

        public boolean isDarkTheme() {
            return darkTheme;
        }

        public ThemeColors getThemeColors() {
            // Returns the object itself rather than a copy, so a change made through it shows in
            // every screen.
            return colors;
        }
    }

    public static class LayoutSettings {
        private final int searchBarMode;

        public LayoutSettings(int searchBarMode) {
            this.searchBarMode = searchBarMode;
        }

        /** 1: search in the options menu, 2: the search bar under the toolbar. */
        public int getSearchBarMode() {
            return searchBarMode;
        }
    }

    public static class ModuleManager {
        /**
         * Read each time MainActivity builds a screen, so a change here affects only the screens
         * opened afterwards.
         */
        public long activeModuleId;

        public void setActiveModule(long moduleId) {
            activeModuleId = moduleId;
        }
    }

    /** Stand-in for an analytics service: it only writes the screen to the log. */
    public static class ScreenTracker {
        public void trackScreen(AppConstants.UiEvent event) {
            Log.d("ScreenTracker", event.name());
        }
    }

    /** Moves MainActivity's search bar out of sight with the toolbar, and back. */
    public static class BarController {
        /**
         * Null until MainActivity.onCreate sets it, which is why both methods check it first.
         */
        public View searchBar;

        public void onBarsHidden() {
            if (searchBar != null) {
                // Shifting by its bottom edge lifts the whole bar above the top; for example, a
                // bar whose bottom is at 224px gets translationY -224, which also clears the
                // toolbar above it.
                searchBar.setTranslationY(-searchBar.getBottom());
            }
        }

        public void onBarsShown() {
            if (searchBar != null) {
                searchBar.setTranslationY(0);
            }
        }
    }
}
