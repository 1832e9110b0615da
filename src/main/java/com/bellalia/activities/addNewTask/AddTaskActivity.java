/*
 * Runs a screen that creates a task from one or two form pages and then either closes or starts
 * the new job. The fleet's layout type decides everything else. Type 0 shows a pickup page and a
 * delivery page in a ViewPager, and types 1–4 show only the pickup page with the tabs hidden.
 * Saving validates the pages and compares their times, then asks whether to start later or now,
 * and posts the form. For "now", it sets the job to started, fetches the job, and returns it to
 * the caller as the activity result. currentFragment tracks the visible page, which receives new
 * images and focus.
 */
package com.bellalia.activities.addNewTask;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.fragment.addNewTask.AddDeliveryDetailsFragment;
import com.bellalia.fragment.addNewTask.AddPickupDetailsFragment;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.Task;
import com.bellalia.model.UniversalPojo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.ImageUtils;
import com.bellalia.utility.Log;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class AddTaskActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, TextView.OnEditorActionListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Read from the launch intent, or from saved state on recreation. Its layout type picks the
     * pages, the validation and the request fields. When it is null, init binds no views at all.
     */
    private FleetInfo fleetInfo;
    /**
     * Kept as fields so init can attach the click listener. onClick matches the same views through
     * their R constants.
     */
    private final int iBack = R.id.rlBack;
    private final int linearAddImages = R.id.linearAddImages;
    /**
     * Opens the camera or gallery and compresses the chosen image. It is created in init even when
     * fleetInfo is null.
     */
    private ImageUtils imageUtils;
    private final int rlCreateTask = R.id.rlSave;
    private AddPickupDetailsFragment addPickupDetailsFragment;
    /**
     * Set only when setupViewPager runs, which is layout type 0. For other types it stays null, so
     * the null checks in onClick and getTemplates guard it.
     */
    private AddDeliveryDetailsFragment addDeliveryDetailsFragment;
    private EditText etTaskDescription;
    private ViewPager vpPickupDelivery;
    private TabLayout tlPickupDelivery;
    /**
     * The page in view. It decides which fragment gets added or removed images and IME focus. It
     * is saved across recreation as a Constants enum value.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);
        // On recreation the saved bundle holds fleetInfo under the same class-name key that
        // onSaveInstanceState writes, so both sources are read the same way.
        Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        fleetInfo = extras.getParcelable(FleetInfo.class.getName());
        // init must run before the restore block because it binds vpPickupDelivery, which the
        // switch below uses.
        init(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the fragment manager brings back the fragments that were attached
            // before. The pager adapter finds those by tag instead of the new ones setLayout made,
            // so the fields are pointed at the restored instances that are actually on screen.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AddPickupDetailsFragment) {
                    addPickupDetailsFragment = (AddPickupDetailsFragment) fragment;
                    Log.e(TAG, "addPickupDetailsFragment found");
                } else if (fragment instanceof AddDeliveryDetailsFragment) {
                    addDeliveryDetailsFragment = (AddDeliveryDetailsFragment) fragment;
                    Log.e(TAG, "addDeliveryDetailsFragment found");
                }

            }
            Constants.CreateTaskActivityFragments currentFragmentName = (Constants.CreateTaskActivityFragments) savedInstanceState.getSerializable("current_fragment");
            // The saved value is null when currentFragment matched neither fragment type at save
            // time, so the pickup page is the fallback.
            if (currentFragmentName == null) {
                currentFragmentName = Constants.CreateTaskActivityFragments.PICKUP_FRAGMENT;
            }
            switch (currentFragmentName) {
                case PICKUP_FRAGMENT:
                    vpPickupDelivery.setCurrentItem(0);
                    currentFragment = addPickupDetailsFragment;
                    break;
                case DELIVERY_FRAGMENT:
                    vpPickupDelivery.setCurrentItem(1);
                    currentFragment = addDeliveryDetailsFragment;
                    break;
            }

        }

    }


    /**
     * Binds views and listeners, builds the pages for the layout type, then sizes the pager. None
     * of this happens when fleetInfo is null.
     */
    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");
        imageUtils = new ImageUtils(AddTaskActivity.this);
        if (fleetInfo != null) {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            TextView tvAddPhotos = (TextView) findViewById(R.id.tvAddPhotos);
            findViewById(iBack).setOnClickListener(this);
            findViewById(linearAddImages).setOnClickListener(this);
            vpPickupDelivery = (ViewPager) findViewById(R.id.vpPickupDelivery);
            tlPickupDelivery = (TabLayout) findViewById(R.id.tlPickupDelivery);
            vpPickupDelivery.addOnPageChangeListener(this);
            findViewById(rlCreateTask).setOnClickListener(this);
            etTaskDescription = (EditText) findViewById(R.id.et_task_description);
            etTaskDescription.setOnEditorActionListener(this);
            Font.bind(this, 0, tvTitle, tvAddPhotos, etTaskDescription);
            // Must come before applyFontsOnTabs, because the tab views only exist once
            // setupWithViewPager has run inside setLayout.
            setLayout();
            // Templates are requested only on first creation, not again when the activity is
            // recreated. The pager makes its pages once attached; the request waits for that, as
            // its answer fills them.
            if (savedInstanceState == null) {
                vpPickupDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        getTemplates();
                    }
                });
            }
            applyFontsOnTabs();
            // The base height depends on the layout type. Image handling later adds to it or
            // restores it.
            setViewPagerHeight(calculateViewPagerHeight());
        }
    }

    /**
     * Replaces the pager's layout params with full width and the given height in pixels, as
     * returned by calculateViewPagerHeight.
     */
    public void setViewPagerHeight(int dpHeightInPx) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height = dpHeightInPx;
        vpPickupDelivery.setLayoutParams(layoutParams);
    }

    /**
     * Walks the TabLayout's first child, which holds the tab views, then each tab's children, and
     * applies the font to every TextView. If the hierarchy has a different shape, the cast
     * exception is caught and the tabs keep their default font.
     */
    private void applyFontsOnTabs() {
        try {
            ViewGroup vg = (ViewGroup) tlPickupDelivery.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        Font.bind(this, 2, (TextView) tabViewChild);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout type 0 gets pickup and delivery pages, and types 1–4 get the pickup page alone. Any
     * other value sets no adapter.
     */
    public void setLayout() {
        switch (fleetInfo.getLayoutType()) {
            case 0:
                setupViewPager(vpPickupDelivery);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                setupViewPagerForFOS(vpPickupDelivery);
                break;
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The fields are assigned inline while adding, so pickup is position 0 and delivery is
        // position 1. The page listeners and the restore switch rely on those positions.
        adapter.addFragment(addPickupDetailsFragment = new AddPickupDetailsFragment(), "Pickup");
        adapter.addFragment(addDeliveryDetailsFragment = new AddDeliveryDetailsFragment(), "Delivery");
        viewPager.setAdapter(adapter);
        currentFragment = addPickupDetailsFragment;
        tlPickupDelivery.setupWithViewPager(vpPickupDelivery);
    }

    /**
     * Single-page variant. The tab strip is hidden but still linked to the pager so its tab
     * exists.
     */
    private void setupViewPagerForFOS(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(addPickupDetailsFragment = new AddPickupDetailsFragment(), "Pickup");
        viewPager.setAdapter(adapter);
        currentFragment = addPickupDetailsFragment;
        tlPickupDelivery.setVisibility(View.GONE);
        tlPickupDelivery.setupWithViewPager(vpPickupDelivery);
    }

    /**
     * Keeps fragments and titles in two parallel lists, where index i of each belongs to page i.
     * Pages must be added before setAdapter is called.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);

        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Stops the parent view from intercepting touches while the pager scrolls, so a horizontal
        // swipe stays with the pager.
        vpPickupDelivery.getParent().requestDisallowInterceptTouchEvent(true);
        // Mirrors onPageSelected so currentFragment follows the page during a drag too. Positions
        // other than 0 and 1 leave it unchanged.
        switch (position) {
            case 0:
                currentFragment = addPickupDetailsFragment;
                break;
            case 1:
                currentFragment = addDeliveryDetailsFragment;
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                currentFragment = addPickupDetailsFragment;
                break;
            case 1:
                currentFragment = addDeliveryDetailsFragment;
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (currentFragment instanceof AddPickupDetailsFragment) {
                addPickupDetailsFragment.focusEditText();
            } else {
                addDeliveryDetailsFragment.focusEditText();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Asks for confirmation before leaving. The positive button exits through Transition, and the
     * negative one does nothing, so the screen stays.
     */
    private void performBackAction() {
        new OptionsDialog.Builder(this).message(R.string.are_you_sure_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                Transition.exit(AddTaskActivity.this);
            }

            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {

            }
        }).build().show();
    }

    @Override
    public void onBackPressed() {
        AppManager.getInstance().logFirebaseEvent("android_back_create_task");
        performBackAction();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBack:
                AppManager.getInstance().logFirebaseEvent("create_task_back");
                performBackAction();
                break;
            case R.id.rlSave:
                AppManager.getInstance().logFirebaseEvent("press_create_task_button");
                // Validation and time checks differ by layout type. Each failure leaves the user
                // on the form, and only full success opens the later/now dialog.
                switch (getFleetInfo().getLayoutType()) {
                    case 0:
                        // The pickup page is checked first. On failure the pager jumps to page 0
                        // so its errors are visible.
                        if (!addPickupDetailsFragment.checkValidation()) {
                            vpPickupDelivery.setCurrentItem(0);
                            currentFragment = addPickupDetailsFragment;
                        } else {
                            if (addDeliveryDetailsFragment != null && !addDeliveryDetailsFragment.checkValidation()) {
                                vpPickupDelivery.setCurrentItem(1);
                                currentFragment = addDeliveryDetailsFragment;
                            } else {
                                Date pickupDate = DateUtils.getInstance().getDate(addPickupDetailsFragment.getStartTime());
                                Date deliveryDate = DateUtils.getInstance().getDate(addDeliveryDetailsFragment.getDeliveryTime());
                                // Pickup must be strictly before delivery. For example, equal
                                // times give compareTo 0, so the error shows and the pager moves
                                // to the delivery page.
                                if (pickupDate.compareTo(deliveryDate) < 0) {
                                    LaterNowPopup();
                                } else {
                                    Utils.snackBar(this, getString(R.string.delivery_time_error), etTaskDescription, 2);
                                    vpPickupDelivery.setCurrentItem(1);
                                }
                            }
                        }
                        break;
                    // Types 1 and 2 use a single form with both a start and an end time, and the
                    // start must come strictly before the end.
                    case 1:
                    case 2:
                        if (!addPickupDetailsFragment.checkValidation()) {
                            currentFragment = addPickupDetailsFragment;
                        } else {
                            Date startTime = DateUtils.getInstance().getDate(addPickupDetailsFragment.getStartTime());
                            Date endTime = DateUtils.getInstance().getDate(addPickupDetailsFragment.getEndTime());
                            if (startTime.compareTo(endTime) < 0) {
                                LaterNowPopup();
                            } else {
                                Utils.snackBar(this, getString(R.string.invalid_end_date), etTaskDescription, 2);
                            }
                        }
                        break;
                    // Types 3, 4 and any other value only need the pickup page to validate. No
                    // times are compared.
                    default:
                        if (!addPickupDetailsFragment.checkValidation()) {
                            currentFragment = addPickupDetailsFragment;
                        } else {
                            LaterNowPopup();
                        }
                        break;
                }
                break;
            case R.id.linearAddImages:
                AppManager.getInstance().logFirebaseEvent("create_task_image_picker");
                // The two request codes come back to onActivityResult, where 514 is handled as the
                // camera result and 515 as the gallery result.
                imageUtils.showImageChooser(514, 515);
                break;
        }
    }

    /**
     * Asks the server for templates for this fleet. Layout types 3 and 4 are sent as 0. It is
     * posted from init so the pages exist before the answer arrives.
     */
    public void getTemplates() {
        int layoutType = fleetInfo.getLayoutType();
        if (layoutType == 3 || layoutType == 4) {
            layoutType = 0;
        }
        Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", fleetInfo.getFleet_id())
                .add("layout_type", layoutType)
                .build();

        RestClient.getApiInterface(this).getTemplates(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The templates arrive as a string array. Each existing page gets the same array.
                String[] templates = commonResponse.toResponseModel(String[].class);
                addPickupDetailsFragment.initializeTemplates(templates);
                if (addDeliveryDetailsFragment != null) {
                    addDeliveryDetailsFragment.initializeTemplates(templates);
                }
            }

            @Override
            public void failure(APIError error) {
                // On failure the pages still receive an initializeTemplates call, with null in
                // place of templates.
                addPickupDetailsFragment.initializeTemplates(null);
                if (addDeliveryDetailsFragment != null) {
                    addDeliveryDetailsFragment.initializeTemplates(null);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Constants.CreateTaskActivityFragments currentFragmentName = null;
        if (currentFragment instanceof AddPickupDetailsFragment) {
            currentFragmentName = Constants.CreateTaskActivityFragments.PICKUP_FRAGMENT;
        } else if (currentFragment instanceof AddDeliveryDetailsFragment) {
            currentFragmentName = Constants.CreateTaskActivityFragments.DELIVERY_FRAGMENT;
        }

        outState.putSerializable("current_fragment", currentFragmentName);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult");

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    imageUtils.startCamera();
                    break;
                case 3:
                    compressAndSaveImageBitmap();
                    break;
                case 4:
                    imageUtils.openGallery();
                    break;
                case 5:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            Utils.snackBar(AddTaskActivity.this, getString(R.string.permission_was_not_granted_text), etTaskDescription, 2);
        }
    }

    /**
     * Compresses the image ImageUtils currently holds and adds it to the page in view. A null
     * result means nothing could be read, and only the snackbar shows.
     */
    public void compressAndSaveImageBitmap() {
        String image = imageUtils.compressImage();
        if (image == null) {
            Utils.snackBar(AddTaskActivity.this, "Could not read from source", findViewById(R.id.rlParent), 0);
        } else {
            // The size checks run before addImage, so size 0 means the page has no image yet. The
            // height is always computed from the base, so repeated calls don't stack. For example,
            // at density 3.0 in layout 0 it is 1425 + 240 = 1665 px. In layout 0 the pager grows
            // while either page still has no images.
            switch (getFleetInfo().getLayoutType()) {
                case 0:
                    if (addPickupDetailsFragment.getImagesUrl().size() == 0
                            || addDeliveryDetailsFragment.getImagesUrl().size() == 0) {
                        setViewPagerHeight(calculateViewPagerHeight() + (int) (80 * getResources().getDisplayMetrics().density));
                    }
                    break;
                default:
                    if (addPickupDetailsFragment.getImagesUrl().size() == 0) {
                        setViewPagerHeight(calculateViewPagerHeight() + (int) (80 * getResources().getDisplayMetrics().density));
                    }
                    break;

            }
            // The image goes to the pickup fragment when it is in view. Otherwise it goes to the
            // delivery fragment.
            if (currentFragment instanceof AddPickupDetailsFragment) {
                addPickupDetailsFragment.addImage(image);
            } else {
                addDeliveryDetailsFragment.addImage(image);
            }
            AppManager.getInstance().logFirebaseEvent("create_task_image_added");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 514:
                    AppManager.getInstance().logFirebaseEvent("create_task_camera_image");
                    compressAndSaveImageBitmap();
                    break;
                case 515:
                    try {
                        AppManager.getInstance().logFirebaseEvent("create_task_gallery_image");
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Removes the image at position from the page in view, then shrinks the pager back to its base
     * height once the relevant pages hold no images. Layout 0 needs both pages empty, which is the
     * reverse of the growth rule above.
     */
    public void removeImage(int position) {
        Log.i(TAG, "position: " + position);
        if (currentFragment instanceof AddPickupDetailsFragment) {
            addPickupDetailsFragment.removeImage(position);
        } else {
            addDeliveryDetailsFragment.removeImage(position);
        }
        switch (getFleetInfo().getLayoutType()) {
            case 0:
                if (addPickupDetailsFragment.getImagesUrl().size() == 0
                        && addDeliveryDetailsFragment.getImagesUrl().size() == 0) {
                    setViewPagerHeight(calculateViewPagerHeight());
                }
                break;
            default:
                if (addPickupDetailsFragment.getImagesUrl().size() == 0) {
                    setViewPagerHeight(calculateViewPagerHeight());
                }
                break;
        }

    }

    public FleetInfo getFleetInfo() {
        // Falls back to the launch intent's extras when the field is null.
        return fleetInfo != null ? fleetInfo : getIntent().getExtras().getParcelable(FleetInfo.class.getName());
    }

    /**
     * Collects the form values into one create-task request. Every field starts as an empty
     * string, so fields a layout type doesn't fill are still sent, just empty. The server-side
     * layout_type maps types 3 and 4 to 0, as getTemplates does, while the switch below still
     * branches on the original type.
     */
    private void createTask(boolean isStartNow) {
        String email, name, address, description, deliveryDateTime, latitude, longitude, deliveryTempelate, refImages = "";
        String pickupEmail = null, pickupName = null, pickupPhone = null, pickupDateTime = null, pickupLatitude = null, pickupLongitude = null, pickupAddress = null;
        String haspickup, hasDelivery, pickupRefImages = null, phone;
        email = "";
        phone = "";
        name = "";
        address = "";
        deliveryDateTime = "";
        latitude = "";
        longitude = "";
        deliveryTempelate = "";

        pickupName = "";
        pickupPhone = "";
        pickupDateTime = "";
        pickupLatitude = "";
        pickupLongitude = "";
        pickupAddress = "";
        pickupEmail = "";

        haspickup = "1";
        hasDelivery = "1";
        pickupRefImages = "";
        int layoutType = fleetInfo.getLayoutType();
        if (layoutType == 3 || layoutType == 4) {
            layoutType = 0;
        }
        String pickupTemplate = "";
        String teamId = "0";
        // Uses the fleet's first team. If that lookup throws, for example because the team list is
        // empty, the default "0" is sent instead.
        try {
            teamId = getFleetInfo().getTeams().get(0).getTeam_id();
        } catch (Exception e) {
            e.printStackTrace();
        }
        description = etTaskDescription.getText().toString();
        switch (getFleetInfo().getLayoutType()) {
            case 0:
                //has_pickup=1,has_delivery =1
                email = addDeliveryDetailsFragment.getEmail();
                phone = addDeliveryDetailsFragment.getContact();
                name = addDeliveryDetailsFragment.getName();
                address = addDeliveryDetailsFragment.getAddress();
                deliveryDateTime = addDeliveryDetailsFragment.getDeliveryTime();
                latitude = addDeliveryDetailsFragment.getLatitude();
                longitude = addDeliveryDetailsFragment.getLongitude();
                deliveryTempelate = addDeliveryDetailsFragment.getTemplate();
                if (addDeliveryDetailsFragment.getImagesUrl().size() > 0) {
                    // Image URLs are sent as the string form of a JSON array, for example two URLs
                    // become ["u1","u2"]. With no images the field stays empty.
                    refImages = "" + new JSONArray(addDeliveryDetailsFragment.getImagesUrl());
                }
                haspickup = "1";
                hasDelivery = "1";

                pickupPhone = addPickupDetailsFragment.getContact();
                pickupEmail = addPickupDetailsFragment.getEmail();
                pickupName = addPickupDetailsFragment.getName();
                pickupAddress = addPickupDetailsFragment.getAddress();
                pickupDateTime = addPickupDetailsFragment.getStartTime();
                pickupLatitude = addPickupDetailsFragment.getLatitude();
                pickupLongitude = addPickupDetailsFragment.getLongitude() + "";
                pickupTemplate = addPickupDetailsFragment.getTemplate();
                if (addPickupDetailsFragment.getImagesUrl().size() > 0) {
                    pickupRefImages = "" + new JSONArray(addPickupDetailsFragment.getImagesUrl());
                }
                break;
            // Types 1 and 2 fill the main contact and location fields from the single form. The
            // end time becomes delivery_datetime and the start time becomes pickup_datetime.
            case 1:
            case 2:
                //has_pickup=0,has_delivery =0
                email = addPickupDetailsFragment.getEmail();
                phone = addPickupDetailsFragment.getContact();
                name = addPickupDetailsFragment.getName();
                address = addPickupDetailsFragment.getAddress();
                deliveryDateTime = addPickupDetailsFragment.getEndTime();
                pickupDateTime = addPickupDetailsFragment.getStartTime();
                latitude = addPickupDetailsFragment.getLatitude();
                longitude = addPickupDetailsFragment.getLongitude();
                deliveryTempelate = addPickupDetailsFragment.getTemplate();
                if (addPickupDetailsFragment.getImagesUrl().size() > 0) {
                    refImages = "" + new JSONArray(addPickupDetailsFragment.getImagesUrl());
                }
                haspickup = "0";
                hasDelivery = "0";
                break;
            // Type 3 fills only the pickup_* fields, so the main contact, address and delivery
            // time are sent empty.
            case 3:
                //has_pickup=1,has_delivery =0
                haspickup = "1";
                hasDelivery = "0";

                pickupPhone = addPickupDetailsFragment.getContact();
                pickupEmail = addPickupDetailsFragment.getEmail();
                pickupName = addPickupDetailsFragment.getName();
                pickupAddress = addPickupDetailsFragment.getAddress();
                pickupDateTime = addPickupDetailsFragment.getStartTime();
                pickupLatitude = addPickupDetailsFragment.getLatitude();
                pickupLongitude = addPickupDetailsFragment.getLongitude() + "";
                pickupTemplate = addPickupDetailsFragment.getTemplate();
                if (addPickupDetailsFragment.getImagesUrl().size() > 0) {
                    pickupRefImages = "" + new JSONArray(addPickupDetailsFragment.getImagesUrl());
                }
                break;
            // Type 4 puts the single form into the main delivery fields and sends its start time
            // as delivery_datetime. The pickup_* fields stay empty.
            case 4:
                //has_pickup=0,has_delivery =1
                email = addPickupDetailsFragment.getEmail();
                phone = addPickupDetailsFragment.getContact();
                name = addPickupDetailsFragment.getName();
                address = addPickupDetailsFragment.getAddress();
                deliveryDateTime = addPickupDetailsFragment.getStartTime();
                latitude = addPickupDetailsFragment.getLatitude();
                longitude = addPickupDetailsFragment.getLongitude();
                deliveryTempelate = addPickupDetailsFragment.getTemplate();
                if (addPickupDetailsFragment.getImagesUrl().size() > 0) {
                    refImages = "" + new JSONArray(addPickupDetailsFragment.getImagesUrl());
                }

                haspickup = "0";
                hasDelivery = "1";
                break;
        }

        // Every key is always included, whichever layout type filled it.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", getFleetInfo().getFleet_id())
                .add("team_id", teamId)
                .add("email", email)
                .add("phone", phone)
                .add("name", name)
                .add("address", address)
                .add("description", description)
                .add("delivery_datetime", deliveryDateTime)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("pickup_name", pickupName)
                .add("pickup_phone", pickupPhone)
                .add("pickup_datetime", pickupDateTime)
                .add("pickup_latitude", pickupLatitude)
                .add("pickup_longitude", pickupLongitude)
                .add("pickup_address", pickupAddress)
                .add("pickup_email", pickupEmail)
                .add("has_pickup", haspickup)
                .add("has_delivery", hasDelivery)
                .add("layout_type", layoutType)
                .add("delivery_template", deliveryTempelate)
                .add("pickup_template", pickupTemplate)
                .add("ref_images", refImages)
                .add("p_ref_images", pickupRefImages)
                .build();

        RestClient.getApiInterface(this).createTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                AppManager.getInstance().logFirebaseEvent("create_task_created");
                // For "now", the new job id is read from the response and the job is started. For
                // "later", the caller gets RESULT_OK with reload_tasks_list and the screen exits.
                if (isStartNow) {
                    UniversalPojo createTaskPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    startTask("" + createTaskPojo.getJob_id());
                } else {
                    Bundle extras = new Bundle();
                    extras.putBoolean("reload_tasks_list", true);
                    Intent data = new Intent();
                    data.putExtras(extras);
                    setResult(RESULT_OK, data);
                    Transition.exit(AddTaskActivity.this);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * The positive button is "later", which calls createTask(false). The negative button is "now",
     * which calls createTask(true). Each choice logs its own event first.
     */
    private void LaterNowPopup() {
        new OptionsDialog.Builder(this)
                .message(getString(R.string.create_task_confirmation))
                .positiveButton(R.string.later)
                .negativeButton(R.string.now)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        AppManager.getInstance().logFirebaseEvent("create_task_later_btn");
                        createTask(false);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                        AppManager.getInstance().logFirebaseEvent("create_task_now_btn");
                        createTask(true);
                    }
                })
                .build().show();
    }

    /**
     * Fetches the job just created and started. If it comes back, the first task is returned to
     * the caller with the reload_tasks_list and start_now flags, and the screen finishes. An empty
     * array leaves the screen open.
     */
    private void getTaskFromServer(String jobId) {
        Log.e(TAG, "getTaskFromServer: " + jobId);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();
        RestClient.getApiInterface(this).viewTaskViaId(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Task[] taskList = commonResponse.toResponseModel(Task[].class);
                if (taskList.length > 0) {
                    Task task = taskList[0];
                    Bundle extras = new Bundle();
                    extras.putParcelable(Task.class.getName(), task);
                    extras.putBoolean("reload_tasks_list", true);
                    extras.putBoolean("start_now", true);
                    Intent data = new Intent();
                    data.putExtras(extras);
                    setResult(RESULT_OK, data);
                    finish();
                }

            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Returns the base pager height in pixels: 475 dp for layout types 0, 3 and 4, and 550 dp
     * otherwise. The conversion truncates, so at density 2.0 the result is 950 or 1100 px, and at
     * 1.5 it is 712 or 825 px.
     */
    public int calculateViewPagerHeight() {
        float scale = getResources().getDisplayMetrics().density;
        int dpHeightInPx = (int) (550 * scale);
        switch (getFleetInfo().getLayoutType()) {
            case 0:
            case 3:
            case 4:
                dpHeightInPx = (int) (475 * scale);
                break;
        }
        return dpHeightInPx;
    }
    /**
     * Sets the job's status to started and sends the device's current location with it. Success
     * and failure both go on to fetch the task, so the caller gets a result either way.
     */
    public void startTask(final String job_id) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", Constants.TaskStatus.STARTED.value)
                .add("job_id", job_id)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(AddTaskActivity.this).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(AddTaskActivity.this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                getTaskFromServer(job_id);
            }

            @Override
            public void failure(APIError error) {
                getTaskFromServer(job_id);
            }
        });
    }


}
