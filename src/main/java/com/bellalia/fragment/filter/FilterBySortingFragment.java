/*
 * Shows a radio group for choosing how tasks are sorted, and keeps that choice in sync with the
 * sort code held in a Filters object. When the view is created, it reads the current code from the
 * host FilterActivity's Filters and checks the matching button. applyFilter writes the checked
 * button's code back into a Filters object, and clearFilter resets both the buttons and the
 * Filters to the default code. The host must be a FilterActivity, because init casts getActivity()
 * to that type.
 */
package com.bellalia.fragment.filter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.bellalia.FilterActivity;
import com.bellalia.R;
import com.bellalia.appdata.Constants;
import com.bellalia.listener.FilterListener;
import com.bellalia.model.Filters;
import com.bellalia.utility.Font;

public class FilterBySortingFragment extends Fragment implements FilterListener {
    private FilterActivity activity;
    private AppCompatRadioButton rbDefault, rbDistance, rbTime;
    private RadioGroup radioGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_sorting, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);
    }

    /**
     * Runs from onViewCreated, so the inflated layout already holds the three buttons and the
     * group that applyFilter later reads.
     */
    private void init(View parentView) {
        activity = (FilterActivity) getActivity();

        rbDefault = (AppCompatRadioButton) parentView.findViewById(R.id.rbDefault);
        rbDistance = (AppCompatRadioButton) parentView.findViewById(R.id.rbDistance);
        rbTime = (AppCompatRadioButton) parentView.findViewById(R.id.rbTime);

        radioGroup = (RadioGroup) parentView.findViewById(R.id.radioGroup);

        Font.bind(getActivity(), 0, rbDefault, rbDistance, rbTime);

        // Any constant not listed here falls to the default branch, which checks rbDefault, so a
        // stored code without a matching case still shows a selection.
        switch (Constants.TaskSortingFilter.getTaskFilterByCode(activity.getFilters().getTaskSorting())) {
            case DEFAULT:
                rbDefault.setChecked(true);
                break;
            case TIME:
                rbTime.setChecked(true);
                break;
            case DISTANCE:
                rbDistance.setChecked(true);
                break;
            default:
                rbDefault.setChecked(true);
        }

    }

    @Override
    public void applyFilter(Filters filters) {
        // If no button is checked, the id matches no case, and filters keeps whatever sorting code
        // it already had.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.rbDefault:
                filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
                break;

            case R.id.rbDistance:
                filters.setTaskSorting(Constants.TaskSortingFilter.DISTANCE.code);
                break;

            case R.id.rbTime:
                filters.setTaskSorting(Constants.TaskSortingFilter.TIME.code);
                break;
        }
    }

    @Override
    public void clearFilter(Filters filters) {
        // The button and the Filters are reset together, so a later applyFilter yields the same
        // default code that is stored here.
        rbDefault.setChecked(true);
        filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
    }

}
