package com.bellalia.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.adapter.EditAvailabilityAdapter;
import com.bellalia.adapter.HourViewAdapter;
import com.bellalia.appdata.Constants.AvailableStatus;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.availability.Day;
import com.bellalia.model.availability.Slot;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Edits one Day of the schedule (handed in under Day's class name). Tapping slots selects them;
 * Save turns each selected available slot unavailable and each selected unavailable slot
 * available (updateAvailability); Reset drops the selection. The day as last saved is kept in
 * Prefs "current_day_slots", against which the adapter shows or hides Reset and Save.
 */
public class EditAvailability extends BaseActivity implements View.OnClickListener {

    private final int iBack = R.id.rlBack;
    private final int iReset = R.id.tvReset;
    private final int iSave = R.id.tvSave;

    private TextView tvReset, tvSave;
    private EditAvailabilityAdapter editAvailabilityAdapter;
    private Day day;
    private ArrayList<Slot> slots;
    private boolean isSaved;

    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.activity_edit_availability);

        tvReset = (TextView) findViewById(iReset);
        tvSave = (TextView) findViewById(iSave);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Font.bind(this, 1, tvTitle, tvReset, tvSave);

        day = (Day) getIntent().getSerializableExtra(Day.class.getName());
        tvTitle.setText(DateUtils.getInstance().parseDateAs(day.getDate(), "yyyy-MM-dd", "EEEE, dd MMM"));

        // The adapter reads the saved day when it is created, so it is saved first.
        Prefs.with(this).save("current_day_slots", day);
        slots = copySlots(day);

        RecyclerView rvHours = (RecyclerView) findViewById(R.id.rvHours);
        RecyclerView rvSlots = (RecyclerView) findViewById(R.id.rvSlots);
        rvHours.setLayoutManager(new LinearLayoutManager(this));
        rvSlots.setLayoutManager(new LinearLayoutManager(this));
        rvHours.setNestedScrollingEnabled(false);
        rvSlots.setNestedScrollingEnabled(false);
        rvHours.setAdapter(new HourViewAdapter(this));
        editAvailabilityAdapter = new EditAvailabilityAdapter(this, slots);
        rvSlots.setAdapter(editAvailabilityAdapter);

        Utils.setOnClickListener(this, findViewById(iBack), tvReset, tvSave);
    }

    /**
     * Shows Reset and Save while the slots differ from the saved day.
     */
    public void setResetSaveVisibility(boolean isVisible) {
        Utils.setVisibility(isVisible ? View.VISIBLE : View.GONE, tvReset, tvSave);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                onBackPressed();
                break;
            case iReset:
                slots = copySlots(day);
                editAvailabilityAdapter.reset(slots);
                setResetSaveVisibility(false);
                break;
            case iSave:
                saveDay();
                break;
        }
    }

    private void saveDay() {
        final Day updatedDay = new Gson().fromJson(new Gson().toJson(day), Day.class);
        for (int i = 0; i < updatedDay.getSlots().size() && i < slots.size(); i++) {
            int status = slots.get(i).getAvailableStatus();
            if (status == AvailableStatus.AVAILABLE_SELECTED.status) {
                status = AvailableStatus.UNAVAILABLE.status;
            } else if (status == AvailableStatus.UNAVAILABLE_SELECTED.status) {
                status = AvailableStatus.AVAILABLE.status;
            }
            updatedDay.getSlots().get(i).setAvailableStatus(status);
        }

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", day.getDate())
                .add("slots", new Gson().toJson(updatedDay.getSlots()))
                .build();

        RestClient.getApiInterface(this).updateAvailability(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        isSaved = true;
                        day = updatedDay;
                        Prefs.with(EditAvailability.this).save("current_day_slots", day);
                        editAvailabilityAdapter.updateDay();
                        slots = copySlots(day);
                        editAvailabilityAdapter.reset(slots);
                        setResetSaveVisibility(false);
                    }

                    @Override
                    public void failure(APIError error) {
                        // The selection stays, so Save can be tried again.
                    }
                });
    }

    /**
     * The day's slots as new objects: the adapter changes the slots it is given.
     */
    private ArrayList<Slot> copySlots(Day day) {
        return new ArrayList<>(new Gson().fromJson(new Gson().toJson(day), Day.class).getSlots());
    }

    @Override
    public void onBackPressed() {
        // A saved change tells the schedule to reload.
        setResult(isSaved ? RESULT_OK : RESULT_CANCELED);
        Transition.exit(this);
    }
}
