/*
 * Shows a day's time slots as coloured tiles that a user taps to mark for change, and compares the
 * edited statuses with the day stored in preferences. The adapter keeps its own list of slot
 * references. A tap flips a slot between a status and its selected form, redraws the list, then
 * calls compare. compare tells the owning activity whether the reset and save controls should
 * show. After a save or reset, callers use updateDay and reset so that both the baseline and the
 * list match what is stored.
 */
package com.bellalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellalia.R;
import com.bellalia.activities.EditAvailability;
import com.bellalia.appdata.Constants.AvailableStatus;
import com.bellalia.model.availability.Day;
import com.bellalia.model.availability.Slot;
import com.bellalia.utility.Prefs;

import java.util.ArrayList;
import java.util.List;

public class EditAvailabilityAdapter extends RecyclerView.Adapter<EditAvailabilityAdapter.ViewHolder> {
    private EditAvailability activity;
    /**
     * A separate list object, but it holds the same Slot instances the caller passed, so a tap
     * changes those objects too.
     */
    private List<Slot> slots = new ArrayList<>();
    /**
     * Baseline day read from preferences under "current_day_slots"; compare matches its slots to
     * this list by index.
     */
    private Day day;

    public EditAvailabilityAdapter(EditAvailability activity, ArrayList<Slot> slots) {
        this.activity = activity;
        this.slots.addAll(slots);
        day = Prefs.with(activity).getObject("current_day_slots", Day.class);
    }

    public void reset(ArrayList<Slot> actualSlots) {
        slots.clear();
        slots.addAll(actualSlots);
        notifyDataSetChanged();
    }

    /**
     * Same as reset but without notifying, so rows keep showing the old statuses until something
     * else redraws them.
     */
    public void resetOnError(ArrayList<Slot> actualSlots) {
        slots.clear();
        slots.addAll(actualSlots);
    }

    public void updateDay() {
        day = Prefs.with(activity).getObject("current_day_slots", Day.class);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View taskItem = inflater.inflate(R.layout.edit_availability_item, parent, false);
        return new ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Slot slot = slots.get(position);
        // Both the tile background and the centre image come from the slot's status, so each
        // status code maps to one look.
        viewHolder.rlChild.setBackgroundResource(AvailableStatus.getStatusByCode(slot.getAvailableStatus()).background);
        viewHolder.imgLock.setBackgroundResource(AvailableStatus.getStatusByCode(slot.getAvailableStatus()).centreImageBackground);
        viewHolder.rlChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvailableStatus availableStatus = AvailableStatus.getStatusByCode(slot.getAvailableStatus());
                // Each tap toggles a status with its selected partner: AVAILABLE becomes
                // AVAILABLE_SELECTED, and a second tap restores AVAILABLE. Any other status is
                // left as it is.
                switch (availableStatus) {
                    case AVAILABLE: {
                        slot.setAvailableStatus(AvailableStatus.AVAILABLE_SELECTED.status);
                        notifyDataSetChanged();
                        compare();
                        break;
                    }
                    case UNAVAILABLE: {
                        slot.setAvailableStatus(AvailableStatus.UNAVAILABLE_SELECTED.status);
                        notifyDataSetChanged();
                        compare();
                        break;
                    }
                    case AVAILABLE_SELECTED: {
                        slot.setAvailableStatus(AvailableStatus.AVAILABLE.status);
                        notifyDataSetChanged();
                        compare();
                        break;
                    }
                    case UNAVAILABLE_SELECTED: {
                        slot.setAvailableStatus(AvailableStatus.UNAVAILABLE.status);
                        notifyDataSetChanged();
                        compare();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Stops at the first index whose stored status differs from the edited one. If nothing
     * differs, the reset and save controls are hidden; otherwise they are shown.
     */
    public void compare() {
        Boolean equal = true;

        for (int i = 0; i < day.getSlots().size(); i++) {
            if (day.getSlots().get(i).getAvailableStatus() != slots.get(i).getAvailableStatus()) {
                equal = false;
                break;
            }
        }

        activity.setResetSaveVisibility(!equal);
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }

    /**
     * Shallow copy: a new list holding the same element references in the same order.
     */
    public ArrayList cloneArrayList(ArrayList lst) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < lst.size(); i++) {
            list.add(lst.get(i));
        }
        return list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rlChild;
        private ImageView imgLock;

        public ViewHolder(View itemView) {
            super(itemView);
            rlChild = (RelativeLayout) itemView.findViewById(R.id.rlChild);
            imgLock = (ImageView) itemView.findViewById(R.id.imgLock);
        }
    }
}
