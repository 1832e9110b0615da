/*
 * Shows the dates of the availability screen as a list of tappable labels, one DateData per entry.
 * Blocked days are drawn in their own colour. Labels are enabled only while the availability data
 * is in edit mode. Tapping a label passes the Day at the same index in the activity's day list to
 * EditAvailability. It opens that screen for a result with request code 528.
 */
package com.bellalia.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.activities.Availability;
import com.bellalia.activities.EditAvailability;
import com.bellalia.appdata.AppManager;
import com.bellalia.model.availability.DateData;
import com.bellalia.model.availability.Day;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;

import java.util.ArrayList;

/**
 * This is an {@code Adapter} to display the dates in the availability screen
 */

public class DateViewAdapter extends RecyclerView.Adapter<DateViewAdapter.ViewHolder> {

    private Availability activity;
    private ArrayList<DateData> arrayListDates;

    public DateViewAdapter(Availability activity, ArrayList<DateData> arrayListDates) {
        this.activity = activity;
        this.arrayListDates = arrayListDates;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dateView = inflater.inflate(R.layout.date_view_item, parent, false);

        // Return a new holder instance
        return new ViewHolder(dateView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final DateData dateData = arrayListDates.get(position);

        viewHolder.tvDate.setText(dateData.getDate());
        // The colour is set on every bind, so a reused label never keeps the blocked colour of an
        // earlier date.
        viewHolder.tvDate.setTextColor(dateData.isDayBlocked() ? ContextCompat.getColor(activity, R.color.day_blocked_color) :
                        ContextCompat.getColor(activity, R.color.date_color));

        // A disabled label gets no clicks, so outside edit mode the listener below never runs.
        viewHolder.tvDate.setEnabled(activity.getAvailabilityData().isEdit());

        viewHolder.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                Bundle bundle = new Bundle();
                // The same position indexes both lists, so the day list must be at least as long
                // as the date list. For example, the fifth date opens days.get(4).
                bundle.putSerializable(Day.class.getName(), activity.getAvailabilityData().getDays().get(position));
                Transition.transitForResult(activity, EditAvailability.class, 528, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayListDates.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            // Font index 0 is applied once per holder, when the holder is created.
            Font.bind(activity, 0, tvDate);
        }
    }
}
