/*
 * Opens a task set to ARRIVED and adds images through the details fragment's images card,
 * answering the gallery and camera requests with PNG files the test writes itself. Each upload
 * counts as done only when the server history's image_added count has grown and the fragment is no
 * longer uploading. The strip's first image then opens the pager, whose delete removes a history
 * entry and updates both the pager title and the captured count. A second test builds
 * AddImagesDialog directly and checks that back hands its purpose to the listener.
 */
package com.bellalia.task;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.dialog.AddImagesDialog;
import com.bellalia.fragment.task.TaskDetailsFragment;
import com.bellalia.model.AddImageItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Images added from the gallery and the camera, uploaded, seen in the pager and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskImagesTest {

    private TaskScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new TaskScreen();
        // Granted before each test, so the shadow application reports these permissions as held
        // when a source is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void imagesFromTheGalleryAndTheCameraAreUploadedSeenAndDeleted() throws Exception {
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();

        ShadowActivity.IntentForResult gallery = choose(details, "Gallery");
        // The two sources are told apart by their request codes, which receiveResult passes back
        // with each reply.
        assertEquals(515, gallery.requestCode);
        // The picked file is written in the cache dir and sent back as a file Uri in the reply's
        // data, as a gallery answer would carry it.
        File picked = picture(new File(activity.getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // isUploading must be false as well as the count being right, so the camera choice does
        // not begin while the gallery upload is still running.
        TaskScreen.idleUntil("the gallery image on the server", () -> screen.historyCount("104", "image_added") == 1 && !details.isUploading());

        ShadowActivity.IntentForResult camera = choose(details, "Camera");
        assertEquals(514, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the Uri given in EXTRA_OUTPUT, so the test creates the picture
        // there itself: files/images under the last path segment.
        picture(new File(new File(activity.getFilesDir(), "images"), output.getLastPathSegment()));
        // The reply carries no data Intent, because the picture is already at the output Uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TaskScreen.idleUntil("the photo on the server", () -> screen.historyCount("104", "image_added") == 2 && !details.isUploading());
        // The stored description is a URL under the server's files/ path, which shows the image
        // was uploaded rather than kept as a local path.
        assertTrue(screen.lastHistory("104").get("description").getAsString().startsWith(screen.server.getBaseUrl() + "files/"));
        assertEquals("2", text(details.getView(), R.id.tvImagesCaptured));

        RecyclerView strip = in(details, R.id.rvImages);
        // The strip is laid out first so that the view holder for position 0 exists.
        TaskScreen.layout(strip);
        tap(strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSnapshot));
        assertEquals("1 of 2", text(TaskScreen.dialog().getWindow().getDecorView(), R.id.tvTitle));
        // The pager is kept in a variable so its title can still be read after the confirm dialog
        // has come and gone.
        android.app.Dialog pager = TaskScreen.dialog();
        tap(pager.findViewById(R.id.rlDelete));
        assertTrue(screen.shows("Delete this image?"));
        TaskScreen.tapInDialog(R.id.btnPositive);
        TaskScreen.idleUntil("the delete on the server", () -> screen.historyCount("104", "image_added") == 1);
        // With one image left the pager stays open and renumbers to 1 of 1.
        assertEquals("1 of 1", text(pager.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("1", text(details.getView(), R.id.tvImagesCaptured));
    }

    @Test
    public void thePagerOpenedForTheDetailsShowsItsImagesAndTellsItsListenerOfBack() throws Exception {
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        AddImageItem image = new AddImageItem();
        image.setImage(picture(new File(activity.getCacheDir(), "shown.png")).getPath());
        // A one-element array lets the lambda write the purpose back, since captured locals must
        // be effectively final.
        int[] told = {0};
        new AddImagesDialog.Builder(activity.getTaskDetailsFragment()).images(new ArrayList<>(Collections.singletonList(image)))
                .purpose(5).listener((purpose, backpack) -> told[0] = purpose).build().show();
        android.app.Dialog pager = TaskScreen.dialog();
        assertEquals("1 of 1", text(pager.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.rlDelete).getVisibility());

        tap(pager.findViewById(R.id.rlBack));
        assertEquals(5, told[0]);
    }

    /** Taps the images card and picks the source; the activity that it starts for a result. */
    private ShadowActivity.IntentForResult choose(TaskDetailsFragment details, String source) {
        tap(in(details, R.id.cvAddImages));
        ListView sources = ((android.support.v7.app.AlertDialog) TaskScreen.dialog()).getListView();
        // The chooser lists Camera first and Gallery second, and the assert below fails if that
        // order changes.
        int position = "Camera".equals(source) ? 0 : 1;
        assertEquals(source, sources.getAdapter().getItem(position));
        // performItemClick with a null view still reaches the list's item-click listener with the
        // position.
        sources.performItemClick(null, position, position);
        // Idling runs the work the click posted before the started activity is read.
        TaskScreen.idle();
        return shadowOf(screen.activity).getNextStartedActivityForResult();
    }

    /**
     * Writes a 64 by 48 PNG at full quality to the given file and returns that same file, so a
     * caller can pass it straight on as a Uri or path.
     */
    private static File picture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
