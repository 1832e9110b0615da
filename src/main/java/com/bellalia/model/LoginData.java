package com.bellalia.model;

import java.util.List;

/**
 * The data of a login answer: {"fleet_info": [{FleetInfo}], "popup": {Popup}}.
 */
public class LoginData {

    private List<FleetInfo> fleet_info;
    private Popup popup;

    public List<FleetInfo> getFleetInfo() {
        return fleet_info;
    }

    public Popup getPopup() {
        return popup;
    }
}
