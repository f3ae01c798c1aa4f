/*
 * Holds an SD-card recording catalogue as a list of dates. Each date has hours, and each hour
 * holds the minutes that have recordings. parseDate appends a date and parseTime attaches an hour
 * to a date by index, so a date must be parsed before its hours. getDateTimeStringList turns one
 * date into strings made of the date, a two-digit hour and a two-digit minute.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.SyrerixLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyrerixSdCardConfigBean implements Serializable {

    private static final String TAG = "SyreRix";

    private class DateCatalog implements Serializable {
        @JSONField(name = "date")
        private Integer date;

        @JSONField(name = "hours")
        private List<HourCatalog> hours;
    }

    private class HourCatalog implements Serializable {
        @JSONField(name = "hour")
        private Integer hour;

        @JSONField(name = "mins")
        private List<Integer> mins;
    }

    private final List<DateCatalog> dateList;

    /**
     * Reused buffer: each call to getDateTimeStringList clears it, so a list returned earlier
     * changes on the next call.
     */
    private final List<String> dateStrList;

    public SyrerixSdCardConfigBean() {
        dateList = new ArrayList<>();
        dateStrList = new ArrayList<>();
    }

    public void parseDate(String date, String hoursNum) {
        DateCatalog date_element = new DateCatalog();
        date_element.date = Integer.valueOf(date);
        // hoursNum only sets the initial capacity; the list starts empty and parseTime fills it.
        date_element.hours = new ArrayList<>(Integer.parseInt(hoursNum));
        dateList.add(date_element);
    }

    public void parseTime(int date_idx, String hour, String mins) {
        // date_idx must point to a date already added by parseDate; otherwise get throws
        // IndexOutOfBoundsException.
        DateCatalog date_element = dateList.get(date_idx);
        if (null == date_element) {
            SyrerixLog.e(TAG, "DateCataLog null");
            return;
        }
        List<HourCatalog> hours_element = date_element.hours;
        if (null == hours_element) {
            SyrerixLog.e(TAG, "List<HourCatalog> null");
            return;
        }
        HourCatalog hour_element = new HourCatalog();
        hour_element.hour = Integer.valueOf(hour);
        // mins is a decimal string, read as a signed long bit mask.
        hour_element.mins = convertToMins(Long.valueOf(mins));
        hours_element.add(hour_element);
    }

    public int getDate(int date_idx) {
        if (dateList.size() == 0) {
            // Returns 0 only for an empty catalogue; a bad index into a non-empty catalogue
            // throws.
            return 0;
        }
        return dateList.get(date_idx).date;
    }

    public List<String> getDateTimeStringList(int date_idx) {
        if (dateList.size() == 0) {
            return null;
        }
        dateStrList.clear();
        DateCatalog date_element = dateList.get(date_idx);
        String date = date_element.date.toString();
        for (int hours_idx = 0; hours_idx < date_element.hours.size(); hours_idx++) {
            HourCatalog hour_element = date_element.hours.get(hours_idx);
            String hour = String.format(Locale.getDefault(), "%02d", hour_element.hour);
            List<Integer> mins_element = hour_element.mins;
            for (int mins_idx = 0; mins_idx < mins_element.size(); mins_idx++) {
                String min = String.format(Locale.getDefault(), "%02d", mins_element.get(mins_idx));
                // Hour 9 with minute 5 gives the date string followed by "0905".
                String time = date + hour + min;
                dateStrList.add(time);
            }
        }
        return dateStrList;
    }

    public List<String> getDateTimeStringList(String date) {
        for (int date_idx = 0; date_idx < dateList.size(); date_idx++) {
            // Compares against the Integer's plain decimal text, so "05" does not match a date of
            // 5.
            if (dateList.get(date_idx).date.toString().equals(date)) {
                return getDateTimeStringList(date_idx);
            }
        }
        return null;
    }

    // each set bit of the 64-bit mask marks a recorded minute
    private List<Integer> convertToMins(Long config) {
        List<Integer> idxList = new ArrayList<>();
        for (int i = 0; i < Long.SIZE; i++) {
            // Worked case: a mask of 10 (binary 1010) gives minutes [1, 3].
            if (1 == ((config & (1L << i)) >> i)) {
                idxList.add(i);
            }
        }
        return idxList;
    }
}
