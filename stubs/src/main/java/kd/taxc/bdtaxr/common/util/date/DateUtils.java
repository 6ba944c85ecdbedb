package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tax base module's date helpers. Every "first/last date of" answer is a day
 * at midnight; getDayLast gives the last millisecond of a day.
 */
public class DateUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyyMMdd"};

    public String yyyymmddChinese() {
        return "yyyy年MM月dd日";
    }

    public static String format(Object date) {
        return date instanceof Date ? format((Date) date, "yyyy-MM-dd") : null;
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            try {
                return f.parse(text.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + text);
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text);
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date trunc(Date date) {
        return date == null ? null : cal(date).getTime();
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new Date(c.getTimeInMillis() - 1);
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        return addMonth(date, years * 12);
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static int getMonthDiff(Date end, Date start) {
        return (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start);
    }

    /** First day of the block of {@code months} months (1, 3, 6 or 12) that holds the date. */
    private static Date first(Date date, int months) {
        Calendar c = cal(date);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    private static Date last(Date date, int months) {
        Calendar c = cal(first(date, months));
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        return first(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return last(date, 1);
    }

    public static Date getLastDateOfMonth1(Date date) {
        return last(date, 1);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return last(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return first(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return last(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return first(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return last(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return first(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return last(date, 12);
    }

    /** Whether the date lies in start..end, both included; a null end is open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        if (date == null || start == null) {
            return false;
        }
        return !date.before(start) && (end == null || !date.after(end));
    }

    private static int monthsOf(String taxLimit) {
        if (taxLimit == null) {
            return 0;
        }
        switch (taxLimit) {
            case "month":
                return 1;
            case "season":
                return 3;
            case "halfyear":
                return 6;
            case "year":
                return 12;
            default:
                return 0;
        }
    }

    /**
     * The period of the tax limit (month, season, halfyear, year) that holds the date, under the
     * keys startDate and endDate; an empty map for any other limit.
     */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        Map<String, Date> period = new HashMap<>();
        int months = monthsOf(taxLimit);
        if (date != null && months > 0) {
            period.put("startDate", first(date, months));
            period.put("endDate", last(date, months));
        }
        return period;
    }

    /**
     * The period declared in the declare month: the period of the tax limit that ended just
     * before that month (keys skssqq, skssqz), or null when no such period ends then.
     */
    public static Map<String, Date> getSkssqzMap(Date declareMonth, String taxLimit) {
        int months = monthsOf(taxLimit);
        if (declareMonth == null || months == 0 || (getMonthOfDate(declareMonth) - 1) % months != 0) {
            return null;
        }
        Date previous = addMonth(getFirstDateOfMonth(declareMonth), -months);
        Map<String, Date> map = new HashMap<>();
        map.put("skssqq", first(previous, months));
        map.put("skssqz", last(previous, months));
        return map;
    }
}
