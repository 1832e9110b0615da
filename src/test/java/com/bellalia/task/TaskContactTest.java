/*
 * Opens tasks on a TaskScreen and follows the contact row and the related-task link to where each
 * leads. A tap can end in a call request logged by the server store, in dialer and SMS intents
 * caught by the activity shadow, or in the linked task loaded into the same activity. The last
 * test pauses, saves and stops the activity while the store's lock is held, so the linked task's
 * reply arrives only after the stop. It then restarts the activity and reads the details.
 */
package com.bellalia.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.fragment.task.TaskDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer is called through the server (masked) or the dialer and messaged; the
 * linked pickup or delivery opens in place (viewTaskViaId). Navigating: TaskNavigationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskContactTest {

    private TaskScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new TaskScreen();
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void aMaskedCallGoesThroughTheServer() {
        screen.onServer("101", TaskStatus.ACCEPTED);
        TaskDetailsFragment details = screen.open("101").getTaskDetailsFragment();
        // With task 101 set to ACCEPTED on the server, the message row is hidden.
        assertEquals(View.GONE, in(details, R.id.rlContactMessage).getVisibility());

        // Tapping call shows a notice and leaves the calling to the server, whose store logs each
        // masked call.
        tap(in(details, R.id.rlContactCall));
        assertTrue(screen.shows("You will get a call shortly that connects you to the customer"));
        TaskScreen.idleUntil("the masked call", () -> !screen.server.getStore().getMaskedCalls().isEmpty());
        // Each entry joins the job id and the customer's number with a colon. Exactly one entry
        // means this single tap made one request.
        assertEquals(Collections.singletonList("101:+31611112222"), screen.server.getStore().getMaskedCalls());
    }

    @Test
    public void anUnmaskedCustomerIsCalledAndMessagedFromTheirApps() {
        // Task 103 is opened as stored, with no status set on the server.
        TaskActivity activity = screen.open("103");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();

        tap(in(details, R.id.rlContactCall));
        // getNextStartedActivity takes the intent that this tap started, so each tap is checked
        // against its own intent.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+31205556666", call.getDataString());

        tap(in(details, R.id.rlContactMessage));
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, message.getAction());
        // This is the same number as the call, with the smsto: scheme instead of tel:.
        assertEquals("smsto:+31205556666", message.getDataString());
    }

    @Test
    public void theLinkedDeliveryAndPickupOpenInPlace() {
        TaskActivity activity = screen.open("101");
        assertEquals("Go to Delivery", text(activity.getWindow().getDecorView(), R.id.tvViewRelatedTask));

        screen.tap(R.id.llViewRelatedTask);
        // The title changes only once the linked task's data arrives, so the test waits for it
        // rather than asserting at once.
        TaskScreen.idleUntil("the delivery", () -> "#102".equals(screen.title()));
        assertEquals("Pieter de Vries", text(activity.getTaskDetailsFragment().getView(), R.id.tvCustomerName));
        assertEquals("Go to Pickup", text(activity.getWindow().getDecorView(), R.id.tvViewRelatedTask));

        screen.tap(R.id.llViewRelatedTask);
        // The way back to the pickup is checked at once, with no wait.
        assertEquals("#101", screen.title());
        screen.leave();
        // After leaving, the task list must show a card for the delivery's customer.
        TaskScreen.idleUntil("the list", () -> screen.card("Pieter de Vries") != null);
    }

    @Test
    public void theLinkedDeliveryOpensWhenItsAnswerComesAfterTheScreenStopped() {
        TaskActivity activity = screen.open("101");
        // The server answers once the agent has left the app (the store is held till then).
        synchronized (screen.server.getStore()) {
            activity.findViewById(R.id.llViewRelatedTask).performClick();
            // The controller walks the lifecycle as leaving the app would: pause, save state into
            // a new Bundle, then stop.
            screen.controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // The title updates while the activity is still stopped, before start and resume are
        // called.
        TaskScreen.idleUntil("the delivery", () -> "#102".equals(screen.title()));
        screen.controller.start().resume();
        assertEquals("Pieter de Vries", text(activity.getTaskDetailsFragment().getView(), R.id.tvCustomerName));
    }
}
