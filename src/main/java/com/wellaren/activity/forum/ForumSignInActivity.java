package com.wellaren.activity.forum;

import com.HashTagApps.BitcoinNewsApp.R;

import common.app.repository.ForumRepository;

/** Signs the user in to the module "ARG_MODULE_ID" with a user name and password. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected int[] form() {
        return new int[]{R.layout.forum_sign_in, R.id.user_name, R.id.password};
    }

    @Override
    protected ForumRepository.ForumPage<String> send(String[] values) {
        return appContext.forumManager.signIn(moduleId, values[0], values[1]);
    }
}
