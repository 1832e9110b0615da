/*
 * Runs the screen for a single task. Seven fragments share one container and are switched by
 * hiding all but one, while the activity owns the current Task and routes results back to them. A
 * status change goes from a confirmation dialog, and sometimes a reason dialog, through a location
 * freshness check into changeTaskStatus. That method either applies the change offline through
 * Realm and pending actions or calls the server, after which updateTask records history, may
 * request an invoice and may leave the screen. Opening a linked pickup or delivery replaces
 * currentTask, queues a copy of the old task and rebuilds every fragment through render and init.
 * Leaving from the details fragment returns all tasks shown here and a reload flag to the caller.
 */
package com.bellalia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bellalia.activities.SubTaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Config;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.customview.CustomFieldImageView;
import com.bellalia.customview.CustomFieldTextView;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.dialog.ConfirmationDialog;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.dialog.TaskNotificationDialog;
import com.bellalia.fragment.task.AddBarCodesFragment;
import com.bellalia.fragment.task.AddNotesFragment;
import com.bellalia.fragment.task.AddSignatureFragment;
import com.bellalia.fragment.task.ShowInvoiceFragment;
import com.bellalia.fragment.task.TaskDescriptionFragment;
import com.bellalia.fragment.task.TaskDetailsFragment;
import com.bellalia.fragment.task.TaskNavigationFragment;
import com.bellalia.location.LocationUtils;
import com.bellalia.metering.PathUploadReceiver;
import com.bellalia.model.AppNotification;
import com.bellalia.model.CustomField;
import com.bellalia.model.Extras;
import com.bellalia.model.FileData;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.model.UniversalPojo;
import com.bellalia.model.offlinedatabase.RealmTask;
import com.bellalia.plugin.FileWriterTask;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.NetworkUtils;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends FragmentActivity implements View.OnClickListener, TaskNotificationDialog.Listener {

    /**
     * Bundle keys for barcodeRequestCode and customFieldImageViewPosition; init reads them back
     * with -1 as the default when a key is missing.
     */
    private static final String BARCODE_REQUEST_CODE = "barcode_request_code";
    private static final String CUSTOM_FIELD_IMAGE_VIEW_POSITION = "custom_field_image_view_position";

    /**
     * One instance of each screen. init creates or recovers them and render replaces all of them,
     * so these fields are only usable after init has run.
     */
    private AddBarCodesFragment addBarCodesFragment;
    private AddNotesFragment addNotesFragment;
    private AddSignatureFragment addSignatureFragment;
    private TaskDescriptionFragment taskDescriptionFragment;
    private ShowInvoiceFragment showInvoiceFragment;
    private TaskNavigationFragment taskNavigationFragment;

    /**
     * Returns whatever instance the field holds at the moment. render swaps in new fragments, so a
     * reference kept across a render points to a removed fragment.
     */
    public TaskDetailsFragment getTaskDetailsFragment() {
        return taskDetailsFragment;
    }

    private TaskDetailsFragment taskDetailsFragment;

    /**
     * Captured in init; every transaction in showFragment and render goes through it.
     */
    private FragmentManager manager;

    private TextView tvTitle;
    private TextView tvAddNewBarcode;
    /**
     * iBack is the back control registered for clicks in init; iContainer is the FrameLayout that
     * holds all seven fragments at once.
     */
    private final int iBack = R.id.rlBack;
    private final int iContainer = R.id.flContainer;

    /**
     * The task every fragment shows. getTaskById, askUserToGoToPickup and getTaskFromServer
     * replace it as a whole before calling render.
     */
    private Task currentTask;
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Returns the live object, so a caller's changes to it show up in what this activity later
     * saves, caches and sends.
     */
    public Task getCurrentTask() {
        return currentTask;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before init, which looks up its views.
        setContentView(R.layout.activity_task);
        init(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelableArrayList("queued_tasks", queuedTasks);
        outState.putParcelableArrayList("completed_tasks", completedTasks);
        outState.putString(INVOICE_HTML,invoiceHtml);
        outState.putInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, customFieldImageViewPosition);
        outState.putInt(BARCODE_REQUEST_CODE, barcodeRequestCode);

        Constants.TaskScreen fragmentName = null;
        if (currentFragment instanceof TaskDetailsFragment)
            fragmentName = Constants.TaskScreen.TASK_DETAILS;
        else if (currentFragment instanceof AddNotesFragment)
            fragmentName = Constants.TaskScreen.ADD_NOTES;
        else if (currentFragment instanceof AddBarCodesFragment)
            fragmentName = Constants.TaskScreen.ADD_BARCODE;
        else if (currentFragment instanceof AddSignatureFragment)
            fragmentName = Constants.TaskScreen.ADD_SIGNATURE;
        else if (currentFragment instanceof TaskDescriptionFragment)
            fragmentName = Constants.TaskScreen.TASK_DESCRIPTION;
        else if (currentFragment instanceof ShowInvoiceFragment)
            fragmentName = Constants.TaskScreen.SHOW_INVOICE;

        outState.putSerializable("current_fragment", fragmentName);

        super.onSaveInstanceState(outState);
    }


    // Main View
    private ImageView imgRelatedTask;
    private LinearLayout llViewRelatedTask;
    private TextView tvViewRelatedTask;
    // tasks opened before the current one, to be returned to the tasks list
    private ArrayList<Task> queuedTasks = new ArrayList<>();
    /**
     * Tasks handed back to the caller on exit. performBackAction appends every queued task and
     * then the current one, and init restores the list after recreation.
     */
    private ArrayList<Task> completedTasks = new ArrayList<>();
    /**
     * Index into the task's custom field list of the field that last asked for an image or a
     * barcode. setCustomFieldPosition sets it, and getCustomFieldImageView and
     * getCustomFieldBarcode read it when results arrive.
     */
    private int customFieldImageViewPosition = 0;
    /**
     * Chooses where a scan result goes in onActivityResult: 523 adds a code to the barcodes
     * fragment, 524 updates a note there and 525 feeds the custom field's barcode view.
     */
    private int barcodeRequestCode = 0;
    /**
     * Kept across recreation under INVOICE_HTML; within this class it is only saved and restored.
     */
    public String invoiceHtml="";

    /**
     * Binds the header views and then takes one of two paths. A null bundle, which is also what
     * render passes, builds fresh fragments, adds them in one transaction and starts on the
     * details screen. A saved bundle restores the task, both lists and both counters, and re-binds
     * the fragments the manager has already re-attached. Either way the method ends by setting the
     * title from the task and showing the chosen fragment without animation, or by finishing when
     * there is no task.
     */
    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvAddNewBarcode = (TextView) findViewById(R.id.tvAddNewBarcode);
        llViewRelatedTask = (LinearLayout) findViewById(R.id.llViewRelatedTask);
        tvViewRelatedTask = (TextView) findViewById(R.id.tvViewRelatedTask);
        imgRelatedTask = (ImageView) findViewById(R.id.imgRelatedTask);

        Font.bind(this, 0, tvTitle, tvAddNewBarcode, tvViewRelatedTask);
        Utils.setOnClickListener(this, findViewById(iBack), tvAddNewBarcode, llViewRelatedTask);

        manager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            taskDetailsFragment = new TaskDetailsFragment();
            addNotesFragment = new AddNotesFragment();
            addBarCodesFragment = new AddBarCodesFragment();
            addSignatureFragment = new AddSignatureFragment();
            taskDescriptionFragment = new TaskDescriptionFragment();
            showInvoiceFragment = new ShowInvoiceFragment();
            taskNavigationFragment = new TaskNavigationFragment();

            // Any exception while reading the extras, such as a launch intent with no extras, ends
            // the screen before any fragment is added.
            try {
                // Skipped when render re-enters init, so the task that getTaskById or
                // askUserToGoToPickup switched to is kept instead of the one from the launch
                // intent.
                if (currentTask == null)
                    currentTask = getIntent().getExtras().getParcelable(Task.class.getName());

                // This only ever raises the flag. When render re-enters init, a true value set
                // earlier stays true.
                if (getIntent().getExtras().getBoolean("reload_tasks_list", false)) {
                    reloadTasksList = true;
                }

            } catch (Exception exception) {
                finish();
                return;
            }
            // All seven fragments go into the same container in one commit, and showFragment then
            // hides all but one. commitAllowingStateLoss lets this run even when render calls init
            // after the state has been saved.
            manager.beginTransaction()
                    .add(iContainer, taskDetailsFragment)
                    .add(iContainer, addNotesFragment)
                    .add(iContainer, addBarCodesFragment)
                    .add(iContainer, addSignatureFragment)
                    .add(iContainer, taskDescriptionFragment)
                    .add(iContainer, showInvoiceFragment)
                    .add(iContainer, taskNavigationFragment)
                    .commitAllowingStateLoss();

            currentFragment = taskDetailsFragment;
        } else {
            currentTask = savedInstanceState.getParcelable(Task.class.getName());

            // The lists are refilled in place rather than replaced, so the field objects stay the
            // same.
            ArrayList<Task> qList = savedInstanceState.getParcelableArrayList("queued_tasks");
            queuedTasks.clear();
            queuedTasks.addAll(qList);

            ArrayList<Task> cList = savedInstanceState.getParcelableArrayList("completed_tasks");
            completedTasks.clear();
            completedTasks.addAll(cList);
            // The -1 defaults apply only when a key is absent; onSaveInstanceState always writes
            // both keys.
            customFieldImageViewPosition = savedInstanceState.getInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, -1);
            barcodeRequestCode = savedInstanceState.getInt(BARCODE_REQUEST_CODE, -1);
            invoiceHtml = savedInstanceState.getString(INVOICE_HTML,"");

            Log.e("Completed", "" + completedTasks.toString());
            Log.e("Queued", "" + queuedTasks.toString());

            // The fragment manager re-adds saved fragments by itself, so they are matched back to
            // the fields by type. Creating new ones here would stack a second set in the
            // container.
            List<Fragment> fragments = manager.getFragments();

            for (Fragment fragment : fragments) {
                if (fragment instanceof TaskDetailsFragment)
                    taskDetailsFragment = (TaskDetailsFragment) fragment;

                else if (fragment instanceof AddNotesFragment)
                    addNotesFragment = (AddNotesFragment) fragment;

                else if (fragment instanceof AddBarCodesFragment)
                    addBarCodesFragment = (AddBarCodesFragment) fragment;

                else if (fragment instanceof AddSignatureFragment)
                    addSignatureFragment = (AddSignatureFragment) fragment;

                else if (fragment instanceof TaskDescriptionFragment)
                    taskDescriptionFragment = (TaskDescriptionFragment) fragment;

                else if (fragment instanceof ShowInvoiceFragment)
                    showInvoiceFragment = (ShowInvoiceFragment) fragment;

                else if (fragment instanceof TaskNavigationFragment)
                    taskNavigationFragment = (TaskNavigationFragment) fragment;
            }

            // A null value means no mapped fragment was visible when the state was saved, and the
            // details fragment is shown.
            Constants.TaskScreen name = (Constants.TaskScreen) savedInstanceState.getSerializable("current_fragment");

            if(name==null) {
                currentFragment = taskDetailsFragment;
            }
            else {
                switch (name) {
                    case ADD_NOTES:
                        currentFragment = addNotesFragment;
                        break;
                    case ADD_BARCODE:
                        currentFragment = addBarCodesFragment;
                        break;
                    case ADD_SIGNATURE:
                        currentFragment = addSignatureFragment;
                        break;
                    case TASK_DETAILS:
                        currentFragment = taskDetailsFragment;
                        break;
                    case TASK_DESCRIPTION:
                        currentFragment = taskDescriptionFragment;
                        break;
                    case SHOW_INVOICE:
                        currentFragment = showInvoiceFragment;
                }
            }

        }

        // A second chance to get a task from the launch intent when the restored bundle held none.
        if (currentTask == null)
            currentTask = getIntent().getExtras().getParcelable(Task.class.getName());

        Log.e(TAG, "CURRENT TASK: " + currentTask);

        // finish does not return early, so the method simply ends without setting a title or
        // showing a fragment.
        if (currentTask == null)
            finish();
        else {
            // Passing null makes setSubTitle build the title from the task's job id.
            setSubTitle(null);
            showFragment(currentFragment, false);
        }
    }

    /**
     * The fragment most recently passed to showFragment. onSaveInstanceState, performBackAction
     * and logBackPressEvents all choose their behaviour from its type.
     */
    private Fragment currentFragment;

    public void showFragment(Fragment fragment) {
        // The animated form, used for navigation inside the screen.
        showFragment(fragment, true);
    }

    public void showFragment(Fragment fragment, boolean isAnimate) {
        // The details fragment slides in from the left and every other fragment slides in from the
        // right. Passing false skips the animation, as init does for the first screen.
        FragmentTransaction transaction = manager.beginTransaction();

        if (isAnimate) {
            if (fragment instanceof TaskDetailsFragment)
                transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out);
            else
                transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out);
        }

        // All seven fragments stay added for the life of the screen and only their visibility
        // changes. Switching screens therefore keeps each fragment's state. Every field hidden
        // here must be non-null, so showFragment must only run after init has set them.
        transaction.hide(addNotesFragment)
                .hide(addBarCodesFragment)
                .hide(addSignatureFragment)
                .hide(taskDescriptionFragment)
                .hide(taskDetailsFragment)
                .hide(showInvoiceFragment)
                .hide(taskNavigationFragment)
                .show(fragment).commitAllowingStateLoss();

        // Set only after the commit is requested, so currentFragment names the screen that will
        // become visible.
        currentFragment = fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(TAG, "onActivityResult");

        if (resultCode == RESULT_OK) {

            CustomFieldImageView cFIV;


            switch (requestCode) {
                case 514:
                    // Uses no data from the intent; the fragment's compressAndSaveImageBitmap
                    // handles the image by itself, and a camera event is logged.
                    taskDetailsFragment.compressAndSaveImageBitmap();
                    AppManager.getInstance().logFirebaseEvent("task_detail_add_image_camera");
                    break;
                case 515:
                    try {
                        // The picked content uri is copied through the fragment's imageUtils
                        // before compression. An IOException skips the remaining steps and shows a
                        // snackbar.
                        taskDetailsFragment.imageUtils.copyFileFromUri(data.getData());
                        taskDetailsFragment.compressAndSaveImageBitmap();
                        AppManager.getInstance().logFirebaseEvent("task_detail_add_image_gallery");
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        Utils.snackBar(TaskActivity.this, "Problem in fetching image...",
                                findViewById(R.id.rlParent), 0);
                    }
                    break;
                case 512:


                    // A null view means the list is empty or the field at the saved position has
                    // no image view, and the result is then ignored.
                    cFIV = getCustomFieldImageView();
                    if (cFIV != null)
                        cFIV.compressAndSaveImageBitmap();
                    break;

                case 513:
                    cFIV = getCustomFieldImageView();

                    if (cFIV != null) {
                        try {
                            cFIV.imageUtils.copyFileFromUri(data.getData());
                            cFIV.compressAndSaveImageBitmap();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.snackBar(TaskActivity.this, "Could not read from source, please try again later", findViewById(R.id.rlParent), 0);
                        }
                    }

                    break;

                case 517:

                    // Fields are matched by label, and only the first match is replaced. The
                    // existing field's listener moves onto the received copy before reflect is
                    // called. If that step throws, the exception is printed and the old field
                    // stays in the list, because set is never reached.
                    CustomField customFieldReceived = data.getParcelableExtra(CustomField.class.getName());
                    Log.e(TAG, "CustomField Received: " + customFieldReceived.toString());

                    ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();

                    for (int position = 0; position < customFieldArrayList.size(); position++) {
                        CustomField existingCustomField = customFieldArrayList.get(position);

                        if (existingCustomField.getLabel().equals(customFieldReceived.getLabel())) {
                            try {
                                customFieldReceived.setListener(existingCustomField.getListener());
                                customFieldReceived.getListener().reflect(customFieldReceived);

                                customFieldArrayList.set(position, customFieldReceived);
                                Log.e(TAG, "CustomField Changed");
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;

                case 521:

                    // The same replacement as the 517 branch, matched by label and keeping the
                    // existing listener. Here an exception from reflect is not caught.
                    CustomField extraFieldReceived = data.getParcelableExtra(CustomField.class.getName());
                    Log.e(TAG, "CustomField Received: " + extraFieldReceived.toString());

                    ArrayList<CustomField> extraFieldArrayList = currentTask.getFields().getCustom_field();

                    for (int position = 0; position < extraFieldArrayList.size(); position++) {
                        CustomField existingCustomField = extraFieldArrayList.get(position);

                        if (existingCustomField.getLabel().equals(extraFieldReceived.getLabel())) {
                            extraFieldReceived.setListener(existingCustomField.getListener());
                            extraFieldReceived.getListener().reflect(extraFieldReceived);

                            extraFieldArrayList.set(position, extraFieldReceived);
                            Log.e(TAG, "CustomField Changed");
                            break;
                        }
                    }
                    break;

                case IntentIntegrator.REQUEST_CODE:
                    // parseActivityResult gives null for a request code the scanner does not own,
                    // and that case goes to the superclass. A result with null contents changes
                    // nothing.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        if (scanResult.getContents() != null) {
                            // barcodeRequestCode was set before the scan began and survives
                            // recreation, so it still names the target here. Any other value drops
                            // the scanned text.
                            switch (barcodeRequestCode) {

                                case 523:

                                    addBarCodesFragment.addCode(scanResult.getContents());
                                    break;

                                case 524:
                                    try {
                                        addBarCodesFragment.updateNote(scanResult.getContents());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 525:

                                    // Uses the same saved position as the image views, so
                                    // setCustomFieldPosition must point at the barcode field
                                    // before the scan.
                                    CustomFieldTextView mCustomFieldTextView = getCustomFieldBarcode();
                                    if (mCustomFieldTextView != null)
                                        mCustomFieldTextView.addBarcode(scanResult.getContents());

                                    break;
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the view of the field at customFieldImageViewPosition only when that view is a
     * CustomFieldImageView. A null or empty list, or a view of another type, gives null. The
     * position must index an existing field, because get throws when it is out of range.
     */
    private CustomFieldImageView getCustomFieldImageView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
        CustomFieldImageView cFIV = null;

        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            CustomField customField = customFieldArrayList.get(customFieldImageViewPosition);

            if (customField.getView() instanceof CustomFieldImageView)
                cFIV = (CustomFieldImageView) customField.getView();
        }

        return cFIV;
    }


    /**
     * The same lookup with the same saved position as getCustomFieldImageView, but for a
     * CustomFieldTextView, which is the view that takes barcodes for a custom field.
     */
    private CustomFieldTextView getCustomFieldBarcode() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
        CustomFieldTextView mCustomFieldTextView = null;

        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            CustomField customField = customFieldArrayList.get(customFieldImageViewPosition);

            if (customField.getView() instanceof CustomFieldTextView)
                mCustomFieldTextView = (CustomFieldTextView) customField.getView();
        }

        return mCustomFieldTextView;
    }


    public AddSignatureFragment getAddSignatureFragment() {
        return addSignatureFragment;
    }

    public AddNotesFragment getAddNotesFragment() {
        return addNotesFragment;
    }

    public AddBarCodesFragment getAddBarCodesFragment() {
        return addBarCodesFragment;
    }

    public TaskDescriptionFragment getTaskDescriptionFragment() {
        return taskDescriptionFragment;
    }

    public ShowInvoiceFragment getShowInvoiceFragment()
    {
        return showInvoiceFragment;
    }

    public TaskNavigationFragment getTaskNavigationFragment() {
        return taskNavigationFragment;
    }



    /**
     * This method sets the sub-title as displayed on top of the current screen
     *
     * @param subTitleResourceId - should be the resource id of the string item as per the current context of the app
     */
    public void setSubTitle(int subTitleResourceId) {
        // Resolves the string resource and delegates, so the title and barcode-button rules of the
        // String form apply here too.
        setSubTitle(getString(subTitleResourceId));
    }

    /**
     * This method sets the sub-title as displayed on top of the current screen. In this case,
     * the location of the current screen is obtained through the current task being displayed
     *
     * @param subTitle - This is a dynamic sub-title that depends on current task.
     * if you pass null, then it means it wants sub-title to be set based on current task.
     */
    public void setSubTitle(String subTitle) {

        // Both header extras are hidden on every call and only shown again by the branches below,
        // so changing screens never leaves the barcode button or the related task link behind.
        tvAddNewBarcode.setVisibility(View.GONE);

        llViewRelatedTask.setVisibility(View.GONE);


        if (subTitle == null) {

            // With no job id the title text is left as it was.
            if (currentTask.getJob_id() != null) {
                // A char plus a String is string concatenation, so job id 42 gives the title #42.
                String taskTitle = '#' + currentTask.getJob_id();
                tvTitle.setText(taskTitle);

                // The link appears when the task has a linked delivery or pickup. Text and icon
                // favour the delivery: a task with both shows the delivery wording, and one with
                // only a pickup shows the pickup wording.
                llViewRelatedTask.setVisibility(
                        currentTask.hasDelivery() || currentTask.hasPickup() ? View.VISIBLE : View.GONE);

                tvViewRelatedTask.setText(currentTask.hasDelivery() ?
                        getString(R.string.go_to_delivery_text) : getString(R.string.go_to_pickup_text));

                imgRelatedTask.setBackgroundResource(currentTask.hasDelivery() ? R.drawable.ic_icon_go_delivery : R.drawable.ic_icon_go_pickup);
            }
        } else {
            tvTitle.setText(subTitle);

            // Compared ignoring case, so the add button shows only when the title equals the
            // barcode string.
            if (subTitle.equalsIgnoreCase(getString(R.string.barcode))) {
                tvAddNewBarcode.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * @param requestCode  - request code of the permission dialog
     * @param permissions  - permission which was asked
     * @param grantResults - whether permission was granted or not
     *
     * This method is called when any permission related dialog gets closed. The result is passed on to the
     * selected custom field image view, or else to the task details fragment.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; a denial or an empty array does nothing. The
        // custom field image view gets the result whenever the field at the saved position has
        // one, so that position decides who receives it.
        Log.e(TAG, "onRequestPermissionsResult");
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            CustomFieldImageView cFIV = getCustomFieldImageView();

            if (cFIV != null)
                cFIV.onRequestPermissionsResult(requestCode, permissions, grantResults);
            else
                getTaskDetailsFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * From the details screen it ends the activity and hands back a result; from any other screen
     * it only returns to details. The result list is completedTasks, then every queued task, then
     * the current task. After opening a pickup from a delivery, for example, it holds the delivery
     * copy followed by the pickup. reloadTasksList goes along with them.
     */
    public void performBackAction() {

        Utils.hideSoftKeyboard(this);

        if (currentFragment instanceof TaskDetailsFragment) {

            completedTasks.addAll(queuedTasks);
            completedTasks.add(currentTask);

            Bundle extras = new Bundle();
            extras.putParcelableArrayList(Task.class.getName(), completedTasks);
            extras.putBoolean("reload_tasks_list", reloadTasksList);

            Intent data = new Intent();
            data.putExtras(extras);
            setResult(RESULT_OK,data);

            Transition.exit(this);
        } else {
            Log.e(TAG, "Showing Tasks Details Fragment");
            showFragment(getTaskDetailsFragment());
        }
    }

    @Override
    public void onBackPressed() {
        // Logged before acting, so the event still names the screen being left; performBackAction
        // may change currentFragment.
        logBackPressEvents(true);
        performBackAction();
    }

    /**
     * Picks an analytics event from the visible fragment and from whether the hardware back key
     * was used. Only the barcodes, details and signature screens have names, so any other screen
     * logs an empty event name.
     */
    public void logBackPressEvents(boolean isHardwareBack) {

        String event = "";

        if (currentFragment instanceof AddBarCodesFragment) {

            if (isHardwareBack) {

                event = "task_barcode_view_android_back";

            } else {

                event = "task_barcode_view_back";

            }

        } else if (currentFragment instanceof TaskDetailsFragment) {

            if (isHardwareBack) {

                event = "task_detail_view_android_back";

            } else {

                event = "task_detail_view_ui_back";

            }

        } else if (currentFragment instanceof AddSignatureFragment) {

            if (isHardwareBack) {

                event = "android_back_from_signature";

            } else {

                event = "signature_back";

            }

        }

        AppManager.getInstance().logFirebaseEvent(event);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                logBackPressEvents(false);
                performBackAction();
                break;
            case R.id.tvAddNewBarcode:
                // Set before the popup, so a later scan or manual entry goes to the barcodes
                // fragment's add path.
                setBarcodeRequestCode(523);
                scanBarcodePopup(getString(R.string.add_barcode));
                break;
            case R.id.llViewRelatedTask:
                // A pickup-type task opens its delivery, and any other type opens its pickup id.
                // getTaskById decides whether the target comes from the queue, the cache or the
                // server.
                getTaskById(currentTask.getTaskType() == Constants.TaskType.PICK_UP ? currentTask.getDelivery_job_id() : currentTask.getPickupJobId());
                break;
        }
    }


    /**
     * Pop-up for change task status.
     */
    public void askUserToChangeTaskStatus(final boolean isPositive) {

        // Only the positive button goes on to the status change. The negative button resets the
        // sliders when the task has any.
        ConfirmationDialog confirmationDialog = new ConfirmationDialog.Builder(this)
                .listener(new ConfirmationDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        performChangeTaskStatusAction(isPositive);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                        if (currentTask.hasSliders()) {
                            taskDetailsFragment.resetSliders();
                        }
                    }
                }).build();

        confirmationDialog.show();

    }

    /**
     * A positive change goes straight on. A negative one needs a typed reason only when the next
     * negative status is CANCELED or FAILED; the reason dialog then takes over and calls
     * sendLocationAndChangeTaskStatus from its submit button instead.
     */
    public void performChangeTaskStatusAction(boolean isPositive) {
        boolean needReason = false;

        if (!isPositive)
            needReason = checkTaskForFailure();

        if (needReason) {
            addReasonDialog();
            // The dialog does not block, so the sliders are reset at once while it is still open.
            taskDetailsFragment.resetSliders();
        } else
            sendLocationAndChangeTaskStatus(isPositive,null);
    }


    public void addReasonDialog() {

        // The empty positive listener only makes the button exist. After show, its click handler
        // is replaced with one that keeps the dialog open on empty input, because a listener given
        // to the builder dismisses the dialog on every click.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_a_reason_text));

        // Inflated against the decor view only for layout parameters; attachToRoot is false, and
        // the builder places the view inside the dialog.
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(), false);
        final EditText input = (EditText) viewInflated.findViewById(R.id.input);
        input.setHint(getString(R.string.add_a_reason_text));
        input.setTypeface(Font.getRegular(this));
        builder.setView(viewInflated);
        Utils.showSoftKeyboard(this);


        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.discard_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Bundle params = new Bundle();
                // Both buttons log the string of the next negative status as the status parameter.
                params.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                AppManager.getInstance().logFirebaseEvent("task_failed_reason_cancelled", params);

                Utils.hideSoftKeyboard(TaskActivity.this, input);
                dialog.cancel();
            }
        });

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a reason made only of spaces counts as empty and shows the error
                // instead of being submitted.
                String inputText = input.getText().toString().trim();
                if (inputText.isEmpty())
                    input.setError(getString(R.string.please_add_text_to_proceed_text));
                else {
                    Bundle params = new Bundle();
                    params.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                    AppManager.getInstance().logFirebaseEvent("task_failed_reason_submitted", params);

                    // isPositive is false because only negative changes ask for a reason.
                    sendLocationAndChangeTaskStatus(false, inputText);
                    Utils.hideSoftKeyboard(TaskActivity.this, input);
                    dialog.dismiss();
                }
            }
        });
    }

    public void sendLocationAndChangeTaskStatus(boolean isPositive, String reason) {

        // Calls changeTaskStatus directly only when the last location update is at most 5000 ms
        // old. Otherwise it shows the loading state, clears the hit_in_progress preference and
        // asks PathUploadReceiver to retrieve paths, passing isPositive and reason on. A last
        // update 7000 ms ago takes the upload path; one 3000 ms ago calls changeTaskStatus at once
        // with errorInLocationUpdate false.
        long lastTimeStamp = PathUploadReceiver.getLastLocationUpdated(this);
        if (System.currentTimeMillis() - lastTimeStamp > 5000L) {

            taskDetailsFragment.showLoading();

            Prefs.with(this).save("hit_in_progress", false);

            PathUploadReceiver.retrievePaths(this, isPositive, reason);
        } else {
            changeTaskStatus(isPositive, reason, false);
        }
    }

    private boolean checkTaskForFailure() {
        // True only when the next negative status is CANCELED or FAILED; other negative statuses
        // change without a reason.
        int intendedStatus = currentTask.getNextNegativeStatus().value;

        if (intendedStatus == Constants.TaskStatus.CANCELED.value || intendedStatus == Constants.TaskStatus.FAILED.value) {
            return true;
        } else {
            return false;
        }
    }


    public void changeTaskStatus(final boolean isPositive, final String reason, boolean errorInLocationUpdate) {

        // errorInLocationUpdate selects the path. When it is false, the next status in the chosen
        // direction is worked out, isCachingRequired may handle it, and otherwise the change is
        // posted to the server and applied locally on success. When it is true, the details
        // fragment is redrawn and a retry is offered that starts again at
        // sendLocationAndChangeTaskStatus, so the location check runs again.
        if (!errorInLocationUpdate) {
            // final because the callback below reads it after the method has returned.
            final int intendedStatus;

            if (isPositive)
                intendedStatus = currentTask.getNextPositiveStatus().value;
            else
                intendedStatus = currentTask.getNextNegativeStatus().value;


            // When this returns true, isCachingRequired has already applied, queued or deferred
            // the change, so no request is sent.
            if (isCachingRequired(intendedStatus, isPositive, reason)) return;

            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", intendedStatus)
                    .add("job_id", currentTask.getJob_id())
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(intendedStatus))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
                @Override
                public void success(CommonResponse commonResponse) {

                    // In this case the task is left unchanged. If the response names a job id, the
                    // user is offered that job; without one the response is dropped.
                    if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.PICK_UP_INCOMPLETE) {

                        UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);

                        final String jobId = universalPojo.getJob_id();

                        if (jobId != null) {

                            OptionsDialog optionsDialog = new OptionsDialog.Builder(TaskActivity.this)
                                    .message(commonResponse.getMessage())
                                    .positiveButton(R.string.go_to_pickup_text)
                                    .negativeButton(R.string.cancel_text)
                                    .listener(new OptionsDialog.Listener() {
                                        @Override
                                        public void performPositiveAction(int purpose, Bundle backpack) {
                                            getTaskById(jobId);
                                        }

                                        @Override
                                        public void performNegativeAction(int purpose, Bundle backpack) {

                                        }
                                    })
                                    .build();
                            optionsDialog.show();
                        }

                    } else {
                        // Only this path changes the task, and the changed task is then written to
                        // Realm through updateTaskIfExist.
                        updateTask(intendedStatus);
                        RealmOperations.updateTaskIfExist(TaskActivity.this, currentTask);
                    }
                }

                @Override
                public void failure(APIError error) {
                    Activity context = TaskActivity.this;
                    // Every failure first redraws the details fragment from the task as it stands.
                    taskDetailsFragment.render();

                    switch (Codes.StatusCode.get(error.getStatusCode())) {

                        case NETWORK_ERROR:

                            // With caching enabled, a network error still applies the change
                            // locally, writes it to Realm and queues it as a pending action.
                            if (AppManager.getInstance().isCachingEnable(TaskActivity.this)) {
                                updateTask(intendedStatus);
                                RealmOperations.updateRealmDatabase(TaskActivity.this, currentTask);
                                RealmOperations.insertPendingAction(TaskActivity.this, currentTask.getJob_id(),
                                        "" + getUpdatableCustomFields(intendedStatus), intendedStatus, reason);
                            } else {
                                Utils.snackBar(context, error.getMessage(), findViewById(R.id.rlParent), 0);
                            }

                            break;

                        default:
                            Utils.snackBar(context, error.getMessage(), findViewById(R.id.rlParent), 0);
                            break;
                    }
                }
            });
        } else {

            taskDetailsFragment.render();

            // The retry button runs sendLocationAndChangeTaskStatus again with the same direction
            // and reason; the api_failure event records update_fleet_location as the failed call.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .message(getString(R.string.remote_server_failed_error))
                    .button(R.string.retry_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            sendLocationAndChangeTaskStatus(isPositive, reason);
                        }
                    });

            alertDialog.build().show();
            Bundle params = new Bundle();
            params.putString("api", "update_fleet_location");
            AppManager.getInstance().logFirebaseEvent("api_failure", params);
        }
    }


    private boolean isCachingRequired(final int intendedStatus, boolean isPositive, String reason) {
        // Returns true when it has dealt with the change itself, so changeTaskStatus sends
        // nothing. Offline, it either sends the user to an unfinished pickup or applies the status
        // locally and queues pending actions. Online, it hands over to syncPendingTask when
        // pending actions exist. It returns false when caching is off, or when the device is
        // online and nothing is pending, which lets the normal request go out.
        if (AppManager.getInstance().isCachingEnable(this)) {

            if (!NetworkUtils.isDeviceOnline(this)) {

                if (currentTask.hasPickup() &&
                        (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.STARTED.value)) {

                    // before accepting or start-ing any delivery, pickup should be completed.
                    // In this case we need to check whether only the pickup flow is completed or not.
                    // and if not completed, then we tell them to first go to the pickup.
                    Task pickupTask = getPickupTask(currentTask.getPickupJobId());

                    // A null pickup means it is not cached; the check is then passed over and the
                    // status is applied.
                    if (pickupTask != null && !pickupTask.isCompleted()) {
                        // in this case, tell the user to goto pickup task and make it successful.

                        taskDetailsFragment.render(); // this updates the slider view
                        askUserToGoToPickup(pickupTask);
                        return true;
                    }
                }


                // Accepting a task that has a linked delivery while offline also marks that
                // delivery as accepted, when it is cached, and queues a pending action for it with
                // the same status and reason.
                if (currentTask.hasDelivery() && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                    Task deliveryTask = getDeliveryTask(currentTask.getDelivery_job_id());
                    if (deliveryTask != null) {
                        deliveryTask.setJob_status("" + intendedStatus);
                        RealmOperations.updateRealmDatabase(TaskActivity.this, deliveryTask);
                        RealmOperations.insertPendingAction(TaskActivity.this, deliveryTask.getJob_id(),
                                "" + getUpdatableCustomFields(intendedStatus), intendedStatus, reason);
                    }
                }

                // On the offline path that gets past the pickup check, the current task is always
                // updated, written to Realm and queued, after any linked delivery.
                updateTask(intendedStatus);
                RealmOperations.updateRealmDatabase(TaskActivity.this, currentTask);
                RealmOperations.insertPendingAction(TaskActivity.this, currentTask.getJob_id(),
                        "" + getUpdatableCustomFields(intendedStatus), intendedStatus, reason);
                return true;
            } else {
                // Device is online, and now need to check whether there are any pending tasks which are to be synced
                // if yes, then the API for that should be called here.
                if (RealmOperations.isPending(TaskActivity.this)) {
                    // This method does not send the current change; syncPendingTask receives
                    // isPositive and reason instead.
                    RealmOperations.syncPendingTask(TaskActivity.this, isPositive, reason);
                    return true;
                }
            }
        }

        return false;
    }

    private Task getPickupTask(String pickupJobId) {
        // Reads the cached RealmTask whose taskId equals the id and rebuilds a Task from its
        // stored JSON with Gson. Parsing into a JSONObject first rejects text that is not a JSON
        // object. No match, or any exception, gives null.
        Realm realm = RealmOperations.getRealmInstance(this);

        RealmResults<RealmTask> savedTask = realm.where(RealmTask.class).equalTo("taskId", pickupJobId).findAll();

        if (savedTask != null && savedTask.size() > 0) {
            try {
                JSONObject jObject = new JSONObject(savedTask.get(0).getTask());
                Log.i("realm task", "==" + savedTask.get(0).getTask());
                return new Gson().fromJson(jObject.toString(), new TypeToken<Task>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private Task getDeliveryTask(String deliveryTaskId) {
        // The same lookup and parsing as getPickupTask, keyed by the delivery id; null when
        // nothing is cached or the text does not parse.
        Realm realm = RealmOperations.getRealmInstance(this);

        RealmResults<RealmTask> savedTask = realm.where(RealmTask.class).equalTo("taskId", deliveryTaskId).findAll();

        if (savedTask != null && savedTask.size() > 0) {
            try {
                JSONObject jObject = new JSONObject(savedTask.get(0).getTask());
                Log.i("realm task", "==" + savedTask.get(0).getTask());
                return new Gson().fromJson(jObject.toString(), new TypeToken<Task>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void askUserToGoToPickup(final Task pickupTask) {

        // Cancel leaves the current task as it is. The status change has already stopped, because
        // isCachingRequired returned true.
        OptionsDialog optionsDialog = new OptionsDialog.Builder(this)
                .message(getString(R.string.pickup_not_completed))
                .positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {

                        // Switches to the pickup in place. As in getTaskById, a copy of the task
                        // being left is added to queuedTasks.
                        queuedTasks.add(new Gson().fromJson(new Gson().toJson(currentTask), Task.class));
                        currentTask = pickupTask;
                        // render rebuilds every fragment for the pickup, since init keeps a
                        // currentTask that is not null.
                        render();

                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {

                    }
                })
                .build();

        optionsDialog.show();
    }

    public void updateTask(int intendedStatus) {

        // Applies the status to the in-memory task and appends a state_changed history entry
        // holding the status text and the current time in UTC. It then chooses where the screen
        // goes. An invoice is requested when the task is successful and its extras carry one. A
        // completed task without a delivery leaves the screen unless an invoice is coming, and any
        // other case redraws the details fragment.
        currentTask.setJob_status("" + intendedStatus);

        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType("state_changed");
        taskHistory.setDescription(getString(currentTask.getTaskStatusDescription()) + " " + getString(R.string.at_text));

        // Formats local time with a pattern that ends in a literal Z; convertToUTC then turns it
        // into the stored creation time.
        String localDate = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        taskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(localDate));

        currentTask.getTask_history().add(taskHistory);


        boolean isInvoiceAvailable = (currentTask.isSuccessful() &&
                currentTask.getFields().hasExtras() &&
                currentTask.getFields().getExtras().hasInvoice());

        Log.i("isInvoiceAvailable", "==" + isInvoiceAvailable);

        // showInvoice only starts a request. The invoice fragment appears later in its callback,
        // or the screen is left there when no HTML comes back.
        if (isInvoiceAvailable) {
            showInvoice();
        }

        // With an invoice coming, a completed task stays on screen and the exit is left to
        // showInvoice's callback.
        if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
            if (isInvoiceAvailable) {
                taskDetailsFragment.render();
            } else {
                performBackAction();
            }
        } else {
            taskDetailsFragment.render();
        }
        // A pickup-type task with a delivery, or a delivery-type task with a pickup, marks the
        // tasks list for reload on exit.
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery())
                || (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup()))
            reloadTasksList = true;

        logChangeTaskStatus(currentTask.getJob_id());
    }


    /**
     * @return - the custom fields to be sent with a successful status, or null if there are none
     *
     * Collects the custom fields that need an update and stores their data as fleet data.
     */

    private JSONArray getUpdatableCustomFields(int intendedStatus) {
        // Any status other than SUCCESSFUL returns null and leaves the fields untouched. For
        // SUCCESSFUL, each field whose needsUpdate is true gives one object with
        // custom_field_label and data keys. The data is chosen by Utils.assign from the updated
        // value, the fleet data and the original data. An empty array becomes null: two fields
        // needing update give a two-element array, and none give null.
        JSONArray customFields = null;
        Log.e(TAG, "getUpdatableCustomFields");

        if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
            customFields = new JSONArray();

            if (currentTask.hasCustomFields()) {
                for (CustomField field : currentTask.getFields().getCustom_field()) {
                    if (field.needsUpdate()) {

                        try {
                            String label = field.getLabel();
                            String data = Utils.assign(field.getUpdatedValue(), "",
                                    Utils.assign(field.getFleet_data(), field.getData()));

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("custom_field_label", label);
                            jsonObject.put("data", data);

                            // The data that is sent is also written back as the field's fleet
                            // data.
                            field.setFleet_data(data);
                            customFields.put(jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + customFields);

            if (customFields.length() == 0)
                customFields = null;
        }

        return customFields;
    }

    /**
     * Opens the task with the given job id, from the queued tasks, the offline cache or the server.
     * The current task is added to the queued tasks.
     *
     * @param jobId
     */
    private void getTaskById(final String jobId) {
        Log.e(TAG, "getTaskById: " + jobId);
        Task existingTask = null;

        // A task already shown on this screen is taken from queuedTasks first, so moving between a
        // pickup and its delivery keeps the state held in memory without a new request.
        for (Task qTask : queuedTasks) {
            if (Utils.assign(qTask.getJob_id()).equals(Utils.assign(jobId))) {
                existingTask = qTask;
                break;
            }
        }

        Gson gson = new Gson();

        if (existingTask != null) {
            // The Gson round trip queues a separate deep copy, so later changes to the shown task
            // do not touch the queued one. The copy is queued before the found task is removed, so
            // the queue swaps one for the other.
            String currentTaskJson = gson.toJson(currentTask);
            Task task = gson.fromJson(currentTaskJson, Task.class);
            queuedTasks.add(task);
            currentTask = existingTask;
            queuedTasks.remove(existingTask);
            render();
        } else {

            // When AppManager reports that caching is required, the task can only come from Realm.
            // A miss shows the offline snackbar and nothing changes.
            if (AppManager.getInstance().isCachingRequired(this)) {

                Realm realm = RealmOperations.getRealmInstance(this);

                RealmResults<RealmTask> savedTask = realm.where(RealmTask.class).equalTo("taskId", jobId).findAll();

                if (savedTask != null && savedTask.size() > 0) {
                    try {
                        JSONObject jObject = new JSONObject(savedTask.get(0).getTask());
                        Log.i("realm task", "==" + savedTask.get(0).getTask());
                        // The JSONObject is parsed before anything is queued, so malformed text
                        // changes neither the queue nor the current task.
                        queuedTasks.add(gson.fromJson(gson.toJson(currentTask), Task.class));
                        currentTask = new Gson().fromJson(jObject.toString(), new TypeToken<Task>() {
                        }.getType());
                        render();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), findViewById(R.id.rlParent), 0);
                }

            } else {
                CommonParams commonParams = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("job_id", jobId)
                        .build();

                // On success the current task is queued as a copy and replaced by the first
                // returned task. An empty or null list keeps it, but render still rebuilds the
                // screen. Failures do nothing here.
                RestClient.getApiInterface(this).viewTaskViaId(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {

                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] taskList = commonResponse.toResponseModel(Task[].class);

                        if (taskList != null && taskList.length > 0) {
                            Gson gson = new Gson();

                            try {
                                String currentTaskJson = gson.toJson(currentTask);
                                Task task = gson.fromJson(currentTaskJson, Task.class);
                                queuedTasks.add(task);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            currentTask = taskList[0];
                        }

                        render();
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
            }
        }
    }

    private void getTaskFromServer(final String jobId) {

        // Replaces currentTask with the first task the server returns and rebuilds the screen.
        // Unlike getTaskById nothing is queued; onTaskStatusChanged calls it with the job already
        // on screen.
        Log.e(TAG, "getTaskFromServer: " + jobId);

        Utils.hideSoftKeyboard(this, llViewRelatedTask);

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();

        RestClient.getApiInterface(this).viewTaskViaId(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {

            @Override
            public void success(CommonResponse commonResponse) {
                Task[] taskList = commonResponse.toResponseModel(Task[].class);

                if (taskList.length > 0) {
                    currentTask = taskList[0];
                    render();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private void render() {
        Log.e(TAG, "render");
        // Skipped while the activity is finishing, so a late callback adds no fragments to a
        // closing screen.
        if (!isFinishing()) {
            // All seven fragments are removed first, so that init(null) can add new ones without
            // leaving duplicates in the container. This uses commitAllowingStateLoss because
            // render is also reached from network callbacks, which may arrive after
            // onSaveInstanceState.
            manager.beginTransaction()
                    .remove(addNotesFragment)
                    .remove(addBarCodesFragment)
                    .remove(addSignatureFragment)
                    .remove(taskDescriptionFragment)
                    .remove(taskDetailsFragment)
                    .remove(showInvoiceFragment)
                    .remove(taskNavigationFragment).commitAllowingStateLoss();

            ((FrameLayout) findViewById(R.id.flContainer)).removeAllViews();

            // Rebuilds the screen as on a fresh start: the null bundle sends init down its
            // first-launch path, which creates and adds seven new fragments and shows the details
            // fragment. currentTask survives because init reads the intent only when it is null.
            init(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // AppManager is notified before the superclass pause.
        AppManager.getInstance().pause(this);

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The screen registers itself for task notifications on every resume, so
        // onTaskStatusChanged can reach it.
        AppManager.getInstance().resume(this);

        AppManager.getInstance().registerTaskNotificationListener(this);
    }

    public void askUserToGoToDeliveryTask() {
        // Opens the linked delivery through getTaskById; without a delivery id it shows a snackbar
        // of type 2 instead.
        String jobId = currentTask.getDelivery_job_id();
        if (jobId == null)
            Utils.snackBar(this, "Facility not available at the moment", findViewById(R.id.rlParent), 2);
        else
            getTaskById(jobId);
    }

    /**
     * Returned to the caller in performBackAction. It starts false and is raised by the launch
     * intent, by updateTask for linked pickup and delivery pairs, and by every task notification.
     * It is never reset within this class.
     */
    private boolean reloadTasksList;

    @Override
    public void onTaskStatusChanged(int purpose, Bundle backpack) {

        // Any notification marks the tasks list for reload. When the notification's job id equals
        // the current task's id converted by Utils.toInt, for example 1207 against "1207", a
        // SubTaskActivity or CheckListActivity that AppManager reports as current is backed out
        // of. The task is then fetched again.
        reloadTasksList = true;

        if (backpack != null) {
            AppNotification appNotification = backpack.getParcelable(AppNotification.class.getName());

            if (appNotification != null && appNotification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {

                // if current activity is Sub Task Activity, then we take out back by calling Back pressed
                // if current activity is Check List Activity, then also we take out back by calling Back pressed

                if (AppManager.getInstance().getActivity() instanceof SubTaskActivity) {
                    SubTaskActivity subTaskActivity = (SubTaskActivity) AppManager.getInstance().getActivity();
                    subTaskActivity.performBackAction();
                } else if (AppManager.getInstance().getActivity() instanceof CheckListActivity) {
                    CheckListActivity checkListActivity = (CheckListActivity) AppManager.getInstance().getActivity();
                    checkListActivity.performBackAction();
                }

                // fetch the current task again to get its current state
                getTaskFromServer(currentTask.getJob_id());
            }
        }
    }

    /**
     * @param position  The position of the custom field and its view for which an image or barcode is requested.
     *                  On the result we have to know which view to update, so the position is saved.
     */

    public void setCustomFieldPosition(int position){
        customFieldImageViewPosition=position;
    }

    /**
     * Bundle key for invoiceHtml.
     */
    private static final String INVOICE_HTML="invoice_html";


    public void showInvoice() {
        // Fetches the task's extras. With invoice HTML they replace the task's extras and the
        // invoice fragment is shown. Otherwise the invoice is blanked on the existing extras, and
        // the screen either exits, for a task without a delivery, or redraws the details fragment.
        // A failed request does nothing, so the screen stays where updateTask left it.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id()).build();

        RestClient.getApiInterface(this).getExtras(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {

            @Override
            public void success(CommonResponse commonResponse) {

                Extras extras = commonResponse.toResponseModel(Extras.class);

                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    showFragment(showInvoiceFragment);
                } else {
                    currentTask.getFields().getExtras().setInvoice("");

                    if (!currentTask.hasDelivery())
                     performBackAction();
                    else
                        taskDetailsFragment.render();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    public void setBarcodeRequestCode(int barcodeRequestCode) {
        // Must be called before scanBarcodePopup, because the manual branch there and the scan
        // result in onActivityResult both read the code.
        this.barcodeRequestCode = barcodeRequestCode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().onDestroy(this);
    }

    private void logChangeTaskStatus (String jobId){
        // Debug builds only. Appends a line such as Job ID: 42 status:STARTED Timestamp: 14:05:09
        // to the log_change_task_status log file through FileWriterTask.
        if (!Config.isRelease()) {

            long yourmilliseconds = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

            Date resultdate = new Date(yourmilliseconds);

            String intendedStatus = "";

            // Reads the status that updateTask has just set. Statuses outside the five named cases
            // leave the status text empty.
            switch (currentTask.getTaskStatus()) {
                case ASSIGNED:
                    intendedStatus = "ASSIGNED";
                    break;
                case ACCEPTED:
                    intendedStatus = "ACCEPTED";
                    break;
                case STARTED:
                    intendedStatus = "STARTED";
                    break;
                case ARRIVED:
                    intendedStatus = "ARRIVED";
                    break;
                case SUCCESSFUL:
                    intendedStatus = "SUCCESSFUL";
                    break;
            }

            String log = "Job ID: " + jobId + " status:" + intendedStatus + " Timestamp: " + sdf.format(resultdate) + "\n";

            FileData fileData = new FileData();
            fileData.content = log;
            fileData.name = "log_change_task_status";
            fileData.type = Constants.FileType.LOG_FILE;

            new FileWriterTask().execute(fileData);
        }

    }

    public void deleteCustomFieldImage(int position) {
        // The field is chosen by the saved customFieldImageViewPosition. The position argument
        // only goes to the view's deleteImage, and nothing happens when that field has no image
        // view.
        CustomFieldImageView cFIV = getCustomFieldImageView();

        if (cFIV != null)
            cFIV.deleteImage(position);
    }


    /**
     * @param message
     *
     * used to scan barcode and show pop-up
     *
     */
    public void scanBarcodePopup(String message) {

        // Offers scanning or manual entry. Scan starts the ZXing scanner with orientation
        // unlocked, and its result returns through onActivityResult under
        // IntentIntegrator.REQUEST_CODE. Manual entry with code 525 goes to the custom field's
        // text view; any other code goes to the barcodes fragment, with isFromTaskDetails false
        // only for 523, so 524 gives true.
        AppManager.getInstance().logFirebaseEvent("barcode_add");

        OptionsDialog optionsDialog = new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {

                        AppManager.getInstance().logFirebaseEvent("barcode_add_scan");
                        IntentIntegrator integrator = new IntentIntegrator(TaskActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {

                        AppManager.getInstance().logFirebaseEvent("barcode_add_manual");

                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(TaskActivity.this);
                            final CustomFieldTextView mCustomFieldTextView = getCustomFieldBarcode();
                            if (mCustomFieldTextView != null) {
                                mCustomFieldTextView.addBarcodeManually();
                            }
                        } else {
                            boolean isFromTaskDetails = barcodeRequestCode != 523;
                            addBarCodesFragment.addManualCode(isFromTaskDetails);
                        }
                    }
                })
                .build();
        optionsDialog.show();
    }

    public void showSnackBar (String message, int type) {
        // Shows a snackbar of the given type on rlParent, the same view the activity's own
        // messages use.
        Utils.snackBar(this, message, findViewById(R.id.rlParent), type);
    }
}
