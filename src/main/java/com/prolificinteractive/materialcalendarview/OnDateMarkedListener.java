package com.prolificinteractive.materialcalendarview;

import android.support.annotation.NonNull;

/**
 * Interface definition for a callback to be invoked when a date
 * has been marked (or unmarked).
 */
public interface OnDateMarkedListener {

    /**
     * Called when a date has been marked or unmarked.
     *
     * @param widget
     *          The MaterialCalendarView this event has occurred on.
     * @param date
     *          The CalendarDay representing the marked date.
     * @param marked
     *          A boolean value representing marked (true) or unmarked (false).
     */
    void onDateMarked(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean marked);

}
