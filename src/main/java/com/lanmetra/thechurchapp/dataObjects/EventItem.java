/*
 * Event date data: start and end instants, an optional time zone name and an all-day flag, read
 * from exposed JSON fields or from separate legacy date and time strings. The range checks and the
 * display text are computed on first request and cached, so the dates must be set before
 * getDateRangeInfo or getDateDescription is first called; later changes are not reflected. For
 * all-day events with a zone, getCalendarStartDate and getCalendarEndDate shift the instants so
 * the device shows the same wall-clock times as the event zone.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.os.Build;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Event Item Data Object
 */
public class EventItem
{

    public static final String TAG = "EventItem";

    @Expose
    public Date startDate;

    @Expose
    public Date endDate;

    @Expose
    public String timeZone;

    @Expose
    public boolean allDay = false;

    /**
     * Cached by getDateRangeInfo and never cleared.
     */
    private DateRangeInfo dateRangeInfo;

    /**
     * Cached by getDateDescription; stays null while startDate is null.
     */
    private String dateDescription;

    /**
     * Facts about the start and end pair, computed once in the default time zone; rangeIsValid and
     * rangeExceedsOneDay stay false when either date is null.
     */
    public class DateRangeInfo
    {
        public boolean rangeExists;
        public boolean rangeIsValid;
        public boolean rangeExceedsOneDay;

        public DateRangeInfo(Date startDate, Date endDate)
        {
            this.rangeExists = startDate != null && endDate != null;

            if (rangeExists)
            {
                this.rangeExceedsOneDay = this.rangeExceedsOneDay(startDate, endDate);
                // Valid only when the end is strictly after the start; equal instants give false.
                this.rangeIsValid = (endDate != null && (endDate.getTime() - startDate.getTime() > 0));
            }
        }

        /**
         * True if the end's day of month is greater than the start's, or if the end is at least
         * one calendar day after the start. Example: 10th 23:00 to 11th 01:00 passes the first
         * test. 31 Jan 10:00 to 1 Feb 11:00 fails the first test but passes the second, because
         * the end is after 1 Feb 10:00.
         */
        private boolean rangeExceedsOneDay(Date startDate, Date endDate)
        {
            if (startDate == null || endDate == null)
            {
                return false;
            }
            else
            {
                // Check if range end falls on a later day of the month than range begin
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);

                int startDay = cal.get(Calendar.DATE);
                cal.setTime(endDate);
                int endDay = cal.get(Calendar.DATE);
                if (endDay - startDay >= 1)
                {
                    return true;
                }

                // check if at least 24 hours beyond startDate
                cal.setTime(startDate);
                cal.add(Calendar.DATE, 1);

                return endDate.getTime() - cal.getTimeInMillis() >= 0;
            }
        }

    }

    /**
     * Returns the time of day from dateTimeOverride placed on the year and day of year of
     * dateToOverride, both read in timeZone. Example: a date of 5 May and a time of 19:30 give 5
     * May 19:30.
     */
    private Date applyTimeOverride(Date dateToOverride, Date dateTimeOverride, TimeZone timeZone)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(timeZone);
        cal.setTime(dateToOverride);

        GregorianCalendar calOverride = new GregorianCalendar();
        calOverride.setTimeZone(timeZone);
        calOverride.setTime(dateTimeOverride);
        // The year is set before the day of year so the day number is applied within the target
        // year.
        calOverride.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        calOverride.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR));

        return calOverride.getTime();
    }

    /**
     * Calculate offset time from midnight for specific time zone
     *
     * @param date   input date/time
     * @param zoneId time zone
     * @return integer value of milliseconds from midnight
     */
    private int getMsFromMidnight(Date date, TimeZone zoneId)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(zoneId);
        cal.setTime(date);

        // Example: 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004, and midnight gives 0.
        int ms = cal.get(Calendar.HOUR_OF_DAY);
        ms = ms * 60 + cal.get(Calendar.MINUTE);
        ms = ms * 60 + cal.get(Calendar.SECOND);
        ms = ms * 1000 + cal.get(Calendar.MILLISECOND);

        return ms;
    }

    /**
     * Moves the instant by the difference between the device zone offset and the event zone offset
     * at that instant, so its local wall-clock reading equals its reading in the event zone.
     * Returns the input unchanged when no time zone name is set.
     */
    private Date getOffsetDate(Date originalDate)
    {
        boolean hasTimeZone = StringUtils.isNotEmpty(timeZone);

        if (!hasTimeZone)
        {
            return originalDate;
        }
        else
        {

            Calendar cal = Calendar.getInstance();
            cal.setTime(originalDate);

            long currentMs = cal.getTimeInMillis();

            TimeZone localTZ = TimeZone.getDefault();
            TimeZone timeZoneTZ = TimeZone.getTimeZone(timeZone);
            long localOffset = localTZ.getOffset(currentMs);
            long timeZoneOffset = timeZoneTZ.getOffset(currentMs);

            // Example: the device is at UTC-5 and the event zone at UTC+1. Midnight in the event
            // zone is 18:00 locally, and subtracting (-18000000 - 3600000) adds six hours, giving
            // local midnight.
            long desiredMs = currentMs - (localOffset - timeZoneOffset);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(desiredMs);

            return cal2.getTime();
        }
    }

    public Date getCalendarEndDate()
    {
        boolean hasRange = getDateRangeInfo().rangeIsValid;
        // Without a valid range the end is one hour (3600000 ms) after the start; otherwise
        // endDate is used, which may be null.
        Date calendarEndDate = startDate != null && !hasRange ? new Date(startDate.getTime() + 60L * 60L * 1000L) : endDate;

        if (allDay && StringUtils.isNotEmpty(timeZone))
        {
            calendarEndDate = getOffsetDate(calendarEndDate);
        }

        return calendarEndDate;
    }

    public Date getCalendarStartDate()
    {
        Date calendarStartDate = startDate;

        if (allDay && StringUtils.isNotEmpty(timeZone))
        {
            calendarStartDate = getOffsetDate(calendarStartDate);
        }

        return calendarStartDate;
    }

    public String getDateDescription()
    {
        // Built only once. The time is dropped for all-day events, and the weekday is dropped for
        // valid ranges that exceed one day.
        if (dateDescription == null && startDate != null)
        {
            int dateFlags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            if (allDay)
                dateFlags &= ~DateUtils.FORMAT_SHOW_TIME;

            DateRangeInfo info = getDateRangeInfo();

            if (info.rangeIsValid && info.rangeExceedsOneDay)
            {
                dateFlags &= ~DateUtils.FORMAT_SHOW_WEEKDAY;
            }

            TimeZone timeZone = TimeZone.getDefault();
            // The event zone is used only for all-day events; otherwise the device zone is used
            // and a null zone name goes to formatDateRange.
            String localTimeZone = (allDay ? this.timeZone : null);
            if (localTimeZone != null)
            {
                timeZone = TimeZone.getTimeZone(localTimeZone);
                if (timeZone == null)
                {
                    // for now, assume they entered unknown string, so go with default timezone. We could try parsing
                    // for GMT-0500 type string as well as nicknames, if desired
                    localTimeZone = null;
                    timeZone = TimeZone.getDefault();
                }
            }

            long startTime = startDate.getTime();
            long endTime = startTime;

            if (info.rangeIsValid)
            {
                endTime = endDate.getTime();

                // Applies only to valid ranges that are multi-day or all-day and whose end falls
                // exactly at midnight in the chosen zone.
                if ((info.rangeExceedsOneDay || allDay) && getMsFromMidnight(endDate, timeZone) == 0)
                {
                    // add one second to end day if at midnight (useful for all-day types)
                    // DateUtils.formatDateRange tries to be smart by converting range to remove midnight end times,
                    // which is not what user wants if specifies an end time on the range.
                    endTime += 1000;
                }
            }

            StringBuilder sb = new StringBuilder(50);
            Formatter formatter = new Formatter(sb, Locale.getDefault()); // could force locale for day/month formatting, e.g. en-uk, to display day month vs. month day
            dateDescription = DateUtils.formatDateRange(TheChurchApp.getAppContext(), formatter, startTime, endTime, dateFlags, localTimeZone).toString();

            // The zone name is appended after a comma when it is not empty: the long name via ICU
            // on API 24 and above, otherwise the short name with daylight time taken from the
            // start date.
            if (localTimeZone != null)
            {
                String tzDisplay;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    android.icu.util.TimeZone icuTimeZone = android.icu.util.TimeZone.getTimeZone(localTimeZone);
                    tzDisplay = icuTimeZone.getDisplayName(false, android.icu.util.TimeZone.LONG);
                }
                else
                {
                    boolean tzInDst = timeZone.inDaylightTime(startDate);
                    tzDisplay = timeZone.getDisplayName(tzInDst, TimeZone.SHORT);
                }

                if (StringUtils.isNotEmpty(tzDisplay))
                    dateDescription = String.format("%s, %s", dateDescription, tzDisplay);
            }
        }

        return dateDescription;
    }

    /**
     * Created on the first call from the current dates and reused afterwards.
     */
    public DateRangeInfo getDateRangeInfo()
    {
        if (dateRangeInfo == null)
            this.dateRangeInfo = new DateRangeInfo(startDate, endDate);

        return this.dateRangeInfo;
    }

    /**
     * Parses the dates and "hh:mm aa" times such as "07:30 PM", joins them in a zone built from
     * the offset in the start date string, and marks the event all day when every value present
     * falls at midnight.
     */
    public void setLegacyDatesAndTimes(String strInputStartDate, String strInputStartTime, String strInputEndDate, String strInputEndTime)
    {
        startDate = StringUtils.parseDate(TAG, strInputStartDate);
        endDate = StringUtils.parseDate(TAG, strInputEndDate);

        DateFormat fmt = new SimpleDateFormat("hh:mm aa", Locale.US);
        TimeZone tz = TimeZone.getDefault();
        int tzOffset = StringUtils.parseOffset(strInputStartDate);
        tz.setRawOffset(tzOffset);

        // If the start falls in daylight time under the zone's rules, the raw offset is lowered by
        // an hour so that raw offset plus daylight saving equals the parsed offset.
        if (startDate != null && tz.inDaylightTime(startDate))
        {
            tzOffset -= 60L * 60L * 1000L;
            tz.setRawOffset(tzOffset);
        }
        fmt.setTimeZone(tz);

        Date startTime = null;
        Date endTime = null;

        // A parse failure is ignored and leaves that time null; if the start time fails, the end
        // time is not parsed.
        try
        {
            if (StringUtils.isNotEmpty(strInputStartTime))
                startTime = fmt.parse(strInputStartTime);
            if (StringUtils.isNotEmpty(strInputEndTime))
                endTime = fmt.parse(strInputEndTime);
        }
        catch (Exception ex)
        {
        }

        // Override dates with times
        if (startDate != null && startTime != null)
        {
            startDate = applyTimeOverride(startDate, startTime, tz);
        }

        if (endDate != null && endTime != null)
        {
            endDate = applyTimeOverride(endDate, endTime, tz);
        }

        // Set end date from the start date if we have start/end times and no end date
        if (endDate == null && startDate != null && startTime != null && endTime != null)
        {
            endDate = applyTimeOverride(startDate, endTime, tz);
        }

        // Missing values count as midnight. allDay is only ever set to true here, never cleared.
        if ((startTime == null || getMsFromMidnight(startTime, tz) == 0) && (endTime == null || getMsFromMidnight(endTime, tz) == 0) &&
                (startDate == null || getMsFromMidnight(startDate, tz) == 0) && (endDate == null || getMsFromMidnight(endDate, tz) == 0))
        {
            allDay = true;
        }
    }
}
