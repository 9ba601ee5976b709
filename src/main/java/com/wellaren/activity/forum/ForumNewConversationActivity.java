/*
 * Gives the shared form three fields and sends their texts as one new conversation.
 */
package com.wellaren.activity.forum;

import com.HashTagApps.BitcoinNewsApp.R;

import common.app.repository.ForumRepository;

/** Sends a new conversation to one recipient on the module "ARG_MODULE_ID". */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected int[] form() {
        // The field order fixes values: recipient at 0, title at 1, text at 2.
        return new int[]{R.layout.forum_new_conversation, R.id.recipient, R.id.title, R.id.text};
    }

    @Override
    protected ForumRepository.ForumPage<String> send(String[] values) {
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
