/*
 * Shows the fleet's task templates as checkboxes that are built at run time. init takes the
 * template list currently held in the activity's Filters, and getTemplates then requests the
 * template names from the server. On success, updateTemplates rebuilds templateList from the
 * returned names and copies isSelected from any stored template whose name matches, ignoring case.
 * setUI then draws one checkbox per template. Clicking a checkbox updates the matching entry in
 * templateList, which applyFilter and clearFilter pass to Filters; clicking the placeholder
 * repeats the request. If the list ends up null or empty, setUI asks the activity to hide the
 * template tab.
 */
package com.bellalia.fragment.filter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellalia.FilterActivity;
import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.listener.FilterListener;
import com.bellalia.model.Filters;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.Template;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterByTemplateFragment extends Fragment implements FilterListener, View.OnClickListener {
    private static final String TAG = FilterByTemplateFragment.class.getSimpleName();
    private FilterActivity activity;
    private LinearLayout linearParent;
    private TextView tvPlaceHolder;
    /**
     * Shared state for onClick, setUI, applyFilter and clearFilter. It starts as the Filters'
     * list, may be null until a list is loaded, and is replaced by a new list after each
     * successful fetch.
     */
    private ArrayList<Template> templateList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_template, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);
    }

    private void init(View parentView) {
        activity = (FilterActivity) getActivity();

        Log.i(TAG, " status : " + activity.getFilters().getTaskStatusList());

        linearParent = (LinearLayout) parentView.findViewById(R.id.linearParent);

        tvPlaceHolder = (TextView) parentView.findViewById(R.id.tvPlaceholder);
        tvPlaceHolder.setOnClickListener(this);
        tvPlaceHolder.setTypeface(Font.getRegular(activity));

        templateList = activity.getFilters().getTemplateList();
        getTemplates();
    }

    /*Apply Template Filters */
    @Override
    public void applyFilter(Filters filters) {
        // While no list is held, filters keeps its previous template list unchanged.
        if (templateList != null) {
            filters.setTemplateList(templateList);
        }
    }

    @Override
    public void clearFilter(Filters filters) {
        // Selection flags are reset on the same Template objects that are then stored in filters,
        // and the checkboxes are redrawn to match.
        if (templateList != null) {
            for (Template item : templateList) {
                item.setIsSelected(0);
            }

            filters.setTemplateList(templateList);
            setUI();
        }
    }

    /**
     * The placeholder is disabled while a request is in flight, so taps cannot start a second one;
     * only the failure path enables it again. When fleetInfo is null, no request is sent, and the
     * placeholder stays disabled with its loading text.
     */
    public void getTemplates() {
        tvPlaceHolder.setText(getString(R.string.loading_text));
        tvPlaceHolder.setEnabled(false);
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();

        if (fleetInfo != null) {

            int templateType = fleetInfo.getLayoutType();

            // layout types 3 and 4 are requested as type 0
            if (templateType == 3 || templateType == 4) {
                templateType = 0;
            }

            Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());
            CommonParams commonParams = new CommonParams.Builder()

                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("fleet_id", fleetInfo.getFleet_id())
                    .add("layout_type", templateType)
                    .build();
            RestClient.getApiInterface(activity).getTemplates(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(final CommonResponse commonResponse) {
                    // The response data is read as a plain array of template names. An answer
                    // that comes after the fragment left its screen is dropped.
                    final String[] templates = commonResponse.toResponseModel(String[].class);
                    if (isAdded()) {
                        updateTemplates(templates);
                    }
                }

                @Override
                public void failure(APIError error) {
                    // Fragment.getString throws when the fragment is no longer attached to an
                    // activity, so a late failure callback is caught here rather than crashing.
                    try {
                        tvPlaceHolder.setText(getString(R.string.some_error_occurred) + ". " + getString(R.string.touch_to_retry));
                        tvPlaceHolder.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds one JSON object per server name with templateName, plus isSelected only when a stored
     * template matches, and lets Gson turn the array into Template objects. For example, stored [A
     * selected] and server names ["a", "B"] give a (selected) and B with Template's default flag.
     * A null array throws at templates.length, is caught and leaves an empty array, so the
     * template tab gets hidden.
     */
    private void updateTemplates(String[] templates) {

        JSONArray templateArray = new JSONArray();

        try {
            int totalTemplate = templates.length;
            for (int i = 0; i < totalTemplate; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("templateName", templates[i]);
                if (templateList != null) {
                    for (Template item : templateList) {
                        if (item.getTemplateName().equalsIgnoreCase(templates[i])) {
                            jsonObject.put("isSelected", item.getIsSelected());
                            break;
                        }
                    }
                }
                templateArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("templateArray", "=-=" + templateArray);

        // Gson creates new Template objects, so the objects still held by Filters are no longer
        // the ones edited by clicks until applyFilter stores this list.
        templateList = new Gson().fromJson(templateArray.toString(), new TypeToken<ArrayList<Template>>() {
        }.getType());

        setUI();
    }

    @Override
    public void onClick(View view) {

        // The placeholder and every generated checkbox share this listener; any id other than the
        // placeholder's is treated as a template checkbox.
        switch (view.getId()) {
            case R.id.tvPlaceholder:
                getTemplates();
                break;

            default:

                // The checkbox tag holds the template name, and the first name that matches
                // ignoring case takes the checkbox's new checked state as 1 or 0. templateList is
                // non-null here, because checkboxes are only created from it.
                for (Template item : templateList) {
                    if (item.getTemplateName().equalsIgnoreCase(view.getTag().toString())) {
                        item.setIsSelected(((AppCompatCheckBox) view).isChecked() ? 1 : 0);
                        break;
                    }
                }

                break;
        }

    }

    public void setUI() {

        // The list is redrawn from scratch on each call, so repeated fetches or clears do not
        // stack duplicate checkboxes.
        linearParent.removeAllViews();

        if (templateList != null && !templateList.isEmpty()) {

            final float scale = getResources().getDisplayMetrics().density;

            // Converts dp to pixels and rounds to the nearest pixel: at density 2.0, 8 dp gives
            // 16.5, which becomes 16 px, and 16 dp gives 32.5, which becomes 32 px.
            int padding_in_px = (int) (8 * scale + 0.5f);
            int padding_16 = (int) (16 * scale + 0.5f);

            for (Template item : templateList) {
                AppCompatCheckBox checkBox = new AppCompatCheckBox(activity);
                checkBox.setPadding(padding_in_px, padding_16, padding_in_px, padding_16);
                checkBox.setText(item.getTemplateName());
                checkBox.setTypeface(Font.getRegular(activity));
                checkBox.setTag(item.getTemplateName());
                checkBox.setOnClickListener(this);
                // Any non-zero isSelected counts as checked, matching the 1 or 0 that onClick
                // writes.
                checkBox.setChecked(item.getIsSelected() != 0);
                linearParent.addView(checkBox);
            }

        } else {
            activity.hideTemplateTab();
        }

    }
}
