/*
 * Date picker dialog fragment. newInstance stores the initial date and optional min/max bounds as
 * arguments, and BaseDialog copies them into the fields. onCreateDialog builds the platform
 * DatePickerDialog with those bounds. onDateSet turns the chosen day into epoch milliseconds and
 * delivers them to the target fragment or, without one, to MainActivity.
 */
package com.ralrilia.ralrilia.us.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import java.util.Calendar;

public class DatePickerDialog extends BaseDialog implements android.app.DatePickerDialog.OnDateSetListener {
    public static final String TAG = DatePickerDialog.class.getSimpleName();

    private int mYear;
    /**
     * Zero-based month, as in Calendar.MONTH and the platform picker (0 is January).
     */
    private int mMonth;
    private int mDay;
    /**
     * Bounds in epoch milliseconds; both being 0 selects the default range in onCreateDialog.
     */
    private long mMinTimestamp;
    private long mMaxTimestamp;

    public static DatePickerDialog newInstance(int year, int month, int day, long minTimeStamp, long maxTimeStamp) {
        final DatePickerDialog datePickerDialog = new DatePickerDialog();
        final Bundle arguments = new Bundle();

        arguments.putInt("year", year);
        arguments.putInt("month", month);
        arguments.putInt("day", day);
        arguments.putLong("min_timestamp", minTimeStamp);
        arguments.putLong("max_timestamp", maxTimeStamp);

        datePickerDialog.setArguments(arguments);

        return datePickerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A negative year, such as -1, makes the picker open on today's date instead of the given
        // one.
        if (mYear < 0 || mMonth < 0 && mDay < 1) {
            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);

        // Default range: if today is the 15th of a month in year Y, the minimum is the 1st of that
        // month in Y-1 and the maximum is its last day in Y+1. The time of day stays at the
        // current time.
        if (mMinTimestamp == 0 && mMaxTimestamp == 0) {
            Calendar cMin = Calendar.getInstance();
            cMin.set(Calendar.YEAR, cMin.get(Calendar.YEAR) - 1);
            cMin.set(Calendar.DAY_OF_MONTH, cMin.getActualMinimum(Calendar.DAY_OF_MONTH));

            Calendar cMax = Calendar.getInstance();
            cMax.set(Calendar.YEAR, cMax.get(Calendar.YEAR) + 1);
            // getActualMaximum is evaluated after the year change, so for February the last day
            // follows year Y+1 (28 or 29).
            cMax.set(Calendar.DAY_OF_MONTH, cMax.getActualMaximum(Calendar.DAY_OF_MONTH));

            datePickerDialog.getDatePicker().setMinDate(cMin.getTimeInMillis());
            datePickerDialog.getDatePicker().setMaxDate(cMax.getTimeInMillis());
        } else {
            datePickerDialog.getDatePicker().setMinDate(mMinTimestamp);
            datePickerDialog.getDatePicker().setMaxDate(mMaxTimestamp);
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only year, month and day are set, so the delivered timestamp carries the current time of
        // day, not midnight.
        final Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // The target fragment takes priority. MainActivity is used only without a target; with
        // neither, nothing is delivered, but the dialog is still dismissed.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra("date", calendar.getTimeInMillis());

            // The request code is reused as the result code. The dismiss() below then also makes
            // BaseDialog send DIALOG_CLOSED_CODE to the same target.
            getTargetFragment().onActivityResult(getTargetRequestCode(), getTargetRequestCode(), intent);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onDateSet(calendar.getTimeInMillis());
        }

        dismiss();
    }

    @Override
    protected void populateArguments(Bundle bundle) {
        // Bundle.getInt/getLong return 0 for absent keys, so omitted bounds read as 0 and fall
        // back to the default range.
        mYear = bundle.getInt("year");
        mMonth = bundle.getInt("month");
        mDay = bundle.getInt("day");
        mMinTimestamp = bundle.getLong("min_timestamp");
        mMaxTimestamp = bundle.getLong("max_timestamp");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt("year", mYear);
        outState.putInt("month", mMonth);
        outState.putInt("day", mDay);
        outState.putLong("min_timestamp", mMinTimestamp);
        outState.putLong("max_timestamp", mMaxTimestamp);
    }
}
