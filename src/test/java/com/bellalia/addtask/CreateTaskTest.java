/*
 * Drives task creation end to end: each test starts an ApiServer, points the app at it through the
 * api.url system property, signs in to Home and builds AddTaskActivity from the intent a Home add
 * button started. Helpers find the pickup and delivery pages once their views exist, fill fields,
 * answer the date and time pickers, and feed gallery picks as content URIs backed by generated PNG
 * bytes. Results are checked on the page getters, in the dialogs and snackbar, and in the tasks
 * the server stored. The fields home, add and controller are set by open() or inside a test and
 * then read by the helpers, so open() must run before any helper that reads add.
 */
package com.bellalia.addtask;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.activities.addNewTask.AddTaskActivity;
import com.bellalia.activities.addNewTask.GetAddress;
import com.bellalia.fragment.addNewTask.AddDeliveryDetailsFragment;
import com.bellalia.fragment.addNewTask.AddPickupDetailsFragment;
import com.bellalia.model.Task;
import com.bellalia.server.ApiServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static com.bellalia.addtask.AppStart.answerDialog;
import static com.bellalia.addtask.AppStart.deliver;
import static com.bellalia.addtask.AppStart.dialogMessage;
import static com.bellalia.addtask.AppStart.resultOf;
import static com.bellalia.addtask.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a task from Home's add buttons: the pickup and delivery pages, the address picker,
 * reference images, saving for later or starting now, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {

    /**
     * New for each test; its base URL goes into api.url, and two tests lock its store object
     * around a screen turn.
     */
    private ApiServer server;
    /**
     * The default zone is JVM-wide, so the previous one is kept here and restored in tearDown;
     * otherwise later tests would run in the shifted zone.
     */
    private TimeZone zone;
    private HomeActivity home;
    private AddTaskActivity add;
    private ActivityController<AddTaskActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A new task is due 45 minutes from now: in a zone where it is midday, that is still today.
        zone = TimeZone.getDefault();
        // The offset puts local time between 12:00 and 12:59: at 15:20 UTC the offset is -3,
        // giving 12:20 locally. Offsets stay within -11..+12, which ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        server = new ApiServer();
        // start() returns the base URL; it is set before any activity is built.
        System.setProperty("api.url", server.start());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("api.url");
        TimeZone.setDefault(zone);
    }

    @Test
    public void fillsPickupAndDeliveryPages() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With the network country set to nl, the pickup page's country code field starts at +31.
        shadowOf(tm).setNetworkCountryIso("nl");
        open(R.id.action_both);
        AddPickupDetailsFragment pickup = page(AddPickupDetailsFragment.class);
        Spinner codes = view(pickup, R.id.spnCode);
        assertEquals("+31", text(pickup, R.id.et_country_code));
        // Every entry of the code spinner must be present, not only the one selected.
        for (int i = 0; i < codes.getCount(); i++) {
            assertNotNull(codes.getAdapter().getItem(i));
        }
        type(pickup, R.id.et_contact, "612345678");
        type(pickup, R.id.et_name, "Eva Smit");
        // The contact joins the country code and the number: "+31" + "612345678".
        assertEquals("+31612345678", pickup.getContact());

        Spinner templates = view(pickup, R.id.spnFilter);
        assertEquals("Parcel", templates.getAdapter().getItem(1));
        templates.setSelection(1);
        // setSelection posts the selection callback, so the looper must run before getTemplate
        // sees it.
        idle();
        assertEquals("Parcel", pickup.getTemplate());

        AddDeliveryDetailsFragment delivery = page(AddDeliveryDetailsFragment.class);
        Spinner deliveryCodes = view(delivery, R.id.spnCode);
        for (int i = 0; i < deliveryCodes.getCount(); i++) {
            assertNotNull(deliveryCodes.getAdapter().getItem(i));
        }
        ((ViewPager) add.findViewById(R.id.vpPickupDelivery)).setCurrentItem(1);
        // The delivery page's time field opens the date picker; pick() answers it and then the
        // time picker.
        view(delivery, R.id.et_pickup_date_time).performClick();
        // Tomorrow keeps the chosen 10:30 in the future whatever the current hour.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pick(tomorrow, 10, 30);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
        // The stored value is yyyy-MM-dd HH:mm:ss, while the field shows a 12-hour time ending in
        // AM.
        assertEquals(day + " 10:30:00", delivery.getDeliveryTime());
        assertTrue(text(delivery, R.id.et_pickup_date_time).endsWith("10:30 AM"));
    }

    @Test
    public void picksTheDeliveryAddress() {
        open(R.id.action_both);
        AddDeliveryDetailsFragment delivery = page(AddDeliveryDetailsFragment.class);
        view(delivery, R.id.et_address).performClick();
        // Taking the request removes it from the started list and keeps the exact intent needed to
        // return a result for it.
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        assertEquals("delivery", request.intent.getStringExtra("address_type"));
        // The picker is built from the request itself, so its address_type extra decides the title
        // checked next.
        GetAddress picker = Robolectric.buildActivity(GetAddress.class, request.intent).setup().get();
        assertEquals(add.getString(R.string.delivery_address), ((TextView) picker.findViewById(R.id.tvTitle)).getText().toString());
        ((EditText) picker.findViewById(R.id.etAddress)).setText("Keizersgracht 10, Amsterdam");
        ((EditText) picker.findViewById(R.id.etLatitude)).setText("52.37");
        ((EditText) picker.findViewById(R.id.etLongitude)).setText("4.88");
        // Saving sets the picker's result and finishes it; deliver() waits for that and hands the
        // result back under the original request.
        picker.findViewById(R.id.rlSave).performClick();
        deliver(add, request.intent, picker);
        assertEquals("Keizersgracht 10, Amsterdam", delivery.getAddress());
        assertEquals("52.37", delivery.getLatitude());
        assertEquals("4.88", delivery.getLongitude());
    }

    @Test
    public void addsAGalleryImageAndRemovesIt() throws Exception {
        // With the permission granted, the gallery option opens the picker straight away instead
        // of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(R.id.action_pickup);
        AddPickupDetailsFragment pickup = page(AddPickupDetailsFragment.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pickFromGallery(7).getAction());
        // The upload answers asynchronously, so the looper runs until exactly one URL is present.
        String url = (String) waitFor(() -> pickup.getImagesUrl().size() == 1 ? pickup.getImagesUrl().get(0) : null);
        // The URL begins with the server's base URL, so the image went to this test's server.
        assertTrue(url.startsWith(System.getProperty("api.url")));

        RecyclerView images = view(pickup, R.id.rvImages);
        // Rows exist only after layout, which happens on the looper; waitFor runs it until the
        // first holder appears.
        waitFor(() -> images.findViewHolderForAdapterPosition(0));
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlRemoveImages).performClick();
        idle();
        // Removing an image first asks for confirmation; true answers with the positive button.
        assertEquals(add.getString(R.string.delete_this_image_text), dialogMessage());
        answerDialog(true);
        // Both the page's URL list and the adapter must shrink to zero.
        assertEquals(0, pickup.getImagesUrl().size());
        assertEquals(0, images.getAdapter().getItemCount());
    }

    @Test
    public void keepsEachUploadWithItsImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(R.id.action_pickup);
        AddPickupDetailsFragment pickup = page(AddPickupDetailsFragment.class);

        // An image removed while it uploads leaves no URL behind.
        pickFromGallery(1);
        // The image is removed immediately after the pick, before its upload can answer.
        add.removeImage(0);
        // waitFor treats false as not yet, so this runs the looper until the page validates.
        waitFor(pickup::checkValidation);
        assertEquals(0, pickup.getImagesUrl().size());

        // Of two uploads at once, the first to answer does not let the task go before the other.
        pickFromGallery(2);
        pickFromGallery(3);
        // A hand-written loop instead of waitFor, so the check can run after every single
        // main-looper task.
        long end = System.currentTimeMillis() + 10000;
        while (uploaded(pickup) < 2 && System.currentTimeMillis() < end) {
            // When the looper is idle, the sleep gives background threads time to post their
            // answers.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // With one of two uploads done, the page must still refuse to validate.
            if (uploaded(pickup) == 1) assertFalse(pickup.checkValidation());
        }
        assertEquals(2, uploaded(pickup));
        assertTrue(pickup.checkValidation());

        // A turn of the screen while an image uploads drops that image; the next one keeps to its own URL.
        synchronized (server.getStore()) {
            pickFromGallery(4);
            // recreate() destroys the activity and builds a new one, so add must point at the new
            // instance; the store stays locked until the turn is done.
            add = controller.recreate().get();
        }
        // The page after the turn is a new fragment; page() waits for the one whose view exists.
        AddPickupDetailsFragment turned = page(AddPickupDetailsFragment.class);
        // The two earlier URLs survive the turn, and the image picked during it is not added.
        assertEquals(2, turned.getImagesUrl().size());
        pickFromGallery(5);
        waitFor(turned::checkValidation);
        // uploaded() counts only non-null entries, so equal counts mean no slot is still waiting.
        assertEquals(3, uploaded(turned));
        assertEquals(3, turned.getImagesUrl().size());
    }

    @Test
    public void turnsBeforeTheTemplatesCome() {
        home = AppStart.signedInHome();
        // Home's add button appears only once Home has loaded, so waitFor retries the lookup until
        // it is found.
        waitFor(() -> (View) home.findViewById(R.id.action_both)).performClick();
        // peek leaves the request in Home's started list.
        Intent intent = shadowOf(home).peekNextStartedActivityForResult().intent;
        Spinner left;
        synchronized (server.getStore()) {
            // open() is avoided here because it waits for the template spinner to fill, which this
            // test keeps from happening before the turn.
            controller = Robolectric.buildActivity(AddTaskActivity.class, intent).setup();
            add = controller.get();
            // The template spinner of the page from before the turn, checked after the lock is
            // released.
            left = view(page(AddPickupDetailsFragment.class), R.id.spnFilter);
            add = controller.recreate().get();
            // The page built after the turn has no templates yet.
            assertNull(((Spinner) view(page(AddDeliveryDetailsFragment.class), R.id.spnFilter)).getAdapter());
        }
        // The answer comes to the pages that were left.
        waitFor(() -> left.getAdapter() != null);
    }

    @Test
    public void savesForLaterAndHomeListsTheTask() {
        // The delivery add button; the stored job_type is checked below.
        open(R.id.action_delivery);
        AddPickupDetailsFragment page = page(AddPickupDetailsFragment.class);
        type(page, R.id.et_name, "Later Customer");
        ((EditText) add.findViewById(R.id.et_task_description)).setText("Leave at the door");
        // Saving asks whether to keep the task for later; the positive answer is taken next.
        add.findViewById(R.id.rlSave).performClick();
        idle();
        assertEquals(add.getString(R.string.create_task_confirmation), dialogMessage());
        answerDialog(true);
        // Taking Home's request for AddTaskActivity lets deliver() return the result under it.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        deliver(home, started, add);

        JsonObject task = created("Later Customer");
        assertEquals("1", task.get("job_type").getAsString());
        assertEquals("Leave at the door", task.get("job_description").getAsString());
        // The new task must appear among the customer names that listedNames() binds from Home's
        // adapter.
        waitFor(() -> listedNames().contains("Later Customer"));
    }

    @Test
    public void startsNowAndOpensTheTask() {
        open(R.id.action_pickup);
        type(page(AddPickupDetailsFragment.class), R.id.et_name, "Now Customer");
        add.findViewById(R.id.rlSave).performClick();
        idle();
        // The negative answer of the same confirmation starts the task now.
        answerDialog(false);
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        deliver(home, started, add);

        JsonObject task = created("Now Customer");
        assertEquals("1", task.get("job_status").getAsString());
        // Home opens the task only after handling the result, so this waits for the next started
        // activity.
        ShadowActivity.IntentForResult opened = waitFor(() -> shadowOf(home).getNextStartedActivityForResult());
        assertEquals(TaskActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Home starts the task screen with request code 507.
        assertEquals(507, opened.requestCode);
        Task shown = opened.intent.getParcelableExtra(Task.class.getName());
        // The Task passed to the task screen carries the job_id the server stored.
        assertEquals(task.get("job_id").getAsString(), shown.getJob_id());
    }

    @Test
    public void backAsksBeforeLeaving() {
        open(R.id.action_both);
        // The system back and the rlBack button lead to the same confirmation.
        add.onBackPressed();
        idle();
        assertEquals(add.getString(R.string.are_you_sure_text), dialogMessage());
        answerDialog(false);
        // The negative answer keeps the screen open.
        assertFalse(add.isFinishing());
        add.findViewById(R.id.rlBack).performClick();
        idle();
        answerDialog(true);
        assertTrue(add.isFinishing());
    }

    @Test
    public void fieldChecksShowTheirMessages() {
        open(R.id.action_both);
        AddPickupDetailsFragment pickup = page(AddPickupDetailsFragment.class);
        AddDeliveryDetailsFragment delivery = page(AddDeliveryDetailsFragment.class);
        ViewPager pager = add.findViewById(R.id.vpPickupDelivery);

        // A number that is not a phone number.
        type(pickup, R.id.et_contact, "12345");
        // The error is read from the field itself once the click has been handled.
        save();
        assertEquals(add.getString(R.string.invalid_phone_number), ((EditText) view(pickup, R.id.et_contact)).getError().toString());

        // A valid number does not let a bad email through, nor a missing delivery address.
        type(delivery, R.id.et_contact, "2015550123");
        // Both contacts now valid, so the next error can only come from the email.
        type(pickup, R.id.et_contact, "2015550123");
        type(pickup, R.id.et_email, "eva@");
        save();
        assertEquals(add.getString(R.string.invalid_email), ((EditText) view(pickup, R.id.et_email)).getError().toString());
        // A valid email lets the next save reach the delivery address check.
        type(pickup, R.id.et_email, "eva@example.com");

        // The delivery needs an address; OK on the message opens the address picker.
        save();
        // The missing address moves the pager to the delivery page, index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(add.getString(R.string.select_delivery_address), dialogMessage());
        // The positive button of that message opens the address picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertEquals(GetAddress.class.getName(), shadowOf(add).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The pickup must come before the delivery.
        type(delivery, R.id.et_address, "Damrak 5, Amsterdam");
        // Back to the pickup page to give it a time.
        pager.setCurrentItem(0);
        view(pickup, R.id.et_pickup_date_time).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Pickup tomorrow at 09:00.
        pick(tomorrow, 9, 0);
        // The picker opens again on the time picked, 09:00.
        view(pickup, R.id.et_pickup_date_time).performClick();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Reopening the field shows the picker at the time already picked.
        assertEquals(9, shadowOf(time).getHourOfDay());
        assertEquals(0, shadowOf(time).getMinute());
        // Dismissing without confirming leaves 09:00 in place.
        time.dismiss();
        save();
        // The delivery still holds its initial time, which setUp keeps on today, so it falls
        // before tomorrow's 09:00 pickup and the snackbar reports it.
        assertEquals(add.getString(R.string.delivery_time_error), AppStart.snackbarText(add));
        // The error also moves the pager to the delivery page.
        assertEquals(1, pager.getCurrentItem());

        // With the delivery after the pickup, the task is ready to save.
        view(delivery, R.id.et_pickup_date_time).performClick();
        // 11:00 tomorrow is after the 09:00 pickup.
        pick(tomorrow, 11, 0);
        save();
        assertEquals(add.getString(R.string.create_task_confirmation), dialogMessage());
    }

    /*
     * Helpers
     */

    private void open(int addButton) {
        // Each open() signs in again and replaces home.
        home = AppStart.signedInHome();
        waitFor(() -> (View) home.findViewById(addButton)).performClick();
        // peek keeps the request queued so a test can later take it with
        // getNextStartedActivityForResult and return the result to Home.
        Intent intent = shadowOf(home).peekNextStartedActivityForResult().intent;
        // The controller is kept so a test can recreate the activity.
        controller = Robolectric.buildActivity(AddTaskActivity.class, intent).setup();
        add = controller.get();
        AddPickupDetailsFragment pickup = page(AddPickupDetailsFragment.class);
        // The template spinner getting an adapter is taken as the sign that the pages have loaded.
        waitFor(() -> ((Spinner) view(pickup, R.id.spnFilter)).getAdapter() != null);
    }

    private <F extends Fragment> F page(Class<F> type) {
        return waitFor(() -> {
            for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
                // A fragment without a view is skipped, so view() can always search the returned
                // page.
                if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V view(Fragment page, int id) {
        // The cast is unchecked; a wrong type fails with ClassCastException where the result is
        // used.
        return (V) page.getView().findViewById(id);
    }

    private static String text(Fragment page, int id) {
        // Fails with ClassCastException if the view is not a TextView.
        return ((TextView) view(page, id)).getText().toString();
    }

    /**
     * setText also runs the field's text watchers.
     */
    private static void type(Fragment page, int id, String text) {
        ((EditText) view(page, id)).setText(text);
    }

    private void save() {
        add.findViewById(R.id.rlSave).performClick();
        // Runs the looper so dialogs, errors or pager moves caused by the click are in place.
        idle();
    }

    /**
     * Answers the date picker and then the time picker that follows it.
     */
    private static void pick(Calendar date, int hour, int minute) {
        // Runs the looper so the date picker opened by the click is showing.
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as updateDate expects.
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the page handle the chosen time before the caller reads it.
        idle();
    }

    /**
     * Picks picture n in the gallery for the page on screen; its upload starts at once.
     */
    private Intent pickFromGallery(int n) throws Exception {
        // The add-images button shows a chooser; the click at position 1 takes the gallery option.
        add.findViewById(R.id.linearAddImages).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
        // A different URI per n, so each pick gets its own registered stream.
        Uri picked = Uri.parse("content://media/external/images/media/" + n);
        // A new ByteArrayInputStream for each registration, since a stream can be read only once.
        shadowOf(add.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        // The result goes back under the request the page started, so it reaches that page.
        shadowOf(add).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        return request;
    }

    private static long uploaded(AddPickupDetailsFragment page) {
        // Entries still null are uploads that have not answered, so only non-null URLs are
        // counted.
        return page.getImagesUrl().stream().filter(url -> url != null).count();
    }

    private JsonObject created(String name) {
        return waitFor(() -> {
            for (JsonObject task : server.getStore().getTasks()) {
                // Tasks are matched by customer_username; waitFor retries until the server has
                // stored one.
                if (name.equals(task.get("customer_username").getAsString())) return task;
            }
            return null;
        });
    }

    /**
     * The customer names of the rows in Home's task list.
     */
    private List<String> listedNames() {
        // Rows are created and bound by hand, so names can be read even when the list has not laid
        // them out.
        RecyclerView list = home.findViewById(R.id.rvTasks);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // With no adapter yet the list is empty, and waitFor tries again.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.tvCustomerName)).getText().toString());
        }
        return names;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 40x30 PNG, so code that reads the picked image gets data in a known format.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void idle() {
        // Runs only tasks already due; unlike waitFor it does not move the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
