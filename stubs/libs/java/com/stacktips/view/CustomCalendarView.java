// Stand-in for Custom Calendar View (com.stacktips.view.CustomCalendarView): a month grid with arrow header and day cells.
package com.stacktips.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stacktips.view.utils.CalendarUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {
    private static final int WEEKS = 6;

    private final List<DayView> cells = new ArrayList<>();
    private final List<TextView> weekDayNames = new ArrayList<>();
    private TextView title;
    private Calendar currentCalendar;
    private CalendarListener calendarListener;
    private List<DayDecorator> decorators;
    private Date selectedDate;

    public CustomCalendarView(Context context) {
        this(context, null);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        // The attrs only reach LinearLayout here. The library's own calendar attributes, such as
        // its colors, are not read by this stub.
        super(context, attrs);
        setOrientation(VERTICAL);
        buildViews(context);
        refreshCalendar(Calendar.getInstance(Locale.getDefault()));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void buildViews(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        ImageView left = new ImageView(context);
        left.setId(R.id.leftButton);
        left.setImageResource(android.R.drawable.ic_media_previous);
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });

        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        ImageView right = new ImageView(context);
        right.setId(R.id.rightButton);
        right.setImageResource(android.R.drawable.ic_media_next);
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        header.addView(left, new LayoutParams(wrap, wrap));
        header.addView(title, new LayoutParams(0, wrap, 1f));
        header.addView(right, new LayoutParams(wrap, wrap));
        header.setPadding(0, dp(8), 0, dp(8));
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wrap));

        LinearLayout names = new LinearLayout(context);
        names.setOrientation(HORIZONTAL);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            names.addView(name, new LayoutParams(0, wrap, 1f));
            weekDayNames.add(name);
        }
        addView(names, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wrap));

        OnClickListener dayClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                DayView day = (DayView) v;
                selectedDate = day.getDate();
                markSelection();
                if (calendarListener != null) {
                    calendarListener.onDateSelected(day.getDate());
                }
            }
        };
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int d = 0; d < 7; d++) {
                DayView cell = new DayView(context);
                cell.setMinHeight(dp(40));
                cell.setOnClickListener(dayClick);
                row.addView(cell, new LayoutParams(0, dp(40), 1f));
                cells.add(cell);
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wrap));
        }
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    public void setDecorators(List<DayDecorator> decorators) {
        this.decorators = decorators;
    }

    public List<DayDecorator> getDecorators() {
        return decorators;
    }

    public Calendar getCurrentCalendar() {
        return (Calendar) currentCalendar.clone();
    }

    private void changeMonth(int delta) {
        currentCalendar.add(Calendar.MONTH, delta);
        refreshCalendar(currentCalendar);
        if (calendarListener != null) {
            calendarListener.onMonthChanged(currentCalendar.getTime());
        }
    }

    /** Shows the month of calendar and applies the decorators to each of its day cells. */
    public void refreshCalendar(Calendar calendar) {
        currentCalendar = (Calendar) calendar.clone();
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);

        Locale locale = Locale.getDefault();
        title.setText(new SimpleDateFormat("MMMM yyyy", locale).format(currentCalendar.getTime()));

        int firstDayOfWeek = currentCalendar.getFirstDayOfWeek();
        String[] shortNames = new DateFormatSymbols(locale).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            int weekDay = (firstDayOfWeek - 1 + i) % 7 + 1;
            weekDayNames.get(i).setText(shortNames[weekDay]);
        }

        int month = currentCalendar.get(Calendar.MONTH);
        int offset = (currentCalendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        Calendar day = (Calendar) currentCalendar.clone();
        day.add(Calendar.DAY_OF_MONTH, -offset);
        Date today = new Date();
        for (DayView cell : cells) {
            boolean inMonth = day.get(Calendar.MONTH) == month;
            cell.setBackgroundResource(0);
            cell.setTypeface(Typeface.DEFAULT);
            cell.bind(day.getTime(), decorators);
            if (inMonth) {
                cell.setVisibility(VISIBLE);
                cell.setEnabled(true);
                if (CalendarUtils.isSameDay(day.getTime(), today)) {
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                cell.decorate();
            } else {
                cell.setVisibility(INVISIBLE);
                cell.setEnabled(false);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        markSelection();
    }

    private void markSelection() {
        for (DayView cell : cells) {
            boolean selected = selectedDate != null && CalendarUtils.isSameDay(cell.getDate(), selectedDate);
            cell.setSelected(selected);
            int flags = cell.getPaintFlags();
            // This stub marks the selected day by underlining its number, not with the
            // selected-day background the library draws.
            cell.setPaintFlags(selected ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
