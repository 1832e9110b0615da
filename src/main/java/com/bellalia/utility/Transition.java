package com.bellalia.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bellalia.R;

/**
 * Moves between screens with a slide: forward slides in from the right, exit back to the left.
 */
public class Transition {

    /**
     * Opens the screen and closes this one.
     */
    public static void transit(Activity activity, Class<?> destination) {
        transit(activity, destination, false, null);
    }

    public static void transit(Activity activity, Class<?> destination, Bundle extras) {
        transit(activity, destination, false, extras);
    }

    /**
     * Opens the screen and closes this one; with clearStack the screen starts a new task, so every
     * other screen of the app is closed too.
     */
    public static void transit(Activity activity, Class<?> destination, boolean clearStack, Bundle extras) {
        Intent intent = new Intent(activity, destination);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        activity.finish();
    }

    /**
     * Opens the screen on top of this one.
     */
    public static void startActivity(Activity activity, Class<?> destination) {
        activity.startActivity(new Intent(activity, destination));
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Opens the screen on top of this one for a result; extras may be null.
     */
    public static void transitForResult(Activity activity, Class<?> destination, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, destination);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Closes this screen.
     */
    public static void exit(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
