package com.wellaren.activity.forum;

import com.HashTagApps.BitcoinNewsApp.R;

import common.app.repository.ForumRepository;

/** Posts a new topic into the forum "ARG_FORUM_ID" of the module "ARG_MODULE_ID". */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected int[] form() {
        return new int[]{R.layout.forum_new_topic, R.id.subject, R.id.text};
    }

    @Override
    protected ForumRepository.ForumPage<String> send(String[] values) {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
