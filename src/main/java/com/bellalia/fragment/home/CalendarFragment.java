/*
 * Shows a month as a 42-cell grid of days and fills each day with a task count fetched from the
 * server. The month and year fields drive everything: previous, next and title taps change them
 * and call renderAndFetch, which sets the title, rebuilds dateInfoList with padding days from the
 * neighbouring months, binds a new adapter and requests counts. A response writes into the list
 * only if the fragment still shows the month it asked for. Month, year and list are saved in the
 * bundle, so a recreated view is rebuilt without a new request.
 */
package com.bellalia.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.activities.Availability;
import com.bellalia.adapter.CalendarAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.DateInfo;
import com.bellalia.model.DateItem;
import com.bellalia.model.DateTasks;
import com.bellalia.model.FleetInfo;
import com.bellalia.plugin.MyGridView;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class CalendarFragment extends Fragment implements View.OnClickListener
{
	private final String TAG = "CalendarFragment";
	private final String DATE_INFO_LIST = "date_info_list";
	private final String MONTH = "month", YEAR = "year";

	private MyGridView gvCalendar;
	private ArrayList<DateInfo> dateInfoList;
	private CalendarAdapter calendarAdapter;
	private HomeActivity activity;
	private DateUtils dateUtils;
	/**
	 * Month uses the 0-based Calendar constants (JANUARY is 0); it is sent to the server as month
	 * + 1.
	 */
	private int month, year;
	private TextView tvMonthYear;
	private RelativeLayout rlCalendarParent;
	/**
	 * These ids are the case labels in onClick; the title, previous and next views all share this
	 * fragment as their click listener.
	 */
	private static final int iCurrentMonth = R.id.tvMonthYear;
	private static final int iPreviousMonth = R.id.btnPrevious;
	private static final int iNextMonth = R.id.btnNext;
	private Button btnViewSchedule;
	private final int iViewSchedule = R.id.btnViewSchedule;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	@Override
	public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState)
	{
		init(parentView);
		// A fresh view shows today's month; a restored one reuses the saved month, year and day
		// list and skips the network fetch.
		if (savedInstanceState == null)
			renderCurrentMonth();
		else
		{
			month = savedInstanceState.getInt(MONTH);
			year = savedInstanceState.getInt(YEAR);
			dateInfoList = savedInstanceState.getParcelableArrayList(DATE_INFO_LIST);
			setMonthYear();
			invokeAdapter();
		}
	}

	private void init(View parentView)
	{
		activity = (HomeActivity) getActivity();
		dateUtils = DateUtils.getInstance();
		tvMonthYear = parentView.findViewById(R.id.tvMonthYear);
		tvMonthYear.setTypeface(Font.getRegular(activity));
		gvCalendar = parentView.findViewById(R.id.gvCalendar);
		rlCalendarParent = parentView.findViewById(R.id.rlCalendarParent);
		parentView.findViewById(R.id.btnPrevious).setOnClickListener(this);
		parentView.findViewById(R.id.btnNext).setOnClickListener(this);
		tvMonthYear.setOnClickListener(this);
		LinearLayout llWeekDays = parentView.findViewById(R.id.llWeekDays);
		// Maps each short weekday name in the app's language to its DAY_OF_WEEK value, where
		// SUNDAY is 1 and SATURDAY is 7.
		Map<String, Integer> weekDayNames = Calendar.getInstance().getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, new Locale(AppManager.getInstance().getLanguage(activity)));
		Log.e(TAG, "DAY_NAMES: " + weekDayNames.toString());
		for (Map.Entry<String, Integer> entry : weekDayNames.entrySet())
		{
			// Subtracting one picks the child, so the first child of llWeekDays gets Sunday's name
			// and the seventh gets Saturday's.
			TextView tvWeekDay = (TextView) llWeekDays.getChildAt(entry.getValue() - 1);
			tvWeekDay.setText(entry.getKey());
			tvWeekDay.setTypeface(Font.getRegular(activity));
		}

		// initializing view schedule button
		FleetInfo fleetInfo = Dependencies.getFleetInfo(activity);
		// The schedule button is wired and made visible only when the fleet allows viewing the
		// schedule; otherwise its layout visibility is left unchanged.
		if (fleetInfo != null && fleetInfo.isViewSchedule())
		{
			btnViewSchedule = parentView.findViewById(R.id.btnViewSchedule);
			btnViewSchedule.setTypeface(Font.getRegular(activity));
			btnViewSchedule.setOnClickListener(this);
			btnViewSchedule.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(MONTH, month);
		outState.putInt(YEAR, year);
		outState.putParcelableArrayList(DATE_INFO_LIST, dateInfoList);
		super.onSaveInstanceState(outState);
	}

	public void renderCurrentMonth()
	{
		int currentMonth = dateUtils.getCurrentMonth();
		int currentYear = dateUtils.getCurrentYear();
		// Nothing is redrawn or fetched when the grid already shows the current month, so tapping
		// the title there does no work.
		if (month != currentMonth || year != currentYear)
		{
			month = currentMonth;
			year = currentYear;
			renderAndFetch();
		}
	}

	private void renderMonthOnCalendar() // render Dates of the month, padded with extra days to a 42-cell grid
	{
		dateInfoList = new ArrayList<>();
		ArrayList<DateItem> allDatesInMonth = dateUtils.getAllDatesInMonth(month, year);
		DateItem firstDateInMonthItem = allDatesInMonth.get(0);

		Calendar calendar = new GregorianCalendar(firstDateInMonthItem.getYear(), firstDateInMonthItem.getMonth(), firstDateInMonthItem.getDay());
		// DAY_OF_WEEK counts from SUNDAY = 1, so this value minus one is the number of leading
		// cells taken from the previous month.
		int firstDayOfWeek = dateUtils.get(calendar, Calendar.DAY_OF_WEEK);
		int daysInLastMonth = 0;
		if (month == Calendar.JANUARY)
			daysInLastMonth = dateUtils.getDaysCount(Calendar.DECEMBER, year - 1);
		else
			daysInLastMonth = dateUtils.getDaysCount(month - 1, year);

		for (DateItem mDateItem : allDatesInMonth)
		{
			DateInfo dateInfo = new DateInfo();
			dateInfo.setDateItem(mDateItem);
			dateInfoList.add(dateInfo);
		}

		// Leading cells are inserted at index 0 in descending order, so they end up ascending: a
		// month starting on Wednesday (4) after a 31-day month gets 29, 30, 31.
		for (int position = 0; position < firstDayOfWeek - 1; position++)
		{
			DateItem mDateItem = DateItem.create(daysInLastMonth - position);
			DateInfo dateInfo = new DateInfo();
			dateInfo.setDateItem(mDateItem);
			dateInfo.setIsExtra(true);
			dateInfoList.add(0, dateInfo);
		}

		// 42 is six rows of seven; with 3 leading cells and a 30-day month, 33 cells are used and
		// the next month's days 1 to 9 fill the last 9.
		int remainingColumns = 42 - dateInfoList.size();

		for (int position = 1; position <= remainingColumns; position++)
		{
			DateItem mDateItem = DateItem.create(position);
			DateInfo dateInfo = new DateInfo();
			dateInfo.setDateItem(mDateItem);
			dateInfo.setIsExtra(true);
			dateInfoList.add(dateInfo);
			allDatesInMonth.add(DateItem.create(position));
		}
		invokeAdapter();
	}

	private void fetchTasksCountFor()
	{
		// No request is sent when AppManager reports that caching is required.
		if (!AppManager.getInstance().isCachingRequired(activity))
		{
			// Local copies record which month was requested, so the callback can compare them with
			// the fields, which may change before the response arrives.
			int month = this.month;
			int year = this.year;
			CommonParams commonParams = new CommonParams.Builder()
					.add("access_token", Dependencies.getAccessToken(activity))
					.add("month", month + 1)
					.add("year", year)
					.build();
			RestClient.getApiInterface(activity).viewTasksForMonth(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true)
			{
				@Override
				public void success(CommonResponse commonResponse)
				{
					// A response for a month the user has already navigated away from is dropped,
					// since it would fill the wrong days.
					if (CalendarFragment.this.month == month && CalendarFragment.this.year == year)
					{
						DateTasks[] dateTask = commonResponse.toResponseModel(DateTasks[].class);
						int count = 0;
						// Entries in dateTask are matched to real days in order, skipping padding
						// cells, so the first entry belongs to day 1.
						for (DateInfo dateInfo : dateInfoList)
						{
							if (!dateInfo.isExtra())
							{
								dateInfo.setDateTasks(dateTask[count]);
								count++;
							}
						}
						calendarAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void failure(APIError error)
				{
					Log.e(TAG, "viewTasksForMonth -> error: " + error.getMessage());
				}
			});
		}
	}

	public void renderAndFetch()
	{
		// The title is set first, then a fresh grid is built, then the request is sent, because
		// the callback writes into the dateInfoList that renderMonthOnCalendar creates.
		setMonthYear();
		renderMonthOnCalendar();
		fetchTasksCountFor();
	}

	private void invokeAdapter()
	{
		// A new adapter is built each time because dateInfoList is replaced, not refilled, on
		// every render or restore.
		calendarAdapter = new CalendarAdapter(this, dateInfoList);
		gvCalendar.setAdapter(calendarAdapter);
	}

	private void setMonthYear()
	{
		// Day 1 of the shown month supplies a date to format; the title uses the device locale,
		// while the weekday headers use the app language.
		Date intendedDate = new GregorianCalendar(year, month, 1).getTime();
		String monthYear = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(intendedDate);
		tvMonthYear.setText(monthYear);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case iPreviousMonth:
				renderPreviousMonth();
				break;
			case iNextMonth:
				renderNextMonth();
				break;
			case iCurrentMonth:
				renderCurrentMonth();
				break;
			case iViewSchedule:
				AppManager.getInstance().logFirebaseEvent("view_schedule");
				Transition.transitForResult(activity, Availability.class, 529, null);
				break;
		}
	}

	private void renderPreviousMonth()
	{
		AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
		// January wraps to December of the previous year; renderNextMonth mirrors this for
		// December.
		if (month == Calendar.JANUARY)
		{
			month = Calendar.DECEMBER;
			year--;
		}
		else
			month--;
		renderAndFetch();
	}

	private void renderNextMonth()
	{
		AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
		if (month == Calendar.DECEMBER)
		{
			month = Calendar.JANUARY;
			year++;
		}
		else
			month++;
		renderAndFetch();
	}

	public void showTasksFragment(String date)
	{
		activity.showTasksFragment(date);
	}

	/**
	 * Refreshes only the task counts; the grid and month stay as they are.
	 */
	public void reloadCurrentMonth()
	{
		fetchTasksCountFor();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Counts are fetched again each time the fragment is shown after being hidden.
		if (!hidden)
			reloadCurrentMonth();
	}

	public void hideScheduleButton()
	{
		btnViewSchedule.setVisibility(View.GONE);
	}
}
