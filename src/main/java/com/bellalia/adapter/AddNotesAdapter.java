/*
 * Lists the current task's text notes in a RecyclerView and uploads newly added notes as
 * "text_added" task details. Binding fills the note, date and time, wires an edit/delete menu that
 * is visible only while the task is not completed, and animates a row once when its item asks for
 * it. addNote either stores the note locally under an "offline" id when caching is required, or
 * sends it and records the server-assigned id on success. On a failure that does not call for
 * caching, the note is removed from the list passed in by the fragment.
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
import com.bellalia.fragment.task.AddNotesFragment;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AddNoteItem;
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

public class AddNotesAdapter extends RecyclerView.Adapter<AddNotesAdapter.ViewHolder>  {
    /**
     * Same list instance the fragment passed in; removals made here change the fragment's list
     * too.
     */
    private ArrayList<AddNoteItem> notesList;
    /**
     * Captured in onCreateViewHolder and then read by the ViewHolder constructor, so it must be
     * set before any holder is created.
     */
    private Context context;
    private TaskActivity activity;
    private AddNotesFragment addNotesFragment;

    public AddNotesAdapter(AddNotesFragment addNotesFragment, @NonNull ArrayList<AddNoteItem> notesList) {
        this.notesList = notesList;
        this.addNotesFragment = addNotesFragment;

        // Cast at construction, so the fragment needs to be attached to a TaskActivity by then.
        activity = (TaskActivity) addNotesFragment.getActivity();
    }

    @Override
    public AddNotesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Order matters: this assignment precedes the ViewHolder construction that uses it for
        // fonts.
        context = parent.getContext();
        View taskItem = LayoutInflater.from(context).inflate(R.layout.layout_notes_item, null);
        return new AddNotesAdapter.ViewHolder(taskItem);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(final AddNotesAdapter.ViewHolder viewHolder, final int position) {
        final AddNoteItem noteItem = notesList.get(position);
        // Stored note text may contain HTML, which is rendered as styled text.
        viewHolder.tvNote.setText(Utils.fromHtml(noteItem.getNote()));
        viewHolder.tvDate.setText(noteItem.getDate());
        // Lower-cases the stored time string, so "9:05 AM" becomes "9:05 am".
        viewHolder.tvTime.setText(noteItem.getTime().toLowerCase());
        viewHolder.rlEditOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppManager.getInstance().logFirebaseEvent("note_more_option");
                // Passes the fragment, the position captured when this row was bound and the
                // anchor view to the edit/delete menu.
                new EditDeleteMenu(activity, addNotesFragment, position, viewHolder.vMenuAnchor);
            }
        });

        // Set on every bind, because a recycled row may come from before the task was completed.
        if(!((TaskActivity)addNotesFragment.getActivity()).getCurrentTask().isCompleted()){
            viewHolder.rlEditOptions.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rlEditOptions.setVisibility(View.GONE);
        }

        // The one-time entry animation. Clearing the flag keeps refreshes such as
        // notifyDataSetChanged from animating the row again.
        if (noteItem.isAnimate()) {
            translateY(viewHolder.getNoteView());
            noteItem.setAnimate(false);
        }
    }

    /**
     * The row moves up from 200 px below its resting place while its alpha goes from 0 to 1. Both
     * animators use the same 300 ms duration and interpolator, so they run in step.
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
        private View noteView;
        private RelativeLayout rlEditOptions;
        private View vMenuAnchor;

        public ViewHolder(View itemView) {
            super(itemView);
            noteView = itemView;

            tvNote = (TextView) itemView.findViewById(R.id.tvNote);
            // The typeface lookup uses the adapter-level context set in onCreateViewHolder.
            tvNote.setTypeface(Font.getRegular(context));
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            rlEditOptions = (RelativeLayout) itemView.findViewById(R.id.rlEditMenu);
            vMenuAnchor = itemView.findViewById(R.id.vMenuAnchor);
            Font.bind(context, 0, tvDate, tvTime);

        }
        public View getNoteView() {
            return noteView;
        }
    }

    public void addNote(final AddNoteItem addNoteItem){
        final TaskActivity activity = (TaskActivity) addNotesFragment.getActivity();
        final Task currentTask = activity.getCurrentTask();
        // No network call when caching is required. The note is marked uploaded, its id becomes
        // "offline" plus the current millis (e.g. "offline123456"), and it is written into the
        // task history and saved.
        if(AppManager.getInstance().isCachingRequired(activity)){
            addNoteItem.setUploaded(true);
            addNoteItem.setId("offline" + System.currentTimeMillis());
            currentTask.getTask_history().add(addNoteItem.toTaskHistory());
            RealmOperations.updateRealmDatabase(activity, currentTask);
        }else{
            // Posts the access token, job id, note text and current coordinates; "text_added" is
            // the type value.
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "text_added")
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("text", addNoteItem.getNote())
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
                    // The item takes the id the server reports for the inserted record.
                    addNoteItem.setId(universalPojo.getInsertedID());
                    addNoteItem.setUploaded(true);
                    // The whole list is refreshed, since the row index is not known here.
                    notifyDataSetChanged();

                    /**
                     * Update Realm Database
                     */
                    currentTask.getTask_history().add(addNoteItem.toTaskHistory());
                    RealmOperations.updateTaskIfExist(activity, currentTask);
                }

                @Override
                public void failure(APIError error) {
                    // The failure status code is checked again. A code that calls for caching
                    // saves the note offline as above; any other code discards it.
                    if(AppManager.getInstance().isCachingRequired(activity,error.getStatusCode())){
                        addNoteItem.setUploaded(true);
                        addNoteItem.setId("offline" + System.currentTimeMillis());
                        currentTask.getTask_history().add(addNoteItem.toTaskHistory());
                        RealmOperations.updateRealmDatabase(activity, currentTask);
                    }else{
                        addNoteItem.setInformation("Retry");
                        // Removal goes by equals on the list, and notifyDataSetChanged then
                        // redraws without this note.
                        notesList.remove(addNoteItem);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

}
