/*
 * Walks Home's outgoing navigation in one test, reading each started Intent right after the click
 * that caused it. After the toggle opens the map, three back presses are checked: the first leaves
 * the map, the second does not finish Home, and the third does.
 */
package com.bellalia.home;

import android.content.Intent;
import android.os.Looper;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.activities.ProfileActivity;
import com.bellalia.activities.addNewTask.AddTaskActivity;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From Home, a task opens, the create menu opens AddTaskActivity, the menu opens the
 * profile; back leaves the map first and exits on a second press. (The taxi ride: HomeRulesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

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
     * getNextStartedActivity takes the Intent off the queue, so each call checks the activity
     * started by the click just before it, by class name.
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tasksProfileAndCreateOpenAndBackLeavesTheMapThenExits() throws Exception {
        home.rowOf("Maria Jansen").findViewById(R.id.rlTask).performClick();
        Task task = next(TaskActivity.class).getParcelableExtra(Task.class.getName());
        assertEquals("101", task.getJob_id());

        home.inList(R.id.action_pickup).performClick();
        FleetInfo fleetInfo = next(AddTaskActivity.class).getParcelableExtra(FleetInfo.class.getName());
        // The create action passes the agent's FleetInfo along, and its layout type must arrive as
        // 3.
        assertEquals(3, fleetInfo.getLayoutType());

        home.activity.findViewById(R.id.rlMenu).performClick();
        next(ProfileActivity.class);

        home.inTasks(R.id.rlToggleView).performClick();
        // Three seconds of looper time let the switch to the map complete before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home.activity.onBackPressed();
        assertFalse(home.tasks().isMapView());
        home.activity.onBackPressed();
        // A single back press while the list shows does not finish Home; only the next one does.
        assertFalse(home.activity.isFinishing());
        home.activity.onBackPressed();
        assertTrue(home.activity.isFinishing());
    }
}
