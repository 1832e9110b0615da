/*
 * Lists stored notifications and lets the user answer task requests from them. Each row renders
 * one notification; request rows can show accept or decline buttons and a per-second countdown,
 * and when the countdown reaches zero the task is reported as ignored. Button taps and timeouts
 * both go through changeTaskStatus, which posts the new job status to the server. On success, or
 * on a show-message error, the notification is removed from storage, the list and the screen. The
 * animate and timer-running flags live on the notification objects, so they outlast any one
 * binding.
 */
package com.bellalia.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.fragment.home.NotificationsFragment;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AppNotification;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.ViewHolder> {
    private final String TAG = this.getClass().getSimpleName();
    private HomeActivity activity;
    /**
     * The caller's list itself, not a copy, so removals here also change the list the fragment
     * holds.
     */
    private ArrayList<AppNotification> appNotificationList;
    private NotificationsFragment notificationsFragment;

    public NotificationsListAdapter(NotificationsFragment notificationsFragment, @NonNull ArrayList<AppNotification> notificationList) {
        this.appNotificationList = notificationList;
        this.notificationsFragment = notificationsFragment;
        this.activity = (HomeActivity) notificationsFragment.getActivity();
    }

    @Override
    public int getItemViewType(int position) {
        // The notification flag serves as the view type, though every type inflates the same
        // layout; render decides which parts show.
        return appNotificationList.get(position).getFlag();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View notificationView = inflater.inflate(R.layout.layout_notification_item, parent, false);
        return new ViewHolder(notificationView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.render(appNotificationList.get(position));
    }

    /**
     * Entry effect: the row slides up 200 pixels into place while fading in, both over 300 ms with
     * the same easing.
     */
    private void animate(View taskView) {
        final int DURATION = 300;
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(taskView, "translationY", 200, 0);
        translationAnimation.setDuration(DURATION);
        translationAnimation.setInterpolator(interpolator);
        translationAnimation.start();
        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(taskView, "alpha", 0, 1);
        fadeAnimation.setDuration(DURATION);
        fadeAnimation.setInterpolator(interpolator);
        fadeAnimation.start();
    }

    @Override
    public int getItemCount() {
        return appNotificationList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public AppNotification appNotification;
        private View notificationView;

        private TextView tvMessage;
        private TextView tvDate;
        private TextView tvTime;
        private TextView tvTimer;
        private TextView tvCustomerName;
        private TextView tvTaskAddress;
        private Button btnPositive;
        private Button btnNegative;

        /**
         * Seconds left on this holder's countdown; zero before any start and again once it has run
         * out.
         */
        private long timeInSeconds;
        private Handler handler = new Handler();
        /**
         * One tick per second: shows the remaining time, decrements it and reposts itself. At zero
         * it reports the task ignored and removes the notification instead of reposting.
         */
        private final Runnable runnableLogic = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timeInSeconds == 0) {
                            changeTaskStatus(appNotification, Constants.TaskStatus.IGNORED.value);
                            removeNotification(appNotification);
                        } else {
                            tvTimer.setText(Utils.getTimeAsCounter(timeInSeconds));
                            timeInSeconds--;
                            handler.postDelayed(runnableLogic, 1000);
                        }
                    }
                });
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            notificationView = itemView;

            tvMessage = (TextView) notificationView.findViewById(R.id.tvMessage);
            tvDate = (TextView) notificationView.findViewById(R.id.tvDate);
            Font.bind(activity, 0, tvDate, tvMessage);

            tvTime = (TextView) notificationView.findViewById(R.id.tvTime);
            tvTimer = (TextView) notificationView.findViewById(R.id.tvTimer);
            tvCustomerName = (TextView) notificationView.findViewById(R.id.tvCustomerName);
            tvTaskAddress = (TextView) notificationView.findViewById(R.id.tvTaskAddress);
            btnPositive = (Button) notificationView.findViewById(R.id.btnPositive);
            btnNegative = (Button) notificationView.findViewById(R.id.btnNegative);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTaskStatus(appNotification, Constants.TaskStatus.ACCEPTED.value);
                }
            });

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTaskStatus(appNotification, Constants.TaskStatus.DECLINED.value);
                }
            });

            Font.bind(activity, 0, tvTaskAddress);
            Font.bind(activity, 1, tvTimer, tvTime, tvCustomerName);
            Font.bind(activity, 0, btnPositive, btnNegative);

            // Each holder stays tied to its own view, so a countdown running in one holder is
            // never carried over to another notification through reuse.
            setIsRecyclable(false);

            // The countdown ends when the row leaves the window (removed, scrolled away or the
            // screen closed), and the next holder that renders the notification starts it again.
            notificationView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacksAndMessages(null);
                    appNotification.setTimerRunning(false);
                }
            });
        }

        public View getNotificationView() {
            return notificationView;
        }

        /**
         * The arrival time is in milliseconds and the allowance in seconds. With 120 seconds
         * allowed and an arrival 45 seconds ago, the countdown starts from 75. Pending ticks are
         * cleared first so a holder never runs two chains. If no time is left, the timer is hidden
         * and no tick is posted.
         */
        public void startTimer(long timeAvailable, long arrivalTimeStamp) {
            long currentTimeMillis = System.currentTimeMillis();
            long timeElapsedTillNow = (currentTimeMillis - arrivalTimeStamp) / 1000;
            long timeRemaining = timeAvailable - timeElapsedTillNow;

            if (timeRemaining > 0) {
                timeInSeconds = timeRemaining;
                tvTimer.setVisibility(View.VISIBLE);
                handler.removeCallbacksAndMessages(null);
                handler.post(runnableLogic);
            } else {
                handler.removeCallbacksAndMessages(null);
                tvTimer.setVisibility(View.GONE);
            }

            Log.e(TAG, "timeAvailable=" + timeAvailable);
            Log.e(TAG, "timeElapsedTillNow=" + timeElapsedTillNow);
            Log.e(TAG, "currentTimeMillis=" + currentTimeMillis);
            Log.e(TAG, "arrivalTimeStamp=" + arrivalTimeStamp);
            Log.e(TAG, "timeInSeconds=" + timeInSeconds);
        }

        public void render(AppNotification appNotification) {
            this.appNotification = appNotification;

            int job_id = appNotification.getJob_id();
            // Job id 42 with message "new task" gives "42: NEW TASK"; an id of zero or less drops
            // the prefix.
            String message = ((job_id <= 0) ? "" : (job_id + ": ")) + appNotification.getMessage().toUpperCase();
            Utils.setText(message, tvMessage);

            Utils.setText(appNotification.getDate(), tvDate);

            // Flag 7 shows only the message and date, hiding time, timer, customer, address and
            // both buttons.
            if (appNotification.getFlag() == 7) {
                tvTime.setVisibility(View.GONE);
                tvTimer.setVisibility(View.GONE);
                tvCustomerName.setVisibility(View.GONE);
                tvTaskAddress.setVisibility(View.GONE);
                btnPositive.setVisibility(View.GONE);
                btnNegative.setVisibility(View.GONE);
            } else {
                // A missing time shows as "NA".
                String time = Utils.assign(appNotification.getTime(), "NA").toUpperCase();
                Utils.setText(time, tvTime);

                long timeAvailable = appNotification.getTimer();
                boolean isTimerAvailable = timeAvailable > 0;
                // This static value is overwritten by the countdown's first tick whenever a
                // countdown starts.
                tvTimer.setVisibility(isTimerAvailable ? View.VISIBLE : View.GONE);
                tvTimer.setText(Utils.getTimeAsCounter(isTimerAvailable ? timeAvailable : 0));
                // The running flag lives on the model, so rebinding the same notification does not
                // restart its countdown while its row is on screen; a new holder (no count yet)
                // starts its own, even while the row it replaces is still leaving.
                if (!appNotification.isTimerRunning() || timeInSeconds == 0) {
                    appNotification.setTimerRunning(true);
                    startTimer(timeAvailable, appNotification.getArrived_at());
                }

                tvCustomerName.setText(appNotification.getCust_name());

                tvTaskAddress.setText(appNotification.getAddress());

                // accept_button 1 labels the positive button "accept" and allows a decline;
                // otherwise it reads "acknowledge" and no decline button shows.
                boolean isAcceptable = appNotification.getAccept_button() == 1;
                btnPositive.setText(isAcceptable ? R.string.accept_text : R.string.acknowledge_text);

                int flag = appNotification.getFlag();
                // Buttons appear only for flags 1 and 2; rows with other flags show their details
                // with no action.
                boolean isActionRequired = (flag == 2 || flag == 1);
                btnPositive.setVisibility(isActionRequired ? View.VISIBLE : View.GONE);
                btnNegative.setVisibility(isAcceptable && isActionRequired ? View.VISIBLE : View.GONE);

                // Animates only the first time a notification is bound, because the flag is set on
                // the model right after.
                if (!appNotification.isAnimate()) {
                    animate(getNotificationView());
                    appNotification.setAnimate(true);
                }
            }
        }
    }

    /**
     * Sends the intended status with the job id, the access token, and the latitude and longitude
     * taken from LocationUtils.
     */
    public void changeTaskStatus(final AppNotification appNotification, int intendedStatus) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", intendedStatus)
                .add("job_id", appNotification.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        RestClient.getApiInterface(activity).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The success path touches the activity, so it runs only while that reference is
                // set.
                if (activity != null) {
                    removeNotification(appNotification);
                    activity.refreshTasksFragment();
                }
            }

            @Override
            public void failure(APIError error) {
                // Only a show-message error drops the notification; any other failure leaves it
                // listed with its buttons.
                if (error.getStatusCode() == Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode()) {
                    removeNotification(appNotification);
                }
            }
        });
    }

    /**
     * Removes the notification from storage first, then from the shared list, then redraws. The
     * fragment's setMessage runs last, seeing the shorter list.
     */
    private void removeNotification(AppNotification appNotification) {
        appNotification.removeFromDatabase(activity);
        appNotificationList.remove(appNotification);
        notifyDataSetChanged();

        notificationsFragment.setMessage();
    }
}
