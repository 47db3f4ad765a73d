/*
 * Hosts the account creation form in its container and, each time the screen is created, stores
 * true under "settings.first_create_was_skipped".
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;

public class CreateAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        // This screen only hosts LoginCreateFragment, in forced create mode.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginCreateFragment.newInstance(Commons.SETTINGS_FORCE_CREATE_MODE)).commit();
        // apply() writes in the background, and the flag is written again on every onCreate,
        // including after recreation.
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("settings.first_create_was_skipped", true).apply();
    }
}
