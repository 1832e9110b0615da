/*
 * Shows a task's checklist custom field as a list and returns the edited field to the caller. The
 * field and the task come from saved state or the starting intent, and the checklist is parsed
 * from the field's JSON into a list that the adapter is given. On leaving, that list is written
 * back into the field's data and returned with RESULT_OK. The intent, the saved state and the
 * result use the same class-name keys.
 */
package com.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellalia.adapter.CheckListAdapter;
import com.bellalia.model.CustomField;
import com.bellalia.model.CustomFieldCheckListItem;
import com.bellalia.model.Task;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class CheckListActivity extends BaseActivity implements View.OnClickListener {

    private CustomField customField;
    private RecyclerView rvCheckList;
    private CheckListAdapter checkListAdapter;
    /**
     * The same list object is handed to the adapter and later serialised on exit. It stays null
     * when parsing failed.
     */
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private final int iBack = R.id.rlBack;
    private Task currentTask;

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
        }
    }

    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");
        // On first launch the intent extras supply the field and the task; after recreation the
        // saved state does. One of them must carry the CustomField, or the title line fails.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        customField = savedInstanceState.getParcelable(CustomField.class.getName());
        currentTask = savedInstanceState.getParcelable(Task.class.getName());
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Font.bind(this, 0, tvTitle);
        findViewById(iBack).setOnClickListener(this);
        rvCheckList = (RecyclerView) findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        setAdapter();
        tvTitle.setText(customField.getDisplayName());
    }

    public void performBackAction() {
        // While the adapter's status is true, the screen stays open and shows a wait message
        // instead of returning a result.
        if (checkListAdapter != null && checkListAdapter.getStatus()) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), findViewById(R.id.rlParent), 2);
            return;
        }
        // The edited items are serialised back into the field's data and returned with RESULT_OK
        // for the caller to read. Items that could not be read leave the data as it was.
        if (checkListItems != null) {
            String customFieldData = new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
            customField.setData(customFieldData);
        }
        // A field whose items could not be parsed is still returned, unchanged.
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable(CustomField.class.getName(), customField);
        Log.e(TAG, "CustomField Sent: " + customField.toString());
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void setAdapter() {
        // A parse error leaves the list and the adapter unset and shows a message instead of
        // ending the screen.
        try {
            checkListItems = getChecklist(customField);
            checkListAdapter = new CheckListAdapter(this, checkListItems);
            rvCheckList.setAdapter(checkListAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, "Parse problem", findViewById(R.id.rlParent), 0);
        }
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) throws Exception {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        ArrayList<CustomFieldCheckListItem> items;
        // A non-empty fleet_data takes precedence over data, and null or empty falls back to data.
        // Either way the items are written into data on exit, not into fleet_data.
        if (customField.getFleet_data() == null) {
            items = new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else {
            if (customField.getFleet_data().equalsIgnoreCase("")) {
                items = new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                }.getType());
            } else {
                items = new Gson().fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                }.getType());
            }
        }
        // Gson returns null for null JSON text, so this can be null without an exception being
        // thrown.
        return items;
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys init reads, so a recreated screen restores the field and the task.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(outState);
    }
}
