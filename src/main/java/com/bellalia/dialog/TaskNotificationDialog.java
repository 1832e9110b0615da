package com.bellalia.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AppNotification;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Utils;

/**
 * The in-app dialog for a task notification pushed while the app is in front. It shows the task as
 * a row of the notifications list does. A notification with flag 1 or 2 asks for an answer: the
 * positive button (acknowledge / accept / start) and, when the task allows it, the negative one
 * (decline / cancel) send changeJobStatus; once the server agrees, the notification leaves the
 * database, the dialog closes and the listener gets onTaskStatusChanged(status sent, backpack
 * with the AppNotification under its class name). A running validity timer that reaches zero sends
 * IGNORED instead. Any other notification only informs: its OK closes the dialog and tells the
 * listener with status NONE, so the screen reloads the task.
 */
public class TaskNotificationDialog extends CardDialog {

    private Activity activity;
    private AppNotification appNotification;
    private Listener listener;

    private TextView tvTimer;
    private Handler handler;
    private long timeInSeconds;

    /**
     * Ticks once a second; at zero the task is reported as ignored and the notification removed.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (timeInSeconds == 0) {
                changeTaskStatus(Constants.TaskStatus.IGNORED.value);
                appNotification.removeFromDatabase(activity);
                dismiss();
            } else {
                tvTimer.setText(Utils.getTimeAsCounter(timeInSeconds));
                timeInSeconds--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static class Builder {

        private TaskNotificationDialog dialog = new TaskNotificationDialog();

        public Builder(Activity activity) {
            dialog.activity = activity;
            if (activity instanceof Listener) {
                dialog.listener = (Listener) activity;
            }
        }

        public Builder notification(AppNotification appNotification) {
            dialog.appNotification = appNotification;
            return this;
        }

        public Builder listener(Listener listener) {
            dialog.listener = listener;
            return this;
        }

        /**
         * Must run on the main thread.
         */
        public TaskNotificationDialog build() {
            return dialog.init();
        }
    }

    private TaskNotificationDialog init() {
        handler = new Handler(Looper.getMainLooper());
        create(activity, R.layout.dialog_task_notification, true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.removeCallbacks(countdown);
            }
        });

        int jobId = appNotification.getJob_id();
        TextView tvMessage = (TextView) mDialog.findViewById(R.id.tvMessage);
        tvMessage.setText(((jobId <= 0) ? "" : (jobId + ": ")) + appNotification.getMessage());
        Utils.setText(appNotification.getDate(), (TextView) mDialog.findViewById(R.id.tvDate));

        TextView tvTime = (TextView) mDialog.findViewById(R.id.tvTime);
        TextView tvCustomerName = (TextView) mDialog.findViewById(R.id.tvCustomerName);
        TextView tvTaskAddress = (TextView) mDialog.findViewById(R.id.tvTaskAddress);
        tvTimer = (TextView) mDialog.findViewById(R.id.tvTimer);
        tvTimer.setVisibility(View.GONE);

        int flag = appNotification.getFlag();
        // Flag 7 (a change of duty status) has no task to show.
        if (flag == 7) {
            tvTime.setVisibility(View.GONE);
            tvCustomerName.setVisibility(View.GONE);
            tvTaskAddress.setVisibility(View.GONE);
        } else {
            tvTime.setText(Utils.assign(appNotification.getTime(), "NA"));
            tvCustomerName.setText(appNotification.getJob_type() == Constants.TaskType.PICK_UP
                    ? appNotification.getPick_name() : appNotification.getCust_name());
            tvTaskAddress.setText(appNotification.isMultiTask()
                    ? appNotification.getStart_address() + "\n" + appNotification.getEnd_address()
                    : appNotification.getAddress());
            startTimer(appNotification.getTimer(), appNotification.getArrived_at());
        }

        Button btnPositive = (Button) mDialog.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) mDialog.findViewById(R.id.btnNegative);
        if (flag == 1 || flag == 2) {
            final int positiveStatus = appNotification.getNextPositiveStatus();
            btnPositive.setText(appNotification.getPositiveButtonText(activity));
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTaskStatus(positiveStatus);
                }
            });

            final int negativeStatus = appNotification.getNextNegativeStatus();
            btnNegative.setVisibility(negativeStatus == Constants.TaskStatus.NONE.value ? View.GONE : View.VISIBLE);
            btnNegative.setText(appNotification.getNegativeButtonText(activity));
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTaskStatus(negativeStatus);
                }
            });
        } else {
            btnNegative.setVisibility(View.GONE);
            btnPositive.setText(R.string.ok_text);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    notifyListener(Constants.TaskStatus.NONE.value);
                }
            });
        }
        return this;
    }

    /**
     * timeAvailable is in seconds, arrivalTimeStamp in epoch milliseconds; nothing runs when the
     * time is already over or the notification has no timer.
     */
    private void startTimer(long timeAvailable, long arrivalTimeStamp) {
        long timeRemaining = timeAvailable - (System.currentTimeMillis() - arrivalTimeStamp) / 1000;
        if (timeAvailable > 0 && timeRemaining > 0) {
            timeInSeconds = timeRemaining;
            tvTimer.setVisibility(View.VISIBLE);
            handler.post(countdown);
        }
    }

    /**
     * Sends the chosen status with the current location, as the notifications list does.
     */
    private void changeTaskStatus(final int intendedStatus) {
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
                appNotification.removeFromDatabase(activity);
                dismiss();
                notifyListener(intendedStatus);
            }

            @Override
            public void failure(APIError error) {
                // As in the notifications list: only this status drops the notification; after
                // any other failure the user can answer again.
                if (error.getStatusCode() == Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode()) {
                    appNotification.removeFromDatabase(activity);
                    dismiss();
                }
            }
        });
    }

    private void notifyListener(int status) {
        if (listener != null) {
            Bundle backpack = new Bundle();
            backpack.putParcelable(AppNotification.class.getName(), appNotification);
            listener.onTaskStatusChanged(status, backpack);
        }
    }

    public interface Listener {
        void onTaskStatusChanged(int purpose, Bundle backpack);
    }
}
