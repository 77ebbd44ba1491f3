/*
 * Converts between Calendar values and packed int dates, which count days since 2000-01-01 local
 * midnight, and formats those dates and seven-bit day-of-week masks as text. Calendars built here
 * are pinned to 09:00. Packing divides the resulting span of whole days plus nine hours and
 * truncates it, while unpacking adds days to the base and re-pins 09:00. Masks hold one bit per
 * weekday, Sunday in bit 0 through Monday in bit 6.
 */
package com.calvalin.ezhabit;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 날짜/요일 관련 클래스
 */
public class UtilDate {
	// 기준일: 1999년 12월 31일 24:00 (= 2000년 1월 1일 0:00)
	private static final Calendar BASE_CALENDAR = Calendar.getInstance();
	static {
		// Hour 24 on Dec 31 rolls over leniently to 2000-01-01 00:00 in the default time zone.
		BASE_CALENDAR.set(1999, 12 - 1, 31, 24, 0, 0);
		BASE_CALENDAR.set(Calendar.MILLISECOND, 0);
	}
	/**
	 * The nine-hour margin keeps packIntDate's truncating division on the right day when a
	 * daylight-saving shift moves a span by an hour.
	 */
	public static final int FIX_HOUR_OF_DAY = 9;

	public static final int MIN_YEAR = 2000;
	/**
	 * INF_DATE packs 2201-01-01 and must stay after the static block, since static initializers
	 * run in text order and packing reads BASE_CALENDAR.
	 */
	public static final int MAX_YEAR = 2200;

	// 가장 미래에 해당하는 날짜 : MAX_YEAR + 1년의 1월 1일
	public static final int INF_DATE = packIntDate(getCalendar(MAX_YEAR + 1, 0, 1));

	/**
	 * Bit values are Sunday 1, Saturday 2, Friday 4, and so on up to Monday 64, so all seven days
	 * together make 127.
	 */
	public static final byte DOWFLAG_SUN = 1;
	public static final byte DOWFLAG_MON = 1 << 6;
	public static final byte DOWFLAG_TUE = 1 << 5;
	public static final byte DOWFLAG_WED = 1 << 4;
	public static final byte DOWFLAG_THU = 1 << 3;
	public static final byte DOWFLAG_FRI = 1 << 2;
	public static final byte DOWFLAG_SAT = 1 << 1;
	/**
	 * Names come from the default locale at class load and are indexed by Calendar.SUNDAY (1)
	 * through Calendar.SATURDAY (7).
	 */
	public static final String DAY_OF_WEEK_NAMES[] = new DateFormatSymbols().getShortWeekdays();

	public static Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, FIX_HOUR_OF_DAY);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * calMonth is zero-based and the 09:00 time stays; overflowing days roll over, e.g. (2000, 0,
	 * 32) is February 1.
	 */
	public static Calendar getCalendar(int year, int calMonth, int date) {
		Calendar cal = getCalendar();
		cal.set(year, calMonth, date);
		return cal;
	}

	public static int getMaximumDayOfMonth(int year, int calMonth) {
		return getCalendar(year, calMonth, 1).getActualMaximum(Calendar.DATE);
	}

	public static int getMonthStartDate(int year, int calMonth) {
		return packIntDate(getCalendar(year, calMonth, 1));
	}

	public static int getMonthLastDate(int year, int calMonth) {
		return packIntDate(year, calMonth, getMaximumDayOfMonth(year, calMonth));
	}

	/**
	 * Relies on the 09:00 pin: 2000-01-02 09:00 is 33 hours after the base, and 33 / 24 truncates
	 * to 1.
	 */
	public static int packIntDate(Calendar cal) {
		// UTC기준으로 밀리초를 계산 후 일로 변환 (서머타임시 문제 발생)
		return (int) ((cal.getTimeInMillis() - BASE_CALENDAR.getTimeInMillis()) / (1000 * 60 * 60 * 24));
	}

	public static int packIntDate(int year, int calMonth, int date) {
		return packIntDate(getCalendar(year, calMonth, date));
	}

	public static int packIntDate() {
		return packIntDate(getCalendar());
	}

	/**
	 * Adding days keeps the local wall-clock time, so 1 gives 2000-01-02; re-pinning 09:00 makes
	 * packIntDate return the same index.
	 */
	public static Calendar unpackIntDate(int intDate) {
		Calendar result = (Calendar) BASE_CALENDAR.clone();
		result.add(Calendar.DATE, intDate);
		// 서머타임으로 인해 BASE_CALENDAR에 서머타임 정보가 포함되어있으면 시간이 23:00:00으로 설정되어 초기화함
		result.set(Calendar.HOUR_OF_DAY, FIX_HOUR_OF_DAY);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	/**
	 * Returns {start, end} for the current week plus recentWeek - 1 earlier weeks, using the
	 * default locale's first weekday. With Sunday-first weeks, today Wednesday 2000-01-12 and
	 * recentWeek 2, the end is Saturday Jan 15 (14), then one week back and to Sunday gives Jan 2
	 * (1).
	 */
	public static int[] getRecentWeekStartAndEndDate(int recentWeek) {
		int recentStartEndDate[] = new int[2];
		Calendar recentCal = UtilDate.getCalendar();

		recentCal.set(Calendar.DAY_OF_WEEK, recentCal.getFirstDayOfWeek());
		recentCal.add(Calendar.DAY_OF_WEEK, 7 - 1);
		recentStartEndDate[1] = UtilDate.packIntDate(recentCal);
		recentCal.add(Calendar.WEEK_OF_YEAR, -recentWeek + 1);	// 1주만 있을때 이전 주로 이동안함
		recentCal.set(Calendar.DAY_OF_WEEK, recentCal.getFirstDayOfWeek());
		recentStartEndDate[0] = UtilDate.packIntDate(recentCal);
		return recentStartEndDate;
	}

	// INF_DATE 이후의 모든 날짜를 똑같은 날짜로 계산함
	public static boolean isInfDate(int date) {
		return (date >= INF_DATE);
	}
	
	public static byte getDayOfWeekInFlag(int date) {
		return dayOfWeekToFlag(unpackIntDate(date).get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * The default label falls through into the Monday case, so values outside SUNDAY..SATURDAY
	 * yield DOWFLAG_MON.
	 */
	public static byte dayOfWeekToFlag(int dayOfWeek) {
		int flag;
		switch (dayOfWeek) {
			case Calendar.SUNDAY :
				flag = DOWFLAG_SUN;
				break;
			default:
			case Calendar.MONDAY :
				flag = DOWFLAG_MON;
				break;
			case Calendar.TUESDAY :
				flag = DOWFLAG_TUE;
				break;
			case Calendar.WEDNESDAY :
				flag = DOWFLAG_WED;
				break;
			case Calendar.THURSDAY :
				flag = DOWFLAG_THU;
				break;
			case Calendar.FRIDAY :
				flag = DOWFLAG_FRI;
				break;
			case Calendar.SATURDAY :
				flag = DOWFLAG_SAT;
				break;
		}
		return (byte) flag;
	}

	/**
	 * Names go Monday first and Sunday last, each after a space, and the leading space is cut. For
	 * example, 65 (Monday, Sunday) gives "Mon Sun" in English, and a flag with no day bits gives
	 * an empty string.
	 */
	public static String makeDayOfWeekString(byte dayOfWeekFlag) {
		String dowString = "";
		if ((dayOfWeekFlag & DOWFLAG_MON) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.MONDAY];
		}
		if ((dayOfWeekFlag & DOWFLAG_TUE) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.TUESDAY];
		}
		if ((dayOfWeekFlag & DOWFLAG_WED) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.WEDNESDAY];
		}
		if ((dayOfWeekFlag & DOWFLAG_THU) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.THURSDAY];
		}
		if ((dayOfWeekFlag & DOWFLAG_FRI) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.FRIDAY];
		}
		if ((dayOfWeekFlag & DOWFLAG_SAT) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.SATURDAY];
		}
		if ((dayOfWeekFlag & DOWFLAG_SUN) != 0) {
			dowString += " " + DAY_OF_WEEK_NAMES[Calendar.SUNDAY];
		}
		if (dowString.length() > 0) {
			dowString = dowString.substring(1);
		}
		return dowString;
	}

	/**
	 * Counts the seven day bits, e.g. 127 gives 7; bit 7 is not checked.
	 */
	public static int countDaysFromDayOfWeekFlag(byte dayOfWeekFlag) {
		int num = 0;
		if ((dayOfWeekFlag & DOWFLAG_MON) != 0) {
			num++;
		}
		if ((dayOfWeekFlag & DOWFLAG_TUE) != 0) {
			num++;
		}
		if ((dayOfWeekFlag & DOWFLAG_WED) != 0) {
			num++;
		}
		if ((dayOfWeekFlag & DOWFLAG_THU) != 0) {
			num++;
		}
		if ((dayOfWeekFlag & DOWFLAG_FRI) != 0) {
			num++;
		}
		if ((dayOfWeekFlag & DOWFLAG_SAT) != 0) {
			num++;
		}
		if ((dayOfWeekFlag & DOWFLAG_SUN) != 0) {
			num++;
		}
		return num;
	}

	/**
	 * Walks startDate to endDate inclusive, counting days whose bit is in the mask; an end before
	 * the start returns 0. For example, 1 to 7 (Jan 2 to 8, 2000) with Monday|Sunday gives 2.
	 */
	public static int countDaysFromDayOfWeekFlag(int startDate, int endDate, byte dayOfWeekFlag) {
		int totalDays = 0;
		Calendar cal = unpackIntDate(startDate);
		int activeDays = endDate - startDate + 1;
		for (int i = 0; i < activeDays; i++) {
			byte dow = dayOfWeekToFlag(cal.get(Calendar.DAY_OF_WEEK));
			if ((dow & dayOfWeekFlag) != 0) {
				totalDays++;
			}
			cal.add(Calendar.DATE, 1);
		}
		return totalDays;
	}

	public static String makeDateString(int date, Locale locale) {
		return makeDateString(unpackIntDate(date), locale);
	}

	/**
	 * The locale only picks the pattern, Korean or other; month and weekday names come from the
	 * default locale.
	 */
	public static String makeDateString(Calendar cal, Locale locale) {
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return new SimpleDateFormat("y. M. d. E").format(cal.getTime());
		} else {
			return new SimpleDateFormat("E MMM d, y").format(cal.getTime());
		}
	}

	public static String makeDateStringWOYear(int date, Locale locale) {
		return makeDateStringWOYear(unpackIntDate(date), locale);
	}

	public static String makeDateStringWOYear(Calendar cal, Locale locale) {
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return new SimpleDateFormat("M. d. E").format(cal.getTime());
		} else {
			return new SimpleDateFormat("E MMM d").format(cal.getTime());
		}
	}

	public static String makeDayString(int date, Locale locale) {
		return makeDayString(unpackIntDate(date), locale);
	}

	public static String makeDayString(Calendar cal, Locale locale) {
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return new SimpleDateFormat("d E").format(cal.getTime());
		} else {
			return new SimpleDateFormat("E d").format(cal.getTime());
		}
	}

	public static String makeMonthString(int date, Locale locale) {
		return makeMonthString(unpackIntDate(date), locale);
	}

	public static String makeMonthString(Calendar cal, Locale locale) {
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return new SimpleDateFormat("y. M.").format(cal.getTime());
		} else {
			return new SimpleDateFormat("MMM, y").format(cal.getTime());
		}
	}

	public static String makeShortWeekString(int date) {
		return makeShortWeekString(unpackIntDate(date));
	}

	/**
	 * The quoted W is a literal and the last W is the week of month by default-locale rules, e.g.
	 * "1W3" in January's third week.
	 */
	public static String makeShortWeekString(Calendar cal) {
		return new SimpleDateFormat("M'W'W").format(cal.getTime());
	}
	
	/**
	 * Uses the real current time, not the 09:00 pin; fixed-width fields sort in time order.
	 */
	public static String makeStringForFile() {
		Calendar cal = Calendar.getInstance();			
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(cal.getTime());
	}
	
}
