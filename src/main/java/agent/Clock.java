/*
 * Formats the current local time as zero-padded hours and minutes, so 9:05 gives "09:05".
 */
package agent;

import java.util.Calendar;

public class Clock {

	/** The time of day, such as "12:30" */
	public static String timeString() {
		Calendar now = Calendar.getInstance();
		return twoDigits(now.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(now.get(Calendar.MINUTE));
	}

	static String twoDigits(int n) {
		return (n < 10 ? "0" : "") + n;
	}
}
