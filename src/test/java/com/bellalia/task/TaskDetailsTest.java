/*
 * Opens tasks on a TaskScreen and reads the text and visibility of the details views, comparing
 * them with each stored task and its status. Two tests build their own task through
 * taskWithReferenceImage, which does three things. It uploads a generated PNG through the app's
 * RestClient, creates a task in the server store with that URL first in ref_images, and returns
 * the new job id. Those tests follow the description's More link, lay out the window so the image
 * grid makes its children, and check the thumbnails and the image pager dialog.
 */
package com.bellalia.task;

import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.fragment.task.TaskDetailsFragment;
import com.bellalia.fragment.task.TaskDescriptionFragment;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.RestClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A task's details (type, time, customer, address, description, the actions and cards its
 * status and options give) and its reference images.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest {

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
    public void anAssignedPickupShowsItsDetailsAndItsFirstActions() {
        TaskActivity activity = screen.open("101");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();

        assertEquals("#101", screen.title());
        assertEquals("Pickup", text(details.getView(), R.id.tvTaskType));
        // The time is compared with the task's own getTimeOfTask output, lowercased, so the test
        // follows the app's formatting instead of fixing a string.
        assertEquals(activity.getCurrentTask().getTimeOfTask(activity).toLowerCase(), text(details.getView(), R.id.tvTaskTime));
        assertEquals("Maria Jansen", text(details.getView(), R.id.tvCustomerName));
        assertEquals("Damrak 1, Amsterdam", text(details.getView(), R.id.tvTaskAddress));
        assertEquals("Collect two parcels from the front desk", text(details.getView(), R.id.tvTaskDescription));
        assertEquals("Accept", text(details.getView(), R.id.btnPositive));
        assertEquals("Decline", text(details.getView(), R.id.btnNegative));
        // isShown also requires every parent to be visible, so this checks the decline button is
        // really on screen, not just set VISIBLE.
        assertTrue(in(details, R.id.btnNegative).isShown());
        // Assigned: no contact row and none of the notes, barcode, images or signature cards yet.
        for (int card : new int[]{R.id.llContact, R.id.cvAddNotes, R.id.cvAddBarCodes, R.id.cvAddImages, R.id.cvAddSignature, R.id.cvInvoice}) {
            assertEquals(View.GONE, in(details, card).getVisibility());
        }
    }

    @Test
    public void aCompletedTaskShowsItsNotesAndInvoiceButNoActions() {
        // Task 106 is opened as stored; the checks below expect no controls, a note count and an
        // invoice card.
        TaskDetailsFragment details = screen.open("106").getTaskDetailsFragment();

        assertEquals(View.GONE, in(details, R.id.llControls).getVisibility());
        assertEquals("(1 note added)", text(details.getView(), R.id.tvNotesTaken));
        assertEquals("View Notes", text(details.getView(), R.id.tvAddNotesText));
        assertTrue(in(details, R.id.cvInvoice).isShown());
        assertEquals(View.GONE, in(details, R.id.cvAddImages).getVisibility());
    }

    @Test
    public void referenceImagesOpenFromTheDescription() throws Exception {
        String jobId = taskWithReferenceImage();
        TaskActivity activity = screen.open(jobId);
        TaskDetailsFragment details = activity.getTaskDetailsFragment();
        // The count is the one reference image that the helper put into ref_images.
        assertEquals("1", text(details.getView(), R.id.tvImagesSent));

        // The More link opens the description fragment in the same activity, and that fragment
        // sets its own title.
        TaskScreen.tap(in(details, R.id.rlTaskDescriptionMore));
        TaskDescriptionFragment description = activity.getTaskDescriptionFragment();
        assertTrue(description.isVisible());
        assertEquals("Task Description", screen.title());
        TextView tvDescription = in(description, R.id.tvTaskDescription);
        assertEquals("Check the meter, see www.example.com/meter", tvDescription.getText().toString().trim());
        // Exactly one ClickableSpan over the whole text means the single web address became a
        // link.
        assertEquals(1, ((Spanned) tvDescription.getText()).getSpans(0, tvDescription.length(), ClickableSpan.class).length);
        GridView grid = in(description, R.id.myGridView);
        // The grid makes its children only after layout, so the whole window is laid out before
        // counting.
        TaskScreen.layout(activity.getWindow().getDecorView());
        assertEquals(1, grid.getChildCount());

        TaskScreen.tap(grid.getChildAt(0));
        // The first thumbnail opens the pager dialog, titled by position out of total.
        assertEquals("1 of 1", text(TaskScreen.dialog().getWindow().getDecorView(), R.id.tvTitle));
        // For reference images the delete control is GONE, unlike the pager in TaskImagesTest
        // where it is VISIBLE.
        assertEquals(View.GONE, TaskScreen.dialog().findViewById(R.id.rlDelete).getVisibility());
    }

    @Test
    public void aReusedThumbnailShowsItsOwnLoadAndNoOldErrorMark() throws Exception {
        // The second reference image is missing.png under the server's base URL, and the wait
        // below expects it to fail.
        TaskActivity activity = screen.open(taskWithReferenceImage(screen.server.getBaseUrl() + "missing.png"));
        TaskScreen.tap(in(activity.getTaskDetailsFragment(), R.id.rlTaskDescriptionMore));
        GridView grid = in(activity.getTaskDescriptionFragment(), R.id.myGridView);
        TaskScreen.layout(activity.getWindow().getDecorView());
        // Child 0 loads the uploaded image and child 1 the missing one; the names hold for the
        // views before they are swapped below.
        View loaded = grid.getChildAt(0), failed = grid.getChildAt(1);
        // The image loader hands its results over after a short delay, so the clock moves on too.
        TaskScreen.idleUntil("both thumbnails", () -> { TaskScreen.idle();
            return failed.findViewById(R.id.tvInformation).getVisibility() == View.VISIBLE
                    && loaded.findViewById(R.id.pbLoading).getVisibility() == View.GONE; });

        grid.getAdapter().getView(1, loaded, grid);   // the missing image is asked for again
        // Rebinding shows the spinner again at once, so a reused view starts a new load in its
        // loading state.
        assertEquals(View.VISIBLE, loaded.findViewById(R.id.pbLoading).getVisibility());
        // The view that showed the error is now bound to position 0, the image that loads.
        grid.getAdapter().getView(0, failed, grid);
        TaskScreen.idleUntil("the image", () -> { TaskScreen.idle();
            return failed.findViewById(R.id.pbLoading).getVisibility() == View.GONE; });
        // Once that load is done, the error mark from the view's earlier binding must be hidden.
        assertEquals(View.GONE, failed.findViewById(R.id.tvInformation).getVisibility());
    }

    /** A dispatcher's appointment for today with one uploaded reference image, then others; its job id. */
    private String taskWithReferenceImage(String... others) throws Exception {
        // A 40 by 30 PNG is written to the app's files dir so there are real bytes to upload.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meter.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload runs synchronously with execute() through the app's own API interface and
        // multipart builder, so the URL is known before the task is created.
        CommonResponse upload = RestClient.getApiInterface(RuntimeEnvironment.getApplication()).getImageUrl(new MultipartParams.Builder()
                .add("access_token", TaskScreen.TOKEN).addFile("ref_image", png).build().getMap()).execute().body();
        // The server's reply gives the stored image's address under image_url.
        String url = upload.toResponseModel(JsonObject.class).get("image_url").getAsString();

        List<String> images = new ArrayList<>(Arrays.asList(others));
        // The uploaded URL goes first, so grid position 0 is the image that loads and any others
        // follow.
        images.add(0, url);
        // The task is dated today, formatted with Locale.US, and its pickup and delivery times are
        // fixed on that day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Map<String, String> task = new HashMap<>();
        // The array holds key, value pairs in turn; ref_images is the JSON array of image URLs.
        String[] fields = {"access_token", TaskScreen.TOKEN, "has_pickup", "0", "has_delivery", "0", "layout_type", "1",
                "pickup_datetime", today + " 10:00:00", "delivery_datetime", today + " 11:00:00", "name", "Meter Room",
                "address", "Keizersgracht 1, Amsterdam", "latitude", "52.37", "longitude", "4.89",
                "description", "Check the meter, see www.example.com/meter", "ref_images", new Gson().toJson(images)};
        // The loop steps by two, putting fields[i] as key and fields[i + 1] as value. An odd
        // length would throw on the last key, so the array must stay even.
        for (int i = 0; i < fields.length; i += 2) task.put(fields[i], fields[i + 1]);
        // createTask's reply carries the new job id under data.job_id.
        return screen.server.getStore().call("createTask", task, Collections.emptyMap())
                .getAsJsonObject("data").get("job_id").getAsString();
    }
}
