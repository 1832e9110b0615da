package com.bellalia.database;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.activities.ProfileActivity;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Dependencies;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.model.UniversalPojo;
import com.bellalia.model.offlinedatabase.PendingAction;
import com.bellalia.model.offlinedatabase.RealmTask;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.ApiInterface;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.Realm;
import io.realm.RealmResults;
import retrofit2.Call;

/**
 * The offline cache in Realm: the tasks of a day as JSON (RealmTask, by taskId and date), and the
 * queue of changes made offline (PendingAction), which syncPendingTask sends to the server one
 * after the other in the order they were made.
 * <p>
 * Status changes, images, signatures and table values are queued by their own calls. Notes and
 * barcodes (history entries whose id starts with "offline") and custom-field values (needsSync)
 * are queued when the task that holds them is written with updateRealmDatabase, and are read from
 * the cached task when they are sent, so a later offline edit is what goes.
 */
public class RealmOperations {

    private static final String TAG = "RealmOperations";
    private static final String OFFLINE = "offline";
    private static final Gson GSON = new Gson();

    /**
     * True after a sync failed: the task list then asks to retry (sync_error) before it loads.
     */
    public static boolean syncingFail = false;

    /**
     * Offline changes already sent by a sync in this process ("jobId|type|id" of a history entry,
     * "jobId|label|value" of a custom field): a screen that still holds the old copy of its task
     * and writes it back does not queue them again.
     */
    private static final Set<String> SENT = new HashSet<>();

    /**
     * The server id (task image) or url (custom-field image) of each image a sync sent, by its
     * local path, for a later offline delete of that image.
     */
    private static final Map<String, String> SENT_IMAGE_IDS = new HashMap<>();

    /**
     * The callers waiting for the running sync: a call made while a sync runs waits for it.
     */
    private static final List<Caller> WAITING = new ArrayList<>();

    public static Realm getRealmInstance(Context context) {
        return Realm.getDefaultInstance();
    }

    /**
     * Replaces the cached tasks of the date with these (none when null).
     */
    public static void saveTaskInDb(Context context, ArrayList<Task> tasks, String date) {
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.where(RealmTask.class).equalTo("date", date).findAll().deleteAllFromRealm();
        if (tasks != null) {
            for (Task task : tasks) {
                realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findAll().deleteAllFromRealm();
                realm.copyToRealm(new RealmTask(task.getJob_id(), date, GSON.toJson(task)));
            }
        }
        realm.commitTransaction();
    }

    /**
     * Writes the task into the cache (adding it under its own date when it is not there) and
     * queues the notes, barcodes and custom-field values it holds that were changed offline.
     */
    public static void updateRealmDatabase(Context context, Task task) {
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        RealmTask cached = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        if (cached == null) {
            realm.copyToRealm(new RealmTask(task.getJob_id(), dateOf(task), GSON.toJson(task)));
        } else {
            cached.setTaskJson(GSON.toJson(task));
        }
        queueOfflineEdits(context, realm, task);
        realm.commitTransaction();
    }

    /**
     * Writes the task into the cache only when it is cached already.
     */
    public static void updateTaskIfExist(Context context, Task task) {
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        RealmTask cached = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        if (cached != null) {
            cached.setTaskJson(GSON.toJson(task));
        }
        realm.commitTransaction();
    }

    /**
     * Queues a status change; customFields is the custom_fields JSON, or "null" for none.
     */
    public static void insertPendingAction(Context context, String jobId, String customFields, int status, String reason) {
        PendingAction action = newAction(context, PendingAction.STATUS, jobId);
        action.setData(customFields);
        action.setStatus(status);
        action.setReason(reason);
        queue(context, action);
    }

    public static boolean isPending(Context context) {
        return getRealmInstance(context).where(PendingAction.class).findFirst() != null;
    }

    /**
     * Queues the upload of a picked image: a task image of the given type when the label is
     * empty, else an image of the custom field with that label.
     */
    public static void insertImage(Context context, String customFieldLabel, String type, String jobId, String path, String id) {
        PendingAction action = newAction(context, PendingAction.IMAGE, jobId);
        action.setLabel(customFieldLabel);
        action.setType(type);
        action.setPath(path);
        action.setItemId(id);
        queue(context, action);
    }

    /**
     * Drops the queued upload of the image when it was not sent yet; otherwise queues its delete
     * (type image_deleted by id for a task image, status "delete" by url for a custom-field one).
     */
    public static void deleteImage(Context context, String path, String customFieldLabel, String type, String jobId, String id) {
        Realm realm = getRealmInstance(context);
        RealmResults<PendingAction> uploads = realm.where(PendingAction.class).equalTo("action", PendingAction.IMAGE)
                .equalTo("jobId", jobId).equalTo("label", customFieldLabel).equalTo("path", path).findAll();
        if (!uploads.isEmpty()) {
            realm.beginTransaction();
            uploads.deleteAllFromRealm();
            realm.commitTransaction();
            return;
        }
        PendingAction action = newAction(context, PendingAction.IMAGE_DELETE, jobId);
        action.setLabel(customFieldLabel);
        action.setType(type);
        action.setPath(path);
        action.setItemId(SENT_IMAGE_IDS.containsKey(path) ? SENT_IMAGE_IDS.get(path) : id);
        queue(context, action);
    }

    /**
     * Queues the task's signature (signature_image_added, or signature_image_updated of id) in
     * place of any queued one. The image is copied, since the screen reuses its file.
     */
    public static void updateSignature(Context context, String type, String jobId, String path, String id) {
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        RealmResults<PendingAction> queued = realm.where(PendingAction.class)
                .equalTo("action", PendingAction.SIGNATURE).equalTo("jobId", jobId).findAll();
        for (PendingAction action : queued) {
            new File(action.getPath()).delete();
        }
        queued.deleteAllFromRealm();
        realm.commitTransaction();

        File copy = new File(new File(context.getFilesDir(), OFFLINE), "signature_" + jobId + "_" + System.currentTimeMillis() + ".png");
        try {
            copyFile(new File(path), copy);
        } catch (Exception e) {
            Log.e(TAG, "updateSignature: " + e.getMessage());
            copy = new File(path);
        }
        PendingAction action = newAction(context, PendingAction.SIGNATURE, jobId);
        action.setType(type);
        action.setPath(copy.getAbsolutePath());
        action.setItemId(id);
        queue(context, action);
    }

    /**
     * Queues a table value: one cell (row, col), or the whole table when row and col are empty.
     */
    public static void updateSubTask(Context context, String customFieldLabel, String jobId, String data, String row, String col) {
        PendingAction action = newAction(context, PendingAction.SUB_TASK, jobId);
        action.setLabel(customFieldLabel);
        action.setData(data);
        action.setRow(row);
        action.setCol(col);
        queue(context, action);
    }

    /**
     * Sends the queued changes in order, then finishes what the caller was doing: TaskActivity and
     * TaxiActivity change the task status (reasonOrTag is the reason), ProfileActivity logs out
     * when the tag is "logout", HomeActivity reloads its tasks. When a change cannot be sent (no
     * network, server error) it and the rest stay queued, syncingFail is set and the caller is
     * offered a retry.
     */
    public static void syncPendingTask(Activity activity, boolean isPositive, String reasonOrTag) {
        WAITING.add(new Caller(activity, isPositive, reasonOrTag));
        if (WAITING.size() == 1) {
            syncingFail = false;
            sendNext(activity);
        }
    }

    private static void sendNext(final Activity activity) {
        final Realm realm = getRealmInstance(activity);
        final PendingAction action = realm.where(PendingAction.class).findFirst();
        if (action == null) {
            finishSync(false);
            return;
        }
        Call<CommonResponse> call = toCall(activity, action);
        if (call == null) {
            // What it was for is gone (e.g. a note deleted again offline): nothing to send.
            dequeue(realm, action);
            sendNext(activity);
            return;
        }
        call.enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                applyResult(activity, action, commonResponse);
                dequeue(realm, action);
                sendNext(activity);
            }

            @Override
            public void failure(APIError error) {
                Log.e(TAG, "sync failed at " + action.getAction() + " of job " + action.getJobId() + ": " + error.getMessage());
                // A change the server refuses (e.g. the task was completed meanwhile) would be
                // refused again: it is dropped. Any other failure stops the sync for a retry.
                if (error.getStatusCode() == Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode()
                        || error.getStatusCode() == Codes.StatusCode.PARAMETER_MISSING.getStatusCode()) {
                    dequeue(realm, action);
                    sendNext(activity);
                } else {
                    syncingFail = true;
                    finishSync(true);
                }
            }
        });
    }

    private static void finishSync(boolean failed) {
        List<Caller> callers = new ArrayList<>(WAITING);
        WAITING.clear();
        for (Caller caller : callers) {
            if (failed) {
                caller.onSyncFailed();
            } else {
                caller.onSynced();
            }
        }
    }

    /**
     * The request that sends the action, or null when there is nothing left to send.
     */
    private static Call<CommonResponse> toCall(Activity activity, PendingAction action) {
        ApiInterface api = RestClient.getApiInterface(activity);
        switch (action.getAction()) {
            case PendingAction.STATUS:
                return api.changeJobStatus(form(activity, action)
                        .add("job_status", action.getStatus())
                        .add("reason", action.getReason())
                        .add("custom_fields", "null".equals(action.getData()) ? null : action.getData())
                        .build().getMap());

            case PendingAction.HISTORY: {
                TaskHistory entry = findHistory(readTask(activity, action.getJobId()), action.getType(), action.getItemId());
                if (entry == null) {
                    return null;
                }
                String type = action.getType();
                if (type.endsWith("_deleted")) {
                    return api.deleteTaskDetail(form(activity, action).add("type", type)
                            .add("id", serverId(action.getItemId())).build().getMap());
                }
                boolean isUpdate = type.endsWith("_updated");
                MultipartParams params = multipart(activity, action).add("type", type)
                        .add("text", entry.getDescription())
                        .add("id", isUpdate ? serverId(action.getItemId()) : null)
                        .build();
                return isUpdate ? api.updateTaskDetail(params.getMap()) : api.addTaskDetails(params.getMap());
            }

            case PendingAction.CUSTOM_FIELD: {
                CustomField field = findCustomField(readTask(activity, action.getJobId()), action.getLabel());
                if (field == null || !field.needsSync()) {
                    return null;
                }
                Realm realm = getRealmInstance(activity);
                realm.beginTransaction();
                action.setData(field.getFleet_data());
                realm.commitTransaction();
                String data = field.getFleet_data() == null ? "" : field.getFleet_data();
                // An unchecked box is kept as "" but sent as "false", as the checkbox sends it.
                if ("Checkbox".equals(field.getData_type()) && data.isEmpty()) {
                    data = "false";
                }
                return api.updateCustomFields(multipart(activity, action)
                        .add("custom_field_label", action.getLabel()).add("data", data).build().getMap());
            }

            case PendingAction.IMAGE: {
                File image = new File(action.getPath());
                if (!image.exists()) {
                    return null;
                }
                if (isEmpty(action.getLabel())) {
                    return api.addTaskDetails(multipart(activity, action).add("type", action.getType())
                            .add("text", "").addFile("image", image).build().getMap());
                }
                return api.updateCustomFields(multipart(activity, action)
                        .add("custom_field_label", action.getLabel()).addFile("custom_image", image).build().getMap());
            }

            case PendingAction.IMAGE_DELETE:
                if (isEmpty(action.getItemId())) {
                    return null;
                }
                if (isEmpty(action.getLabel())) {
                    return api.deleteTaskDetail(form(activity, action).add("type", action.getType())
                            .add("id", action.getItemId()).build().getMap());
                }
                return api.updateCustomFields(multipart(activity, action).add("custom_field_label", action.getLabel())
                        .add("data", action.getItemId()).add("status", action.getType()).build().getMap());

            case PendingAction.SIGNATURE: {
                File signature = new File(action.getPath());
                if (!signature.exists()) {
                    return null;
                }
                boolean isUpdate = "signature_image_updated".equals(action.getType());
                MultipartParams params = multipart(activity, action).add("type", action.getType())
                        .add("text", "")
                        .add("id", isUpdate ? action.getItemId() : null)
                        .addFile("image", signature)
                        .build();
                return isUpdate ? api.updateTaskDetail(params.getMap()) : api.addTaskDetails(params.getMap());
            }

            case PendingAction.SUB_TASK: {
                CommonParams.Builder params = form(activity, action)
                        .add("custom_field_label", action.getLabel()).add("data", action.getData());
                if (isEmpty(action.getRow())) {
                    params.add("flag", 1);
                } else {
                    params.add("row", action.getRow()).add("col", action.getCol());
                }
                return api.updateTableFields(params.build().getMap());
            }

            default:
                return null;
        }
    }

    /**
     * Form fields with the access token, the job id and where the change was made.
     */
    private static CommonParams.Builder form(Context context, PendingAction action) {
        return new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("job_id", action.getJobId())
                .add("lat", action.getLat())
                .add("lng", action.getLng());
    }

    /**
     * Multipart parts with the access token, the job id and where the change was made.
     */
    private static MultipartParams.Builder multipart(Context context, PendingAction action) {
        return new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("job_id", action.getJobId())
                .add("lat", action.getLat())
                .add("lng", action.getLng());
    }

    /**
     * Brings the cached task up to date with what the server answered for the sent action.
     */
    private static void applyResult(Context context, PendingAction action, CommonResponse response) {
        String jobId = action.getJobId();
        Task task = readTask(context, jobId);
        switch (action.getAction()) {
            case PendingAction.HISTORY: {
                SENT.add(jobId + "|" + action.getType() + "|" + action.getItemId());
                TaskHistory entry = findHistory(task, action.getType(), action.getItemId());
                if (entry != null) {
                    if (action.getType().endsWith("_deleted")) {
                        task.getTask_history().remove(entry);
                    } else {
                        String insertedId = insertedId(response);
                        entry.setId(insertedId != null ? insertedId : serverId(action.getItemId()));
                    }
                }
                break;
            }
            case PendingAction.CUSTOM_FIELD: {
                SENT.add(jobId + "|" + action.getLabel() + "|" + action.getData());
                CustomField field = findCustomField(task, action.getLabel());
                if (field != null) {
                    field.setNeedsSync(false);
                }
                break;
            }
            case PendingAction.IMAGE:
                if (isEmpty(action.getLabel())) {
                    String insertedId = insertedId(response);
                    if (insertedId != null) {
                        SENT_IMAGE_IDS.put(action.getPath(), insertedId);
                    }
                    if (task != null && insertedId != null) {
                        for (TaskHistory entry : task.getTask_history()) {
                            if (action.getType().equals(entry.getType()) && action.getPath().equals(entry.getDescription())) {
                                entry.setId(insertedId);
                            }
                        }
                    }
                } else {
                    // The field's value is the JSON list of its images: the sent path becomes its url.
                    String url = response.getData();
                    if (url != null) {
                        SENT_IMAGE_IDS.put(action.getPath(), url);
                    }
                    CustomField field = findCustomField(task, action.getLabel());
                    if (field != null && url != null && !isEmpty(field.getFleet_data())) {
                        ArrayList<String> images = GSON.fromJson(field.getFleet_data(), new TypeToken<ArrayList<String>>() {
                        }.getType());
                        int index = images.indexOf(action.getPath());
                        if (index >= 0) {
                            images.set(index, url);
                            field.setFleet_data(GSON.toJson(images));
                        }
                    }
                }
                break;
            case PendingAction.SIGNATURE: {
                String insertedId = insertedId(response);
                TaskHistory entry = findHistory(task, action.getType(), action.getItemId() == null ? "" : action.getItemId());
                if (entry != null && insertedId != null) {
                    entry.setId(insertedId);
                }
                new File(action.getPath()).delete();
                break;
            }
            default:
                return;
        }
        if (task != null) {
            updateTaskIfExist(context, task);
        }
    }

    private static void queueOfflineEdits(Context context, Realm realm, Task task) {
        String jobId = task.getJob_id();
        if (task.getTask_history() != null) {
            for (TaskHistory entry : task.getTask_history()) {
                String type = entry.getType(), id = entry.getId();
                if (id == null || !id.startsWith(OFFLINE) || !(type.startsWith("text_") || type.startsWith("barcode_"))
                        || SENT.contains(jobId + "|" + type + "|" + id)
                        || realm.where(PendingAction.class).equalTo("action", PendingAction.HISTORY).equalTo("jobId", jobId)
                        .equalTo("type", type).equalTo("itemId", id).findFirst() != null) {
                    continue;
                }
                PendingAction action = newAction(context, PendingAction.HISTORY, jobId);
                action.setType(type);
                action.setItemId(id);
                realm.copyToRealm(action);
            }
        }
        if (task.getFields() != null && task.getFields().getCustom_field() != null) {
            for (CustomField field : task.getFields().getCustom_field()) {
                if (!field.needsSync()
                        || SENT.contains(jobId + "|" + field.getLabel() + "|" + field.getFleet_data())
                        || realm.where(PendingAction.class).equalTo("action", PendingAction.CUSTOM_FIELD).equalTo("jobId", jobId)
                        .equalTo("label", field.getLabel()).findFirst() != null) {
                    continue;
                }
                PendingAction action = newAction(context, PendingAction.CUSTOM_FIELD, jobId);
                action.setLabel(field.getLabel());
                realm.copyToRealm(action);
            }
        }
    }

    private static PendingAction newAction(Context context, String action, String jobId) {
        return new PendingAction(action, jobId, LocationUtils.getLATITUDE(context), LocationUtils.getLONGITUDE(context));
    }

    private static void queue(Context context, PendingAction action) {
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(action);
        realm.commitTransaction();
    }

    private static void dequeue(Realm realm, PendingAction action) {
        realm.beginTransaction();
        action.deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * The cached copy of the task, or null.
     */
    private static Task readTask(Context context, String jobId) {
        RealmTask cached = getRealmInstance(context).where(RealmTask.class).equalTo("taskId", jobId).findFirst();
        return cached == null ? null : GSON.fromJson(cached.getTask(), Task.class);
    }

    /**
     * The last history entry of the type and id (the newest, when a signature was redone), or null.
     */
    private static TaskHistory findHistory(Task task, String type, String id) {
        TaskHistory found = null;
        if (task != null && task.getTask_history() != null) {
            for (TaskHistory entry : task.getTask_history()) {
                if (type.equals(entry.getType()) && id.equals(entry.getId())) {
                    found = entry;
                }
            }
        }
        return found;
    }

    private static CustomField findCustomField(Task task, String label) {
        if (task != null && task.getFields() != null && task.getFields().getCustom_field() != null) {
            for (CustomField field : task.getFields().getCustom_field()) {
                if (label.equals(field.getLabel())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The server's id in an "offline"-marked id: "offline123" gives "123".
     */
    private static String serverId(String id) {
        while (id.startsWith(OFFLINE)) {
            id = id.substring(OFFLINE.length());
        }
        return id;
    }

    private static String insertedId(CommonResponse response) {
        try {
            UniversalPojo pojo = response.toResponseModel(UniversalPojo.class);
            return pojo == null ? null : pojo.getInsertedID();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The task's own day (yyyy-MM-dd), the key under which the task list reads a day's tasks.
     */
    private static String dateOf(Task task) {
        return DateUtils.getInstance().getFormattedDate(task.getOnlyDateOfTask(), "yyyy-MM-dd");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static void copyFile(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * A screen waiting for a sync, and what it does when the sync is over.
     */
    private static class Caller {
        final Activity activity;
        final boolean isPositive;
        final String reasonOrTag;

        Caller(Activity activity, boolean isPositive, String reasonOrTag) {
            this.activity = activity;
            this.isPositive = isPositive;
            this.reasonOrTag = reasonOrTag;
        }

        void onSynced() {
            if (activity instanceof TaskActivity) {
                ((TaskActivity) activity).changeTaskStatus(isPositive, reasonOrTag, false);
            } else if (activity instanceof TaxiActivity) {
                ((TaxiActivity) activity).changeTaskStatus(isPositive, reasonOrTag, false);
            } else if ("logout".equals(reasonOrTag) && activity instanceof ProfileActivity) {
                AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout_yes");
                ((ProfileActivity) activity).performLogoutAction(activity);
            } else if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).refreshTasksFragment();
            }
        }

        /**
         * The task screens restore the slider and offer their retry; the task list's reload offers
         * the sync_error retry (syncingFail); any other screen gets that retry dialog here.
         */
        void onSyncFailed() {
            if (activity instanceof TaskActivity) {
                ((TaskActivity) activity).changeTaskStatus(isPositive, reasonOrTag, true);
            } else if (activity instanceof TaxiActivity) {
                ((TaxiActivity) activity).changeTaskStatus(isPositive, reasonOrTag, true);
            } else if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).refreshTasksFragment();
            } else {
                new AlertDialog.Builder(activity)
                        .message(activity.getString(R.string.sync_error))
                        .button(R.string.retry_text)
                        .listener(new AlertDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int purpose, Bundle backpack) {
                                syncPendingTask(activity, isPositive, reasonOrTag);
                            }
                        })
                        .build()
                        .show();
            }
        }
    }
}
