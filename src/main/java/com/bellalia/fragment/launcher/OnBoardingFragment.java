/*
 * Shows a paged tutorial whose pages come from OnBoardingAdapter. An action label reads skip on
 * every page except the last, where it reads done, and a row of indicator views fills only the
 * current page's indicator. Tapping the label hands this fragment to
 * LauncherActivity.showSignInScreen. onPageSelected uses the page position to index both
 * onBoardingItems and llIndicators's children, so each needs at least as many entries as the
 * adapter has pages.
 */
package com.bellalia.fragment.launcher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.adapter.OnBoardingAdapter;
import com.bellalia.appdata.Constants;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;

public class OnBoardingFragment extends BaseFragmentX
        implements ViewPager.OnPageChangeListener
{
    private static final String TAG = OnBoardingFragment.class.getSimpleName();

    /**
     * Created by getInstance and replaceable through setInstance.
     */
    private static OnBoardingFragment onBoardingFragment;

    private ViewPager vpTutorials;
    private TextView tvAction;
    private LinearLayout rlBottomBar;
    private LinearLayout llIndicators;
    private RelativeLayout rootOnBoarding;

    private LauncherActivity activity;

    private Constants.OnBoarding[] onBoardingItems;

    public static Fragment getInstance()
    {
        if(onBoardingFragment==null)
        {
            onBoardingFragment=new OnBoardingFragment();
        }

        return onBoardingFragment;
    }

    public static void setInstance(Fragment fragment)
    {
        onBoardingFragment=(OnBoardingFragment)fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_on_boarding,container,false);
    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
        init(view);
    }

    private void init(View view)
    {
        activity=(LauncherActivity)getActivity();
        vpTutorials=view.findViewById(R.id.vpTutorials);
        tvAction=view.findViewById(R.id.tvAction);
        tvAction.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The label moves to sign-in from any page, whether it currently reads skip or
                // done.
                activity.showSignInScreen(OnBoardingFragment.this,true);
            }
        });
        Font.bind(activity,2,tvAction);
        rlBottomBar=view.findViewById(R.id.rlBottomBar);
        llIndicators=view.findViewById(R.id.llIndicators);
        rootOnBoarding=view.findViewById(R.id.rootOnBoarding);
        // Cached once so onPageSelected can index it by page position and compare that position
        // against its length.
        onBoardingItems=Constants.OnBoarding.values();
        // The listener is registered before the adapter is set.
        vpTutorials.addOnPageChangeListener(this);
        vpTutorials.setAdapter(new OnBoardingAdapter(activity));
    }

    @Override
    public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // An out-of-range position throws here, before the label or indicators change.
        Constants.OnBoarding onBoarding=onBoardingItems[position];
        String actionText=activity.getString(R.string.skip_text);

        // With four items, position 3 gets the done text and positions 0 to 2 get skip.
        if(position==onBoardingItems.length-1)
        {
            actionText=activity.getString(R.string.done_text);
        }
        tvAction.setText(actionText);

        // clear indicator selection
        int childCount=llIndicators.getChildCount();
        // Every indicator is reset before one is filled, so the previous page's indicator never
        // stays filled.
        for(int j=0;j<childCount;j++)
        {
            llIndicators.getChildAt(j).setBackgroundResource(R.drawable.switcher);
        }

        // set the indicator selection to the corresponding page
        llIndicators.getChildAt(position).setBackgroundResource(R.drawable.switcher_filled);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }
}
