package com.bellalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bellalia.R;
import com.bellalia.adapter.AvailabilityAdapter;
import com.bellalia.adapter.DateViewAdapter;
import com.bellalia.adapter.HourViewAdapter;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants.AvailableStatus;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.availability.AvailabilityCustomData;
import com.bellalia.model.availability.AvailabilityData;
import com.bellalia.model.availability.DateData;
import com.bellalia.model.availability.Day;
import com.bellalia.model.availability.Slot;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * The fleet's schedule for the coming week (getAvailability): a grid with a column a day and a
 * row a 15-minute slot. In edit mode a date or a cell opens that day in EditAvailability. The
 * result tells the caller under "is_view_scheduled" whether the schedule may still be viewed.
 */
public class Availability extends BaseActivity implements View.OnClickListener {

    private static final int DAYS_IN_VIEW = 7;
    private final int iBack = R.id.rlBack;

    private AvailabilityData availabilityData = new AvailabilityData();
    private final ArrayList<DateData> dates = new ArrayList<>();
    private DateViewAdapter dateViewAdapter;
    private AvailabilityAdapter availabilityAdapter;
    private boolean isViewScheduled = true;

    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.activity_availability);

        RecyclerView rvDates = (RecyclerView) findViewById(R.id.rvDates);
        RecyclerView rvHours = (RecyclerView) findViewById(R.id.rvHours);
        RecyclerView rvAvailability = (RecyclerView) findViewById(R.id.rvAvailability);

        rvDates.setLayoutManager(new GridLayoutManager(this, DAYS_IN_VIEW));
        rvHours.setLayoutManager(new LinearLayoutManager(this));
        rvAvailability.setLayoutManager(new GridLayoutManager(this, DAYS_IN_VIEW));
        rvHours.setNestedScrollingEnabled(false);
        rvAvailability.setNestedScrollingEnabled(false);

        dateViewAdapter = new DateViewAdapter(this, dates);
        availabilityAdapter = new AvailabilityAdapter(this, new ArrayList<AvailabilityCustomData>());
        rvDates.setAdapter(dateViewAdapter);
        rvHours.setAdapter(new HourViewAdapter(this));
        rvAvailability.setAdapter(availabilityAdapter);

        findViewById(iBack).setOnClickListener(this);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        getAvailability();
    }

    public AvailabilityData getAvailabilityData() {
        return availabilityData;
    }

    private void getAvailability() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", DateUtils.getInstance().getTodaysDate().split(" ")[0])
                .add("days", DAYS_IN_VIEW)
                .build();

        RestClient.getApiInterface(this).getAvailability(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        availabilityData = commonResponse.toResponseModel(AvailabilityData.class);
                        showSchedule();
                    }

                    @Override
                    public void failure(APIError error) {
                        // A refusal from the server (not a lost connection) hides the schedule
                        // button on return.
                        isViewScheduled = error.getStatusCode() != Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode();
                    }
                });
    }

    /**
     * Fills the date row and the grid; the grid is laid out row by row, a row holding one slot of
     * each day.
     */
    private void showSchedule() {
        List<Day> days = availabilityData.getDays();

        dates.clear();
        int slotsCount = 0;
        for (Day day : days) {
            boolean isDayBlocked = true;
            for (Slot slot : day.getSlots()) {
                isDayBlocked &= slot.getAvailableStatus() != AvailableStatus.AVAILABLE.status;
            }
            dates.add(new DateData(DateUtils.getInstance().parseDateAs(day.getDate(), "yyyy-MM-dd", "EEE\ndd"), isDayBlocked));
            slotsCount = Math.max(slotsCount, day.getSlots().size());
        }
        dateViewAdapter.notifyDataSetChanged();

        ArrayList<AvailabilityCustomData> cells = new ArrayList<>();
        for (int i = 0; i < slotsCount; i++) {
            for (Day day : days) {
                int status = statusAt(day, i);
                cells.add(new AvailabilityCustomData(status, status == AvailableStatus.BUSY.status ? busyLayoutType(day, i) : -1));
            }
        }
        availabilityAdapter.updateList(cells);
    }

    private int statusAt(Day day, int index) {
        return index >= 0 && index < day.getSlots().size() ? day.getSlots().get(index).getAvailableStatus() : AvailableStatus.UNAVAILABLE.status;
    }

    /**
     * A run of busy slots is drawn as one block: it starts in the lower half of its first slot and
     * ends, with the lock, in the upper half of its last; a lone busy slot is a whole block.
     */
    private int busyLayoutType(Day day, int index) {
        boolean busyBefore = statusAt(day, index - 1) == AvailableStatus.BUSY.status;
        boolean busyAfter = statusAt(day, index + 1) == AvailableStatus.BUSY.status;
        if (!busyBefore && !busyAfter) return 3;
        if (!busyBefore) return 2;
        if (!busyAfter) return 0;
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 528 && resultCode == RESULT_OK) {
            getAvailability();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == iBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("is_view_scheduled", isViewScheduled);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }
}
