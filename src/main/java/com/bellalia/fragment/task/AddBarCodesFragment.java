/*
 * Shows the barcodes recorded on the current task as a list and lets the user add, edit and delete
 * them. The list is built from the task history entries of type barcode_added or barcode_updated,
 * and the same list object is shared with the adapter. Codes come either from the activity's scan
 * popup or from a manual input dialog. Edits and deletes change the task history in place, then
 * either save the task to Realm with an "offline" id marker when caching is required or send the
 * change to the server. editAction must run before updateNote or an edit dialog, because it sets
 * the row index those read.
 */
package com.bellalia.fragment.task;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.AddBarcodesAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AddBarcodeItem;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.model.UniversalPojo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class AddBarCodesFragment extends BaseFragmentX implements View.OnClickListener {
    private TaskActivity activity;
    private Task task;
    /**
     * Rows shown by the adapter. init assigns an empty list here, but getAdapter replaces it with
     * the history items before any row is drawn.
     */
    private ArrayList<AddBarcodeItem> addNoteItems;
    private AddBarcodesAdapter addNotesAdapter;
    private RecyclerView rvNotes;
    private View rlPlaceholder;
    /**
     * Index into addNoteItems of the row being edited. It is written only by editAction and read
     * by updateNote and by addManualCode when isEdit is true.
     */
    private int updatePosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View parentView = inflater.inflate(R.layout.fragment_task_add_barcodes, container, false);
        init(parentView);
        return parentView;

    }

    private void init(View parentView) {
        // The host must be a TaskActivity, or this cast throws. The task is read once here, and
        // later code uses both this field and fresh calls to getCurrentTask.
        activity = (TaskActivity) getActivity();
        task = activity.getCurrentTask();
        addNoteItems = new ArrayList<>();
        rvNotes = (RecyclerView) parentView.findViewById(R.id.rvNotes);
        rvNotes.setLayoutManager(new LinearLayoutManager(activity));
        rvNotes.setAdapter(getAdapter());
        rlPlaceholder = parentView.findViewById(R.id.rlPlaceholder);
        TextView tvPlaceholder = (TextView) parentView.findViewById(R.id.tvPlaceholder);
        tvPlaceholder.setTypeface(Font.getRegular(activity));
    }

    /**
     * Appends the code to the shared list, hides the placeholder, refreshes the list and also
     * hands the item to the adapter through addNote. No request or Realm write is made here.
     */
    public void addCode(String addNote) {
        AddBarcodeItem item = new AddBarcodeItem(addNote);
        addNoteItems.add(item);
        rlPlaceholder.setVisibility(View.GONE);
        addNotesAdapter.notifyDataSetChanged();
        addNotesAdapter.addNote(item);
        // Scrolls to the last row, e.g. with three items to position 2, so the new code is
        // visible.
        rvNotes.scrollToPosition(addNotesAdapter.getItemCount() - 1);
    }

    private RecyclerView.Adapter getAdapter() {
        addNoteItems = getNotesFromHistory();
        addNotesAdapter = new AddBarcodesAdapter(this, addNoteItems);
        return addNotesAdapter;
    }

    /**
     * Keeps history order and takes only added and updated entries, so entries that deleteNote
     * turned into barcode_deleted are left out. An empty history gives an empty list, which makes
     * the placeholder show. A history entry with a null type would throw here.
     */
    private ArrayList<AddBarcodeItem> getNotesFromHistory() {
        ArrayList<AddBarcodeItem> items = new ArrayList<>();
        ArrayList<TaskHistory> taskHistoryList = task.getTask_history();
        for (int position = 0; position < taskHistoryList.size(); position++) {
            TaskHistory history = taskHistoryList.get(position);
            if (history.getType().equals("barcode_added") || history.getType().equals("barcode_updated"))
                items.add(new AddBarcodeItem(history));
        }
        return items;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Acts only when the fragment becomes visible, as after a show transaction. Keyboard errors
     * are printed and do not stop the rest.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                Utils.hideSoftKeyboard(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean status = addNoteItems == null || addNoteItems.isEmpty();
            rlPlaceholder.setVisibility(status ? View.VISIBLE : View.GONE);
            // A completed task only shows its codes. An open task with no codes opens the scan
            // popup at once.
            if (task.isCompleted()) {
                activity.setSubTitle(R.string.view_barcodes_text);
                addNotesAdapter.notifyDataSetChanged();
            } else {
                activity.setSubTitle(R.string.barcode);
                if (addNoteItems == null || addNoteItems.size() == 0) {
                    // Adds and edits open the same popup and differ only by this code, 523 here
                    // and 524 in editAction.
                    activity.setBarcodeRequestCode(523);
                    activity.scanBarcodePopup(activity.getString(R.string.add_barcode));
                }
            }
        }
    }

    /**
     * Asks for confirmation first. The row index is captured when the dialog is built, and nothing
     * changes unless the positive action runs.
     */
    public void deleteAction(final int position) {
        Log.e("DELETE NOTE", "DELETE NOTE");
        new OptionsDialog.Builder(activity).message(R.string.delete_this_barcode_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int action, Bundle bundle) {
                        Log.e("DELETE NOTE", "DELETING NOTE");
                        // The item is read before it is removed from the list. Reversing these two
                        // lines would pass deleteNote the row that moved into this index.
                        deleteNote(addNoteItems.get(position));
                        addNoteItems.remove(position);
                        rlPlaceholder.setVisibility(addNoteItems == null || addNoteItems.isEmpty()
                                ? View.VISIBLE : View.GONE);
                        addNotesAdapter.notifyDataSetChanged();
                        AppManager.getInstance().logFirebaseEvent("barcode_delete");
                    }

                    @Override
                    public void performNegativeAction(int action, Bundle bundle) {
                        Log.e("DELETE NOTE", "CANCELED");
                    }
                }).build().show();
    }

    /**
     * Handles deleted, added and updated entries with a matching id. When caching is required and
     * the id has no "offline" marker yet (or a server code was edited offline, barcode_updated),
     * the entry is kept as barcode_deleted with an "offline" prefix and saved to Realm. Otherwise
     * it is removed from the history and from the cached task (a code added offline then goes
     * unsent). Errors in this loop are only printed.
     */
    private void deleteNote(AddBarcodeItem addNoteItem) {
        try {
            ArrayList<TaskHistory> history = activity.getCurrentTask().getTask_history();
            for (int i = 0; i < history.size(); i++) {
                TaskHistory taskHistory = history.get(i);
                if ((taskHistory.getType().equals("barcode_added")
                        || taskHistory.getType().equals("barcode_updated")
                        || taskHistory.getType().equals("barcode_deleted")) && taskHistory.getId().equals(addNoteItem
                        .getId())) {
                    // Example with caching: entry "42" of type barcode_added becomes
                    // barcode_deleted with id "offline42" and stays in the history. An entry
                    // "offline7" of type barcode_added falls to the else branch and is removed.
                    if (AppManager.getInstance().isCachingRequired(activity) && (!taskHistory.getId().contains("offline") || taskHistory.getType().equals("barcode_updated"))) {
                        taskHistory.setType("barcode_deleted");
                        taskHistory.setId("offline" + taskHistory.getId());
                        addNoteItem.setId("offline" + taskHistory.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                        // Both branches stop at the first match, so only one history entry per id
                        // is changed.
                        break;
                    } else {
                        history.remove(i);
                        RealmOperations.updateTaskIfExist(activity, activity.getCurrentTask());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The server is called only when caching is not required. The history has already been
        // changed locally, and both callbacks are empty, so the response changes nothing in this
        // fragment.
        if (!AppManager.getInstance().isCachingRequired(activity)) {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "barcode_deleted")
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("id", addNoteItem.getId())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap()).enqueue(new
                 ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                }

                @Override
                public void failure(APIError error) {
                }
            });
        }
    }

    /**
     * Works on the row at updatePosition. The row is marked as updating and not uploaded. Then
     * either the offline path or a barcode_updated request finishes the edit through
     * updateEditNoteResponse.
     */
    public void updateNote(String newNote) throws IOException {
        final AddBarcodeItem addNoteItem = addNoteItems.get(updatePosition);
        addNoteItem.setNote(newNote);
        addNotesAdapter.notifyDataSetChanged();
        addNoteItem.setInformation(activity.getString(R.string.updating_text));
        addNoteItem.setUploaded(false);
        Log.i("Id", "==" + addNoteItem.getId());

        if (AppManager.getInstance().isCachingRequired(activity)) {
            // Offline example: a row with id "42" is matched in the history by its old id. Its
            // entry becomes barcode_updated with id "offline42", and the task is saved to Realm.
            updateEditNoteResponse(addNoteItem, "offline" + addNoteItem.getId());
            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "barcode_updated")
                    .add("text", newNote)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("id", addNoteItem.getId())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).updateTaskDetail(params.getMap()).enqueue(new
                    ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            // The id the server returns replaces the row's old id in the history
                            // entry and in the list.
                            UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                            updateEditNoteResponse(addNoteItem, pojo.getInsertedID());
                            RealmOperations.updateTaskIfExist(activity, task);
                        }

                        @Override
                        public void failure(APIError error) {
                            // On failure the offline path is used only if caching is required for
                            // this status code. Otherwise the row keeps its updating state.
                            if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                                updateEditNoteResponse(addNoteItem, "offline" + addNoteItem.getId());
                                RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                            }
                        }
                    });
        }
    }

    /**
     * Marks the row uploaded on every path, the offline one included. It then rewrites the first
     * added or updated history entry whose id matches the row, copying the note into its
     * description. If no entry matches, only the flag changes and the list is not refreshed.
     */
    private void updateEditNoteResponse(AddBarcodeItem addNoteItem, String insertedID) {
        addNoteItem.setUploaded(true);
        ArrayList<TaskHistory> history = activity.getCurrentTask().getTask_history();
        for (int i = 0; i < history.size(); i++) {
            TaskHistory taskHistory = history.get(i);
            if ((taskHistory.getType().equals("barcode_added")
                    || taskHistory.getType().equals("barcode_updated"))
                    && taskHistory.getId().equals(addNoteItem.getId())) {
                taskHistory.setDescription(addNoteItem.getNote());
                // The type is read from the old id before setId replaces it. An entry whose id
                // still has the "offline" marker keeps its type (barcode_added when added offline),
                // and any other becomes barcode_updated.
                taskHistory.setType(taskHistory.getId().contains("offline") ? taskHistory.getType() : "barcode_updated");
                taskHistory.setId(insertedID);
                history.remove(i);
                history.add(i, taskHistory);
                // The list item is rebuilt from the updated history entry so that it picks up the
                // new id and type, wherever it stands now (rows may have moved since the edit).
                Collections.replaceAll(addNoteItems, addNoteItem, new AddBarcodeItem(taskHistory));
                addNotesAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Records which row is being edited before opening the popup titled for editing. The result is
     * later applied by updateNote.
     */
    public void editAction(int position) {
        AppManager.getInstance().logFirebaseEvent("barcode_edit");
        updatePosition = position;
        activity.setBarcodeRequestCode(524);
        activity.scanBarcodePopup(activity.getString(R.string.edit_barcode));
    }

    /**
     * Builds a dialog with one text field, filled with the current note of the row at
     * updatePosition when editing. The save handler is set after the dialog is shown.
     */
    public void addManualCode(final boolean isEdit) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(isEdit ? getString(R.string.edit_barcode) : getString(R.string.add_barcode));
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.text_inpu_password,
                (ViewGroup) getView(), false);
        final EditText input = (EditText) viewInflated.findViewById(R.id.input);
        input.setText("");
        if(isEdit){
            input.append(addNoteItems.get(updatePosition).getNote());
        }
        input.setTypeface(Font.getRegular(activity));
        builder.setView(viewInflated);
        Utils.showSoftKeyboard(activity);
        // The button is declared here so that getButton can return it after show. Its real handler
        // replaces this empty one below.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }


        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideSoftKeyboard(activity, input);
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replaced after show() so the dialog stays open when the input is empty
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so a value like "  " counts as empty. It gets an error and the
                // dialog stays open.
                String updatedNotes = input.getText().toString().trim();
                if (updatedNotes.isEmpty()) {
                    input.setError(getString(R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(activity, input);
                    // The keyboard is hidden and the dialog dismissed before the list changes.
                    dialog.dismiss();
                    try {
                        // An edit goes through updateNote, using the row chosen by editAction. A
                        // new code goes through addCode. IOException is only printed.
                        if(isEdit){
                            updateNote(updatedNotes);
                        }else{
                            addCode(updatedNotes);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
