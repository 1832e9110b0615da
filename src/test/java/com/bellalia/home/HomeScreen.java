package com.bellalia.home;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellalia.FilterActivity;
import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.fragment.home.TasksFragment;
import com.bellalia.fragment.home.TasksListFragment;
import com.bellalia.fragment.home.TasksMapFragment;
import com.bellalia.server.ApiServer;
import com.bellalia.task.TaskScreen;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the home tests: starts the API stand-in, signs the seed agent in on the launcher
 * screen and opens the Home screen it leads to, then waits for today's tasks.
 */
class HomeScreen {

    final ApiServer server = new ApiServer();
    HomeActivity activity;
    private Intent filterIntent;

    HomeActivity start() throws Exception {
        System.setProperty("api.url", server.start());
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        JsonObject account = server.getStore().getAccount();
        launcher.loginViaEmailPassword(account.get("email").getAsString(), account.get("password").getAsString());
        waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent home = shadowOf(launcher).getNextStartedActivity();
        activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        waitUntil(() -> !shownCustomers().isEmpty());
        // The map asks for the location permission on start; tests look at what they open.
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    void stop() {
        server.stop();
        System.clearProperty("api.url");
    }

    /**
     * Idles the main looper until the condition holds (server answers come on other threads).
     */
    static void waitUntil(BooleanSupplier condition) {
        TaskScreen.idleUntil("the condition", condition);
    }

    /**
     * Measures and lays out the window, so lists and pagers create their rows.
     */
    static void layout(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
    }

    TasksFragment tasks() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof TasksFragment) return (TasksFragment) f;
        return null;
    }

    <T extends Fragment> T child(Class<T> type) {
        for (Fragment f : tasks().getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    TasksListFragment list() {
        return child(TasksListFragment.class);
    }

    TasksMapFragment map() {
        return child(TasksMapFragment.class);
    }

    <T extends View> T inTasks(int id) {
        return tasks().getView().findViewById(id);
    }

    <T extends View> T inList(int id) {
        return list().getView().findViewById(id);
    }

    <T extends View> T inMap(int id) {
        return map().getView().findViewById(id);
    }

    /**
     * The rows of the tasks list, in order.
     */
    List<View> rows() {
        layout(activity);
        List<View> rows = new ArrayList<>();
        RecyclerView rvTasks = inList(R.id.rvTasks);
        if (rvTasks.getAdapter() == null || rvTasks.getVisibility() != View.VISIBLE
                || ((View) inList(R.id.srlRefreshTasks)).getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < rvTasks.getChildCount(); i++) rows.add(rvTasks.getChildAt(i));
        return rows;
    }

    List<String> shownCustomers() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) names.add(((TextView) row.findViewById(R.id.tvCustomerName)).getText().toString());
        return names;
    }

    View rowOf(String customer) {
        for (View row : rows())
            if (((TextView) row.findViewById(R.id.tvCustomerName)).getText().toString().equals(customer)) return row;
        return null;
    }

    /**
     * Taps the filter button and opens the FilterActivity it asks for, with its templates loaded.
     */
    FilterActivity openFilter() throws Exception {
        inTasks(R.id.llFilter).performClick();
        filterIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
        waitUntil(() -> ((ViewGroup) filter.findViewById(R.id.linearParent)).getChildCount() > 0
                || filter.findViewById(R.id.linearTemplate).getVisibility() == View.GONE);
        return filter;
    }

    /**
     * Taps Apply and hands the result back to Home, as the framework would.
     */
    void applyFilter(FilterActivity filter) {
        filter.findViewById(R.id.btnApplyFilter).performClick();
        shadowOf(activity).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    String listMessage() {
        return ((TextView) inList(R.id.tvMessage)).getText().toString();
    }
}
