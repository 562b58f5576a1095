// Replacement for the unavailable slide date-time picker: receives the chosen date and time.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

	public abstract void onDateTimeSet(Date date);
}
