/*
 * Declares every server call as a POST whose answer is read into the CommonResponse envelope, with
 * data kept as raw text for toResponseModel to parse into the caller's own type. A returned Call
 * can be enqueued with a ResponseResolver, which turns the envelope's status into success or
 * failure.
 */
package com.bellalia.retrofit2;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The server's endpoints, each at the path of its own name under the base URL. Form methods take
 * CommonParams.getMap(), multipart ones MultipartParams.getMap().
 */
public interface ApiInterface {

    // Agent session and profile

    @FormUrlEncoded
    @POST("fleetLogin")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> params);

    /**
     * Like every form method here, the map's values are already strings; CommonParams drops a null
     * value, so an optional field set to null is left out of the request rather than sent empty.
     */
    @FormUrlEncoded
    @POST("fleetForgotPassword")
    Call<CommonResponse> fleetForgotPassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleetLogout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("changePassword")
    Call<CommonResponse> changePassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("editProfile")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> params);

    /**
     * Multipart: a file part's key must carry its file name, as MultipartParams.addFile builds it,
     * because Retrofit writes the PartMap key into the part's name header unchanged.
     */
    @Multipart
    @POST("uploadProfilePic")
    Call<CommonResponse> uploadProfilePic(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("changeFleetStatus")
    Call<CommonResponse> changeFleetStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateFleetLocation")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getPathForDate")
    Call<CommonResponse> getPathForDate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getAvailability")
    Call<CommonResponse> getAvailability(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateAvailability")
    Call<CommonResponse> updateAvailability(@FieldMap Map<String, String> params);

    // Business (dashboard) accounts

    @FormUrlEncoded
    @POST("userLogin")
    Call<CommonResponse> userLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("registerAdmin")
    Call<CommonResponse> registerAdmin(@FieldMap Map<String, String> params);

    // Tasks

    @FormUrlEncoded
    @POST("viewTaskForDate")
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("viewTasksForMonth")
    Call<CommonResponse> viewTasksForMonth(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("viewTaskViaId")
    Call<CommonResponse> viewTaskViaId(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getTemplates")
    Call<CommonResponse> getTemplates(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("createTask")
    Call<CommonResponse> createTask(@FieldMap Map<String, String> params);

    /**
     * Also multipart, so its parts come from MultipartParams; text values go as text/plain UTF-8
     * parts.
     */
    @Multipart
    @POST("getImageUrl")
    Call<CommonResponse> getImageUrl(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("changeJobStatus")
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getExtras")
    Call<CommonResponse> getExtras(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("makeMaskCall")
    Call<CommonResponse> makeMaskCall(@FieldMap Map<String, String> params);

    /**
     * Multipart like uploadProfilePic; files and text fields may share one map, and a null text
     * value is left out.
     */
    @Multipart
    @POST("addTaskDetails")
    Call<CommonResponse> addTaskDetails(@PartMap Map<String, RequestBody> params);

    @Multipart
    @POST("updateTaskDetail")
    Call<CommonResponse> updateTaskDetail(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("deleteTaskDetail")
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> params);

    /**
     * Multipart as well, unlike updateTableFields, which takes a form map from CommonParams.
     */
    @Multipart
    @POST("updateCustomFields")
    Call<CommonResponse> updateCustomFields(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("updateTableFields")
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> params);
}
