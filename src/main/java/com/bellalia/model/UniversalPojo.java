package com.bellalia.model;

/**
 * The small answers of the API, one key each: {"job_id": "101"} for a created task or a pickup
 * still to do, {"inserted_id": "55"} for an added note, barcode or image, {"image_url": "..."}
 * for an uploaded image, {"access_token": "..."} and {"fleet_image": "..."}.
 */
public class UniversalPojo {

    private String job_id, inserted_id, image_url, access_token, fleet_image;

    public String getJob_id() {
        return job_id;
    }

    public String getInsertedID() {
        return inserted_id;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getFleetImage() {
        return fleet_image;
    }
}
