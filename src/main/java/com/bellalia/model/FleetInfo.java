/*
 * Holds the signed-in fleet's account, vehicle and feature switches, and carries them through a
 * Parcel. The Parcel constructor reads twelve strings, seven ints, the team list and the taxi task
 * in exactly writeToParcel's order. A new field must go at the same place in both. getLayoutType
 * parses the string layout_type into an int, and the boolean getters compare their int switches
 * with 1. The team list is created lazily, so getTeams never returns null.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in fleet (driver), sent at login under data.fleet_info[0]. Its JSON:
 * <pre>
 * {"fleet_id": "12", "access_token": "...", "name": "...", "email": "...", "phone": "...", "fleet_image": "url",
 *  "is_available": "1" (on duty), "transport_type": "1" (Constants.TransportType code), "transport_desc": "model",
 *  "color": "...", "license": "plate", "layout_type": "0" (0 pickup and delivery, 1 appointment,
 *  2 field workforce, 3 pickup only, 4 delivery only), "routing_status": 0, "invoicing_module": 0,
 *  "app_caching": 0, "location_mode": 0, "udp_enable": 0, "create_task": 1, "view_schedule": 1,
 *  "teams": [{"team_id": "3", "team_name": "..."}], "taxi_task": {Task} (the fleet's current taxi ride, or absent)}
 * </pre>
 */
public class FleetInfo implements Parcelable {

    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel in) {
            return new FleetInfo(in);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };
    /**
     * Kept as the strings the server sends; is_available and transport_type are handed out raw,
     * with no parsing here.
     */
    private String fleet_id,
            access_token,
            name,
            email,
            phone,
            fleet_image,
            is_available,
            transport_type,
            transport_desc,
            color,
            license,
            layout_type;
    /**
     * The boolean getters below turn a switch on only for the exact value 1, so 0, 2 or -1 all
     * read as off. The other switches are returned as raw ints.
     */
    private int routing_status, invoicing_module, app_caching, location_mode, udp_enable, create_task, view_schedule;
    private ArrayList<Team> teams;
    private Task taxi_task;

    public FleetInfo() {
    }

    protected FleetInfo(Parcel in) {
        fleet_id = in.readString();
        access_token = in.readString();
        name = in.readString();
        email = in.readString();
        phone = in.readString();
        fleet_image = in.readString();
        is_available = in.readString();
        transport_type = in.readString();
        transport_desc = in.readString();
        color = in.readString();
        license = in.readString();
        layout_type = in.readString();
        routing_status = in.readInt();
        invoicing_module = in.readInt();
        app_caching = in.readInt();
        location_mode = in.readInt();
        udp_enable = in.readInt();
        create_task = in.readInt();
        view_schedule = in.readInt();
        // Reads back null if null was written; getTeams then replaces it with an empty list.
        teams = in.createTypedArrayList(Team.CREATOR);
        // A fleet with no taxi ride reads back null here, which keeps isTaxiTask false.
        taxi_task = in.readParcelable(Task.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fleet_id);
        dest.writeString(access_token);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(fleet_image);
        dest.writeString(is_available);
        dest.writeString(transport_type);
        dest.writeString(transport_desc);
        dest.writeString(color);
        dest.writeString(license);
        dest.writeString(layout_type);
        dest.writeInt(routing_status);
        dest.writeInt(invoicing_module);
        dest.writeInt(app_caching);
        dest.writeInt(location_mode);
        dest.writeInt(udp_enable);
        dest.writeInt(create_task);
        dest.writeInt(view_schedule);
        dest.writeTypedList(teams);
        dest.writeParcelable(taxi_task, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFleet_id() {
        return fleet_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public String getIs_available() {
        return is_available;
    }

    public String getTransport_type() {
        return transport_type;
    }

    public String getTransport_desc() {
        return transport_desc;
    }

    public String getColor() {
        return color;
    }

    public String getLicense() {
        return license;
    }

    /**
     * Sets the vehicle (VehicleInfoActivity): Constants.TransportType code, model, colour, plate.
     */
    public void setVehicle(String transport_type, String transport_desc, String color, String license) {
        // Replaces all four vehicle fields together, so a null argument clears that field.
        this.transport_type = transport_type;
        this.transport_desc = transport_desc;
        this.color = color;
        this.license = license;
    }

    public int getLayoutType() {
        // Parses the stored code string on each call, e.g. "2" gives 2, field workforce per the
        // layout codes above.
        return Utils.toInt(layout_type);
    }

    /**
     * Takes the code as a string, matching how it is stored and parcelled.
     */
    public void setLayoutType(String layout_type) {
        this.layout_type = layout_type;
    }

    public int getRoutingStatus() {
        return routing_status;
    }

    public int getInvoicingModuleStatus() {
        return invoicing_module;
    }

    public int getApp_caching() {
        return app_caching;
    }

    public int getLocationModeType() {
        return location_mode;
    }

    public boolean isUdpEnable() {
        // E.g. udp_enable 1 gives true; 0 or any other value gives false.
        return udp_enable == 1;
    }

    public boolean isCreateTaskEnable() {
        return create_task == 1;
    }

    public boolean isViewSchedule() {
        return view_schedule == 1;
    }

    public List<Team> getTeams() {
        // Stores the new empty list, so teams added through the returned list are kept and
        // parcelled.
        if (teams == null) {
            teams = new ArrayList<>();
        }
        return teams;
    }

    /**
     * The fleet has a taxi ride of its own (see getTaxiTask).
     */
    public boolean isTaxiTask() {
        return taxi_task != null;
    }

    public Task getTaxiTask() {
        // May return null; check isTaxiTask first.
        return taxi_task;
    }
}
