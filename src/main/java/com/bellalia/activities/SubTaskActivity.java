/*
 * Displays a task's table-type custom field as rows of cells, lets the user edit them and saves
 * the result. The table is parsed into subTasks from the field's fleet_data or, when that is
 * empty, from its data. The adapter is given the same row lists that toggleView and sendData walk.
 * Save checks mandatory editable cells, commits typed values, writes the whole table back into
 * fleet_data, and either posts the rows to the server or stores them through Realm when caching is
 * required. The event field marks a save in progress, and back stays blocked until it becomes
 * SUCCESSFUL.
 */
package com.bellalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellalia.R;
import com.bellalia.adapter.CheckListAdapter;
import com.bellalia.adapter.SubTaskAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.model.subtask.Body;
import com.bellalia.model.subtask.Head;
import com.bellalia.model.subtask.TableData;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubTaskActivity extends BaseActivity implements View.OnClickListener {
    private CustomField customField;
    private List<List<Body>> body;
    private TableData subTasks;
    private Task currentTask;
    private RelativeLayout rlBack, rlEdit, rlSave,rlParent, rlCancel;
    private final int iBack = R.id.rlBack;
    private ImageView imgNoData;
    private SubTaskAdapter subTaskAdapter;
    private CheckListAdapter checkListAdapter;
    private RecyclerView rvCheckList;
    private static final int
            iCancel = R.id.rlCancel,
            iEdit = R.id.rlEdit,
            iSave = R.id.rlSave;
    /**
     * Null until the first save, UPDATING while a save is in flight, and SUCCESSFUL once it ends
     * by any path.
     */
    private Constants.ActionEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);

        init(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iBack:
                performBackAction();
                break;
            case iSave:
                sendData();
                break;
            case iCancel:
                toggleEditMode(false);
                toggleView(false);
                break;
            case iEdit:
                AppManager.getInstance().logFirebaseEvent("custom_field_table_edit");

                toggleEditMode(true);
                toggleView(true);
                break;
        }
    }

    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");
        // Saved state is preferred over intent extras and uses the keys onSaveInstanceState
        // writes, so a recreated screen reparses the field, including any fleet_data stored by an
        // earlier save.
        Bundle backpack = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        customField = backpack.getParcelable(CustomField.class.getName());
        currentTask = backpack.getParcelable(Task.class.getName());

        rlParent = (RelativeLayout) findViewById(R.id.rlParent);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Font.bind(this, 0, tvTitle);

        rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        rlCancel = (RelativeLayout) findViewById(R.id.rlCancel);
        rlEdit = (RelativeLayout) findViewById(R.id.rlEdit);

        // Edit is offered only when the task is editable and the field's app_side equals 3. This
        // must run before setAdapter, whose catch hides the button and would otherwise be
        // overwritten.
        rlEdit.setVisibility(getCurrentTask().isEditable()
                && getCurrentTaskCustomField().getApp_side() == 3
                ? View.VISIBLE : View.GONE);

        rlSave = (RelativeLayout) findViewById(R.id.rlSave);

        rvCheckList = (RecyclerView) findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));

        imgNoData = (ImageView) findViewById(R.id.imgNoData);

        setAdapter();

        /**
         * Set values
         */
        tvTitle.setText(customField.getDisplayName());

        /**
         * Setting OnClick listener
         */
        Utils.setOnClickListener(this, rlBack, rlEdit, rlSave, rlCancel);
    }

    public void performBackAction() {
        AppManager.getInstance().logFirebaseEvent("custom_field_table_back");

        // Back is refused while the adapter reports a busy status or a save has not finished.
        // Otherwise it returns the field as RESULT_OK, carrying the fleet_data written by any
        // save.
        if ((subTaskAdapter != null && subTaskAdapter.getStatus())
                || event == Constants.ActionEvent.UPDATING) {
            Utils.snackBar(SubTaskActivity.this, getString(R.string.please_wait_while_updating_data_text), rlParent, 2);
        } else {
            Intent output = new Intent();
            Bundle backpack = new Bundle();
            backpack.putParcelable(CustomField.class.getName(), customField);
            Log.e(TAG, "CustomField Sent: " +customField.toString());
            output.putExtras(backpack);

            setResult(RESULT_OK, output);

            Transition.exit(this);
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void setAdapter() {

        try {
            subTasks = getSubTasks();

            // An empty body list shows the no-data image on a white background instead of the
            // list.
            if (subTasks.getBody().size() > 0) {
                rlParent.setBackgroundResource(R.color.list_background);
                rvCheckList.setAdapter(subTaskAdapter = new SubTaskAdapter
                        (this, subTasks.getBody(), subTasks.getHead()));
                rvCheckList.setVisibility(View.VISIBLE);
                imgNoData.setVisibility(View.GONE);

            } else {
                rlParent.setBackgroundResource(R.color.white);

                rvCheckList.setVisibility(View.GONE);
                imgNoData.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A table that cannot be read offers no edit.
            rlEdit.setVisibility(View.GONE);
            Utils.snackBar(SubTaskActivity.this, "Parse problem", rlParent, 0);
        }
    }

    /**
     * fleet_data takes precedence when it is non-null and non-empty; fleet_data "" falls back to
     * parsing data. If the chosen string is null, Gson returns null, and the size check in
     * setAdapter then throws into its catch.
     */
    public TableData getSubTasks() throws Exception {
        Log.e(TAG, "CustomField: " +customField.toString());
        Log.e(TAG, "CustomField Data: " +customField.getData());
        TableData subTask;
        if (customField.getFleet_data() == null) {
            subTask = new Gson().fromJson(customField.getData(), TableData.class);
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            subTask = new Gson().fromJson(customField.getData(), TableData.class);
        } else {
            Log.e(TAG, "CustomField fleet Data: " +customField.getFleet_data());
            subTask = new Gson().fromJson(customField.getFleet_data(), TableData.class);
        }

        return subTask;
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Task and field are saved under the keys init reads. Values typed but not yet saved are not
     * in fleet_data, so they are lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle backpack = new Bundle();
        backpack.putParcelable(Task.class.getName(), currentTask);
        backpack.putParcelable(CustomField.class.getName(), customField);

        outState.putAll(backpack);

        super.onSaveInstanceState(outState);
    }

    /**
     * The new row gets one empty cell for each cell of the first row, and each cell reuses that
     * cell's head. With no rows, get(0) throws and the parse snackbar shows.
     */
    public void addRow() {
        try {
            List<Body> listBodies = new ArrayList<>();
            List<Body> list = subTasks.getBody().get(0);
            for (int i = 0; i < list.size(); i++) {
                Head head = new Head();
                Body body = new Body();
                body.setVal("");
                body.setHead(list.get(i).getHead());
                head.setType(subTasks.getHead().get(i).getType());
                listBodies.add(body);
                subTasks.addHead(head);
            }
            subTasks.addBody(listBodies);
            // The adapter exists only if the table had rows when the screen opened; otherwise the
            // new row is not shown.
            if (subTaskAdapter != null) {
                subTaskAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(SubTaskActivity.this, "Parse problem", rlParent, 0);
        }
    }

    /**
     * Edit mode swaps Edit and Back for Save and Cancel, and leaving it swaps them back; the
     * keyboard is closed either way.
     */
    private void toggleEditMode(boolean isEdit) {

        Utils.hideSoftKeyboard(this);

        rlSave.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        rlCancel.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        rlEdit.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        rlBack.setVisibility(isEdit ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks every cell first and only then commits the edit. It then stores the full table in
     * fleet_data and sends the body rows to the server.
     */
    private void sendData() {
        Utils.hideSoftKeyboard(this);

        // i restarts for each row, so it indexes the column head of each cell in that row.
        for (List<Body> bodies : subTasks.getBody()) {
            int i = 0;
            for (Body body : bodies) {
                boolean shouldSave = true;
                // Only columns that are both mandatory and editable are checked. An untouched cell
                // has a null updated value and is judged by its stored value, while a touched cell
                // is judged by what was typed. A stored "5" passes untouched but fails once
                // cleared to "".
                if (subTasks.getHead().get(i).isMandatory() && subTasks.getHead().get(i).isEditable()) {
                    if (body.getUpdatedValue() == null) {
                        if (body.getVal("").isEmpty())
                            shouldSave = false;
                    } else if (body.getUpdatedValue().isEmpty()) {
                        shouldSave = false;
                    }
                }

                if (!shouldSave) {
                    Utils.snackBar(this, "Please fill all mandatory fields", rlParent, 0);
                    // Stops at the first failing cell, before any cell is locked or committed.
                    return;
                }
                i++;
            }
        }

        // This pass runs only when every cell has passed. Each cell is locked, and each typed
        // value replaces the stored one and is then cleared; untouched cells keep their value.
        for (List<Body> bodies : subTasks.getBody()) {
            for (Body body : bodies) {
                body.setEditable(false);

                String val = Utils.assign(body.getUpdatedValue());

                if (body.getUpdatedValue() != null) {
                    body.setVal(val);
                    body.setUpdatedValue(null);
                }
            }
        }

        // The full table, heads included, goes into fleet_data so reopening reparses the edited
        // table; the server gets only the body rows as JSON.
        getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));
        Log.i("body", "==" + new Gson().toJson(subTasks.getBody()));

        // Edit mode is left before the save starts, so Save and Cancel disappear even while the
        // request is pending.
        toggleEditMode(false);
        performSaveAction(new Gson().toJson(subTasks.getBody()));

        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    private void toggleView(boolean isEdit) {
        // Every cell in every row gets the same editability.
        for (List<Body> bodies : subTasks.getBody()) {
            for (Body body : bodies) {
                body.setEditable(isEdit);
                // Edit starts from the stored values, and Cancel drops what was typed.
                body.setUpdatedValue(null);
            }
        }

        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    private void performSaveAction(final String data) {
        // Set first, so back is blocked until one of the paths below marks the save SUCCESSFUL.
        this.event = Constants.ActionEvent.UPDATING;

        // When caching is required, the table is written into the local task and the label, job id
        // and body JSON go to RealmOperations.updateSubTask; the server is not called.
        if (AppManager.getInstance().isCachingRequired(this)) {
            updateDatabase();
            RealmOperations.updateSubTask(this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
        } else {
            /** Prepare common params **/
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("custom_field_label", getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", getCurrentTask().getJob_id())
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            // The request carries flag 1 and the current latitude and longitude alongside the
            // label, job id and body JSON.
            RestClient.getApiInterface(this).updateTableFields(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            event = Constants.ActionEvent.SUCCESSFUL;
                        }

                        @Override
                        public void failure(APIError error) {
                            // A failure whose status code calls for caching falls back to the same
                            // local save. Any other failure still marks the event SUCCESSFUL, so
                            // back is not blocked after an error.
                            if (AppManager.getInstance().isCachingRequired(SubTaskActivity.this, error.getStatusCode())) {
                                updateDatabase();
                                RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
                            } else {
                                event = Constants.ActionEvent.SUCCESSFUL;
                            }

                        }
                    });
        }
    }

    /**
     * Marks the save finished, writes the table JSON into the field and puts that field in place
     * of the first task field with the same label. The whole task is then stored through Realm;
     * with no matching label, the task is stored unchanged.
     */
    public void updateDatabase() {
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField customField = getCurrentTaskCustomField();
        try {
            customField.setFleet_data(new Gson().toJson(subTasks));
            Log.e(TAG, "performSaveAction: "+subTasks );
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<CustomField> customFields = getCurrentTask().getFields().getCustom_field();
        CustomField field;
        for (int i = 0; i < customFields.size(); i++) {
            field = customFields.get(i);
            if (field.getLabel().equals(customField.getLabel())) {
                customFields.set(i, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(this, getCurrentTask());
    }

    /**
     * Results from other screens are not handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
