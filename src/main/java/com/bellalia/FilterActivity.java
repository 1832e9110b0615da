/*
 * Lets the user edit a task-list filter in three tabbed fragments (status, sorting and template)
 * and returns the result to the calling screen. The Filters object comes in through the intent
 * extras, and each fragment writes its part into it on apply or clear. The activity adds all three
 * fragments to one container and keeps exactly one shown, tracking it in currentFragment. The
 * shown tab survives recreation as an enum in the saved state. Apply finishes with RESULT_OK and
 * the updated Filters, possibly after a routing warning dialog, while back and close finish with
 * RESULT_CANCELED.
 */
package com.bellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.fragment.filter.FilterBySortingFragment;
import com.bellalia.fragment.filter.FilterByStatusFragment;
import com.bellalia.fragment.filter.FilterByTemplateFragment;
import com.bellalia.model.Filters;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Transition;

import java.util.List;

public class FilterActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Holds the same id as R.id.rlBack, so the first case in onClick matches taps on the back row.
     */
    private final int iBack=R.id.rlBack;

    private FilterBySortingFragment filterBySortingFragment;
    private FilterByStatusFragment filterByStatusFragment;
    private FilterByTemplateFragment filterByTemplateFragment;
    /**
     * The fragment currently shown, and always one of the three fields above once initFragments
     * has run; toggleFilterBar and onSaveInstanceState read it by type.
     */
    private Fragment currentFragment;

    private LinearLayout linearSorting, linearStatus,linearTemplate;
    private FragmentManager fragmentManager;

    /**
     * The single Filters instance shared by apply, clear, getFilters and the result intent;
     * fragments change it in place rather than returning copies.
     */
    private Filters filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // init must run first because it sets fragmentManager, which reloadFilterFragments uses;
        // reloading must come before initFragments so that fragments the system restored are
        // reused and not added a second time.
        init();
        reloadFilterFragments(savedInstanceState);
        initFragments();
    }


    /**
     * This method is a part of onCreate activity.
     * This method reload the fragments in case of android activity stops
     */
    private void reloadFilterFragments(Bundle savedInstanceState){
        // Only runs on recreation, when the fragment manager already holds the restored fragments;
        // on a fresh start all three fields stay null and initFragments creates them.
        if(savedInstanceState!=null){
            List<Fragment> fragmentList=fragmentManager.getFragments();
            for (Fragment fragment:fragmentList){
                if(fragment instanceof FilterBySortingFragment){
                    filterBySortingFragment=(FilterBySortingFragment)fragment;
                    Log.e(TAG,"SortingFragment found");
                }else if(fragment instanceof FilterByStatusFragment){
                    filterByStatusFragment=(FilterByStatusFragment)fragment;
                    Log.e(TAG,"CalendarFragment found");
                }else if(fragment instanceof FilterByTemplateFragment){
                    filterByTemplateFragment=(FilterByTemplateFragment)fragment;
                    Log.e(TAG,"Template found");
                }
            }

            Constants.FilterActivityFragment currentFragmentName =
                    (Constants.FilterActivityFragment)savedInstanceState.getSerializable("current_fragment");

            // A missing or null saved value falls back to the status tab, matching the default in
            // initFragments.
            if(currentFragmentName==null)
                currentFragmentName= Constants.FilterActivityFragment.STATUS_FRAGMENT;

            switch (currentFragmentName){
                case SORTING_FRAGMENT:
                    currentFragment=filterBySortingFragment;
                    break;
                case STATUS_FRAGMENT:
                    currentFragment=filterByStatusFragment;

                    break;
                case TEMPLATE_FRAGMENT:
                    currentFragment=filterByTemplateFragment;
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Constants.FilterActivityFragment currentFragmentName=null;

        // The type is tested rather than the field, so the matching enum value is stored; if
        // currentFragment is null, null is saved and the reload falls back to STATUS_FRAGMENT.
        if(currentFragment instanceof FilterByStatusFragment){
            currentFragmentName= Constants.FilterActivityFragment.STATUS_FRAGMENT;
        }else if(currentFragment instanceof FilterBySortingFragment){
            currentFragmentName= Constants.FilterActivityFragment.SORTING_FRAGMENT;
        }else if(currentFragment instanceof FilterByTemplateFragment){
            currentFragmentName= Constants.FilterActivityFragment.TEMPLATE_FRAGMENT;
        }

        outState.putSerializable("current_fragment", currentFragmentName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Initial views and controlers
     */
    private void init() {
        Log.e(TAG,"init");
        fragmentManager=getSupportFragmentManager();

        // Reads the filter from the launching intent under the Filters class name, the same key
        // openTaskAfterFilterApplied writes back; the intent must carry extras or getExtras()
        // returns null here.
        if(filters==null){
            filters=getIntent().getExtras().getParcelable(Filters.class.getName());
        }

        TextView tvTitle=(TextView) findViewById(R.id.tvTitle);
        TextView tvClear=(TextView) findViewById(R.id.tvClear);

        tvClear.setOnClickListener(this);

        Button btnApplyFilter=(Button) findViewById(R.id.btnApplyFilter);
        Font.bind(this,0,tvTitle,tvClear,btnApplyFilter);
        btnApplyFilter.setOnClickListener(this);



        findViewById(R.id.rlBack).setOnClickListener(this);

        linearStatus = ((LinearLayout) findViewById(R.id.linearStatus));
        linearStatus.setOnClickListener(this);
        TextView tvStatus =(TextView) findViewById(R.id.tvFilterStatus);

        linearSorting=((LinearLayout) findViewById(R.id.linearSorting));
        linearSorting.setOnClickListener(this);

        TextView tvFilterSorting=(TextView) findViewById(R.id.tvFilterSorting);
        linearTemplate=((LinearLayout) findViewById(R.id.linearTemplate));
        linearTemplate.setOnClickListener(this);

        TextView tvFilterTemplate=(TextView) findViewById(R.id.tvFilterTemplate);


        Font.bind(this,2,tvStatus,tvFilterSorting,tvFilterTemplate);

    }

    private void performBackAction() {
        // The cancel result carries an empty bundle rather than no extras, so the caller receives
        // no Filters and keeps its own.
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        intent.putExtras(bundle);

        setResult(Activity.RESULT_CANCELED, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the close button end in performBackAction and differ only
        // in the analytics event they log.
        AppManager.getInstance().logFirebaseEvent("task_list_filter_by_android_back");
        performBackAction();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case iBack:
                AppManager.getInstance().logFirebaseEvent("task_list_filter_by_close_button");
                performBackAction();
                break;
            case R.id.tvClear:
                clearAction();
                break;
            case R.id.btnApplyFilter:
                applyAction();
                break;

            case R.id.linearStatus:
                AppManager.getInstance().logFirebaseEvent("filter_click_status_tab");
                showFragment(filterByStatusFragment);
                break;
            case R.id.linearSorting:
                AppManager.getInstance().logFirebaseEvent("filter_click_sorting_tab");
                showFragment(filterBySortingFragment);
                break;
            case R.id.linearTemplate:
                AppManager.getInstance().logFirebaseEvent("filter_click_template_tab");
                showFragment(filterByTemplateFragment);
                break;
        }
    }


    /**
     * This method is used to apply the filter and then return it to the calling screen
     */
    private void applyAction(){
        AppManager.getInstance().logFirebaseEvent("task_list_filter_by_apply_filter");
    	if(filterBySortingFragment!=null || filterByStatusFragment!=null || filterByTemplateFragment!=null){
    	    // Each fragment copies its current selection into the shared filters; the routing
    	    // check runs only afterwards, because it reads the task sorting the sorting fragment
    	    // just set.
    	    filterByStatusFragment.applyFilter(filters);
    	    filterBySortingFragment.applyFilter(filters);
            filterByTemplateFragment.applyFilter(filters);
            askUserIfRoutingEnable();
        }
    }

    /**
     * This method is used to clear the applied filter
     */
    private void clearAction() {
        AppManager.getInstance().logFirebaseEvent("task_list_filter_by_clear_button");
        if(filterBySortingFragment!=null || filterByStatusFragment!=null || filterByTemplateFragment!=null){
            // Clearing only resets the shared filters through each fragment; the screen stays open
            // and nothing is returned until apply or back.
            filterByStatusFragment.clearFilter(filters);
            filterBySortingFragment.clearFilter(filters);
            filterByTemplateFragment.clearFilter(filters);
        }

    }

    /**
     * This method is used to toggle the tab bar
     */
    public void toggleFilterBar() {
        // First every tab is reset to transparent and enabled, then the tab of the shown fragment
        // is drawn white and disabled, so tapping the active tab does nothing. If currentFragment
        // matches none of the three types, all tabs stay enabled and unhighlighted.
        linearSorting.setBackgroundResource(R.drawable.transparent_background);
        linearStatus.setBackgroundResource(R.drawable.transparent_background);
        linearTemplate.setBackgroundResource(R.drawable.transparent_background);
        linearStatus.setEnabled(true);
        linearSorting.setEnabled(true);
        linearTemplate.setEnabled(true);
        if (currentFragment instanceof FilterByStatusFragment) {
            linearStatus.setBackgroundResource(R.color.white);
            linearStatus.setEnabled(false);
        } else if (currentFragment instanceof FilterBySortingFragment) {
            linearSorting.setBackgroundResource(R.color.white);
            linearSorting.setEnabled(false);
        }else if (currentFragment instanceof FilterByTemplateFragment) {
            linearTemplate.setBackgroundResource(R.color.white);
            linearTemplate.setEnabled(false);
        }
    }

    /**
     * This method is used to add the fragments into the container layout.
     */
    private void initFragments() {

            // A non-null field at this point means reloadFilterFragments found the fragment
            // already in the manager, so only the missing ones are created and added to
            // flContainer.
            boolean isFilterByStatusFragmentAdded=(filterByStatusFragment!=null)?true:false;
            boolean isFilterBySortingFragmentAdded=(filterBySortingFragment!=null)?true:false;
            boolean isFilterByTemplateFragmentAdded=(filterByTemplateFragment!=null)?true:false;

            int iContainer=R.id.flContainer;

            FragmentTransaction transaction=fragmentManager.beginTransaction();
            if (!isFilterByStatusFragmentAdded){
                filterByStatusFragment=new FilterByStatusFragment();
                transaction.add(iContainer, filterByStatusFragment);
            }
            if (!isFilterBySortingFragmentAdded) {
                filterBySortingFragment=new FilterBySortingFragment();
                transaction.add(iContainer, filterBySortingFragment);
            }
            if (!isFilterByTemplateFragmentAdded) {
                filterByTemplateFragment=new FilterByTemplateFragment();
                transaction.add(iContainer, filterByTemplateFragment);
            }

            // All three are hidden and then only currentFragment is shown. On a fresh start it
            // becomes the status fragment; after recreation it is the restored tab.
            transaction.hide(filterByStatusFragment);
            transaction.hide(filterBySortingFragment);
            transaction.hide(filterByTemplateFragment);

            if(currentFragment==null)
                currentFragment=filterByStatusFragment;


            transaction.show(currentFragment);
            // commitAllowingStateLoss lets the transaction go through even if state was already
            // saved; the shown tab is still recorded separately in currentFragment.
            transaction.commitAllowingStateLoss();
            toggleFilterBar();

    }

    /**
     * This method is used to show the given fragment and hide the others.
     */
    public void showFragment(Fragment fragment) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.fade_in, R.anim.fade_out);
        // Hiding all three before showing the target works for any tab, including the one already
        // visible, without tracking which fragment was showing before.
        transaction.hide(filterBySortingFragment).hide(filterByStatusFragment).hide(filterByTemplateFragment).show(fragment)
                .commitAllowingStateLoss();
        // Must be set before toggleFilterBar, which highlights the tab from currentFragment.
        currentFragment = fragment;
        toggleFilterBar();

    }




    /**
     * Returns the same instance that apply and clear change, not a copy.
     */
    public Filters getFilters(){return filters;}

    /**
     * If routing is enabled and a task sorting other than the default is selected,
     * the user is warned before the filter is returned; otherwise it is returned directly.
     * */
    private void askUserIfRoutingEnable() {
        // The warning is shown only when routing is on and the chosen sorting differs from the
        // default code. With the default sorting, or with routing off, the filter is returned at
        // once.
        if (AppManager.getInstance().isRoutingEnabled(FilterActivity.this) &&
                filters.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
            new OptionsDialog.Builder(FilterActivity.this).message(getString(R.string.route_warning))
                    .positiveButton(R.string.ok_text).negativeButton(R.string.cancel_text).listener(
                    new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            openTaskAfterFilterApplied();
                        }

                        // Cancel only dismisses the dialog; the activity stays open with the
                        // filters already applied to the shared object, so the user can change
                        // them and apply again.
                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {

                        }
                    }).build().show();
        } else {
            openTaskAfterFilterApplied();
        }
    }
    public void openTaskAfterFilterApplied(){
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        // Stored under the Filters class name, the same key init reads, so the caller can read it
        // back the same way.
        bundle.putParcelable(Filters.class.getName(),filters);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK,intent);
        Transition.exit(this);
    }

    /**
     * This method is used to hide the Template tab and clear the template filter
     */
    public void hideTemplateTab(){
        // Besides hiding the tab, the template selection is set to null and the whole filter is
        // saved in Prefs under "filters", so the cleared template list persists beyond this
        // screen.
        linearTemplate.setVisibility(View.GONE);
        filters.setTemplateList(null);
        Prefs.with(FilterActivity.this).save("filters", filters);
    }

    /**
     * This method is used to show the Template tab
     */
    public void showTemplateTab(){
        // Only makes the tab visible again; a template list cleared by hideTemplateTab is not
        // restored here.
        linearTemplate.setVisibility(View.VISIBLE);
    }
}
