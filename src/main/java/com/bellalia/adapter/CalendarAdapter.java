/*
 * Backs a grid of month dates for a calendar fragment, one DateInfo per cell. getView reuses
 * recycled cells through the ViewHolder stored in the view tag, then render fills the cell. render
 * highlights today and greys out and disables extra (non-month) cells. For real dates that have
 * tasks, it shows the total and incomplete task counts. Tapping a date whose tasks have not
 * arrived shows a loading dialog. That dialog is kept in a shared field and dismissed by a later
 * render once task data is present. Tapping a date whose tasks are known asks the fragment to show
 * that date's tasks.
 */
package com.bellalia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.fragment.home.CalendarFragment;
import com.bellalia.model.DateInfo;
import com.bellalia.model.DateItem;
import com.bellalia.model.DateTasks;
import com.bellalia.utility.Font;

import java.util.ArrayList;

/**
 * This is a custom adapter class which populate the data to show on each date of a month.
 * It is using an arraylist of {@link DateInfo} objects.
 */
public class CalendarAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private CalendarFragment calendarFragment;
    private ArrayList<DateInfo> dateInfoList;
    /**
     * One field for the whole adapter, so it holds only the most recently opened loading dialog.
     */
    private AlertDialog alertDialog;

    public CalendarAdapter(CalendarFragment calendarFragment, ArrayList<DateInfo> dateInfoList) {
        this.calendarFragment = calendarFragment;
        this.dateInfoList = dateInfoList;
        // The fragment must already be attached to an activity here, or getActivity() yields null
        // and this call fails.
        inflater = (LayoutInflater) calendarFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return dateInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return dateInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new cell is inflated, bound to its views and fonts once, and tagged with its holder;
        // recycled cells reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_date_item, parent, false);
            holder = new ViewHolder();
            holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            holder.tvTotalTasks = (TextView) convertView.findViewById(R.id.tvTotalTasks);
            holder.tvIncompleteTasks = (TextView) convertView.findViewById(R.id.tvIncompleteTasks);
            holder.rlDateItem = (RelativeLayout) convertView.findViewById(R.id.rlDateItem);
            Font.bind(calendarFragment.getActivity(), 0, holder.tvDay, holder.tvTotalTasks, holder.tvIncompleteTasks);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // render reads its data through this position, so it must be set on every call, including
        // for recycled cells.
        holder.position = position;
        render(holder);

        return convertView;
    }

    private void render(ViewHolder holder) {

        final DateInfo dateInfo = dateInfoList.get(holder.position);
        final DateItem dateItem = dateInfo.getDateItem();
        final DateTasks dateTasks = dateInfo.getDateTasks();

        if (dateItem.isToday()) {
            holder.tvDay.setBackgroundResource(R.color.separator);
        } else {
            holder.tvDay.setBackgroundResource(R.color.transparent);
        }
        // Both counters start hidden and are shown again only when the date has a non-zero total.
        holder.tvTotalTasks.setVisibility(View.GONE);
        holder.tvIncompleteTasks.setVisibility(View.GONE);

        if (!dateInfo.isExtra()) {
            // A recycled extra cell comes greyed out and disabled, so both are restored here.
            holder.tvDay.setTextColor(ContextCompat.getColor(calendarFragment.getActivity(), R.color.date_color));
            holder.rlDateItem.setEnabled(true);
            if (dateTasks != null) {
                String totalTasks = dateTasks.getTotal_tasks();
                // The total is compared as text, so it must not be null. A total of "0" leaves
                // both counters hidden.
                if (!totalTasks.equals("0")) {
                    holder.tvTotalTasks.setText(totalTasks);
                    holder.tvIncompleteTasks.setText(dateTasks.getIncomplete_tasks());
                    holder.tvTotalTasks.setVisibility(View.VISIBLE);
                    holder.tvIncompleteTasks.setVisibility(View.VISIBLE);
                    holder.rlDateItem.setEnabled(true);
                }
                // Task data is now present, so a loading dialog opened by an earlier tap on a date
                // without data is closed on this redraw.
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        } else {
            holder.tvDay.setTextColor(Color.LTGRAY);
            holder.rlDateItem.setEnabled(false);
        }

        // A fresh listener is attached on every render, so it always captures this binding's tasks
        // rather than those of the cell's previous date.
        holder.rlDateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null tasks mean the date's data has not loaded yet; the dialog stays up until a
                // later render finds tasks and dismisses it.
                if (dateTasks == null) {
                    alertDialog = new AlertDialog.Builder(calendarFragment)
                            .message(calendarFragment.getString(R.string.loading_text)).build();
                    alertDialog.show();
                } else {
                    calendarFragment.showTasksFragment(dateTasks.getDate());
                }
            }
        });
        holder.tvDay.setText(Integer.toString(dateItem.getDay()));
    }

    private static class ViewHolder {
        int position;
        TextView tvDay;
        TextView tvTotalTasks;
        TextView tvIncompleteTasks;
        RelativeLayout rlDateItem;
    }
}
