/*
 * Formats and parses dates for display. getTimeInterval labels a start time relative to an end
 * time, which is now by default: a clock time when less than a day has passed, month and day
 * within the same year, or month, day and year otherwise. getDateTime builds a fixed-width local
 * timestamp, which today() slices into month.day.year. parseDate uses today() when it is given
 * only a time. parseDate picks a text layout by length, separators and space-separated column
 * count, gathers the fields, and hands them to getCal to build the Date.
 */
package com.peldedex.android.videos.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * Used only by getTimeInterval(Date, Date) and reused across calls: cal holds the end date and
	 * startcal the start date.
	 */
	static Calendar cal = Calendar.getInstance();
	static Calendar startcal = Calendar.getInstance();

	/**
	 * Measures from fromDate up to the current moment by passing now as the end date.
	 */
	public static String getTimeInterval(Date fromDate) {
		Calendar cal = Calendar.getInstance();
		Date currentDate = cal.getTime();
		return getTimeInterval(fromDate,currentDate);
	}

	public static String getTimeInterval(Date startDate, Date endDate) {
		String s = "";

		try {
			cal.setTime(endDate);
			startcal.setTime(startDate);

			// Whole elapsed seconds. For example, 90,061,000 ms gives 90,061 s, which is 25 hours,
			// so days is 1 and the month-and-day branch is chosen.
			long seconds = (endDate.getTime() - startDate.getTime()) / 1000;

			long hours = seconds / 3600;
			long minutes = (seconds % 3600) / 60;
			long days = hours / 24;

			int min = startcal.get(Calendar.MINUTE);
			// Calendar.HOUR runs 0 to 11, and AM_PM is 0 for morning; the clock branch turns these
			// into the a or p suffix.
			int hr = startcal.get(Calendar.HOUR);
			int ampm = startcal.get(Calendar.AM_PM);
			int mon = startcal.get(Calendar.MONTH);

			// A start in another calendar year always shows the year, even when only hours have
			// passed, such as late on the last day of a year read early the next morning. Months
			// are 0-based in Calendar, hence mon + 1 for month().
			if (days > 365 || startcal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
				s = TimeUtil.month(mon + 1) + " " + startcal.get(Calendar.DATE) + " " + startcal.get(Calendar.YEAR);
			} else if (days > 0) {
				s = TimeUtil.month(mon + 1) + " " + startcal.get(Calendar.DATE);
			} else {
				// Calendar.HOUR reports twelve o'clock as 0, so it is shown as 12, e.g. 12:05p or
				// 12:05a.
				if (hr == 0) {
					hr = 12;
				}
				// For example, 9:05 in the evening gives "9:05p", with the minutes padded to two
				// digits.
				s = (hr + ":" + (min < 10 ? "0" : "") + min + (ampm == 0 ? "a" : "p"));
			}
		} catch (Exception e) {
			// Any failure, such as a null date, is logged and yields an empty string.
			android.util.Log.e("ERROR",e.toString());
			s = "";
		}

		return s;
	}

	/**
	 * Builds yyyyMMdd'T'HHmmss in the default time zone, padding each field to two digits. today()
	 * and parseDate depend on these fixed character positions.
	 */
	public static String getDateTime() {

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date());

		String s = calendar.get(Calendar.YEAR) + "";
		// calendar.get() months jan = 0
		int x = calendar.get(Calendar.MONTH);
		// x is 0-based, so x < 9 means the printed month x + 1 is below 10.
		if (x < 9) s += "0";
		s += x + 1;

		x = calendar.get(Calendar.DATE);
		if (x < 10) s += "0";
		s += x + "T";

		x = calendar.get(Calendar.HOUR_OF_DAY);
		if (x < 10) s += "0";
		s += x;

		x = calendar.get(Calendar.MINUTE);
		if (x < 10) s += "0";
		s += x;

		x = calendar.get(Calendar.SECOND);
		if (x < 10) s += "0";
		s += x;

		return s;
	}

	public static String today() {
		String dt = TimeUtil.getDateTime();
		// Characters 4-5 are the month, 6-7 the day and 2-3 the last two year digits, so the
		// result reads "MM.dd.yy".
		return dt.substring(4, 6) + "." + dt.substring(6, 8) + "." + dt.substring(2, 4);
	}

	/**
	 * Joins the UTC year, month, day, hour, minute and second. Only the month is zero-padded, so
	 * the length of the result varies.
	 */
	public static String timestampFormatted() {

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int month = (calendar.get(Calendar.MONTH) + 1);

		return calendar.get(Calendar.YEAR) + "" +
				(month  < 10 ? "0" + month : month )+ "" +
				calendar.get(Calendar.DATE) + "" +
				calendar.get(Calendar.HOUR_OF_DAY) + "" +
				calendar.get(Calendar.MINUTE) + "" +
				calendar.get(Calendar.SECOND);
	}

	/**
	 * For example, "3725" gives "01:02:05", "75" gives "01:15" and "7" gives "00:07".
	 */
	public static String getSecondsFormatted(String s) {
		String time = s;
		try {
			int seconds = Integer.parseInt(s);
			if (seconds >= 3600) {
				int hour = seconds / 3600;
				int min  = (seconds / 60) % 60;
				int sec  = seconds % 60;
				time = "" + (hour<10?"0":"") + hour + ":" + (min<10?"0":"") + min+ ":" + (sec<10?"0":"") + sec;
			} else if (seconds >= 60) {
				int min  = seconds / 60;
				int sec  = seconds % 60;
				time = "" + (min<10?"0":"") + min + ":" + (sec<10?"0":"") + sec;
			} else {
				// Negative counts get no padding, so "-5" gives "00:-5".
				time = "00:" + (seconds >= 0 && seconds < 10 ? "0" : "") + seconds;
			}
		} catch (Exception e) {
			// not a number: the input is returned unchanged
		}
		return time;
	}

	/**
	 * Starts from the current instant in the named zone, or the default zone when null, then
	 * overwrites the date and time fields; milliseconds keep their current value. Calendar is
	 * lenient by default, so month 0 rolls back to December of the year before.
	 */
	public static Date getCal(int day,int month,int year,int hours,int min,int seconds,String timezone) throws Exception {
		Calendar cal = Calendar.getInstance();
		if (timezone!=null) cal.setTimeZone(TimeZone.getTimeZone(timezone));
		cal.set(Calendar.DATE,day);
		cal.set(Calendar.MONTH,month-1);
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.HOUR_OF_DAY,hours);
		cal.set(Calendar.MINUTE,min);
		cal.set(Calendar.SECOND,seconds);
		return cal.getTime();
	}

	/**
	 * Returns "'" for any number outside 1 to 12.
	 */
	public static String month(int m) {
		switch (m) {
		case 1 : return "Jan";
		case 2 : return "Feb";
		case 3 : return "Mar";
		case 4 : return "Apr";
		case 5 : return "May";
		case 6 : return "Jun";
		case 7 : return "Jul";
		case 8 : return "Aug";
		case 9 : return "Sep";
		case 10 : return "Oct";
		case 11 : return "Nov";
		case 12 : return "Dec";
		default : return "'";
		}
	}

	/**
	 * Returns null for null, empty or unparseable text. Text of at most 10 characters is read as
	 * month/day/year or as a time; longer text is matched by its column count.
	 */
	public static Date parseDate(String s) {
		if (s==null || s.length()==0) {
			return null;
		}

		Date cal = null;
		try {
			// The default positions fit the six-column "Tue Sep 04 08:45:18 GMT 2007" layout.
			int dayOfMonthIndex = 2;
			int monthIndex = 1;
			int yearIndex = 5;
			int timeIndex = 3;
			int gmtIndex = 4;
			String[] values = StringUtil.split(s," ");
			int columnCount = values.length;
			String timezone = "GMT+0";
			int d = 0;
			int m = 0;
			int y = 0;
			int h = 0;
			int mn = 0;
			int sec = 0;

			if (s.length() <= 10) {
				if (s.indexOf("/") > -1) {
					// month/day/year
					d = Integer.parseInt(s.substring(s.indexOf("/") + 1,s.lastIndexOf('/')));
					m = Integer.parseInt(s.substring(0,s.indexOf("/")));
					y = Integer.parseInt(s.substring(s.lastIndexOf('/') + 1,s.length()));
				} else {
					// time only: the date is taken from today
					String today = TimeUtil.today();
					d = Integer.parseInt(today.substring(3,5));
					m = Integer.parseInt(today.substring(0,2));
					// today() carries a two-digit year, so 2000 is added.
					y = 2000 + Integer.parseInt(today.substring(6,8));
					if (s.indexOf(".") > 0) {
						h = Integer.parseInt(s.substring(0,s.indexOf(".")));
					}
					if (s.indexOf(".") > 0 && s.length() > 2) {
						// The minutes run from after the dot up to two characters before the end.
						// For example, "9.30am" gives h 9 and mn 30; the suffix itself is not
						// read.
						mn = Integer.parseInt(s.substring(s.indexOf(".") + 1,s.length() - 2));
					}
				}
			} else {
				if (columnCount != 1 && columnCount != 2) {
					if (columnCount == 3) {
						//Jun 13, 2002
						String months[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
						// Drops the trailing comma, so "13," becomes 13.
						d = Integer.parseInt(values[1].substring(0,(values[1].length() - 1)));
						for (int x=0;x<=11;x++) {
							if (values[0].startsWith(months[x])) {
								m = x + 1;
							}
						}
						y = Integer.parseInt(values[2]);
					} else if (columnCount == 5) {
						//04 Sep 2007 08:45:18 GMT
						dayOfMonthIndex = 0;
						monthIndex = 1;
						yearIndex = 2;
						timeIndex = 3;
						gmtIndex = 4;
					} else if (columnCount == 6) {
						//Tue Sep 04 08:45:18 GMT 2007
						dayOfMonthIndex = 2;
						monthIndex = 1;
						yearIndex = 5;
						timeIndex = 3;
						gmtIndex = 4;
						if (s.indexOf(",") > 0) {
							//Tue, 04 Sep 2007 10:59:21 +0000
							dayOfMonthIndex = 1;
							monthIndex = 2;
							yearIndex = 3;
							timeIndex = 4;
							gmtIndex = 5;
						}
					} else {
						throw new Exception("Invalid date format: " + s);
					}
				} else if (s.indexOf("/") > -1) {
					d = Integer.parseInt(s.substring(s.indexOf("/") + 1,s.lastIndexOf('/')));
					m = Integer.parseInt(s.substring(0,s.indexOf("/")));
					y = Integer.parseInt(s.substring(s.lastIndexOf('/') + 1,s.length()));
				} else {
					//2007-08-16 07:02:07 or 2009-08-29T21:37:44.000
					d = Integer.parseInt(s.substring(8,10));
					m = Integer.parseInt(s.substring(5,7));
					y = Integer.parseInt(s.substring(0,4));
					h = Integer.parseInt(s.substring(11,13));
					mn = Integer.parseInt(s.substring(14,16));
					sec = Integer.parseInt(s.substring(17,19));
				}

				String months[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
				// Only the five- and six-column layouts reach this step, and it overrides any
				// values set above.
				if (values.length > 4) {
					d = Integer.parseInt(values[dayOfMonthIndex]);
					String monthString = values[monthIndex];
					for (int x=0;x<=11;x++) {
						// Names must match exactly. An unknown name leaves m at 0, which getCal
						// rolls back to December of the year before.
						if (monthString.equals(months[x])) {
							m = x + 1;
						}
					}
					y = Integer.parseInt(values[yearIndex]);
					String[] timeValues = StringUtil.split(values[timeIndex],":");
					h = Integer.parseInt(timeValues[0]);
					mn = Integer.parseInt(timeValues[1]);
					sec = Integer.parseInt(timeValues[2]);
					// TimeZone gives GMT for an id it does not recognise, so an offset such as
					// "+0300" is read as "GMT+0300".
					timezone = (values[gmtIndex].startsWith("+") || values[gmtIndex].startsWith("-") ? "GMT" : "") + values[gmtIndex];
				}

				// Two-digit years are placed in the 2000s, so 12 becomes 2012.
				if (y < 100)    y = 2000 + y;
			}

			cal = getCal(d,m,y,h,mn,sec,timezone);
		} catch (Exception e) {
			// Any parse exception, including a bad substring range, ends with null.
			Log.error("parseDate: " + s + "," + e.toString(),e);
			cal = null;
		} catch (Throwable e) {
			// errors are swallowed and null is returned
		}

		return cal;
	}
}
