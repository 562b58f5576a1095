// Replacement for the unavailable slide date-time picker: a code-built androidx dialog with a DatePicker and a TimePicker.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

	private static final String TAG = "SlideDateTimePicker";

	private final FragmentManager fragmentManager;
	private final SlideDateTimeListener listener;
	private final Date initialDate;

	private SlideDateTimePicker(FragmentManager fragmentManager, SlideDateTimeListener listener, Date initialDate) {
		this.fragmentManager = fragmentManager;
		this.listener = listener;
		this.initialDate = initialDate;
	}

	public void show() {
		PickerDialog dialog = new PickerDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putLong("date", (initialDate != null ? initialDate : new Date()).getTime());
		dialog.setArguments(args);
		dialog.show(fragmentManager, TAG);
	}

	/**
	 * This builder takes only a listener and an initial date, while the library's builder also
	 * sets minimum and maximum dates, 24-hour mode and a theme; here the time view always follows
	 * the device's 24-hour setting.
	 */
	public static class Builder {

		private final FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		private Date initialDate;

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		public SlideDateTimePicker build() {
			return new SlideDateTimePicker(fragmentManager, listener, initialDate);
		}
	}

	/**
	 * OK hands the picked day and minute (seconds zero) to the listener; Cancel only closes.
	 */
	public static class PickerDialog extends DialogFragment {

		SlideDateTimeListener listener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Context context = getActivity();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(getArguments().getLong("date"));

			final DatePicker datePicker = new DatePicker(context);
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
			final TimePicker timePicker = new TimePicker(context);
			timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(datePicker);
			layout.addView(timePicker);
			ScrollView scrollView = new ScrollView(context);
			scrollView.addView(layout);

			// Cancel only closes this dialog, whereas the library calls the listener's
			// onDateTimeCancel.
			return new AlertDialog.Builder(context)
					.setView(scrollView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Calendar chosen = Calendar.getInstance();
							chosen.clear();
							chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
									timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
							if (listener != null) {
								listener.onDateTimeSet(chosen.getTime());
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}
}
