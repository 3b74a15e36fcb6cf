// Stand-in for Custom Calendar View (com.stacktips.view.CalendarListener): day taps and month changes.
package com.stacktips.view;

import java.util.Date;

public interface CalendarListener {
    void onDateSelected(Date date);

    void onMonthChanged(Date time);
}
