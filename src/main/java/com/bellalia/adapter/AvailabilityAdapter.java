/*
 * Shows one calendar cell for each AvailabilityCustomData entry and colours it by its availability
 * status. A busy cell is styled further by its layout type, which picks the overlay drawable and
 * whether the lock icon shows. While the screen is in edit mode, tapping a cell wraps a Day from
 * the activity's availability data in a Bundle. It then opens EditAvailability for a result with
 * request code 528. The list can be swapped wholesale through updateList.
 */
package com.bellalia.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellalia.R;
import com.bellalia.activities.Availability;
import com.bellalia.activities.EditAvailability;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.model.availability.AvailabilityCustomData;
import com.bellalia.model.availability.Day;
import com.bellalia.utility.Transition;

import java.util.ArrayList;

/**
 * This is the class to display a list of scheduled timings for the dates in a month
 * on the calendar.
 */

public class AvailabilityAdapter extends RecyclerView.Adapter<AvailabilityAdapter.ViewHolder> {

    /**
     * Host screen; it supplies the inflater and the availability data the click handler reads.
     */
    private Availability activity;
    private ArrayList<AvailabilityCustomData> availabilityList;

    /**
     * Both references are kept as given; the list is read on every bind and count call.
     */
    public AvailabilityAdapter(Availability activity, ArrayList<AvailabilityCustomData> availabilityList) {
        this.activity = activity;
        this.availabilityList = availabilityList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View taskItem = inflater.inflate(R.layout.availability_item, parent, false);

        // Return a new holder instance
        return new ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        AvailabilityCustomData availabilityCustomData = availabilityList.get(position);

        // The status code must map to a known status. A switch on a null enum throws
        // NullPointerException, and any other status keeps the layout's own background.
        Constants.AvailableStatus status = Constants.AvailableStatus.getStatusByCode(availabilityCustomData.getAvailableStatus());

        // Holders are reused, so the cell, the busy overlay and the lock start as the layout has them.
        viewHolder.rlChild.setBackgroundResource(R.drawable.unavailable_background);
        // A resource id of 0 clears the busy overlay, so only a BUSY cell ends up with one.
        viewHolder.vBusy.setBackgroundResource(0);
        viewHolder.imgLock.setVisibility(View.GONE);

        switch (status)
        {
            case UNAVAILABLE:
                viewHolder.rlChild.setBackgroundResource(R.drawable.unavailable_background);
                break;
            case AVAILABLE:

                viewHolder.rlChild.setBackgroundResource(R.drawable.available_background);
                break;
            // Java matches case labels whatever their order, so default here covers every layout
            // type except 0, 2 and 3. For example, layout type 1 gets only the plain busy colour
            // on the overlay.
            case BUSY:
                switch (availabilityCustomData.getLayoutType())
                {
                    default:
                        viewHolder.vBusy.setBackgroundResource(R.color.busy_color);
                        break;
                    // Layout 0 shows the lock and fills the upper part of the overlay. Layout 2
                    // fills the lower part without a lock. Layout 3 shows the lock and paints the
                    // whole cell busy.
                    case 0:
                        viewHolder.imgLock.setVisibility(View.VISIBLE);
                        viewHolder.vBusy.setBackgroundResource(R.drawable.busy_upper_background);
                        break;
                    case 2:
                        viewHolder.vBusy.setBackgroundResource(R.drawable.busy_lower_background);
                        break;
                    case 3:
                        viewHolder.imgLock.setVisibility(View.VISIBLE);
                        viewHolder.rlChild.setBackgroundResource(R.drawable.busy_background);
                        break;
                }
                break;
        }
        viewHolder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the availability data is in edit mode.
                if (activity.getAvailabilityData().isEdit()) {
                    AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                    Bundle bundle = new Bundle();
                    // Folds the grid position onto an index into getDays(), taken modulo 7. For
                    // example, position 15 gives 15 % 7 = 1, so days.get(1) is passed. The days
                    // list must therefore hold at least seven entries once a position reaches 6.
                    int i = position <7 ? position : position%7;
                    bundle.putSerializable(Day.class.getName(), activity.getAvailabilityData().getDays().get(i));
                    // Request code 528 identifies this launch when the result returns to the
                    // activity.
                    Transition.transitForResult(activity, EditAvailability.class, 528, bundle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return availabilityList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rlChild;
        private RelativeLayout llParent;
        private ImageView imgLock;
        View vBusy;

        public ViewHolder(View itemView) {
            super(itemView);
            rlChild = (RelativeLayout) itemView.findViewById(R.id.rlChild);
            llParent = (RelativeLayout) itemView.findViewById(R.id.llParent);
            vBusy = itemView.findViewById(R.id.vBusy);
            imgLock = (ImageView) itemView.findViewById(R.id.imgLock);
        }
    }

    /**
     * Replaces the list reference and redraws every row, since no finer change notice is sent.
     */
    public void updateList(ArrayList<AvailabilityCustomData> updatedList) {
        availabilityList = updatedList;
        notifyDataSetChanged();
    }
}
