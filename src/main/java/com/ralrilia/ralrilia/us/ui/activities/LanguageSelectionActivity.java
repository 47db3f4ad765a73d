/*
 * Chooses where the app starts: while Ralrilia.sCurrentLanguage is null it shows
 * LanguageSelectionFragment, otherwise it goes straight to the splash screen through
 * ActivityHelper.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.ui.fragments.LanguageSelectionFragment;
import com.ralrilia.ralrilia.us.utils.ActivityHelper;

public class LanguageSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Ralrilia.sCurrentLanguage == null) {
            setContentView(R.layout.activity_language_selection);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, LanguageSelectionFragment.newInstance()).commit();
        } else {
            // On this path no layout is set and no fragment is added.
            ActivityHelper.openSplashScreenActivity(LanguageSelectionActivity.this);
        }
    }
}
