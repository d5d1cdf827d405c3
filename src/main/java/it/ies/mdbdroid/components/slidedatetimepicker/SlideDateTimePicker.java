package it.ies.mdbdroid.components.slidedatetimepicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

import it.ies.mdbdroid.R;

/**
 * Date and/or time picker dialog. Type 4 asks date and time, 5 the date only, 6 the time only.
 * The result goes to the SlideDateTimeListener.
 */
public class SlideDateTimePicker {

    public static final String TAG = "SLIDE_DATE_TIME_PICKER";

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private boolean is24HourTime;
    private Date initialDate;
    private int indicatorColor;
    /**
     * Default type 4 is date and time; any value other than 5 or 6 also shows both pickers.
     */
    private int type = 4;

    private SlideDateTimePicker(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void show() {
        PickerDialog dialog = new PickerDialog();
        dialog.picker = this;
        dialog.show(fragmentManager, TAG);
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fm) {
            picker = new SlideDateTimePicker(fm);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setIs24HourTime(boolean is24) {
            picker.is24HourTime = is24;
            return this;
        }

        public Builder setInitialDate(Date date) {
            picker.initialDate = date;
            return this;
        }

        /** Takes a colour resource id. */
        public Builder setIndicatorColor(int colorResId) {
            picker.indicatorColor = colorResId;
            return this;
        }

        public Builder setType(int type) {
            picker.type = type;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters used after build() still change it.
         */
        public SlideDateTimePicker build() {
            return picker;
        }
    }

    public static class PickerDialog extends DialogFragment {
        SlideDateTimePicker picker;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // picker is a plain field set only by show(). A dialog the FragmentManager recreates
            // from saved state has none, so it closes without showing anything.
            if (picker == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            View view = LayoutInflater.from(requireContext()).inflate(R.layout.slide_date_time_picker, null);
            DatePicker datePicker = view.findViewById(R.id.slideDatePicker);
            TimePicker timePicker = view.findViewById(R.id.slideTimePicker);
            View indicator = view.findViewById(R.id.slideIndicator);
            // 0 means no colour was set, and the indicator keeps the layout's background.
            if (picker.indicatorColor != 0)
                indicator.setBackgroundColor(ContextCompat.getColor(requireContext(), picker.indicatorColor));
            Calendar cal = Calendar.getInstance();
            // Without an initial date the pickers open on the current date and time.
            if (picker.initialDate != null) cal.setTime(picker.initialDate);
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            timePicker.setIs24HourView(picker.is24HourTime);
            timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE));
            datePicker.setVisibility(picker.type == 6 ? View.GONE : View.VISIBLE);
            timePicker.setVisibility(picker.type == 5 ? View.GONE : View.VISIBLE);
            return new AlertDialog.Builder(requireContext())
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        // Starts from the opening value, so type 6 keeps the initial date (or
                        // today) and only the hour and minute change.
                        Calendar out = Calendar.getInstance();
                        out.setTime(cal.getTime());
                        if (picker.type != 6)
                            out.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        // Type 5 gives midnight of the chosen day.
                        if (picker.type == 5) {
                            out.set(Calendar.HOUR_OF_DAY, 0);
                            out.set(Calendar.MINUTE, 0);
                        } else {
                            out.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                            out.set(Calendar.MINUTE, timePicker.getMinute());
                        }
                        // Seconds and milliseconds are cleared, so two picks of the same minute
                        // give equal Dates.
                        out.set(Calendar.SECOND, 0);
                        out.set(Calendar.MILLISECOND, 0);
                        // Without a listener, OK and Cancel only close the dialog.
                        if (picker.listener != null) picker.listener.onDateTimeSet(out.getTime());
                    })
                    .setNegativeButton(android.R.string.cancel, (d, w) -> {
                        if (picker.listener != null) picker.listener.onDateTimeCancel();
                    })
                    .create();
        }
    }
}
