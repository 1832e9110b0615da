/*
 * Checks the signature screen of task 104, which each test first moves to arrived on the server,
 * by drawing strokes on the pad with touch events. The tests cover the empty-pad message, a first
 * upload and a later update, a retry after the server was stopped, and an answer that arrives
 * after the task screen was destroyed. Progress is read from the server's history by entry type
 * and from its last description, which holds the uploaded file's address.
 */
package com.bellalia.task;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.fragment.task.AddSignatureFragment;
import com.bellalia.fragment.task.TaskDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * No signature gets its message; a signature is drawn and uploaded, then cleared, drawn
 * again and sent as an update.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSignatureTest {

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
    public void aSignatureIsRequiredUploadedAndUpdated() {
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();
        AddSignatureFragment signature = activity.getAddSignatureFragment();
        tap(in(details, R.id.cvAddSignature));
        assertTrue(signature.isVisible());

        // With the pad still empty, the action button only shows a message.
        tap(in(signature, R.id.btnAction));
        assertTrue(screen.shows("Please place a new signature."));

        sign(signature);
        tap(in(signature, R.id.btnAction));
        TaskScreen.idleUntil("the upload", () -> screen.historyCount("104", "signature_image_added") == 1);
        TaskScreen.idleUntil("back on the details", details::isVisible);
        assertTrue(screen.shows("Signature uploaded."));
        assertEquals("View Signature", text(details.getView(), R.id.tvAddSignatureText));
        String firstUpload = screen.lastHistory("104").get("description").getAsString();
        // The description is the uploaded file's address under the server's own base URL.
        assertTrue(firstUpload.startsWith(screen.server.getBaseUrl() + "files/"));

        tap(in(details, R.id.cvAddSignature));
        // A stored signature opens as a preview. The reset button brings the pad back for a new
        // drawing.
        assertEquals(View.VISIBLE, in(signature, R.id.rlSignaturePreview).getVisibility());
        tap(in(signature, R.id.btnReset));
        assertEquals(View.VISIBLE, in(signature, R.id.rlSignaturePadHolder).getVisibility());
        sign(signature);
        tap(in(signature, R.id.btnAction));
        TaskScreen.idleUntil("the update", () -> !firstUpload.equals(screen.lastHistory("104").get("description").getAsString()));
        // There is still one signature entry, because the update replaces the file in that entry.
        // That is why the wait above watches the description instead of the count.
        assertEquals(1, screen.historyCount("104", "signature_image_added"));
        TaskScreen.idleUntil("back on the details", details::isVisible);
        assertTrue(screen.shows("Signature updated."));
    }

    @Test
    public void aRetryAfterAFailedUploadSendsTheSameSignature() throws Exception {
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        AddSignatureFragment signature = activity.getAddSignatureFragment();
        tap(in(activity.getTaskDetailsFragment(), R.id.cvAddSignature));
        sign(signature);
        // The port is kept so the server can start again at the same address, which the app took
        // from the api.url property set when the screen was created.
        int port = URI.create(screen.server.getBaseUrl()).getPort();
        screen.server.stop();
        tap(in(signature, R.id.btnAction));
        // The failed upload turns the action button into Retry.
        TaskScreen.idleUntil("the failed upload", () -> "Retry".equals(text(signature.getView(), R.id.btnAction)));
        File file = new File(activity.getFilesDir(), "task_signature.png");
        // The drawn signature is saved in the app's files directory and is read here while the
        // server is still down.
        byte[] signed = Files.readAllBytes(file.toPath());
        screen.server.start(port);
        tap(in(signature, R.id.btnAction));
        TaskScreen.idleUntil("the upload", () -> screen.historyCount("104", "signature_image_added") == 1);
        // The file is unchanged after the retry, so the retry sends the signature saved earlier.
        assertArrayEquals(signed, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anUploadAnsweredAfterTheTaskScreenClosedIsKept() {
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        AddSignatureFragment signature = activity.getAddSignatureFragment();
        tap(in(activity.getTaskDetailsFragment(), R.id.cvAddSignature));
        sign(signature);
        synchronized (screen.server.getStore()) { // the server answers once the screen is gone
            tap(in(signature, R.id.btnAction));
            screen.tap(R.id.rlBack);
            screen.tap(R.id.rlBack);
            // Inside the lock, the upload is sent, the first back press leaves the signature
            // screen, the second closes the task screen, and the activity is then paused, stopped
            // and destroyed.
            screen.controller.pause().stop().destroy();
        }
        // The fragment still receives the answer and stores the signature id after its activity is
        // gone.
        TaskScreen.idleUntil("the upload's answer", () -> signature.getSignatureId() != null);
        assertEquals(1, screen.historyCount("104", "signature_image_added"));
    }

    /** Draws a stroke on the pad. */
    private void sign(AddSignatureFragment signature) {
        // The layout gives the pad a size, so the touch points fall inside it.
        TaskScreen.layout(screen.activity.getWindow().getDecorView());
        View pad = in(signature, R.id.spSignaturePad);
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Five events 30 ms apart run from (40, 40) through (90, 60), (140, 120) and (190,
            // 220) to (240, 360), drawing a curve rather than a dot.
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 30 * i, actions[i], 40 + 50 * i, 40 + 20 * i * i, 0));
        }
        TaskScreen.idle();
    }
}
