/*
 * Caches the device SDK level and answers API-level checks. A Jelly Bean and later helper lets the
 * activity's layout reach under the system bars while keeping the layout stable.
 */
package com.bellalia.appdata;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

public class UIManager {

    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void stretchToFullScreen(Activity activity) {
        if (DEVICE_API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public static boolean isNewApi() {
        return DEVICE_API_LEVEL >= Build.VERSION_CODES.LOLLIPOP;
    }


}
