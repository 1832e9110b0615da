package com.bellalia.home;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bellalia.FilterActivity;
import com.bellalia.R;
import com.bellalia.model.Filters;
import com.bellalia.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching the day's tasks, and filtering them in FilterActivity (status and the
 * templates from getTemplates); the filter is kept in Prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndFilterTest {

    private final HomeScreen home = new HomeScreen();

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @After
    public void tearDown() {
        home.stop();
    }

    @Test
    public void searchNarrowsTheListAndTheFilterIsKeptAndApplied() throws Exception {
        home.activity.findViewById(R.id.rlSearch).performClick();
        ((EditText) home.activity.findViewById(R.id.etSearch)).setText("spui");
        assertEquals(Collections.singletonList("Book Corner"), home.shownCustomers());
        home.activity.findViewById(R.id.rlBack).performClick();
        assertEquals(6, home.shownCustomers().size());

        FilterActivity filter = home.openFilter();
        ViewGroup templates = filter.findViewById(R.id.linearParent);
        assertEquals(1, templates.getChildCount());     // the fleet's layout type has one template
        filter.findViewById(R.id.cbAssigned).performClick();
        filter.findViewById(R.id.linearTemplate).performClick();
        templates.getChildAt(0).performClick();         // "Parcel"
        home.applyFilter(filter);

        // Assigned tasks of the Parcel template only (the taxi ride is assigned too).
        assertEquals(Arrays.asList("Maria Jansen", "Pieter de Vries"), home.shownCustomers());
        Filters saved = Prefs.with(home.activity).getObject("filters", Filters.class);
        assertEquals(Collections.singletonList("0"), saved.getTaskStatusList());
        assertEquals("Parcel", saved.getTemplateList().get(0).getTemplateName());
        assertEquals(1, saved.getTemplateList().get(0).getIsSelected().intValue());
    }

    @Test
    public void leavingBeforeTheTemplatesComeThenOpeningAgain() throws Exception {
        synchronized (home.server.getStore()) {
            home.inTasks(R.id.llFilter).performClick();
            Intent intent = shadowOf(home.activity).getNextStartedActivityForResult().intent;
            Robolectric.buildActivity(FilterActivity.class, intent).setup().pause().stop().destroy();
        }
        // The server answers in turn: the first answer comes to the screen that was left.
        FilterActivity filter = home.openFilter();
        assertEquals(1, ((ViewGroup) filter.findViewById(R.id.linearParent)).getChildCount());
    }
}
