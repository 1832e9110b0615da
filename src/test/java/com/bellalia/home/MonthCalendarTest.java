/*
 * Drives the Home calendar after HomeScreen has signed in and loaded today's tasks: each test taps
 * llHome, lays out the gvCalendar grid and reads cells through the DateInfo items of its adapter.
 * One test checks today's total and incomplete counts, and that tapping today's cell shows the
 * tasks fragment again with six customers. The other rebinds a cell first bound as an extra cell
 * to a day of the month and checks that it is neither grey nor disabled.
 */
package com.bellalia.home;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.fragment.home.TasksFragment;
import com.bellalia.model.DateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The month calendar with each day's task counts (viewTasksForMonth); a day opens its
 * tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthCalendarTest {

    private final HomeScreen home = new HomeScreen();

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @After
    public void tearDown() {
        home.stop();
    }

    /**
     * Lays the window out first so the grid has child views, then pairs each child with the item
     * at the same position and returns the first cell that is today and not extra; with no such
     * cell it returns null, and the caller's findViewById then fails.
     */
    private View todaysCell() {
        HomeScreen.layout(home.activity);
        GridView grid = home.activity.findViewById(R.id.gvCalendar);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((DateInfo) grid.getItemAtPosition(i)).getDateItem().isToday() && !((DateInfo) grid.getItemAtPosition(i)).isExtra())
                return grid.getChildAt(i);
        return null;
    }

    @Test
    public void theMonthShowsTodaysCountsAndTodayOpensItsTasks() throws Exception {
        home.activity.findViewById(R.id.llHome).performClick();
        HomeScreen.waitUntil(() -> todaysCell().findViewById(R.id.tvTotalTasks).getVisibility() == View.VISIBLE);
        // The tasks fragment is hidden while the calendar shows, and the last assertion checks
        // that tapping today reverses this.
        assertTrue(home.tasks().isHidden());

        View today = todaysCell();
        // Today has six tasks, five of them not yet complete.
        assertEquals("6", ((TextView) today.findViewById(R.id.tvTotalTasks)).getText().toString());
        assertEquals("5", ((TextView) today.findViewById(R.id.tvIncompleteTasks)).getText().toString());

        home.list().render(null);     // the day's list is loaded again from the cell
        today.findViewById(R.id.rlDateItem).performClick();
        HomeScreen.waitUntil(() -> home.shownCustomers().size() == 6);
        TasksFragment tasks = home.tasks();
        assertFalse(tasks.isHidden());
    }

    @Test
    public void anExtraCellReusedForADayOfTheMonthIsNotGreyedOut() {
        home.activity.findViewById(R.id.llHome).performClick();
        HomeScreen.layout(home.activity);
        GridView grid = home.activity.findViewById(R.id.gvCalendar);
        int day = 0;
        while (((DateInfo) grid.getItemAtPosition(day)).isExtra()) day++;
        // Position 41 is bound first so the view is one set up as an extra cell; it is then passed
        // back as the recycled view for the first non-extra position, whose day text must not keep
        // the grey colour and whose cell must be enabled again.
        View cell = grid.getAdapter().getView(41, null, grid);   // the last cell is always next month's
        cell = grid.getAdapter().getView(day, cell, grid);

        assertNotEquals(Color.LTGRAY, ((TextView) cell.findViewById(R.id.tvDay)).getCurrentTextColor());
        assertTrue(cell.findViewById(R.id.rlDateItem).isEnabled());
    }
}
