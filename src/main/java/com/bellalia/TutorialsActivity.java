/*
 * Shows onboarding pages in a ViewPager, one per Constants.OnBoarding value, and keeps the action
 * label and page indicators in step with the selected page. The action button and the system back
 * key both close the screen through performBackAction. The label reads back on every page except
 * the last, where it reads done. AppManager is told when this screen pauses and resumes.
 */
package com.bellalia;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.adapter.OnBoardingAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;

public class TutorialsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

  private int lastColor;
  private LinearLayout llIndicators;
  private RelativeLayout rootOnBoarding;
  private Constants.OnBoarding[] onBoardingItems;
  private TextView tvAction;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_on_boarding);

    init();
  }

  private void init() {
    ViewPager vpTutorials = findViewById(R.id.vpTutorials);
    tvAction = findViewById(R.id.tvAction);
    // onPageSelected does not run for the page shown first, so the initial label is set here.
    tvAction.setText(R.string.back_text);
    tvAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performBackAction();
      }
    });

    Font.bind(this, 2, tvAction);

    llIndicators = findViewById(R.id.llIndicators);
    rootOnBoarding = findViewById(R.id.rootOnBoarding);

    // The page count is the number of enum values. onPageSelected compares the position against it
    // to detect the last page.
    onBoardingItems = Constants.OnBoarding.values();

    vpTutorials.addOnPageChangeListener(this);
    vpTutorials.setAdapter(new OnBoardingAdapter(this));
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    String action = getString(R.string.back_text);

    if (position == onBoardingItems.length - 1)
      action = getString(R.string.done_text);

    tvAction.setText(action);
    // Every indicator is reset to the empty drawable before the selected one is filled. This needs
    // a child in llIndicators for each page position.
    for (int childPosition = 0, childCount = llIndicators.getChildCount(); childPosition < childCount; childPosition++)
      llIndicators.getChildAt(childPosition).setBackgroundResource(R.drawable.switcher);

    llIndicators.getChildAt(position).setBackgroundResource(R.drawable.switcher_filled);
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private void performBackAction() {
    Transition.exit(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onPause() {
    AppManager.getInstance().pause(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppManager.getInstance().resume(this);
  }

  @Override
  public void onBackPressed() {
    // Back closes the screen from any page, the same as the action button.
    performBackAction();
  }

}
