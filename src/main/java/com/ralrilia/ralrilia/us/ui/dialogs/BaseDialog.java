/*
 * Base for the app's dialog fragments. onCreate loads subclass fields through populateArguments,
 * and onSaveInstanceState writes them back through saveState. Every dismiss also notifies the
 * target fragment, if one is set, with DIALOG_CLOSED_CODE and an empty intent.
 */
package com.ralrilia.ralrilia.us.ui.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ralrilia.ralrilia.us.Commons;

public abstract class BaseDialog extends DialogFragment {
    /******************************************
     * Life cycle
     ******************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the creation arguments, so values changed after
        // creation survive recreation. Subclasses must therefore write in saveState the same keys
        // that populateArguments reads.
        if (savedInstanceState != null) {
            populateArguments(savedInstanceState);
        } else if (getArguments() != null) {
            populateArguments(getArguments());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getTargetFragment() != null) {
            // This runs on every dismiss, including after a subclass has already delivered a
            // result, so a target can receive two callbacks for one dialog.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Commons.DIALOG_CLOSED_CODE, new Intent());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /******************************************
     * Abstract
     ******************************************/

    protected abstract void populateArguments(Bundle bundle);
    protected abstract void saveState(Bundle outState);
}
