/*
 * Holds a team's id and name and carries them between Android components as a Parcelable; CREATOR
 * rebuilds a team by reading the two strings back in the order writeToParcel wrote them.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team of the fleet: {"team_id": "3", "team_name": "North"}.
 */
public class Team implements Parcelable {

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };
    private String team_id, team_name;

    /**
     * Reads team_id before team_name; this order must match writeToParcel, or the two values come
     * back swapped.
     */
    protected Team(Parcel in) {
        team_id = in.readString();
        team_name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(team_id);
        dest.writeString(team_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTeam_id() {
        return team_id;
    }
}
