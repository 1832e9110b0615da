/*
 * Labels the hour column of a day view with one row per quarter hour, 96 rows counted from
 * midnight, each label derived only from the row index.
 */
package com.bellalia.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;

import java.text.SimpleDateFormat;

public class HourViewAdapter extends RecyclerView.Adapter<HourViewAdapter.ViewHolder> {
    private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm\na");
    private Activity activity;

    public HourViewAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View taskItem = inflater.inflate(R.layout.hour_view_item, parent, false);
        return new ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.tvTime.setText(interpretTime(position));
    }

    @Override
    public int getItemCount() {
        // 24 hours times four 15-minute slots.
        return 24 * 4;
    }

    /**
     * Turns a row index into hours and minutes. Index 37 gives 555 minutes, which is 9 hours and
     * 15 minutes. The last index, 95, gives 1425 minutes, which is 23 hours and 45 minutes.
     */
    public String interpretTime(int indexPath) {
        int SLOT_TIME_IN_MINUTE = 15;
        int slotMinutesAtIndex = SLOT_TIME_IN_MINUTE * indexPath;
        int slotTimeMinutesPart = slotMinutesAtIndex % 60;
        int slotTimeHoursPart = slotMinutesAtIndex / 60;
        return DateUtils.getInstance().getTimeIn12Hours(slotTimeHoursPart, slotTimeMinutesPart);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            Font.bind(activity, 0, tvTime);
        }
    }
}
