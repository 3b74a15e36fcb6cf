// Stand-in for Custom Calendar View (com.stacktips.view.DayView): one day cell of the month grid.
package com.stacktips.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayView extends TextView {
    private Date date;
    private List<DayDecorator> decorators;

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /** Shows the day of month of date (midnight of that day) and remembers the decorators. */
    public void bind(Date date, List<DayDecorator> decorators) {
        this.date = date;
        this.decorators = decorators;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
    }

    public void decorate() {
        if (decorators == null) return;
        for (DayDecorator decorator : decorators) {
            decorator.decorate(this);
        }
    }

    public Date getDate() {
        return date;
    }
}
