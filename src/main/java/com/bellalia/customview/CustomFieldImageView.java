/*
 * Shows one image-type custom field of a task as a label plus a horizontal strip of images, and
 * keeps the field's fleet_data as a JSON list of image urls or local paths. render binds the field
 * and rebuilds the image list from fleet_data. A tap on the label records the field's position on
 * the activity and opens the image chooser. After a permission grant or a captured image,
 * compressAndSaveImageBitmap hands the compressed path to uploadCustomFieldImage. Both that method
 * and deleteImage either record the change through RealmOperations when AppManager says caching is
 * required, or send a multipart updateCustomFields request. imagesList is shared with the adapter
 * and the field, and getStatus reads it to report whether any image is still processing.
 */
package com.bellalia.customview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.CustomFieldImagesAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.ImageListItem;
import com.bellalia.model.Task;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Font;
import com.bellalia.utility.ImageUtils;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Registered as the field's listener in render, so the field can ask it for its view and its
 * upload status.
 */
public class CustomFieldImageView implements CustomField.Listener {
    private final String TAG = CustomFieldImageView.class.getSimpleName();
    private View view;
    private TextView tvCustomFieldLabel, tvAddImagesText;
    private LinearLayout llImages;
    private TaskActivity activity;
    private CustomField customField;
    private RecyclerView rvAddedImages;
    private CustomFieldImagesAdapter customFieldImageAdapter;
    public ImageUtils imageUtils;
    private RelativeLayout rlLabel;
    private ArrayList<ImageListItem> imagesList;
    private Task task;
    /**
     * ImageUtils receives these request codes, and onRequestPermissionsResult switches on the same
     * values, so they must stay distinct and in step.
     */
    public static final int PERM_CAMERA = 201, PERM_READ_FILE = 202, PERM_OPEN_GALLERY = 203, PERM_SAVE_BITMAP = 204;

    /**
     * The context must be a TaskActivity, because the cast fails for any other Context.
     */
    public CustomFieldImageView(Context context) {
        this.activity = (TaskActivity) context;
        if (activity != null) {
            task = activity.getCurrentTask();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_custom_field_image, null);
            tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
            tvCustomFieldLabel.setTypeface(Font.getMedium(activity));
            tvAddImagesText = (TextView) view.findViewById(R.id.tvAddImagesText);
            tvAddImagesText.setTypeface(Font.getMedium(activity));
            llImages = (LinearLayout) view.findViewById(R.id.llImages);
            rvAddedImages = (RecyclerView) view.findViewById(R.id.rvImages);
            rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            imagesList = new ArrayList<>();
            imageUtils = new ImageUtils(activity);
            imageUtils.setPermissionCodes(PERM_CAMERA, PERM_READ_FILE, PERM_OPEN_GALLERY, PERM_SAVE_BITMAP);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOf returns -1 if this field is not in the task's custom field list. It
                    // relies on render having set customField before any tap.
                    activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                    Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                    imageUtils.showImageChooser(512, 513);
                }
            };
            rlLabel = (RelativeLayout) view.findViewById(R.id.rlLabel);
            Utils.setOnClickListener(onClickListener, rlLabel);
        }
    }

    /**
     * Must run before the label is tapped or images are added, since those paths use customField
     * and the adapter created here.
     */
    public View render(CustomField instance) {
        customField = instance;
        customField.setListener(this);

        String textLabel = Utils.assign(customField.getDisplayName(), "Custom Field");
        if(customField.isMandatory()){
            // The asterisk is HTML, which is why the label goes through Utils.fromHtml.
            textLabel = textLabel + " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(textLabel));

        String fleetData = Utils.assign(customField.getFleet_data());
        ArrayList<String> imagesUrlList;
        try {
            // Gson returns null for an empty string, hence the null check below. A JSON array such
            // as ["a.jpg","b.jpg"] yields two items, while a bare value like img.jpg throws and
            // becomes a one-item list.
            imagesUrlList = new Gson().fromJson(fleetData, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch(Exception e){
            // Not a JSON list: treat the raw value as a single image url
            imagesUrlList = new ArrayList<>();
            imagesUrlList.add(fleetData);
        }

        Log.e(TAG, "fleet_data: " + fleetData);
        // Each render starts a new list and passes it to the field, replacing the one built in the
        // constructor.
        imagesList = new ArrayList<>();
        customField.setCustomFieldImages(imagesList);
        if(imagesUrlList != null) {
            for (String imageUrl : imagesUrlList) {
                ImageListItem customFieldImage = new ImageListItem(imageUrl);
                customFieldImage.setEvent(Constants.ActionEvent.LOADING);
                imagesList.add(customFieldImage);
            }
        }

        // A read-only task hides the add prompt and disables the label, so the chooser cannot be
        // opened.
        if(!task.isEditable()){
            tvAddImagesText.setVisibility(View.GONE);
            rlLabel.setEnabled(false);
        }

        // With no images, no adapter is set here; uploadCustomFieldImage creates one on the first
        // add.
        if(imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldImageAdapter = new CustomFieldImagesAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        return view;
    }

    /**
     * An empty grantResults array, as when the request is cancelled, counts as a denial. Only the
     * first result is checked.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERM_CAMERA:
                    imageUtils.startCamera();
                    break;
                case PERM_READ_FILE:
                    compressAndSaveImageBitmap();
                    break;
                case PERM_SAVE_BITMAP:
                    compressAndSaveImageBitmap();
                    break;
                case PERM_OPEN_GALLERY:
                    imageUtils.openGallery();
                    break;
            }
        } else {
            Utils.snackBar(activity, activity.getString(R.string.permission_was_not_granted_text), rlLabel, 0);
        }
    }

    /**
     * The new item is added in the UPLOADING state and written into fleet_data at once, so
     * getStatus reports it as processing until the outcome is known.
     */
    private void uploadCustomFieldImage(String image) {
        final ImageListItem customFieldImage = new ImageListItem(image);
        customFieldImage.setEvent(Constants.ActionEvent.UPLOADING);
        imagesList.add(customFieldImage);
        llImages.setVisibility(View.VISIBLE);

        if (customFieldImageAdapter != null) {
            customFieldImageAdapter.notifyDataSetChanged();
        } else {
            customFieldImageAdapter = new CustomFieldImagesAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        // No server url exists yet, so fleet_data holds the local path for this item.
        updateCustomField();
        final String imageUrl = customFieldImage.getImageUrl();
        // When caching is required, the image is marked uploaded right away and stored through
        // RealmOperations instead of being sent.
        if(AppManager.getInstance().isCachingRequired(activity)) {
            customFieldImage.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            customFieldImageAdapter.notifyDataSetChanged();
            customField.setNeedsUpdate(false);
            RealmOperations.updateRealmDatabase(activity, task);
            RealmOperations.insertImage(activity, customField.getLabel(), "", task.getJob_id(), imageUrl, "");
        } else {
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("job_id", task.getJob_id())
                    .addFile("custom_image", new File(imageUrl))
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    customFieldImage.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    customFieldImageAdapter.notifyDataSetChanged();
                    customField.setNeedsUpdate(false);
                    // The url returned in data replaces the local path when fleet_data is
                    // rewritten on the next line.
                    customFieldImage.setServerUrl(commonResponse.getData());
                    updateCustomField();
                    RealmOperations.updateTaskIfExist(activity, task);
                }

                @Override
                public void failure(APIError error) {
                    // A status code that calls for caching is handled like the offline branch
                    // above. Any other failure drops the item and rewrites fleet_data without it.
                    if(AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        customFieldImage.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        customFieldImageAdapter.notifyDataSetChanged();
                        customField.setNeedsUpdate(false);
                        RealmOperations.updateRealmDatabase(activity, task);
                        RealmOperations.insertImage(activity, customField.getLabel(), "", task.getJob_id(), imageUrl, "");
                    } else {
                        imagesList.remove(customFieldImage);
                        customFieldImageAdapter.notifyDataSetChanged();
                        updateCustomField();
                    }
                }
            });
        }
    }

    /**
     * compressImage returns null when the picked source cannot be read. In that case nothing is
     * added and a snackbar is shown.
     */
    public void compressAndSaveImageBitmap() {
        String image = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + image);
        if (image == null){
            Utils.snackBar(activity,"Could not read from source",rlLabel,0);
        }else {
            uploadCustomFieldImage(image);
        }
    }

    @Override
    public Object getView() {
        return this;
    }

    /**
     * An empty or null list gives NONE. Otherwise the first item whose event is processing decides
     * the result, and if none is processing the result is SUCCESSFULLY_UPLOADED. For example,
     * [SUCCESSFULLY_UPLOADED, UPLOADING] gives UPLOADING.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        Constants.ActionEvent event;
        if (imagesList == null) {
            event = Constants.ActionEvent.NONE;
        } else if (!imagesList.isEmpty()) {
            event = null;
            for (ImageListItem imageListItem : imagesList) {
                event = imageListItem.getEvent();
                if (event.isProcessing())
                    break;
            }
            if (event == null || !event.isProcessing()) {
                event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
            }
        } else {
            event = Constants.ActionEvent.NONE;
        }
        return event;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * position must be a valid index in imagesList. A local path such as /storage/x/a.jpg is
     * replaced by that item's server url, which the server knows the image by.
     */
    public void deleteImage(int position) {
        String imageUrl = imagesList.get(position).getImageUrl();
        String deleteUrl = imageUrl;

        // Local images are deleted on the server by their uploaded url
        if(!deleteUrl.startsWith("https://") && !deleteUrl.startsWith("http://"))
            deleteUrl = imagesList.get(position).getServerUrl();
        // The item leaves the list and the strip before any request is made, whichever branch
        // follows.
        imagesList.remove(position);
        customFieldImageAdapter.notifyDataSetChanged();
        if (imagesList.size() <= 0)
            llImages.setVisibility(View.GONE);

        // When the last image goes, fleet_data becomes an empty string rather than "[]". render
        // parses that to null and shows no images.
        if(AppManager.getInstance().isCachingRequired(activity)) {
            if (imagesList.size() > 0)
                updateCustomField();
            else
                customField.setFleet_data("");

            RealmOperations.updateRealmDatabase(activity, task);
            // The deletion is recorded with status "delete", keyed by both the local url and the
            // server-side url.
            RealmOperations.deleteImage(activity, imageUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), deleteUrl);
        } else {
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("data", deleteUrl)
                    .add("job_id", task.getJob_id())
                    .add("status", "delete")
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            // A final copy is needed because deleteUrl may be reassigned above and the anonymous
            // callback can only capture effectively final locals.
            final String queuedDeleteUrl = deleteUrl;
            RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // fleet_data is rewritten only after the server confirms the deletion.
                    if (imagesList.size() > 0)
                        updateCustomField();
                    else
                        customField.setFleet_data("");

                    RealmOperations.updateTaskIfExist(activity, task);
                }

                @Override
                public void failure(APIError error) {
                    // On a failure that does not call for caching, nothing more happens. The item
                    // stays removed from the list, but fleet_data keeps its old value.
                    if(AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())){
                        if (imagesList.size() > 0)
                            updateCustomField();
                        else
                            customField.setFleet_data("");

                        RealmOperations.updateRealmDatabase(activity, task);
                        RealmOperations.deleteImage(activity, imageUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), queuedDeleteUrl);
                    }
                }
            });
        }
    }

    /**
     * Turns imagesList into the JSON array stored as fleet_data. For example, one uploaded item
     * with server url S and one pending local path P give ["S","P"], and an empty list gives "[]".
     */
    public void updateCustomField(){
        final ArrayList<String> images = new ArrayList<>();

        for(ImageListItem cFImage : imagesList){
            // An uploaded image is written by its server url; one not uploaded yet by its path.
            images.add(Utils.assign(cFImage.getServerUrl(), cFImage.getImageUrl()));
        }

        // The output uses the same list-of-strings type that render parses, so a stored value can
        // be read back by render.
        String fleetData = new Gson().toJson(images, new TypeToken<ArrayList<String>>() {}.getType());
        customField.setFleet_data(fleetData);
    }
}
