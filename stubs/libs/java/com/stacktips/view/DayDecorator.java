// Stand-in for Custom Calendar View (com.stacktips.view.DayDecorator): styles a day cell on each refresh.
package com.stacktips.view;

public interface DayDecorator {
    void decorate(DayView dayView);
}
