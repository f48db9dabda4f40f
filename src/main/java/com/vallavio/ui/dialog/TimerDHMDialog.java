/*
 * Lets the user pick a duration as days, hours and minutes on three NumberPickers and reports it
 * in seconds to an OnSetTimeListener set through setListener. newInstance stores the starting
 * seconds in the arguments, and onCreateDialog splits that value across the pickers with
 * splitTimeFromArgs. Each picker change adds its difference to the stored total through
 * changeValue and reports the running total with onTimeChange, so a re-created dialog starts from
 * the latest value. The Set button sums the three pickers and calls onTimeSelect; the Cancel
 * button calls onCancel.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.vallavio.R;

import java.util.Arrays;

import net.simonvt.numberpicker.NumberPicker;

public class TimerDHMDialog extends DialogFragment{

    public static final String TAG = "TimerDHMDialog";

    public static final String VALUE_IN_SECONDS = "VALUE_IN_SECONDS";

    /**
     * Unit sizes used both to split the stored total across the pickers and to rebuild it. The
     * largest product used, 30 days × 86400 = 2,592,000, fits in an int.
     */
    public static final int SECONDS_IN_DAY = 86400;
    public static final int SECONDS_IN_HOUR = 3600;
    public static final int SECONDS_IN_MIN = 60;

    /**
     * Not saved in any bundle; setRetainInstance keeps this fragment instance, and with it this
     * reference, across configuration changes.
     */
    private OnSetTimeListener mListener;
    /**
     * Keeps the starting value in the arguments, which outlive the fragment instance, unlike plain
     * fields.
     */
    public static TimerDHMDialog newInstance(long valueInSeconds) {
        TimerDHMDialog dlg = new TimerDHMDialog();
        Bundle args = new Bundle();
        args.putLong(VALUE_IN_SECONDS, valueInSeconds);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NORMAL, 0);
        // Back or an outside touch cancels without going through the onCancel field, so the
        // listener hears onCancel only from the Cancel button.
        setCancelable(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without arguments the builder gets no view and no buttons, so an empty dialog is
        // returned; newInstance always sets arguments.
        if (args != null){
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_expiration_timer_view, null);
            NumberPicker daysNumberPicker = (NumberPicker)view.findViewById(R.id.days_number_picker);
            NumberPicker hoursNumberPicker = (NumberPicker)view.findViewById(R.id.hours_number_picker);
            NumberPicker minutesNumberPicker = (NumberPicker)view.findViewById(R.id.minutes_number_picker);


            // Ranges are days 0 to 30, hours 0 to 24 and minutes 0 to 60. Hours and minutes reach
            // the size of the next unit, so 0 days 24 hours and 1 day 0 hours give the same total.
            daysNumberPicker.setMaxValue(30);
            daysNumberPicker.setMinValue(0);
            daysNumberPicker.setFocusable(true);
            daysNumberPicker.setFocusableInTouchMode(true);

            hoursNumberPicker.setMaxValue(24);
            hoursNumberPicker.setMinValue(0);
            hoursNumberPicker.setFocusable(true);
            hoursNumberPicker.setFocusableInTouchMode(true);

            minutesNumberPicker.setMaxValue(60);
            minutesNumberPicker.setMinValue(0);
            minutesNumberPicker.setFocusable(true);
            minutesNumberPicker.setFocusableInTouchMode(true);

            // Initial values are set before the change listeners are attached, so setting them
            // does not call changeValue.
            int[] timePart = splitTimeFromArgs();
            daysNumberPicker.setValue(timePart[0]);
            hoursNumberPicker.setValue(timePart[1]);
            minutesNumberPicker.setValue(timePart[2]);

            daysNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Only the difference is added, so the stored total keeps any leftover
                    // seconds. Example: 90061 shows as 1 day 1 hour 1 minute, and moving days from
                    // 1 to 3 adds 172800, giving 262861.
                    changeValue((newVal - oldVal) * SECONDS_IN_DAY);
                }
            });

            hoursNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    changeValue((newVal - oldVal) * SECONDS_IN_HOUR);
                }
            });

            minutesNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    changeValue((newVal - oldVal) * SECONDS_IN_MIN);
                }
            });


            builder.setView(view);
            builder.setTitle(R.string.dialog_link_expire_time_capiton);
            builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Rebuilt from the pickers, not from the stored total, so leftover seconds are
                    // dropped: 1 day 1 hour 1 minute gives 90060. With no listener the button only
                    // closes the dialog.
                    if (mListener != null) {
                        long time = 0;
                        time += daysNumberPicker.getValue() * SECONDS_IN_DAY;
                        time += hoursNumberPicker.getValue() * SECONDS_IN_HOUR;
                        time += minutesNumberPicker.getValue() * SECONDS_IN_MIN;
                        mListener.onTimeSelect(time);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, onCancel);
        }
        // Keeps this fragment instance across configuration changes, so mListener survives;
        // onCreateDialog then runs again and reads the updated total.
        setRetainInstance(true);
        return builder.create();
    }


    /**
     * Creates arguments when they are missing, adds the signed delta to VALUE_IN_SECONDS (0 if
     * absent), stores it back and reports the new total.
     */
    private void changeValue(int valueInSeconds){
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        long numOfSecond = bundle.getLong(VALUE_IN_SECONDS, 0);
        numOfSecond += valueInSeconds;

        bundle.putLong(VALUE_IN_SECONDS, numOfSecond);
        if (mListener != null){
            mListener.onTimeChange(numOfSecond);
        }
    }

    /**
     * Splits the stored seconds into days, hours and minutes and truncates leftover seconds;
     * missing arguments or a missing key give 0, 0, 0. Example: 90061 gives 1 day (86400), the
     * remaining 3661 gives 1 hour, and the remaining 61 gives 1 minute.
     */
    private int[] splitTimeFromArgs(){
        int[] res = new int[3];
        Arrays.fill(res, 0);
        Bundle bundle = getArguments();
        if (bundle != null){
            if (bundle.containsKey(VALUE_IN_SECONDS)){
                long valueInSeconds = bundle.getLong(VALUE_IN_SECONDS);
                res[0] = (int) (valueInSeconds / SECONDS_IN_DAY);
                valueInSeconds -= res[0] * SECONDS_IN_DAY;
                res[1] = (int)(valueInSeconds /SECONDS_IN_HOUR);
                res[2] = (int)((valueInSeconds - res[1]* SECONDS_IN_HOUR)/SECONDS_IN_MIN);
            }
        }
        return res;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancel button handler; with no listener the button only closes the dialog.
     */
    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mListener != null) {
                mListener.onCancel();
            }
        }
    };

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);

    }

    public void setListener(OnSetTimeListener listener) {
        mListener = listener;
    }


    /**
     * onTimeChange fires on every picker step with the running total; onTimeSelect fires once on
     * Set with the summed pickers.
     */
    public interface OnSetTimeListener{
        void onTimeSelect(long seconds);
        void onTimeChange(long seconds);
        void onCancel();
    }
}
