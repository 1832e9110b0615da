/*
 * Shows a task's notes in a list and lets the user add, edit and delete them while the task is
 * open. getNotesFromHistory builds the list from the current task's history, and addNoteItems is
 * the list the adapter shows. Edits and deletions are written back to the matching history
 * entries, which are matched by id. When AppManager reports that caching is required, changes are
 * kept locally with an "offline" id prefix and saved through RealmOperations; otherwise they are
 * sent to the server through RestClient. init must run first, because every later method uses the
 * views, the task and the adapter that it sets up.
 */
package com.bellalia.fragment.task;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.AddNotesAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AddNoteItem;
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

/**
 * Acts as the OptionsDialog listener for the duplicate-note prompt (purpose 610), as the click
 * listener for the two input areas, and as the TextWatcher that swaps the send icon.
 */
public class AddNotesFragment extends BaseFragmentX implements OptionsDialog.Listener, View.OnClickListener, TextWatcher {

    private final int iAddNote = R.id.rlAddNote;
    private final int iClickToType = R.id.rlAddNoteLayout;
    private TaskActivity activity;
    private RecyclerView rvNotes;
    private AddNotesAdapter addNotesAdapter;
    /**
     * The list handed to AddNotesAdapter; positions passed to editNoteAction and deleteNoteAction
     * index into it. Every change to it is followed by notifyDataSetChanged so the rows stay in
     * step.
     */
    private ArrayList<AddNoteItem> addNoteItems;
    private RelativeLayout rlParent, rlAddNote;
    private View rlAddNoteLayout;
    private View vSend, rlPlaceholder, vShadow;
    private EditText etAddNote;
    /**
     * Read once in init; its completed flag decides whether clicks do anything and whether the
     * input area is shown.
     */
    private Task task;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_task_add_notes, container, false);
        init(parentView);
        return parentView;
    }

    private void init(View parentView) {
        activity = (TaskActivity) getActivity();
        task = activity.getCurrentTask();
        addNoteItems = new ArrayList<>();
        rlParent = (RelativeLayout) parentView.findViewById(R.id.rlParent);
        etAddNote = (EditText) parentView.findViewById(R.id.etAddNote);
        etAddNote.setTypeface(Font.getRegular(activity));
        // From here on every text change, including the clearing in addNote, passes through
        // onTextChanged and resets the send icon.
        etAddNote.addTextChangedListener(this);
        Utils.bindFocusChangeListener(etAddNote);
        rlAddNote = (RelativeLayout) parentView.findViewById(R.id.rlAddNote);
        rlAddNote.setOnClickListener(this);
        vSend = parentView.findViewById(R.id.vSend);
        vShadow = parentView.findViewById(R.id.vShadow);
        rlAddNoteLayout = parentView.findViewById(R.id.rlAddNoteLayout);
        parentView.findViewById(R.id.rlAddNoteLayout).setOnClickListener(this);
        rvNotes = (RecyclerView) parentView.findViewById(R.id.rvNotes);
        rvNotes.setLayoutManager(new LinearLayoutManager(activity));
        // getAdapter reads task, so task must be set before this call; it also replaces
        // addNoteItems with the history-backed list, so the empty list created above is discarded.
        rvNotes.setAdapter(getAdapter());
        rlPlaceholder = parentView.findViewById(R.id.rlPlaceholder);
        TextView tvPlaceholder = (TextView) parentView.findViewById(R.id.tvPlaceholder);
        tvPlaceholder.setTypeface(Font.getRegular(activity));
    }

    private void addNote(String note) {
        AppManager.getInstance().logFirebaseEvent("note_added");
        // Clearing the field fires onTextChanged with empty text, which switches the send icon
        // back to its disabled drawable.
        etAddNote.setText("");
        AddNoteItem item = new AddNoteItem(note);
        addNoteItems.add(item);
        addNotesAdapter.notifyDataSetChanged();
        addNotesAdapter.addNote(item);
        // With n items the newest note is at position n - 1, so the list scrolls to the row just
        // appended.
        rvNotes.scrollToPosition(addNotesAdapter.getItemCount() - 1);
    }

    /**
     * Returns false for empty text, showing a snackbar. It also returns false for a
     * case-insensitive duplicate, opening a confirmation dialog instead of adding. Example: with
     * notes "Gate code" and "Call first", typing "CALL FIRST" matches the last note and gives the
     * "just added" message, while "gate code" matches an earlier one and gives the "similar note"
     * message.
     */
    private boolean isValid(String note) {
        boolean valid = true;
        if (note.isEmpty()) {
            valid = false;
            Utils.snackBar(activity, getString(R.string.please_add_text_to_proceed_text), rlParent, 2);
        } else {
            int size = addNoteItems.size();
            if (size > 0) {
                // -1 means no duplicate was found; any other value is the string resource for the
                // dialog text.
                int message = -1;
                if (addNoteItems.get(size - 1).getNote().equalsIgnoreCase(note)) {
                    message = R.string.you_just_added_this_note_text;
                } else {
                    for (AddNoteItem item : addNoteItems) {
                        if (item.getNote().equalsIgnoreCase(note)) {
                            message = R.string.a_similar_note_exists_text;
                            break;
                        }
                    }
                }
                if (message != -1) {
                    // Confirming calls performPositiveAction on this fragment, which adds the note
                    // even though it repeats an existing one.
                    new OptionsDialog.Builder(this).purpose(610).message(message).positiveButton(R.string.add_text).negativeButton(R.string.cancel_text).build().show();
                    Utils.hideSoftKeyboard(activity, etAddNote);
                    return false;
                }
            }
        }
        return valid;
    }

    private RecyclerView.Adapter getAdapter() {
        addNoteItems = getNotesFromHistory();
        return addNotesAdapter = new AddNotesAdapter(this, addNoteItems);
    }

    /**
     * Keeps history order and keeps only "text_added" and "text_updated" entries. Entries retyped
     * "text_deleted" by deleteNote are therefore left out of the rebuilt list.
     */
    private ArrayList<AddNoteItem> getNotesFromHistory() {
        ArrayList<AddNoteItem> items = new ArrayList<>();
        ArrayList<TaskHistory> taskHistoryList = task.getTask_history();
        for (int i = 0; i < taskHistoryList.size(); i++) {
            TaskHistory history = taskHistoryList.get(i);
            if (history.getType().equals("text_added") || history.getType().equals("text_updated")) {
                items.add(new AddNoteItem(history));
            }
        }
        return items;
    }

    @Override
    public void performPositiveAction(int purpose, Bundle backpack) {
        // Reads the field again when the dialog is confirmed and adds whatever text it then holds,
        // without running isValid again.
        addNote(Utils.get(etAddNote));
    }

    @Override
    public void performNegativeAction(int purpose, Bundle bundle) {

    }

    /**
     * Does nothing once the task is completed. A click on the outer input layout only focuses the
     * field, and a click on the send area validates and adds.
     */
    @Override
    public void onClick(View v) {
        if (!task.isCompleted()) {
            switch (v.getId()) {
                case R.id.rlAddNoteLayout:
                    etAddNote.requestFocus();
                    break;
                case R.id.rlAddNote:
                    String note = Utils.get(etAddNote);
                    if (isValid(note)) {
                        addNote(note);
                    }
                    break;
            }
        }
    }

    /**
     * Each time the fragment is shown, it hides the keyboard and sets adjust-resize. A completed
     * task becomes read-only: the input and shadow are hidden, and the placeholder shows when
     * there are no notes. An open task shows the keyboard, focuses the field and scrolls to the
     * last note after 400 ms.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                // Any exception from hiding the keyboard is printed and ignored, so the rest of
                // the setup still runs.
                Utils.hideSoftKeyboard(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (task.isCompleted()) {
                activity.setSubTitle(R.string.view_notes_text);
                rlAddNoteLayout.setVisibility(View.GONE);
                vShadow.setVisibility(View.GONE);
                addNotesAdapter.notifyDataSetChanged();
                rlPlaceholder.setVisibility(addNoteItems.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                Utils.showSoftKeyboard(activity);
                activity.setSubTitle(R.string.add_notes);
                rlAddNoteLayout.setVisibility(View.VISIBLE);
                vShadow.setVisibility(View.VISIBLE);
                etAddNote.requestFocus();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rvNotes.scrollToPosition(addNotesAdapter.getItemCount()-1);
                    }
                },400);
            }
        }
    }

    /**
     * Shows a confirmation dialog. The position is captured now and used only when the user
     * confirms.
     */
    public void deleteNoteAction(final int position) {

        Log.e("DELETE NOTE", "DELETE NOTE");
        Utils.hideSoftKeyboard(activity, etAddNote);
        new OptionsDialog.Builder(activity).message(R.string.delete_this_note_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                Log.e("DELETE NOTE", "DELETING NOTE");
                // deleteNote must read the item before it is removed from the list on the next
                // line.
                deleteNote(addNoteItems.get(position));
                addNoteItems.remove(position);
                addNotesAdapter.notifyDataSetChanged();
                AppManager.getInstance().logFirebaseEvent("note_deleted");
            }

            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {
                Log.e("DELETE NOTE", "CANCELED");
            }
        }).build().show();

    }

    /**
     * Updates the history entry whose id matches the item, then sends a "text_deleted" request
     * when caching is not required. The server response is not used.
     */
    private void deleteNote(AddNoteItem addNoteItem) {


        // Any exception while updating history is printed and ignored, so the request below is
        // still attempted.
        try {
            ArrayList<TaskHistory> history = activity.getCurrentTask().getTask_history();
            for (int i = 0; i < history.size(); i++) {
                TaskHistory historyItem = history.get(i);
                if ((historyItem.getType().equals("text_added") || historyItem.getType().equals("text_updated") || historyItem.getType().equals("text_deleted"))
                        && historyItem.getId().equals(addNoteItem.getId())) {
                    // With caching required and an id not yet prefixed "offline" (or a server note
                    // edited offline, "text_updated"), the entry is kept but retyped "text_deleted"
                    // and its id prefixed, then the task is saved locally. Otherwise the entry is
                    // removed from the history and from the cached task (a note added offline then
                    // goes unsent).
                    if (AppManager.getInstance().isCachingRequired(activity) && (!historyItem.getId().contains("offline") || historyItem.getType().equals("text_updated"))) {
                        historyItem.setType("text_deleted");
                        historyItem.setId("offline" + historyItem.getId());
                        addNoteItem.setId("offline" + historyItem.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                    } else {
                        history.remove(i);
                        RealmOperations.updateTaskIfExist(activity, activity.getCurrentTask());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Caching is checked again here. Only when it is not required is the deletion sent, using
        // the item's id and the device's current coordinates.
        if (!AppManager.getInstance().isCachingRequired(activity)) {

            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "text_deleted")
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("id", addNoteItem.getId())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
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
     * Applies the new text to the item at once and marks it not uploaded with an "updating" note.
     * Offline, it updates history with an "offline"-prefixed id and saves the task to Realm.
     * Online, it sends a "text_updated" request and later updates history from the response.
     */
    private void updateNote(final int position, String newNoe) throws IOException {
        final AddNoteItem addNoteItem = addNoteItems.get(position);
        addNoteItem.setNote(newNoe);
        addNotesAdapter.notifyDataSetChanged();
        addNoteItem.setInformation(activity.getString(R.string.updating_text));

        addNoteItem.setUploaded(false);
        Log.i("Id", "==" + addNoteItem.getId());
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateEditNoteResponse(addNoteItem, "offline" + addNoteItem.getId());
            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
        } else {

            // The request carries the edited text with the old id, so the server knows which note
            // to update.
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "text_updated")
                    .add("text", newNoe)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("id", addNoteItem.getId())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).updateTaskDetail(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {


                    // The server's inserted id becomes the new id of the history entry and of the
                    // note.
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);

                    updateEditNoteResponse(addNoteItem, pojo.getInsertedID());
                    RealmOperations.updateTaskIfExist(activity, task);

                }

                @Override
                public void failure(APIError error) {
                    // A failure counts as a reason to cache only when isCachingRequired accepts
                    // its status code; then it falls back to the same offline path as above.
                    // Otherwise the item stays marked not uploaded with the "updating"
                    // information.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        updateEditNoteResponse(addNoteItem, "offline" + addNoteItem.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());

                    }
                }
            });
        }
    }

    /**
     * Looks up the history entry by the item's id as it was before this call. It then updates the
     * text, takes insertedID as the new id, and replaces the item's row wherever it stands now
     * (rows may have moved since the edit). If no entry matches, nothing but the uploaded flag
     * changes.
     */
    private void updateEditNoteResponse(AddNoteItem addNoteItem, String insertedID) {
        addNoteItem.setUploaded(true);
        ArrayList<TaskHistory> history = activity.getCurrentTask().getTask_history();
        for (int i = 0; i < history.size(); i++) {
            TaskHistory historyItem = history.get(i);

            if ((historyItem.getType().equals("text_added") || historyItem.getType().equals("text_updated"))
                    && historyItem.getId().equals(addNoteItem.getId())) {
                historyItem.setDescription(addNoteItem.getNote());
                // A note already changed offline keeps its type ("text_added" when added offline)
                historyItem.setType(historyItem.getId().contains("offline") ? historyItem.getType() : "text_updated");
                historyItem.setId(insertedID);
                history.remove(i);
                history.add(i, historyItem);
                Collections.replaceAll(addNoteItems, addNoteItem, new AddNoteItem(historyItem));
                addNotesAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Opens an edit dialog prefilled with the note at the given position. Saving with changed,
     * non-empty text calls updateNote.
     */
    public void editNoteAction(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Edit");
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.text_inpu_password, (ViewGroup) getView(), false);
        // Set up the input
        final EditText input = (EditText) viewInflated.findViewById(R.id.input);
        // Clearing and then appending leaves the field holding exactly the stored note.
        input.setText("");
        input.append(addNoteItems.get(position).getNote());
        input.setTypeface(Font.getRegular(activity));
        builder.setView(viewInflated);

        Utils.showSoftKeyboard(activity);
        // Set up the buttons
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
        // getButton only returns the button once the dialog is shown. Replacing its click listener
        // means the dialog is dismissed only by an explicit call, so an empty input keeps it open
        // and shows an error.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String updatedNotes = input.getText().toString().trim();
                if (updatedNotes.isEmpty()) {
                    input.setError(getString(R.string.please_add_text_to_proceed_text));
                } else {

                    Utils.hideSoftKeyboard(activity, input);

                    dialog.dismiss();
                    try {
                        // The trimmed text is compared with the stored note, so "Gate code "
                        // against "Gate code" counts as unchanged and nothing is sent.
                        if (!updatedNotes.equals(addNoteItems.get(position).getNote()))
                            updateNote(position, input.getText().toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The event is logged when the dialog opens, whether or not the edit is later saved.
        AppManager.getInstance().logFirebaseEvent("note_edited");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Any character, including a space, shows the enabled send icon. This is only visual, since
     * isValid still checks the text on click.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            vSend.setBackgroundResource(R.drawable.send_enabled);
        } else {
            vSend.setBackgroundResource(R.drawable.send_disabled);
        }
    }

    @Override
    public void afterTextChanged(Editable parsedNotes) {

    }
}
