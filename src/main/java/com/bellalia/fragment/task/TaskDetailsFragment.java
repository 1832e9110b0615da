/*
 * Shows one task taken from the hosting TaskActivity and lets the user act on it. init finds every
 * view and then calls render, which builds the custom field views, shows or hides cards by task
 * status, and picks either buttons or sliders for the next status change. The task history feeds
 * setImagesAndNotesCount, which counts notes, images, barcodes and signatures and refreshes the
 * previews; render registers it on the history so each change reruns it. A positive action goes
 * through checkTaskForCompletion before the activity changes the status. Picked images are added
 * to addImageItems and the task history together, then uploaded or stored in Realm.
 */
package com.bellalia.fragment.task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.AddedImagesAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.customview.CustomFieldCalendarView;
import com.bellalia.customview.CustomFieldCheckBox;
import com.bellalia.customview.CustomFieldCheckList;
import com.bellalia.customview.CustomFieldDropDownView;
import com.bellalia.customview.CustomFieldImageView;
import com.bellalia.customview.CustomFieldTextView;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.dialog.TaskMandatoryFieldsDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AddImageItem;
import com.bellalia.model.AddNoteItem;
import com.bellalia.model.AppOptionalField;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.model.UniversalPojo;
import com.bellalia.plugin.InvertSlider;
import com.bellalia.plugin.Slider;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.structure.ResponsiveList;
import com.bellalia.utility.Font;
import com.bellalia.utility.ImageUtils;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class TaskDetailsFragment extends BaseFragmentX implements View.OnClickListener, Slider.Listener, InvertSlider.Listener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Public so other code can reach the chooser, camera and compression helper; it is created in
     * init, so it is null until the view exists.
     */
    public ImageUtils imageUtils;
    private TaskActivity activity;
    private Task task;
    private RelativeLayout rlParent, rlCustomerName, rlTaskAddress, rlTaskDescriptionMore, rlTaskTypeAndTime;
    private LinearLayout llContact, llNotes, llImages, llAddImages, llControls;
    private View rlContactMessage, vNote1, vNote2;
    private TextView tvInvertSliderText, tvSliderText, tvLoadingText, tvTaskDescription, tvReferenceImagesCount, tvTaskTime, tvTaskType, tvCustomerName, tvTaskAddress, tvNotesTaken, tvNotes, tvBarCodes, tvImages, tvImagesCount, tvAddImagesText, tvAddNotesText, tvAddSignatureText, tvAddBarCodesText, tvBarcodesCount, tvSignature, tvInvoice, tvViewInvoiceText;
    private ProgressBar progressBar;
    private Button btnPositive, btnNegative, btnGoToDelivery;
    private Slider slider;
    private InvertSlider sliderInvert;
    private CardView cvAddBarcodes, cvAddNotes, cvAddSignature, cvViewInvoice;
    private RelativeLayout rlSliderPositive, rlSliderNegative;
    public LinearLayout llCustomFields;
    private LinearLayout llTaskDescriptionImages;
    private RecyclerView rvAddedImages;
    private CardView cvAddImages;
    /**
     * Image rows built from the task history by setImagesAndNotesCount and extended by
     * compressAndSaveImageBitmap. The upload code addresses entries by index, so an entry's
     * position must still match when its network callback arrives. The list is null until
     * setImagesAndNotesCount first runs.
     */
    private ArrayList<AddImageItem> addImageItems;
    /**
     * Note rows rebuilt from the task history on each count refresh; showNotes previews at most
     * the first two.
     */
    private ArrayList<AddNoteItem> addNotesItems;
    public CardView cvTemplateName;
    /**
     * Created lazily by showImages the first time there is an image to show, and only notified
     * after that. The upload callbacks call it directly, so it must exist before a network result
     * arrives.
     */
    private AddedImagesAdapter addImagesAdapter;
    private final int iContactCall = R.id.rlContactCall;
    private final int iContactMessage = R.id.rlContactMessage;
    private final int iNavigation = R.id.rlTaskAddress;
    private final int iAddNotes = R.id.cvAddNotes;
    private final int iAddBarcodes = R.id.cvAddBarCodes;
    private final int iAddImages = R.id.cvAddImages;
    private final int iAddSignature = R.id.cvAddSignature;
    private final int iPositiveAction = R.id.btnPositive;
    private final int iNegativeAction = R.id.btnNegative;
    private final int iGoToDeliveryAction = R.id.btnGoToDelivery;
    private TextView tvTemplateName;
    /**
     * Holds the current masked-call alert so showAlert can dismiss it before opening a new one,
     * which keeps a single alert on screen.
     */
    AlertDialog alertdialog=null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager adds the view itself, so attachToRoot stays false.
        return inflater.inflate(R.layout.fragment_task_details, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        // All view lookups and the first render happen here, after the layout exists.
        init(parentView);
    }

    private void init(View parentView) {
        // The fragment only works inside TaskActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (TaskActivity) getActivity();
        imageUtils = new ImageUtils(activity);
        /*
        *	Parent, task type and time
        * */
        rlParent = (RelativeLayout) parentView.findViewById(R.id.rlParent);
        rlTaskTypeAndTime = (RelativeLayout) parentView.findViewById(R.id.rlTaskTypeAndTime);
        tvTaskTime = (TextView) parentView.findViewById(R.id.tvTaskTime);
        tvTaskType = (TextView) parentView.findViewById(R.id.tvTaskType);

        /*
        *	Customer Name
        * */
        TextView tvCustomer = (TextView) parentView.findViewById(R.id.tvCustomer);
        rlCustomerName = (RelativeLayout) parentView.findViewById(R.id.rlCustomerName);
        tvCustomerName = (TextView) parentView.findViewById(R.id.tvCustomerName);

        /*
        *	Contact Property
        * */
        llContact = (LinearLayout) parentView.findViewById(R.id.llContact);
        View rlContactCall = parentView.findViewById(R.id.rlContactCall);
        rlContactMessage = parentView.findViewById(R.id.rlContactMessage);

        /*
        *	Task Address
        * */
        rlTaskAddress = (RelativeLayout) parentView.findViewById(R.id.rlTaskAddress);
        tvTaskAddress = (TextView) parentView.findViewById(R.id.tvTaskAddress);

        /*
        *	Task description and reference images
        * */
        TextView tvTaskDetails = (TextView) parentView.findViewById(R.id.tvTaskDetails);
        tvTaskDescription = (TextView) parentView.findViewById(R.id.tvTaskDescription);
        tvReferenceImagesCount = (TextView) parentView.findViewById(R.id.tvImagesSent);
        llTaskDescriptionImages = (LinearLayout) parentView.findViewById(R.id.llTaskDescriptionImages);
        rlTaskDescriptionMore = (RelativeLayout) parentView.findViewById(R.id.rlTaskDescriptionMore);

        /*
        *	Add Notes Properties
        * */
        cvAddNotes = (CardView) parentView.findViewById(R.id.cvAddNotes);
        tvAddNotesText = (TextView) parentView.findViewById(R.id.tvAddNotesText);
        tvNotes = (TextView) parentView.findViewById(R.id.tvNotes);
        tvNotesTaken = (TextView) parentView.findViewById(R.id.tvNotesTaken);
        llNotes = (LinearLayout) parentView.findViewById(R.id.llNotes);
        vNote1 = parentView.findViewById(R.id.vNote);
        vNote2 = parentView.findViewById(R.id.vNote2);

        /*
        *	Add Barcode Properties
        * */
        cvAddBarcodes = (CardView) parentView.findViewById(R.id.cvAddBarCodes);
        tvAddBarCodesText = (TextView) parentView.findViewById(R.id.tvAddBarCodesText);
        tvBarCodes = (TextView) parentView.findViewById(R.id.tvBarCodes);
        tvBarcodesCount = (TextView) parentView.findViewById(R.id.tvCodesCount);

        /*
        *	Add Images Properties
        * */
        cvAddImages = (CardView) parentView.findViewById(R.id.cvAddImages);
        tvImages = (TextView) parentView.findViewById(R.id.tvImages);
        tvAddImagesText = (TextView) parentView.findViewById(R.id.tvAddImagesText);
        llAddImages = (LinearLayout) parentView.findViewById(R.id.llAddImages);
        tvImagesCount = (TextView) parentView.findViewById(R.id.tvImagesCaptured);
        llImages = (LinearLayout) parentView.findViewById(R.id.llImages);
        rvAddedImages = (RecyclerView) parentView.findViewById(R.id.rvImages);

        // Captured images scroll sideways in one row.
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        /*
        *	Add Signature Properties
        * */
        cvAddSignature = (CardView) parentView.findViewById(R.id.cvAddSignature);
        tvSignature = (TextView) parentView.findViewById(R.id.tvSignature);
        tvAddSignatureText = (TextView) parentView.findViewById(R.id.tvAddSignatureText);

        /*
        *	Invoice Properties
        * */
        cvViewInvoice = (CardView) parentView.findViewById(R.id.cvInvoice);
        tvInvoice = (TextView) parentView.findViewById(R.id.tvInvoice);
        tvViewInvoiceText = (TextView) parentView.findViewById(R.id.tvViewInvoiceText);

        /*
        * Custom Fields Container
        * */
        llCustomFields = (LinearLayout) parentView.findViewById(R.id.llCustomFields);
        cvTemplateName = (CardView) parentView.findViewById(R.id.cvTemplateName);
        tvTemplateName = (TextView) parentView.findViewById(R.id.tvTemplateName);
        /*
        * Control Button & Slider
        * */
        llControls = (LinearLayout) parentView.findViewById(R.id.llControls);
        tvLoadingText = (TextView) parentView.findViewById(R.id.tvLoadingText);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
        btnPositive = (Button) parentView.findViewById(R.id.btnPositive);
        btnNegative = (Button) parentView.findViewById(R.id.btnNegative);
        btnGoToDelivery = (Button) parentView.findViewById(R.id.btnGoToDelivery);
        rlSliderPositive = (RelativeLayout) parentView.findViewById(R.id.rlSliderPositive);
        slider = (Slider) parentView.findViewById(R.id.slider);
        // The fragment handles both sliders: dragging calls onSlide and releasing calls
        // onSlideCompleted, and the inverted slider uses the matching invert callbacks.
        slider.setListener(this);
        tvSliderText = (TextView) parentView.findViewById(R.id.tvSliderText);
        rlSliderNegative = (RelativeLayout) parentView.findViewById(R.id.rlSliderNegative);
        sliderInvert = (InvertSlider) parentView.findViewById(R.id.sliderInvert);
        sliderInvert.setListener(this);
        tvInvertSliderText = (TextView) parentView.findViewById(R.id.tvInvertSliderText);
        /*
        *	Font change
        * */
        Font.bind(activity, 0, tvTaskTime, tvTaskType, tvCustomerName, tvTaskAddress, tvReferenceImagesCount, tvLoadingText, tvNotesTaken, tvBarcodesCount, tvImagesCount);
        Font.bind(activity, 1, btnPositive, btnNegative, tvSliderText, tvInvertSliderText);
        Font.bind(activity, 2, tvCustomer, tvTaskDetails, tvTemplateName, tvAddNotesText, tvNotes, tvAddBarCodesText, tvBarCodes, tvSignature, tvAddSignatureText, tvImages, tvAddImagesText, tvViewInvoiceText, tvInvoice);
        /*
        *	setOnClickListener
        * */
        Utils.setOnClickListener(this, rlContactCall, rlContactMessage, rlTaskAddress, rlTaskDescriptionMore, cvAddNotes, cvAddBarcodes, cvAddImages, cvAddSignature, btnPositive, btnNegative, btnGoToDelivery, cvViewInvoice);
        // render runs last because it reads and changes the views found above.
        render();
    }

    /**
     * Public so the activity can redraw after the task changes. It returns quietly when the
     * fragment is detached, the activity is gone or no current task is set, and it leaves the
     * previous content in place. Each call removes the custom field views and adds them again, so
     * repeated renders do not stack duplicates.
     */
    public void render() {
        if (!isAdded()) {
            return;
        }
        activity = (TaskActivity) getActivity();
        if (activity == null) {
            return;
        }
        task = activity.getCurrentTask();
        if (task == null) {
            return;
        }
        try {
            // Any change to the history list recounts notes, images, barcodes and signature. If
            // registering throws, the error is printed and rendering goes on without live updates.
            task.getTask_history().setListener(new ResponsiveList.Listener() {
                @Override
                public void onUpdate(boolean isAdded) {
                    setImagesAndNotesCount();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*
        * Show Custom Fields Layout
        * */
        if (task.hasCustomFields()) {
            // Clears views from the previous render before adding them again. The template title
            // comes from the first custom field only.
            llCustomFields.removeAllViews();
            tvTemplateName.setText(task.getFields().getCustom_field().get(0).getTemplateName());
            for (CustomField customField : task.getFields().getCustom_field()) {
                Log.e(TAG, customField.toString());
                // Fields whose isShow is false get no view at all.
                if (customField.isShow()) {
                    View customFieldView = null;
                    // The data type string picks the view class. For example "Datetime-Past" goes
                    // to the calendar view and "Table" to the checklist view. A type with no case
                    // here is set to required "0" and gets no view, so the null check below skips
                    // it.
                    switch (customField.getData_type()) {
                        case "Text":
                        case "Email":
                        case "Number":
                        case "Telephone":
                        case "URL":
                        case "Barcode":
                            customFieldView = new CustomFieldTextView(activity).render(customField);
                            break;
                        case "Checkbox":
                            customFieldView = new CustomFieldCheckBox(activity).render(customField);
                            break;
                        case "Checklist":
                        case "Table":
                            customFieldView = new CustomFieldCheckList(activity).render(customField);
                            break;
                        case "Date":
                        case "Date-Today":
                        case "Date-Future":
                        case "Date-Past":
                        case "Date-Time":
                        case "Datetime-Future":
                        case "Datetime-Past":
                            customFieldView = new CustomFieldCalendarView(activity).render(customField);
                            break;
                        case "Dropdown":
                            customFieldView = new CustomFieldDropDownView(activity).render(customField);
                            break;
                        case "Image":
                            customFieldView = new CustomFieldImageView(activity).render(customField);
                            break;
                        default:
                            customField.setRequired("0");
                            break;
                    }
                    if (customFieldView != null) {
                        llCustomFields.addView(customFieldView);
                    }
                }
            }
        }
        /*
        *	Change visibility of addImage, addNote, addBarCode, addSignature, custom fields and contact
        * */
        Constants.TaskStatus taskStatus = task.getTaskStatus();
        // This must follow the custom field loop, because manageVisibility decides on the field
        // container from how many child views were added.
        manageVisibility(taskStatus);

        /*
        *	Managing texts
        * */
        String timeOfTask = Utils.assign(task.getTimeOfTask(activity));
        String taskType = Utils.assign(task.getTaskTypeText(activity));
        String customerName = Utils.assign(task.getCustomerName());
        String taskAddress = Utils.assign(task.getJobAddress());
        String taskDescription = Utils.assign(task.getJob_description(), "", "-");

        tvTaskTime.setText(timeOfTask.toLowerCase());
        // Only pick-up and delivery tasks get a coloured type label; other types hide it. For
        // those two types this branch does not force the label visible, so the status rule in
        // manageVisibility still decides.
        if (task.getTaskType()==Constants.TaskType.PICK_UP || task.getTaskType()==Constants.TaskType.DELIVERY) {
            tvTaskType.setText(taskType);
            Utils.setBackground(tvTaskType, task.getTaskTypeColor(activity));
        }else {
            tvTaskType.setVisibility(View.GONE);
        }
        // The time-and-type row is hidden only when both texts are empty. An empty time with a
        // type of "Delivery" still shows the row.
        rlTaskTypeAndTime.setVisibility((timeOfTask.isEmpty() && taskType.isEmpty()) ? View.GONE : View.VISIBLE);
        tvCustomerName.setText(customerName);
        // A task with no customer name shows a placeholder instead of an empty label.
        if (customerName.isEmpty()) {
            tvCustomerName.setText(R.string.no_recipient_text);
        }

        final boolean hasReferenceImages = task.hasReferenceImages();
        tvTaskAddress.setText(taskAddress);
        // The address row, which opens navigation when tapped, is hidden when there is no address.
        // It is not made visible again here, so it relies on the layout default.
        if (taskAddress.isEmpty()) {
            rlTaskAddress.setVisibility(View.GONE);
        }
        tvTaskDescription.setText(taskDescription);
        // getLineCount is only valid after layout, so the check is posted to run once the text
        // view has been measured. The "more" row shows when there are reference images or the
        // description takes 3 or more lines; for example, 2 lines and no images leave it as the
        // layout set it. Nothing here hides it again.
        tvTaskDescription.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = tvTaskDescription.getLineCount();
                Log.i("Line", "==" + lineCount);
                if (hasReferenceImages || (lineCount >= 3)) {
                    rlTaskDescriptionMore.setVisibility(View.VISIBLE);
                }
            }
        });
        // When reference images exist, their count is shown next to the description, for example
        // "4".
        if (hasReferenceImages) {
            int count = task.getFields().getRef_images().size();
            llTaskDescriptionImages.setVisibility(View.VISIBLE);
            tvReferenceImagesCount.setText(String.valueOf(count));
        }

        boolean isInvoiceAvailable = false;
        // The invoice card appears only for a successful task whose fields carry extras with an
        // invoice. It is never hidden here, so a later render cannot remove it.
        if (task.isSuccessful()) {
            if (task.getFields().hasExtras() && task.getFields().getExtras().hasInvoice()) {
                isInvoiceAvailable = true;
            }
        }
        Log.i("isInvoiceAvailable", "==" + isInvoiceAvailable);
        if (isInvoiceAvailable) {
            cvViewInvoice.setVisibility(View.VISIBLE);
        }
        int nextPositiveAction = task.getNextPositiveStatus().value;
        // When the next positive status is NONE, there is no action to offer and the whole control
        // bar is hidden.
        llControls.setVisibility((nextPositiveAction == Constants.TaskStatus.NONE.value) ? View.GONE : View.VISIBLE);
        View positiveActionView;
        View negativeActionView;
        // All four action views are hidden first, and then only the pair for the current mode is
        // shown at the end. This makes sure sliders and buttons never appear together.
        Utils.setVisibility(View.GONE, rlSliderPositive, rlSliderNegative, btnPositive, btnNegative);
        if (task.hasSliders()) {
            positiveActionView = rlSliderPositive;
            negativeActionView = rlSliderNegative;
            tvSliderText.setText(task.getNextPositiveStatusText());
            tvInvertSliderText.setText(task.getNextNegativeStatusText());
            // Returns both thumbs to their start positions so a redraw does not leave a
            // half-dragged slider.
            resetSliders();
        } else {
            positiveActionView = btnPositive;
            negativeActionView = btnNegative;
            btnPositive.setText(task.getNextPositiveStatusText());
            btnNegative.setText(task.getNextNegativeStatusText());
        }
        if (task.hasMasking()) {
            // With number masking the message row is hidden, and the call row uses callMe instead
            // of the dialer.
            rlContactMessage.setVisibility(View.GONE);
        }
        Utils.setVisibility(View.VISIBLE, positiveActionView, negativeActionView);
        // Undoes the loading state that showLoading set while a status change was in progress.
        tvLoadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        /*
        *	Negative action visibility depends on the task status and its options
         * */
        manageNegativeButtonsVisibility(negativeActionView);
        /*
        * Check for notes, images, barcode and signature
        * */
        boolean hasNotes = task.hasNotes();
        boolean hasBarcode = task.hasBarcode();
        boolean hasImages = task.hasImages();
        boolean hasSignature = task.hasSignature();
        boolean hasCustomFields = task.hasCustomFields();
        // Each optional card is hidden when the task lacks that feature. If the feature is
        // mandatory, its title gets a red asterisk through HTML. getAppOptionalField is called
        // without a null check, so hasNotes and the similar checks must imply that the field
        // exists.
        if (hasNotes) {
            if (task.getAppOptionalField("notes").isMandatory()) {
                tvNotes.setText(Utils.fromHtml(getString(R.string.notes) + " <font color=\"red\">*</font>"));
            }
        } else {
            cvAddNotes.setVisibility(View.GONE);
        }
        if (hasBarcode) {
            if (task.getAppOptionalField("barcode").isMandatory()) {
                tvBarCodes.setText(Utils.fromHtml(getString(R.string.barcode) + " <font color=\"red\">*</font>"));
            }
        } else {
            cvAddBarcodes.setVisibility(View.GONE);
        }
        if (hasImages) {
            if (task.getAppOptionalField("images").isMandatory()) {
                tvImages.setText(Utils.fromHtml(getString(R.string.images) + " <font color=\"red\">*</font>"));
            }
        } else {
            cvAddImages.setVisibility(View.GONE);
        }
        if (hasSignature) {
            if (task.getAppOptionalField("signature").isMandatory()) {
                tvSignature.setText(Utils.fromHtml(getString(R.string.signature) + " <font color=\"red\">*</font>"));
            }
        } else {
            cvAddSignature.setVisibility(View.GONE);
        }
        // Without custom fields, both the container and the template card are hidden, whatever
        // manageVisibility decided.
        if (!hasCustomFields) {
            llCustomFields.setVisibility(View.GONE);
            cvTemplateName.setVisibility(View.GONE);
        }
        // A completed task hides the add-images label and disables the card, so no new images can
        // be picked.
        if (task.isCompleted()) {
            tvAddImagesText.setVisibility(View.GONE);
            cvAddImages.setEnabled(false);
        }
        setImagesAndNotesCount();
    }

    /**
     * Decides whether the decline/fail/cancel control shows. For ASSIGNED it shows only when
     * declining is allowed. For other statuses, an editable task hides it when isFailedOption is
     * true, a completed task always hides it, and any other task hides it when isCancelOption is
     * true.
     */
    private void manageNegativeButtonsVisibility(View negativeActionView) {
        if (task.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            negativeActionView.setVisibility((task.isDecline()) ? View.VISIBLE : View.GONE);
        } else {
            if (task.isEditable()) {
                negativeActionView.setVisibility((task.isFailedOption()) ? View.GONE : View.VISIBLE);
            } else if (task.isCompleted()) {
                negativeActionView.setVisibility(View.GONE);
            } else {
                negativeActionView.setVisibility((task.isCancelOption()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The evidence cards (notes, barcodes, images, signature, custom fields) show for ARRIVED,
     * SUCCESSFUL and FAILED, and for STARTED only when the task has an arrive option. Contact
     * shows for ACCEPTED, STARTED and ARRIVED. The type label shows for ASSIGNED, ACCEPTED, and
     * STARTED with an arrive option. Example: a STARTED task without an arrive option hides the
     * cards and type label but shows contact.
     */
    private void manageVisibility(Constants.TaskStatus taskStatus) {
        boolean hasArriveOption = task.hasArriveOption();
        boolean isVisible = false;
        isVisible = (taskStatus == Constants.TaskStatus.ARRIVED || taskStatus == Constants.TaskStatus.SUCCESSFUL || taskStatus == Constants.TaskStatus.FAILED || (taskStatus == Constants.TaskStatus.STARTED && hasArriveOption));
        Utils.setVisibility((isVisible) ? View.VISIBLE : View.GONE, cvAddNotes, cvAddBarcodes, cvAddImages, cvAddSignature, llCustomFields, cvTemplateName);

        // This second call replaces the status result for the custom field container and template
        // card: both follow only whether any custom field view was added.
        Utils.setVisibility((llCustomFields.getChildCount() > 0) ? View.VISIBLE : View.GONE, llCustomFields, cvTemplateName);
        isVisible = (taskStatus == Constants.TaskStatus.ACCEPTED || taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED);
        llContact.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
        isVisible = (taskStatus == Constants.TaskStatus.ASSIGNED || taskStatus == Constants.TaskStatus.ACCEPTED || (taskStatus == Constants.TaskStatus.STARTED && hasArriveOption));
        tvTaskType.setVisibility((isVisible) ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onClick(View view) {
        // Taps are told apart by view id. Most entries log an analytics event and then ask the
        // activity to show the related fragment.
        switch (view.getId()) {
            case R.id.cvAddImages:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_add_image");
                selectImage();
                break;
            case R.id.rlTaskAddress:
                activity.showFragment(activity.getTaskNavigationFragment());
                break;
            case R.id.btnPositive:
                resolveAction(true);
                break;
            case R.id.btnNegative:
                resolveAction(false);
                break;
            case R.id.rlTaskDescriptionMore:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_task_description");
                activity.showFragment(activity.getTaskDescriptionFragment());
                break;
            case R.id.rlContactCall:
                // A masked task starts a server-side call through callMe instead of the phone
                // dialer.
                if (task.hasMasking()) {
                    AppManager.getInstance().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else {
                    Utils.openCallDialer(activity, task.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_detail_view_call");
                }
                break;
            case R.id.rlContactMessage:
                Utils.openMessagingApplication(activity, task.getPhoneNumber());
                break;
            case R.id.cvAddNotes:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_add_notes");
                activity.showFragment(activity.getAddNotesFragment());
                break;
            case R.id.cvAddSignature:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_add_signature");
                activity.showFragment(activity.getAddSignatureFragment());
                break;
            case R.id.cvAddBarCodes:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_barcode_view");
                activity.showFragment(activity.getAddBarCodesFragment());
                break;
            case R.id.cvInvoice:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_Invoice");
                activity.showFragment(activity.getShowInvoiceFragment());
                break;
            case R.id.btnGoToDelivery:
                AppManager.getInstance().logFirebaseEvent("task_detail_view_go_to_delivery");
                activity.askUserToGoToDeliveryTask();
                break;
        }
    }

    /**
     * isPositive true is the positive action and false the negative one. Only the positive action
     * goes through the completion check. If the task has a "confirm" optional field marked to be
     * shown, the user is asked before the status changes; otherwise it changes at once.
     */
    private void resolveAction(boolean isPositive) {
        /*
        * Informing Firebase Analytics about Task Status
        * */
        logFirebaseEvent(isPositive);
        /*
        * Task Action Request
        * */
        boolean canWeChangeTaskStatus = true;
        // Only the positive action is checked for missing fields; a negative action is always
        // allowed to go on.
        if (isPositive) {
            canWeChangeTaskStatus = checkTaskForCompletion();
        }
        if (canWeChangeTaskStatus) {
            AppOptionalField confirmPopUp = task.getAppOptionalField("confirm");
            if (confirmPopUp != null && confirmPopUp.isShow()) {
                activity.askUserToChangeTaskStatus(isPositive);
            } else {
                activity.performChangeTaskStatusAction(isPositive);
            }
        }
    }

    /**
     * Logs the name of the status the action would lead to, taken from that status's passive
     * string resource, plus whether sliders are in use.
     */
    private void logFirebaseEvent(boolean isPositive) {
        int statusResId = isPositive ? task.getNextPositiveStatus().passiveResourceId : task.getNextNegativeStatus().passiveResourceId;
        Bundle bundle = new Bundle();
        bundle.putString("status", getString(statusResId));
        bundle.putBoolean("is_slider_enable", task.hasSliders());
        AppManager.getInstance().logFirebaseEvent("task_detail_view_task_status", bundle);
    }

    /*
    * Checking a Task for completion
    * */
    private boolean checkTaskForCompletion() {
        // Fields are only required when the positive action would make the task SUCCESSFUL; any
        // other next status passes at once.
        int intendedStatus = task.getNextPositiveStatus().value;
        boolean canWeChangeTaskStatus = true;
        boolean isAddNotesPassed = true;
        boolean isAddBarcodePassed = true;
        boolean isAddImagesPassed = true;
        boolean isAddSignaturePassed = true;
        boolean isCustomFieldPassed = true;

        if (intendedStatus != Constants.TaskStatus.SUCCESSFUL.value) {
            canWeChangeTaskStatus = true;
        } else {
            // The signature check uses the signature fragment's stored id, not the task history
            // that setImagesAndNotesCount reads.
            boolean isSignatureAdded = activity.getAddSignatureFragment().getSignatureId() != null;
            ArrayList<TaskHistory> taskHistories = task.getTask_history();
            int notes = 0, images = 0, barcodes = 0;
            // Counts evidence by history type: notes count both added and updated text, and
            // barcodes count both added and updated barcodes. Other types, such as signatures, are
            // ignored here.
            for (int i = 0; i < taskHistories.size(); i++) {
                String type = taskHistories.get(i).getType();
                switch (type) {
                    case "text_added":
                    case "text_updated":
                        ++notes;
                        break;
                    case "image_added":
                        ++images;
                        break;
                    case "barcode_added":
                    case "barcode_updated":
                        ++barcodes;
                        break;
                }
            }
            // An image or signature still uploading blocks completion with a short message and
            // returns the sliders to the start. The mandatory-field dialog is not shown in that
            // case.
            if (isUploading()) {
                Utils.snackBar(activity, getString(R.string.please_wait_while_uploading_images_text), rlParent, 2);
                resetSliders();
                canWeChangeTaskStatus = false;
            } else if (activity.getAddSignatureFragment().isUploading()) {
                Utils.snackBar(activity, getString(R.string.please_wait_while_uploading_signature_text), rlParent, 2);
                resetSliders();
                canWeChangeTaskStatus = false;
            } else {
                // A field passes when the task does not have it, when it is not mandatory, or when
                // at least one matching entry exists. For example, mandatory images with 0
                // image_added entries fail.
                if (task.hasAppOptionalField("notes")) {
                    AppOptionalField addNotesField = task.getAppOptionalField("notes");
                    isAddNotesPassed = !addNotesField.isMandatory() || notes > 0;
                }
                if (task.hasAppOptionalField("barcode")) {
                    AppOptionalField addBarcodeField = task.getAppOptionalField("barcode");
                    isAddBarcodePassed = !addBarcodeField.isMandatory() || barcodes > 0;
                }
                if (task.hasAppOptionalField("images")) {
                    AppOptionalField addImagesField = task.getAppOptionalField("images");
                    isAddImagesPassed = !addImagesField.isMandatory() || images > 0;
                }
                if (task.hasAppOptionalField("signature")) {
                    AppOptionalField addSignatureField = task.getAppOptionalField("signature");
                    isAddSignaturePassed = !addSignatureField.isMandatory() || isSignatureAdded;
                }
                ArrayList<String> requiredCustomFields = null;
                if (task.hasCustomFields()) {
                    requiredCustomFields = new ArrayList<>();

                    // Each incomplete custom field is listed by display name, or by the generic
                    // custom field text when the name is empty. If its status is something other
                    // than NONE or SUCCESSFUL, the status message is added in parentheses.
                    for (CustomField customField : task.getFields().getCustom_field()) {
                        if (customField.isInComplete()) {
                            isCustomFieldPassed = false;
                            Constants.ActionEvent actionEvent = customField.getStatus();
                            String suffix = "";
                            if (actionEvent != null && actionEvent != Constants.ActionEvent.NONE && actionEvent != Constants.ActionEvent.SUCCESSFUL) {
                                suffix = " (" + actionEvent.getMessage() + ")";
                            }
                            requiredCustomFields.add(Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) + suffix);
                        }
                        if (customField.needsUpdate()) {
                            // The value to check is the updated value when one exists, otherwise
                            // the fleet data or the data. Only Email, Telephone and URL are
                            // format-checked, and empty values skip the check.
                            String currentValue = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                            try {
                                String error = null;
                                switch (customField.getData_type()) {
                                    case "Email":
                                        if (!currentValue.isEmpty() && !Utils.isEmailValid(currentValue)) {
                                            error = "Invalid email";
                                        }
                                        break;
                                    case "Telephone":
                                        if (!currentValue.isEmpty() && !Utils.isValidPhoneNumber(currentValue)) {
                                            error = "Invalid phone number";
                                        }
                                        break;
                                    case "URL":
                                        if (!currentValue.isEmpty() && !Utils.isUrlValid(currentValue)) {
                                            error = "Invalid URL";
                                        }
                                        break;
                                }
                                if (error != null) {
                                    isCustomFieldPassed = false;
                                    // A failed format check also blocks completion and adds an
                                    // entry such as the field name followed by "(Invalid email)".
                                    requiredCustomFields.add(Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) + "(" + error + ")");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                canWeChangeTaskStatus = isAddNotesPassed && isAddBarcodePassed && isAddImagesPassed && isAddSignaturePassed && isCustomFieldPassed;
                if (!canWeChangeTaskStatus) {
                    // Builds one dialog entry per failed requirement, and each entry opens the
                    // screen where it can be fixed. The images entry opens the image chooser
                    // directly. Closing the dialog returns the sliders to the start so the user
                    // can try again.
                    TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
                    builder.message(getString(R.string.fields_mandatory_text));
                    if (!isAddNotesPassed) {
                        builder.add(getString(R.string.add_notes), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showFragment(activity.getAddNotesFragment());
                            }
                        });
                    }
                    if (!isAddBarcodePassed) {
                        builder.add(getString(R.string.add_barcode), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showFragment(activity.getAddBarCodesFragment());
                            }
                        });
                    }
                    if (!isAddImagesPassed) {
                        builder.add(getString(R.string.add_images), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectImage();
                            }
                        });
                    }
                    if (!isAddSignaturePassed) {
                        builder.add(getString(R.string.add_signature), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showFragment(activity.getAddSignatureFragment());
                            }
                        });
                    }
                    if (!isCustomFieldPassed) {
                        // The sub-items list every custom field problem gathered above. This list
                        // is only non-null when the task has custom fields, which is the only way
                        // isCustomFieldPassed can become false.
                        builder.add(getString(R.string.custom_fields_text), requiredCustomFields.toArray(new String[requiredCustomFields.size()]), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showFragment(activity.getTaskDetailsFragment());
                            }
                        });
                    }
                    builder.itemBullet('*');
                    builder.subItemBullet('-');
                    builder.listener(new TaskMandatoryFieldsDialog.Listener() {
                        @Override
                        public void performPostAlertAction(Bundle backpack) {
                            resetSliders();
                        }
                    });
                    builder.build().show();
                }
            }
        }
        // True means the caller may go on to confirm or change the status.
        return canWeChangeTaskStatus;
    }

    /**
     * Called while a status change is in progress. The control bar slides down by its own height
     * and, at the end of the animation, slides back with the listener cleared so the return slide
     * does not start another one. The action views are replaced by the loading text and progress
     * bar until render hides them again.
     */
    public void showLoading() {
        llControls.animate()
                .translationY(llControls.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        llControls.animate().setListener(null).translationY(0);
                    }
                });
        rlSliderPositive.setVisibility(View.GONE);
        rlSliderNegative.setVisibility(View.GONE);
        btnPositive.setVisibility(View.GONE);
        btnNegative.setVisibility(View.GONE);
        tvLoadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again after another screen, the keyboard is hidden, pan mode
        // is restored, the subtitle is cleared and the counts are refreshed. This picks up notes
        // or barcodes added elsewhere. Any failure is printed and ignored.
        if (!hidden) {
            try {
                Utils.hideSoftKeyboard(activity);
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                activity.setSubTitle(null);
                setImagesAndNotesCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the note and image rows from the task history and updates the counters. It returns
     * early when the fragment is detached or no task was loaded, and in that case addImageItems
     * can stay null. The list objects are cleared and refilled rather than replaced.
     */
    public void setImagesAndNotesCount() {
        if (!isAdded()) {
            return;
        }
        activity = (TaskActivity) getActivity();
        if (activity == null || task == null) {
            return;
        }
        int notes = 0, images = 0, barcodes = 0;
        boolean isSignatureAdded = false;
        ArrayList<TaskHistory> taskHistories = task.getTask_history();
        if (addImageItems == null) {
            addImageItems = new ArrayList<>();
        }
        addImageItems.clear();
        if (addNotesItems == null) {
            addNotesItems = new ArrayList<>();
        }
        addNotesItems.clear();
        for (int i = 0; i < taskHistories.size(); i++) {
            String type = taskHistories.get(i).getType();
            switch (type) {
                case "text_added":
                case "text_updated":
                    ++notes;
                    addNotesItems.add(new AddNoteItem(taskHistories.get(i)));
                    break;
                case "image_added":
                    ++images;
                    addImageItems.add(new AddImageItem(taskHistories.get(i)));
                    break;
                case "barcode_added":
                case "barcode_updated":
                    ++barcodes;
                    break;
                // Both added and updated signature images count as an existing signature for the
                // label.
                case "signature_image_added":
                case "signature_image_updated":
                    isSignatureAdded = true;
                    break;
            }
        }
        Log.e("Notes, Images", notes + ", " + images);
        llAddImages.setVisibility((images > 0) ? View.VISIBLE : View.GONE);
        tvImagesCount.setText(String.valueOf(images));
        // A barcode count of zero shows as an empty string instead of "0". On a completed task
        // with no barcodes, the action label is blank too, because nothing can be added; otherwise
        // the label reads "add new" or "view".
        tvBarcodesCount.setText((barcodes == 0) ? "" : String.valueOf(barcodes));
        if (task.isCompleted()) {
            tvAddBarCodesText.setText((barcodes == 0) ? "" : getString(R.string.view));
        } else {
            tvAddBarCodesText.setText((barcodes == 0) ? getString(R.string.add_new) : getString(R.string.view));
        }
        // The helpers below read the lists just rebuilt, so they must run after the loop.
        showImages();
        showNotes();
        setSignatureText(isSignatureAdded);
    }

    /**
     * The card is enabled again each time, and then disabled only for a completed task with no
     * signature, which also gets a blank label. An existing signature shows the "view signature"
     * text.
     */
    private void setSignatureText(boolean isSignatureAdded) {
        String text = getString(R.string.add_signature);
        try {
            cvAddSignature.setEnabled(true);
            if (isSignatureAdded) {
                text = getString(R.string.view_signature_text);
            } else {
                if (task.isCompleted()) {
                    text = "";
                    cvAddSignature.setEnabled(false);
                } else {
                    text = getString(R.string.add_signature);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvAddSignatureText.setText(text);
    }

    @Override
    public void onSlide() {
        // The label hides while the thumb is dragged so it does not overlap.
        tvSliderText.setVisibility(View.INVISIBLE);
    }

    /**
     * isMax false means the slide was let go before the end, so the label comes back.
     */
    @Override
    public void onSlideCompleted(boolean isMax) {
        // Only a full slide triggers the positive action. A partial slide just brings the label
        // back.
        if (isMax) {
            resolveAction(true);
        }
        tvSliderText.setVisibility((isMax) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onInvertSlide() {
        tvInvertSliderText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onInvertSlideCompleted(boolean isMax) {
        // A full inverted slide triggers the negative action; a partial one restores the label.
        if (isMax) {
            resolveAction(false);
        }
        tvInvertSliderText.setVisibility((isMax) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Does nothing before init has found the sliders. The positive slider starts at 0 and the
     * inverted one at 100, and each is moved back to its start. The labels come back 50 ms later
     * on the thread that called this method.
     */
    public void resetSliders() {
        if (slider != null) {
            slider.setProgress(0);
            sliderInvert.setProgress(100);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.setVisibility(View.VISIBLE, tvSliderText, tvInvertSliderText);
                }
            }, 50);
        }
    }

    /**
     * Tells the user a masked call is coming, then asks the server to place it for this job with
     * the access token. Both callbacks are empty, so this fragment does nothing with the result.
     */
    private void callMe() {
        showAlert(getString(R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task.getJob_id())
                .build();
        RestClient.getApiInterface(activity).makeMaskCall(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private void showAlert(final String message) {
        if(alertdialog!=null) {
            alertdialog.dismiss();
        }
        alertdialog = new AlertDialog.Builder(activity).
                message(message).
                button(R.string.ok_text).
                listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle backpack) {

                    }
                }).
                build();
        alertdialog.show();
    }

    /**
     * Does nothing for tasks without an images feature. The image row uses the same status rule as
     * the evidence cards in manageVisibility. The adapter is built on first use and only notified
     * afterwards.
     */
    private void showImages() {
        if (task.hasImages()) {
            if (addImageItems.size() > 0) {
                Constants.TaskStatus taskStatus = task.getTaskStatus();
                boolean isVisible = false;
                isVisible = (taskStatus == Constants.TaskStatus.ARRIVED || taskStatus == Constants.TaskStatus.SUCCESSFUL || taskStatus == Constants.TaskStatus.FAILED || (taskStatus == Constants.TaskStatus.STARTED && task.hasArriveOption()));

                Utils.setVisibility((isVisible) ? View.VISIBLE : View.GONE, llImages);
                if (addImagesAdapter == null) {
                    addImagesAdapter = new AddedImagesAdapter(activity, addImageItems);
                    rvAddedImages.setAdapter(addImagesAdapter);
                } else {
                    addImagesAdapter.notifyDataSetChanged();
                }
            } else {
                llImages.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zero notes hide the preview and show "add notes", or a blank, disabled card when the task is
     * completed. One note fills the first preview. Two or more fill both previews and show the
     * total, for example "(5 …)" with only the first two notes visible.
     */
    private void showNotes() {
        if (task.hasNotes()) {
            cvAddNotes.setEnabled(true);
            switch (addNotesItems.size()) {
                case 0:
                    llNotes.setVisibility(View.GONE);
                    tvNotesTaken.setText("");
                    if (task.isCompleted()) {
                        tvAddNotesText.setText("");
                        cvAddNotes.setEnabled(false);
                    } else {
                        tvAddNotesText.setText(R.string.add_notes);
                    }
                    break;
                case 1:
                    tvNotesTaken.setText("(1 " + getString(R.string.note_added) + ")");
                    tvAddNotesText.setText(R.string.view_notes_text);
                    addNote(vNote1, addNotesItems.get(0));

                    llNotes.setVisibility(View.VISIBLE);
                    vNote1.setVisibility(View.VISIBLE);
                    vNote2.setVisibility(View.GONE);
                    break;
                default:
                    tvNotesTaken.setText("(" + String.valueOf(addNotesItems.size()) + " " + getString(R.string.notes_added) + ")");
                    tvAddNotesText.setText(R.string.view_notes_text);
                    addNote(vNote1, addNotesItems.get(0));
                    addNote(vNote2, addNotesItems.get(1));

                    llNotes.setVisibility(View.VISIBLE);
                    vNote1.setVisibility(View.VISIBLE);
                    vNote2.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Fills one note preview row; the note text is treated as HTML and the time is lower-cased.
     */
    public void addNote(View itemView, AddNoteItem item) {
        TextView tvNote = (TextView) itemView.findViewById(R.id.tvNote);
        TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        TextView tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        Font.bind(activity, 0, tvDate, tvTime, tvNote);

        tvNote.setText(Utils.fromHtml(item.getNote()));
        tvDate.setText(item.getDate());
        tvTime.setText(item.getTime().toLowerCase());
    }

    /**
     * Image chooser
     */
    public void selectImage() {
        imageUtils.showImageChooser(514, 515);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Only the first result is checked. Codes 3 and 5 both lead to compressing the picked image.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    imageUtils.startCamera();
                    break;
                case 3:
                    compressAndSaveImageBitmap();
                    break;
                case 4:
                    imageUtils.openGallery();
                    break;
                case 5:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            Utils.snackBar(activity, activity.getString(R.string.permission_was_not_granted_text), rlParent, 2);
        }
    }

    /**
     * Compresses the picked image, adds it to the task history and uploads it
     */
    public void compressAndSaveImageBitmap() {
        try {
            // A null path means the source could not be read; nothing is added in that case.
            String imagePath = imageUtils.compressImage();
            if (imagePath == null) {
                Utils.snackBar(activity, "Could not read from source", rlParent, 0);
                return;
            }
            // The new image is added at the end of both lists, and their last indexes tie them
            // together for the upload. For example, with 2 images and 7 history entries, position
            // is 2 and historyPosInTask is 7.
            addImageItems.add(new AddImageItem());
            int position = addImageItems.size() - 1;
            addImageItems.get(position).setImage(imagePath);
            task.getTask_history().add(addImageItems.get(position).toTaskHistory());
            int historyPosInTask = task.getTask_history().size() - 1;
            sendImageToServer(imagePath, position, historyPosInTask);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, "Could not read from source", rlParent, 2);
        }
    }

    public void sendImageToServer(final String imagePath, final int position, final int historyPosition) {
        // When caching is required, no request is sent and the image is stored in Realm instead.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            insertCfAndUpdateDb(position, historyPosition, imagePath);
        } else {
            // The UPLOADING mark makes isUploading true, which blocks completion until the request
            // finishes.
            addImageItems.get(position).setEvent(Constants.ActionEvent.UPLOADING);
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "image_added")
                    .add("job_id", task.getJob_id())
                    .add("text", "")
                    .addFile("image", new File(imagePath))
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).addTaskDetails(multipartParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // On success, the server's inserted id replaces the placeholder. The history
                    // entry at the saved index is rewritten from the item, and the task is saved
                    // to Realm if it is stored there.
                    UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    addImageItems.get(position).setId(universalPojo.getInsertedID());
                    addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    task.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
                    addImagesAdapter.notifyDataSetChanged();
                    RealmOperations.updateTaskIfExist(activity, task);
                }

                @Override
                public void failure(APIError error) {
                    try {
                        // If the error status still allows caching, the image is shown as uploaded
                        // and stored locally. Otherwise both the image row and its history entry
                        // are removed using the saved indexes, and an open image dialog is closed.
                        if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                            addImagesAdapter.notifyDataSetChanged();
                            insertCfAndUpdateDb(position, historyPosition, imagePath);
                        } else {
                            Utils.snackBar(activity, getString(R.string.failed_to_upload_image), rlParent, 2);
                            addImagesAdapter.dismissImageDialog();
                            addImageItems.remove(position);
                            addImagesAdapter.notifyDataSetChanged();
                            task.getTask_history().remove(historyPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Without a server id, the item gets the current time in milliseconds as its id. Its history
     * entry is rewritten, the task is saved, and an image_added record for this job and path is
     * inserted through RealmOperations.
     */
    private void insertCfAndUpdateDb(int position, int historyPosition, String imageUrl) {
        addImageItems.get(position).setId("" + System.currentTimeMillis());
        task.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.insertImage(activity, "", "image_added", task.getJob_id(), imageUrl, "");
    }

    /**
     * Returns true as soon as any image is still UPLOADING; an empty list gives false.
     * addImageItems must already exist, which setImagesAndNotesCount ensures once a task is
     * loaded.
     */
    public boolean isUploading() {
        boolean uploading = false;
        for (AddImageItem addImageItem : addImageItems) {
            uploading = addImageItem.getEvent() == Constants.ActionEvent.UPLOADING;
            if (uploading) {
                break;
            }
        }
        return uploading;
    }

}
