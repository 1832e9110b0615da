package com.bellalia.metering;

import android.app.Activity;
import android.content.Context;

import com.bellalia.TaskActivity;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.LocationOperations;
import com.bellalia.model.AppLocation;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Prefs;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Uploads the path that LocationUpdateService stored, before a status change. When the upload is
 * done (or there is nothing to send) the status change goes on through the activity's
 * changeTaskStatus(isPositive, reason, errorInLocationUpdate).
 */
public class PathUploadReceiver {

    private static final String KEY_LAST_UPLOAD = "last_location_updated";

    /**
     * When the stored path was last brought up to date on the server (ms; 0 if never).
     */
    public static long getLastLocationUpdated(Context context) {
        return Prefs.with(context).getLong(KEY_LAST_UPLOAD, 0L);
    }

    /**
     * Sends the stored fixes (access_token, location = JSON array of them), deletes the sent ones
     * and then calls back changeTaskStatus. A failure for which caching is required (offline with
     * caching on) keeps the fixes for a later upload and lets the change go on offline; any other
     * failure calls back with errorInLocationUpdate true.
     */
    public static void retrievePaths(final Activity activity, final boolean isPositive, final String reason) {
        final ArrayList<AppLocation> locations = new LocationOperations(activity).getAllLocations();
        if (locations.isEmpty()) {
            Prefs.with(activity).save(KEY_LAST_UPLOAD, System.currentTimeMillis());
            callBack(activity, isPositive, reason, false);
            return;
        }
        long lastTimestamp = 0;
        for (AppLocation location : locations) {
            lastTimestamp = Math.max(lastTimestamp, location.getTimestamp());
        }
        final long sentUpTo = lastTimestamp;

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("location", new Gson().toJson(locations))
                .build();

        RestClient.getApiInterface(activity).updateFleetLocation(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        new LocationOperations(activity).deleteAllLocations(sentUpTo);
                        Prefs.with(activity).save(KEY_LAST_UPLOAD, System.currentTimeMillis());
                        callBack(activity, isPositive, reason, false);
                    }

                    @Override
                    public void failure(APIError error) {
                        callBack(activity, isPositive, reason,
                                !AppManager.getInstance().isCachingRequired(activity, error.getStatusCode()));
                    }
                });
    }

    private static void callBack(Activity activity, boolean isPositive, String reason, boolean errorInLocationUpdate) {
        if (activity instanceof TaskActivity) {
            ((TaskActivity) activity).changeTaskStatus(isPositive, reason, errorInLocationUpdate);
        } else if (activity instanceof TaxiActivity) {
            ((TaxiActivity) activity).changeTaskStatus(isPositive, reason, errorInLocationUpdate);
        }
    }
}
