package com.bellalia.retrofit2;

import android.app.Activity;

import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Codes;
import com.bellalia.dialog.ProgressDialog;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;
import com.google.gson.Gson;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Retrofit answer into success(body) or failure(APIError).
 * <p>
 * An envelope with SUCCESS or PICK_UP_INCOMPLETE goes to success; any other status goes to
 * failure with that status and message. INVALID_ACCESS_TOKEN also ends the session. A failure
 * to reach the server becomes NETWORK_ERROR. With showProgress the progress dialog is shown until
 * the answer comes; with showError the error's message is shown in a snackbar. The progress
 * dialog is dismissed on every answer.
 */
public abstract class ResponseResolver<T> implements Callback<T> {

    private static final String TAG = ResponseResolver.class.getSimpleName();

    private final Activity activity;
    private final boolean showError;

    public ResponseResolver(Activity activity) {
        this(activity, false, false);
    }

    public ResponseResolver(Activity activity, boolean showProgress, boolean showError) {
        this.activity = activity;
        this.showError = showError;
        if (showProgress) {
            ProgressDialog.show(activity);
        }
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        ProgressDialog.dismiss();
        T body = response.body();

        if (body == null) {
            CommonResponse errorBody = null;
            try {
                if (response.errorBody() != null) {
                    errorBody = new Gson().fromJson(response.errorBody().string(), CommonResponse.class);
                }
            } catch (Exception e) {
                Log.e(TAG, "onResponse: unreadable error body: " + e.getMessage());
            }
            if (errorBody != null && errorBody.getMessage() != null) {
                resolveFailure(new APIError(errorBody.getStatus(), errorBody.getMessage()));
            } else {
                resolveFailure(new APIError(response.code(), response.message()));
            }
            return;
        }

        if (body instanceof CommonResponse) {
            CommonResponse commonResponse = (CommonResponse) body;
            int status = commonResponse.getStatus();
            if (status != Codes.StatusCode.SUCCESS.getStatusCode()
                    && status != Codes.StatusCode.PICK_UP_INCOMPLETE.getStatusCode()) {
                resolveFailure(new APIError(status, commonResponse.getMessage()));
                return;
            }
        }
        success(body);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        ProgressDialog.dismiss();
        Log.e(TAG, "onFailure: " + t);
        if (t instanceof IOException) {
            resolveFailure(new APIError(Codes.StatusCode.NETWORK_ERROR.getStatusCode(),
                    activity.getString(R.string.not_connected_to_internet_text)));
        } else {
            resolveFailure(new APIError(Codes.StatusCode.ERROR_IN_EXECUTION.getStatusCode(), t.getMessage()));
        }
    }

    private void resolveFailure(APIError error) {
        if (error.getStatusCode() == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
            AppManager.getInstance().invalidateSession(activity, true);
        } else if (showError && !activity.isFinishing() && error.getMessage() != null) {
            Utils.snackBar(activity, error.getMessage(), 0);
        }
        failure(error);
    }
}
