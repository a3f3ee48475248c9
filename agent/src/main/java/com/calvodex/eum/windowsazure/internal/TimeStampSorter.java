/*
 * Orders table rows by event tick count from highest to lowest, so sorting with it puts the row
 * with the largest count first.
 */
package com.calvodex.eum.windowsazure.internal;

import com.calvodex.eum.windowsazure.internal.table.TableServiceEntityRow;

import java.util.Comparator;

/**
 * Comparator class to sort the timestamp in the descending order
 *
 */
public class TimeStampSorter implements Comparator<TableServiceEntityRow> {

    public TimeStampSorter() {
    }

    @Override
    public int compare(TableServiceEntityRow row1, TableServiceEntityRow row2){
        Long time1 = Long.valueOf(row1.getEventTickCount());
        Long time2 = Long.valueOf(row2.getEventTickCount());
        // Comparing time2 to time1 reverses the natural order; equal counts return 0.
        return time2.compareTo(time1);

    }
}
