/*
 * Shows the current task's barcode entries as rows in a RecyclerView and sends newly added
 * barcodes to the server. onCreateViewHolder inflates the shared notes row, and the ViewHolder
 * swaps its icon for a scanner image. onBindViewHolder fills the texts, wires the edit/delete menu
 * and plays a one-time slide-and-fade for items flagged to animate. addNote handles a barcode in
 * one of two ways: when caching is required it records the barcode locally in the task history;
 * otherwise it posts it as a "barcode_added" task detail and, on reply, stores the server id and
 * updates the saved task. addNote never adds the item to the list itself; it only updates the item
 * or removes it.
 */
package com.bellalia.adapter;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.customview.EditDeleteMenu;
import com.bellalia.database.RealmOperations;
import com.bellalia.fragment.task.AddBarCodesFragment;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AddBarcodeItem;
import com.bellalia.model.Task;
import com.bellalia.model.UniversalPojo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Font;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class AddBarcodesAdapter extends RecyclerView.Adapter<AddBarcodesAdapter.ViewHolder>  {
    /**
     * Kept by reference, not copied, so the failure path in addNote removes items from the
     * caller's own list.
     */
    private ArrayList<AddBarcodeItem> notesList;
    /**
     * Null until the first onCreateViewHolder call; the ViewHolder constructor reads it to apply
     * typefaces.
     */
    private Context context;
    private TaskActivity activity;
    private AddBarCodesFragment addBarCodesFragment;

    public AddBarcodesAdapter(AddBarCodesFragment addBarCodesFragment, @NonNull ArrayList<AddBarcodeItem> notesList) {
        this.notesList = notesList;
        this.addBarCodesFragment = addBarCodesFragment;

        // Cast once at construction, so the fragment must already be attached to a TaskActivity; a
        // detached fragment leaves this null.
        activity = (TaskActivity) addBarCodesFragment.getActivity();
    }

    @Override
    public AddBarcodesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Assigned before the ViewHolder is built because its constructor depends on this field.
        context = parent.getContext();
        View taskItem = LayoutInflater.from(context).inflate(R.layout.layout_notes_item, null);
        return new AddBarcodesAdapter.ViewHolder(taskItem);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(final AddBarcodesAdapter.ViewHolder viewHolder, final int position) {
        final AddBarcodeItem noteItem = notesList.get(position);
        // Note text is parsed as HTML before display, so markup in a barcode value is rendered
        // rather than shown literally.
        viewHolder.tvNote.setText(Utils.fromHtml(noteItem.getNote()));
        viewHolder.tvDate.setText(noteItem.getDate());
        // Only the case changes, e.g. "10:30 PM" is shown as "10:30 pm".
        viewHolder.tvTime.setText(noteItem.getTime().toLowerCase());
        viewHolder.rlEditOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppManager.getInstance().logFirebaseEvent("barcode_more_options");
                // Hands the bind-time position, the fragment and this row's anchor view to the
                // edit/delete menu.
                new EditDeleteMenu(activity, addBarCodesFragment, position, viewHolder.vMenuAnchor);
            }
        });

        // Edit options are made visible only while the current task is not completed.
        if(!((TaskActivity)addBarCodesFragment.getActivity()).getCurrentTask().isCompleted()){
            viewHolder.rlEditOptions.setVisibility(View.VISIBLE);
        }

        // The flag is cleared right after starting the animation, so a later rebind of the same
        // item, such as after notifyDataSetChanged, does not replay it.
        if (noteItem.isAnimate()) {
            translateY(viewHolder.getNoteView());
            noteItem.setAnimate(false);
        }
    }

    /**
     * Starts two parallel animators on the row: it rises from 200 px below its place and fades
     * from transparent to opaque. They share the 300 ms duration and the interpolator, so both
     * finish together.
     */
    private void translateY(View noteView) {
        final int DURATION = 300;
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(noteView, "translationY",
                200f, 0f);
        translationAnimation.setDuration(DURATION);
        translationAnimation.setInterpolator(interpolator);
        translationAnimation.start();

        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(noteView, "alpha",
                0f, 1f);
        fadeAnimation.setDuration(DURATION);
        fadeAnimation.setInterpolator(interpolator);
        fadeAnimation.start();
    }

    @Override
    public int getItemCount() {
        return notesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTime;
        private TextView tvDate;
        private TextView tvNote;
        private View noteView, vAddNotesIcon;
        private RelativeLayout rlEditOptions;
        private View vMenuAnchor;

        public ViewHolder(View itemView) {
            super(itemView);
            noteView = itemView;

            tvNote = (TextView) itemView.findViewById(R.id.tvNote);
            // Relies on the adapter's context field, which onCreateViewHolder sets just before
            // calling this constructor.
            tvNote.setTypeface(Font.getRegular(context));
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            rlEditOptions = (RelativeLayout) itemView.findViewById(R.id.rlEditMenu);
            vMenuAnchor = itemView.findViewById(R.id.vMenuAnchor);
            vAddNotesIcon = itemView.findViewById(R.id.vAddNotesIcon);
            // The notes row layout is reused, so the icon is replaced here to mark the row as a
            // barcode.
            vAddNotesIcon.setBackgroundResource(R.drawable.scanner);
            Font.bind(context, 0, tvDate, tvTime);

        }
        public View getNoteView() {
            return noteView;
        }
    }

    public void addNote(final AddBarcodeItem addBarcodeItem){
        final TaskActivity activity = (TaskActivity) addBarCodesFragment.getActivity();
        final Task currentTask = activity.getCurrentTask();
        // Offline path with no request. The item is marked uploaded and given a local id of
        // "offline" plus the current millis (millis 123456 gives "offline123456"), then it is
        // appended to the task history and saved.
        if(AppManager.getInstance().isCachingRequired(activity)){
            addBarcodeItem.setUploaded(true);
            addBarcodeItem.setId("offline" + System.currentTimeMillis());
            currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
            RealmOperations.updateRealmDatabase(activity, currentTask);
        }else{
            // The request carries the access token, the job id, the barcode text and the device's
            // current latitude and longitude; "barcode_added" is the type value.
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "barcode_added")
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("text", addBarcodeItem.getNote())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            /**
             * Add Task Details
             */
            RestClient.getApiInterface(activity).addTaskDetails(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse response) {
                    UniversalPojo universalPojo = response.toResponseModel(UniversalPojo.class);
                    // The server's inserted id replaces whatever id the item had.
                    addBarcodeItem.setId(universalPojo.getInsertedID());
                    addBarcodeItem.setUploaded(true);
                    // Redraws every row, because the item's index is not tracked in this callback.
                    notifyDataSetChanged();

                    /**
                     * Update Realm Database
                     */
                    currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
                    RealmOperations.updateTaskIfExist(activity, currentTask);
                }

                @Override
                public void failure(APIError error) {
                    // The status code decides the outcome. If it still calls for caching, the
                    // barcode is kept and stored locally exactly as in the offline path; otherwise
                    // the entry is dropped.
                    if(AppManager.getInstance().isCachingRequired(activity,error.getStatusCode())){
                        addBarcodeItem.setUploaded(true);
                        addBarcodeItem.setId("offline" + System.currentTimeMillis());
                        currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
                        RealmOperations.updateRealmDatabase(activity, currentTask);
                    }else{
                        addBarcodeItem.setInformation("Retry");
                        // ArrayList.remove(Object) matches by equals, so this removes the entry
                        // that equals this item, normally the instance the caller put in the list.
                        // The notify afterwards redraws the shortened list.
                        notesList.remove(addBarcodeItem);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
