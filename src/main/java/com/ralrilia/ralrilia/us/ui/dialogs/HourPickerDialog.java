/*
 * Time picker dialog that works in minutes since midnight. The argument, stored under the "hour"
 * key, is split into hours and minutes for a 24-hour TimePickerDialog. The picked time is combined
 * back into minutes and returned to the target fragment under the same key.
 */
package com.ralrilia.ralrilia.us.ui.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

public class HourPickerDialog extends BaseDialog implements TimePickerDialog.OnTimeSetListener {
    public static final String TAG = HourPickerDialog.class.getSimpleName();

    /**
     * Minutes since midnight, e.g. 90 means 01:30.
     */
    private int mMinuteOfDay;

    public static HourPickerDialog newInstance(int minuteOfDay) {
        final HourPickerDialog hourPickerDialog = new HourPickerDialog();
        final Bundle arguments = new Bundle();

        arguments.putInt("hour", minuteOfDay);

        hourPickerDialog.setArguments(arguments);

        return hourPickerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hh = 0;
        int mm = 0;

        // Values outside 0..1439, such as -1 or 1440, open the picker at 00:00. A value of 615
        // opens it at 10:15.
        if (mMinuteOfDay >= 0 && mMinuteOfDay < 24 * 60) {
            hh = mMinuteOfDay / 60;
            mm = mMinuteOfDay % 60;
        }

        return new TimePickerDialog(getActivity(), this, hh, mm, true);
    }

    @Override
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        Intent intent = new Intent();

        // The picked time is converted back to minutes: 13:05 becomes 60 * 13 + 5 = 785.
        intent.putExtra("hour", 60 * hour + minute);

        // The request code doubles as the result code. The dismiss() below then makes BaseDialog
        // send DIALOG_CLOSED_CODE to the same target.
        getTargetFragment().onActivityResult(getTargetRequestCode(), getTargetRequestCode(), intent);

        dismiss();
    }

    @Override
    protected void populateArguments(Bundle bundle) {
        mMinuteOfDay = bundle.getInt("hour");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt("hour", mMinuteOfDay);
    }
}
