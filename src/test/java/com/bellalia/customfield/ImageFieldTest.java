/*
 * Adds a gallery picture to task 102's image field, waits for the upload, opens the picture in the
 * viewer and deletes it. At each step it checks the server value, the field's data and the image
 * list. The gallery is not opened for real: the started intent is read from the activity's shadow
 * and answered with a file written on the spot. A second test builds a ViewImagesDialog directly.
 * It checks that the dialog's back control closes it and reports the purpose and bundle the dialog
 * was built with.
 */
package com.bellalia.customfield;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.dialog.ViewImagesDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static com.bellalia.customfield.TaskScreens.field;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.task.TaskScreen.layout;
import static com.bellalia.customfield.TaskScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Image fields (CustomFieldImageView, CustomFieldImagesAdapter, ViewImagesDialog): add a
 * picture from the gallery, see it, delete it; the viewer's back control.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFieldTest {

    private final TaskScreens screens = new TaskScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void addedImageIsUploadedShownAndDeleted() throws Exception {
        screens.setStatus("101", TaskStatus.SUCCESSFUL);
        screens.setStatus("102", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("102");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        View row = row(activity, "proof_photos");

        row.findViewById(R.id.rlLabel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = File.createTempFile("proof", ".png");
        // A real 64x48 PNG, so the picked file can be decoded as an image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(activity).receiveResult(gallery, TaskActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload is done once the server holds a JSON list that starts with an http URL and
        // the field is no longer marked incomplete.
        idleUntil("the upload", () -> screens.serverValue("102", "proof_photos").startsWith("[\"http")
                && !field(activity, "proof_photos").isInComplete());

        RecyclerView images = row.findViewById(R.id.rvImages);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llImages).getVisibility());
        assertEquals(1, images.getAdapter().getItemCount());
        // The task's data is the same list text the server holds.
        assertEquals(screens.serverValue("102", "proof_photos"), field(activity, "proof_photos").getFleet_data());

        // Lays out the image list so the first holder exists to be tapped.
        layout(images);
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSnapshot).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer titles the image by its place and the count: 1 of 1.
        assertEquals("1 of 1", ((TextView) viewer.findViewById(R.id.tvTitle)).getText().toString());
        viewer.findViewById(R.id.rlDelete).performClick();
        // The delete asks for confirmation in a new dialog, and its positive button goes ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idleUntil("the delete", () -> screens.serverValue("102", "proof_photos").isEmpty()
                && field(activity, "proof_photos").getFleet_data().isEmpty());

        // With the only image gone, the viewer closes and the image area is hidden entirely.
        assertFalse(viewer.isShowing());
        assertEquals(0, images.getAdapter().getItemCount());
        assertEquals(View.GONE, row.findViewById(R.id.llImages).getVisibility());
    }

    @Test
    public void theViewersBackControlTellsItsListener() throws Exception {
        screens.setStatus("101", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("101");
        Bundle backpack = new Bundle();
        // Holds what the listener receives, since a lambda can only write into an object captured
        // from here, such as this array.
        Object[] told = new Object[2];
        new ViewImagesDialog.Builder(activity).purpose(7).backpack(backpack).images(new ArrayList<>())
                .listener((purpose, bundle) -> { told[0] = purpose; told[1] = bundle; }).build().show();
        Dialog viewer = ShadowDialog.getLatestDialog();
        viewer.findViewById(R.id.rlBack).performClick();

        assertFalse(viewer.isShowing());
        // The listener gets back purpose 7 and the very Bundle instance that was passed in.
        assertEquals(7, told[0]);
        assertSame(backpack, told[1]);
    }
}
