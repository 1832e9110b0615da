/*
 * Captures a handwritten signature for the current task, writes it to a PNG file and attaches it
 * to the task, either by uploading it or by recording it through RealmOperations when AppManager
 * reports that caching is required. init and onHiddenChanged scan the task history from the end
 * for the latest signature entry. A non-empty signatureInsertedId sends the next save down the
 * update path, and a null or empty one sends it down the add path. After a successful or cached
 * save, a new TaskHistory entry pointing at the saved file is appended and the activity is asked
 * to go back. lockControls keeps the buttons disabled while work is pending, and the uploading
 * flag is readable through isUploading.
 */
package com.bellalia.fragment.task;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.model.UniversalPojo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AddSignatureFragment extends BaseFragmentX implements View.OnClickListener, SignaturePad.OnSignedListener, View.OnTouchListener{

    private final String TAG = AddSignatureFragment.class.getSimpleName();
    /**
     * Copies of the two button ids, used as case labels in onClick.
     */
    private final int iReset = R.id.btnReset;
    private final int iAction = R.id.btnAction;
    /**
     * True only while a network request is in flight; both callbacks of each request reset it.
     */
    private boolean uploading = false;
    private View rlPlaceholder;
    private TextView tvInformation;
    private RelativeLayout rlSignaturePadHolder, rlSignaturePreview;
    private ImageView imgSignaturePreview;
    private View vSignaturePadPlaceholder;
    private SignaturePad spSignaturePad;
    private Button btnReset, btnAction;
    /**
     * Set by onSigned and cleared by onClear; verifyAndSendUserSignature refuses to proceed while
     * it is false.
     */
    private boolean hasUserSigned;
    /**
     * The PNG that gets sent, set by saveUserSignature or by loadImage for an existing local file;
     * a retry reuses it.
     */
    private File acknowledgementImage;
    private TaskActivity activity;
    private Task task;

    /**
     * signatureInsertedId is the id of the latest signature history entry, and it is the empty
     * string after an offline insert; image is the last reference given to loadImage.
     */
    private String signatureInsertedId, image;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_task_add_signature, container,false);
        // Runs before the view is returned, so every view field is set before any other callback
        // uses it.
        init(parentView);
        return parentView;
    }

    private void init(View parentView) {
        Log.e(TAG,"init");
        activity = (TaskActivity) getActivity();
        task = activity.getCurrentTask();
        btnAction = (Button) parentView.findViewById(R.id.btnAction);
        btnAction.setTypeface(Font.getRegular(activity));
        btnAction.setOnClickListener(this);
        btnReset = (Button) parentView.findViewById(R.id.btnReset);
        btnReset.setTypeface(Font.getRegular(activity));
        btnReset.setOnClickListener(this);
        tvInformation = (TextView) parentView.findViewById(R.id.tvInformation);
        tvInformation.setTypeface(Font.getRegular(activity));
        imgSignaturePreview = (ImageView) parentView.findViewById(R.id.imgSignaturePreview);
        vSignaturePadPlaceholder = parentView.findViewById(R.id.vSignaturePadPlaceholder);

        spSignaturePad = (SignaturePad) parentView.findViewById(R.id.spSignaturePad);
        spSignaturePad.setOnSignedListener(this);
        spSignaturePad.setOnTouchListener(this);
        rlSignaturePreview = (RelativeLayout) parentView.findViewById(R.id.rlSignaturePreview);
        rlSignaturePadHolder = (RelativeLayout) parentView.findViewById(R.id.rlSignaturePadHolder);
        rlPlaceholder = parentView.findViewById(R.id.rlPlaceholder);
        TextView tvPlaceholder = (TextView)parentView.findViewById(R.id.tvPlaceholder);
        tvPlaceholder.setTypeface(Font.getRegular(activity));

        // Walks backwards so the newest entry wins, e.g. history [added "A", note, updated "B"]
        // yields "B"; only the id is read here, and the image is loaded in onHiddenChanged.
        ArrayList<TaskHistory> task_history = task.getTask_history();
        for(int i=task_history.size()-1;i>=0;i--){
            TaskHistory taskHistory = task_history.get(i);
            if(taskHistory.getType().equals("signature_image_added")||
                    taskHistory.getType().equals("signature_image_updated")){
                signatureInsertedId = taskHistory.getId();
                break;
            }
        }
    }


    /**
     *
     * Loads an image into the signature preview.
     *
     * If the reference is a web url, controls stay locked until loading finishes.
     * If the reference is a local file, the file is used directly when it exists.
     *
     * @param image should either be a URL or a local reference.
     *
     * */
    private void loadImage(final String image) {
        Log.e(TAG,"loadImage: "+image);
        // Stored before the null check, so a null reference also records that nothing is loaded.
        this.image = image;
        if (image != null) {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    Log.e("Loading Image", "Successful");
                    // The load can finish after the fragment is detached, so UI updates are
                    // skipped then.
                    if(isAdded()) {
                        lockControls(false, R.string.update_text);
                        rlPlaceholder.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    if(isAdded()) {
                        lockControls(false, R.string.update_text);
                        tvInformation.setText(R.string.failed_to_load_text);
                    }
                    Log.e("Loading Image", "Failed");
                }
            };
            if (image.startsWith("http://")||image.startsWith("https://")) {
                lockControls(true, R.string.update_text);
                Log.e("Web Image", image);
                // NO_CACHE makes Picasso read the source again instead of serving an earlier
                // bitmap held in memory.
                Picasso.with(activity).load(image).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgSignaturePreview, callback);
            } else {
                Log.e("Local Image", image);
                File file = new File(image);
                if(file.exists()) {
                    // The assignment remembers the existing file, so a later update without a new
                    // save still has a file to send.
                    Picasso.with(activity).load(this.acknowledgementImage = file).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgSignaturePreview, callback);
                }
            }
            // The preview is shown even when a local file is missing and nothing was loaded.
            toggleView(true);
        }
    }

    /**
     * The preview and the pad holder are mutually exclusive, and the placeholder overlay is shown
     * only with the pad.
     */
    private void toggleView(boolean preview) {
        rlSignaturePreview.setVisibility(preview ? View.VISIBLE : View.GONE);
        rlSignaturePadHolder.setVisibility(preview ? View.GONE : View.VISIBLE);
        vSignaturePadPlaceholder.setVisibility(!preview?View.VISIBLE:View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case iReset:
                clearSignaturePad();
                break;
            case iAction:
                verifyAndSendUserSignature();
                break;
        }
    }

    private void clearSignaturePad() {
        try{
            AppManager.getInstance().logFirebaseEvent("signature_reset");
            spSignaturePad.clear();
        }catch (Throwable t){
            t.printStackTrace();
            Utils.snackBar(activity,activity.getString(R.string.an_error_occured_while_clearing_signature),rlSignaturePadHolder,2);
        }
    }

    private void verifyAndSendUserSignature() {
        AppManager.getInstance().logFirebaseEvent("signature_done");
        if(!hasUserSigned){
            activity.showSnackBar(getString(R.string.place_new_signature_text),2);
        }else{
            // Locking before the save stops a second tap from starting a parallel send.
            lockControls(true,R.string.updating_text);
            try {
                // A retry after a failed upload finds the pad cleared: the file saved then is sent.
                if(!spSignaturePad.isEmpty()) {
                    saveUserSignature();
                }
            } catch (OutOfMemoryError | IOException e) {
                e.printStackTrace();
                // Nothing new was saved: the pad keeps the signature for a retry.
                activity.showSnackBar(getString(R.string.unable_to_capture_signature),0);
                lockControls(false,R.string.retry_text);
                return;
            }

            // The pad is cleared only after its bitmap is saved; onClear then shows the pad and
            // unlocks, so the add or update call that follows switches back to the preview and
            // locks again.
            clearSignaturePad();
            // A null or empty id adds a new entry; for example, after an offline insertImage the
            // id is "", so the next save adds again rather than updating.
            if(signatureInsertedId!=null&&!signatureInsertedId.equalsIgnoreCase("")) {
                updateUserSignature();
            }else{
                sendUserSignature();
            }
            // Shows the just-saved file in the preview.
            Picasso.with(activity).load(acknowledgementImage).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgSignaturePreview);
        }
    }

    private void updateUserSignature() {
        toggleView(true);
        lockControls(true,R.string.updating_text);
        // The signature is recorded without any network call; the Realm task is updated first,
        // then the signature record.
        if(AppManager.getInstance().isCachingRequired(activity)){
            updateSignature(""+signatureInsertedId);
            RealmOperations.updateRealmDatabase(activity,task);
            RealmOperations.updateSignature(activity,"signature_image_updated",task.getJob_id(),acknowledgementImage.getAbsolutePath(),signatureInsertedId);
        }else {
            // Covers the time until one of the callbacks below runs.
            uploading = true;
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "signature_image_updated")
                    .add("text", "")
                    .add("job_id", task.getJob_id())
                    .add("id", signatureInsertedId)
                    .addFile("image", acknowledgementImage)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).updateTaskDetail(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    uploading = false;
                    // The server's id replaces the old one, so the next update targets the new
                    // entry.
                    signatureInsertedId = universalPojo.getInsertedID();
                    updateSignature(signatureInsertedId);
                    RealmOperations.updateTaskIfExist(activity,task);
                }

                @Override
                public void failure(APIError error) {
                    uploading = false;
                    // The error's status code decides whether to fall back to the local record
                    // instead of offering a retry.
                    if(AppManager.getInstance().isCachingRequired(activity,error.getStatusCode())){
                        updateSignature(""+signatureInsertedId);
                        RealmOperations.updateRealmDatabase(activity,task);
                        RealmOperations.updateSignature(activity,"signature_image_updated",task.getJob_id(),acknowledgementImage.getAbsolutePath(),signatureInsertedId);
                    }else{
                        // The pad was cleared before the request, so this re-arms the check and
                        // lets a Retry tap resend the saved file.
                        hasUserSigned = true;
                        lockControls(false,R.string.retry_text);
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the field; the entry's description is the file path, which the next
     * history scan in onHiddenChanged hands to loadImage.
     */
    private void updateSignature(String signatureInsertedId) {
        lockControls(false,R.string.update_text);
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(signatureInsertedId);
        taskHistory.setType("signature_image_updated");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        task.getTask_history().add(taskHistory);
        goBackToDetails();
        activity.showSnackBar(activity.getString(R.string.signature_updated_text),1);
    }

    private void goBackToDetails() {
        // A hidden fragment that finishes a save does not trigger a back action.
        if(!isHidden()){
            activity.performBackAction();
        }
    }

    /**
     * Same structure as updateUserSignature, but it posts an "added" entry through addTaskDetails.
     */
    private void sendUserSignature() {
        toggleView(true);
        lockControls(true,R.string.uploading_text);
        if(AppManager.getInstance().isCachingRequired(activity)){
            insertImage();
        }else{
            uploading = true;
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "signature_image_added")
                    .add("job_id", task.getJob_id())
                    .add("text", "")
                    .addFile("image", acknowledgementImage)
                    .add("app_id", null)
                    .add("lat",LocationUtils.getLATITUDE(activity))
                    .add("lng",LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).addTaskDetails(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    uploading = false;
                    // Storing the returned id makes the next save take the update path.
                    signatureInsertedId = universalPojo.getInsertedID();
                    Log.e("Signature Inserted Id",""+signatureInsertedId);
                    addSignature(signatureInsertedId);
                    RealmOperations.updateTaskIfExist(activity,task);
                }

                @Override
                public void failure(APIError error) {
                    uploading = false;
                    if(AppManager.getInstance().isCachingRequired(activity,error.getStatusCode())){
                        insertImage();
                    }else if(isAdded()&&getActivity()!=null) {
                        hasUserSigned = true;
                        lockControls(false, R.string.retry_text);
                    }
                }
            });
        }
    }

    private void insertImage() {
        // An empty id marks an entry the server has not yet assigned an id to.
        signatureInsertedId = "";
        addSignature(""+signatureInsertedId);
        RealmOperations.updateRealmDatabase(activity,task);
        RealmOperations.updateSignature(activity,"signature_image_added",task.getJob_id(),acknowledgementImage.getAbsolutePath(),"");
    }

    private void addSignature(String signatureInsertedId) {
        toggleView(true);
        lockControls(false,R.string.update_text);
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(signatureInsertedId);
        taskHistory.setType("signature_image_added");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        task.getTask_history().add(taskHistory);
        activity.showSnackBar(activity.getString(R.string.signature_uploaded_text),1);
        goBackToDetails();
    }

    /**
     * Fragment.getString throws when the fragment is detached; the catch keeps such late callbacks
     * from crashing.
     */
    private void lockControls(boolean lock,int text) {
        try {
            btnAction.setText(getString(text));
            btnAction.setEnabled(!lock);
            btnReset.setEnabled(!lock);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void saveUserSignature() throws OutOfMemoryError, IOException {
        // The fixed file name means each save overwrites the previous signature file.
        acknowledgementImage = new File(activity.getFilesDir(), "task_signature.png");
        Bitmap bImage = spSignaturePad.getSignatureBitmap();
        if(bImage==null){
            // A null bitmap only shows a message; no exception reaches the caller.
            activity.showSnackBar(getString(R.string.unable_to_capture_signature),0);
        }else{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument.
            bImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
            FileOutputStream fos = new FileOutputStream(acknowledgementImage);
            try {
                fos.write(bos.toByteArray());
                fos.flush();
            } finally {
                // The stream is closed even when the write fails, and the IOException still
                // reaches verifyAndSendUserSignature, which unlocks with Retry.
                fos.close();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            int actionTextId  = 0, visibility = View.VISIBLE;
            // A completed task is view-only: both buttons become invisible and the preview is
            // forced.
            if(task.isCompleted()){
                actionTextId = R.string.view_signature_text;
                visibility = View.INVISIBLE;
                toggleView(true);
                // Uses the reference from the previous load, showing the placeholder when none was
                // ever loaded.
                rlPlaceholder.setVisibility(image==null?View.VISIBLE:View.GONE);
                rlSignaturePreview.setVisibility(image!=null?View.VISIBLE:View.GONE);
            }else{
                actionTextId = R.string.add_signature;
            }
            // Resets the pad, and through onClear also hasUserSigned, each time the fragment is
            // shown.
            clearSignaturePad();
            ArrayList<TaskHistory> task_history = task.getTask_history();
            // Same backward scan as init, but it also loads the entry's description, a URL or a
            // file path, into the preview.
            for(int i=task_history.size()-1;i>=0;i--){
                TaskHistory taskHistory = task_history.get(i);
                if(taskHistory.getType().equals("signature_image_added")||taskHistory.getType().equals("signature_image_updated")){
                    signatureInsertedId = taskHistory.getId();
                    loadImage(taskHistory.getDescription());
                    break;
                }
            }
            activity.setSubTitle(actionTextId);
            btnAction.setVisibility(visibility);
            btnReset.setVisibility(visibility);
        }
    }

    @Override
    public void onStartSigning() {

    }

    @Override
    public void onSigned() {
        hasUserSigned = true;
    }

    @Override
    public void onClear() {
        hasUserSigned = false;
        // Clearing returns the UI to drawing mode with the controls unlocked.
        toggleView(false);
        lockControls(false,R.string.update_text);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The overlay disappears on the first touch; returning false still lets the pad handle the
        // event and draw.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
            vSignaturePadPlaceholder.setVisibility(View.GONE);
        return false;
    }

    public String getSignatureId() {
        return signatureInsertedId;
    }

    public boolean isUploading() {
        return uploading;
    }
}
