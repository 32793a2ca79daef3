package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A MaterialCalendarView that can mark days with a dot under them and that hands out its month
 * title.
 */
public class MarkableCalendarView extends MaterialCalendarView {

    /**
     * Selection mode of this calendar meaning "one day at a time", the same as
     * SELECTION_MODE_SINGLE.
     */
    public static final int SELECTION_MODE_SINGLE_DAY = 4;

    private final Set<CalendarDay> mMarkedDays = new HashSet<>();
    private int mMarkedColor;

    private final DayViewDecorator mMarkedDecorator = new DayViewDecorator() {
        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return mMarkedDays.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new DotSpan(mMarkedColor));
        }
    };

    public MarkableCalendarView(Context context) {
        this(context, null);
    }

    public MarkableCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkedColor = getSelectionColor();
        addDecorator(mMarkedDecorator);
    }

    @Override
    public void setSelectionMode(int mode) {
        super.setSelectionMode(mode == SELECTION_MODE_SINGLE_DAY ? SELECTION_MODE_SINGLE : mode);
    }

    /**
     * Colour of the dots under marked days. Until set, the selection colour at creation.
     */
    public void setMarkedcolor(int color) {
        mMarkedColor = color;
        invalidateDecorators();
    }

    /**
     * Puts a dot under the day of date, or takes it away. The time of day does not matter.
     */
    public void setDateMarked(Date date, boolean marked) {
        if (date == null)
            return;
        CalendarDay day = CalendarDay.from(date);
        boolean changed = marked ? mMarkedDays.add(day) : mMarkedDays.remove(day);
        if (changed)
            invalidateDecorators();
    }

    /**
     * The TextView in the top bar that shows the month, or null if the top bar holds none.
     */
    public TextView getTitle() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewGroup && !(child instanceof CalendarPager)) {
                ViewGroup topbar = (ViewGroup) child;
                for (int j = 0; j < topbar.getChildCount(); j++) {
                    if (topbar.getChildAt(j) instanceof TextView)
                        return (TextView) topbar.getChildAt(j);
                }
            }
        }
        return null;
    }
}
