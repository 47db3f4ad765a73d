/*
 * Base for the app's screens: once Ralrilia.sCurrentLanguage is set, each activity's base context
 * is wrapped by Utils.wrap with CommonsBase.EDITION_LOCALE; before that the incoming context is
 * used unchanged.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrilia.ralrilia.us.CommonsBase;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext (Context newBase) {
        if (Ralrilia.sCurrentLanguage == null) {
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(Utils.wrap(newBase, CommonsBase.EDITION_LOCALE));
        }
    }
}
