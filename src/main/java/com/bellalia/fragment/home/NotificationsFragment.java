/*
 * Lists the notifications stored in the local database, newest first, and drops any that have
 * expired from both the list and the database each time the list is built. getAdapter does that
 * build and replaces appNotificationsList; first view setup, swipe refresh and the clear-all
 * confirmation all go through it. clearNotifications removes entries by job id in place. After
 * each of these paths, setMessage updates the empty-state text, the clear-all label and the
 * activity's notification badge. The database helper is created lazily and reused by the build and
 * clear-all paths.
 */
package com.bellalia.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.adapter.NotificationsListAdapter;
import com.bellalia.appdata.Constants;
import com.bellalia.database.NotificationOperations;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.dialog.TaskNotificationDialog;
import com.bellalia.model.AppNotification;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class NotificationsFragment extends Fragment implements TaskNotificationDialog.Listener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
	private final String TAG = "NotificationsFragment";
	private final String APP_NOTIFICATIONS_LIST = "app_notifications_list";
	private HomeActivity activity;
	private SwipeRefreshLayout srlRefreshNotification;
	private RecyclerView rvNotificationsList;
	private TextView tvMessage, tvClearNotifications;
	private LinearLayout rlMessage;
	private View vRefresh;
	private TextView tvNotificationText;
	private ArrayList<AppNotification> appNotificationsList;
	private NotificationsListAdapter notificationsListAdapter;
	private final int iClearNotifications = R.id.tvClearNotifications;
	private NotificationOperations operations;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_notifications, container, false);
	}

	@Override
	public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
			appNotificationsList = savedInstanceState.getParcelableArrayList(APP_NOTIFICATIONS_LIST);
		init(parentView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList);
		super.onSaveInstanceState(outState);
	}

	private void init(View parentView)
	{
		activity = (HomeActivity) getActivity();
		tvNotificationText = parentView.findViewById(R.id.tvNotificationText);
		srlRefreshNotification = parentView.findViewById(R.id.srlRefreshNotification);
		RelativeLayout rlBelowActionBar = parentView.findViewById(R.id.rlTitleBar);
		rlBelowActionBar.setBackgroundResource(Constants.FestivalTheme.getTheme().action_bar_dull_color);
		tvClearNotifications = parentView.findViewById(R.id.tvClearNotifications);
		tvClearNotifications.setOnClickListener(this);
		rlMessage = parentView.findViewById(R.id.rlMessage);
		vRefresh = parentView.findViewById(R.id.vRefresh);
		tvMessage = parentView.findViewById(R.id.tvMessage);
		rvNotificationsList = parentView.findViewById(R.id.rvNotificationsList);
		rvNotificationsList.setLayoutManager(new LinearLayoutManager(activity));
		rvNotificationsList.setAdapter(getAdapter());
		srlRefreshNotification.setOnRefreshListener(this);
		setMessage();
		Font.bind(activity, 0, tvNotificationText, tvMessage, tvClearNotifications);
	}

	private RecyclerView.Adapter getAdapter()
	{
		ArrayList<AppNotification> savedAppNotifications = getNotificationsDatabase().getAllNotifications();
		Log.e(TAG, "Saved Notifications Count: " + savedAppNotifications.size());
		appNotificationsList = new ArrayList<>();
		// Copies the rows in reverse of the stored order, so the last row saved is shown at the
		// top.
		for (int position = savedAppNotifications.size() - 1; position >= 0; position--)
			appNotificationsList.add(savedAppNotifications.get(position));
		for (Iterator<AppNotification> iterator = appNotificationsList.iterator(); iterator.hasNext(); )
		{
			// Taken per item, in milliseconds, to match arrived_at and the validity timestamp.
			long currentTimeStamp = System.currentTimeMillis();
			AppNotification appNotification = iterator.next();
			long timeAvailable = appNotification.getTimer();
			// A timer of zero or less means no countdown; otherwise it counts seconds from
			// arrival. Example: a 60 s timer that arrived 90 000 ms ago gives 90 s elapsed, and 60
			// - 90 < 0, so it is removed.
			if(timeAvailable > 0)
			{
				long arrivalTime = appNotification.getArrived_at();
				long timeElapsed = (currentTimeStamp - arrivalTime) / 1000;
				if (timeAvailable - timeElapsed < 0)
				{
					appNotification.removeFromDatabase(activity);
					iterator.remove();
					Log.e(TAG, "Remove");
					// Skips the validity check so the same element is not removed twice, which the
					// iterator would reject with IllegalStateException.
					continue;
				}
			}
			long validityTimeStamp = appNotification.getValidityTimeStamp();
			// A validity timestamp in the past removes the notification even when it has no timer.
			if (validityTimeStamp - currentTimeStamp < 0)
			{
				appNotification.removeFromDatabase(activity);
				iterator.remove();
				Log.e(TAG, "Remove");
			}
		}

		Log.e(TAG, "Saved Notifications Count after remove: " + appNotificationsList.size());
		notificationsListAdapter = new NotificationsListAdapter(this, appNotificationsList);
		return notificationsListAdapter;
	}

	@Override
	public void onTaskStatusChanged(int purpose, Bundle backpack)
	{

	}

	@Override
	public void onRefresh()
	{
		appNotificationsList = null;
		rvNotificationsList.setAdapter(getAdapter());
		// The list is rebuilt synchronously, so the spinner can stop right away.
		srlRefreshNotification.setRefreshing(false);
		setMessage();
	}

	public void setMessage()
	{
		// An empty list shows the no-notifications text and blanks the clear-all label; a
		// non-empty list does the reverse.
		tvMessage.setText(appNotificationsList.isEmpty() ? R.string.no_notifications_for_now : R.string.empty);
		tvClearNotifications.setText(!appNotificationsList.isEmpty() ? R.string.clear_all_text : R.string.empty);
		activity.manageNotificationBadge();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case iClearNotifications:
				askUserToClearAllNotifications();
				break;
		}
	}

	private void askUserToClearAllNotifications()
	{
		new OptionsDialog.Builder(this).message(R.string.clear_all_notifications_text).positiveButton(R.string.clear_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener()
		{
			@Override
			public void performPositiveAction(int purpose, Bundle backpack)
			{
				 // Deleting the rows first lets onRefresh rebuild an empty list, which then
				 // updates the message and the badge.
				 getNotificationsDatabase().deleteAllNotifications();
				 onRefresh();
			}

			@Override
			public void performNegativeAction(int purpose, Bundle backpack)
			{

			}
	 	}).build().show();
	}

	private NotificationOperations getNotificationsDatabase()
	{
		if(operations == null)
			operations = new NotificationOperations(activity);
		return operations;
	}

	public void clearNotifications(String[] jobIds)
	{
		Log.e(TAG, Arrays.toString(jobIds));
		if(appNotificationsList != null && !appNotificationsList.isEmpty())
		{
			for (Iterator<AppNotification> iterator = appNotificationsList.iterator(); iterator.hasNext(); )
			{
				AppNotification appNotification = iterator.next();
				for (String jobId : jobIds)
				{
					// Job ids are compared as strings against String.valueOf of the notification's
					// job id; null entries are skipped.
					if (jobId != null && jobId.equals(String.valueOf(appNotification.getJob_id())))
					{
						iterator.remove();
						appNotification.removeFromDatabase(activity);
						// Stops after the first matching id because the iterator allows only one
						// remove per element.
						break;
					}
				}
			}

			// Without an adapter, the list is rebuilt from the database; otherwise the edited list
			// is redrawn in place.
			if (notificationsListAdapter == null)
				rvNotificationsList.setAdapter(getAdapter());
			else
				notificationsListAdapter.notifyDataSetChanged();
			setMessage();
		}
	}
}
