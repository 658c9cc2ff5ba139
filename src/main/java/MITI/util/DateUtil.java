package MITI.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * Formats a time in milliseconds since the epoch with the given format.
	 */
	public static String formatDate(long millis, SimpleDateFormat format) {
		// The text uses the format's own time zone. The caller must not share one SimpleDateFormat
		// between threads without locking.
		return format.format(new Date(millis));
	}
}
