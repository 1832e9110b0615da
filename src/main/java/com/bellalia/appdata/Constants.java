package com.bellalia.appdata;

import android.content.Context;

import com.bellalia.R;

/**
 * The app's fixed sets of values. Every lookup by number answers every number: an unknown one gets
 * the set's fallback, because callers switch on the result.
 */
public class Constants {

    /**
     * A task's status: value is the server's number; passiveResourceId tells what happened
     * ("Started"), getActive the action that leads to it ("Start").
     */
    public enum TaskStatus {
        NONE(-1, R.string.task_status_none_text, R.string.empty),
        ASSIGNED(0, R.string.status_assigned, R.string.empty),
        STARTED(1, R.string.status_started, R.string.task_action_start),
        SUCCESSFUL(2, R.string.status_successful, R.string.task_action_complete),
        FAILED(3, R.string.status_failed, R.string.task_action_fail),
        ARRIVED(4, R.string.status_arrived, R.string.task_action_arrive),
        ACCEPTED(7, R.string.task_status_accepted_text, R.string.accept_text),
        DECLINED(8, R.string.status_declined, R.string.decline_text),
        CANCELED(9, R.string.status_cancelled, R.string.cancel_text),
        IGNORED(10, R.string.task_status_ignored_text, R.string.empty),
        ACKNOWLEDGED(11, R.string.task_status_acknowledged_text, R.string.acknowledge_text);

        public final int value;
        public final int passiveResourceId;
        private final int activeResourceId;

        TaskStatus(int value, int passiveResourceId, int activeResourceId) {
            this.value = value;
            this.passiveResourceId = passiveResourceId;
            this.activeResourceId = activeResourceId;
        }

        public String getActive(Context context) {
            return context.getString(activeResourceId);
        }

        /**
         * @return the status of this value; NONE for an unknown one
         */
        public static TaskStatus getTaskStatusByValue(int value) {
            for (TaskStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NONE;
        }
    }

    public enum TaskType {
        NONE(-1),
        PICK_UP(0),
        DELIVERY(1),
        APPOINTMENT(2),
        MOBILE_WORKFORCE(3);

        public final int value;

        TaskType(int value) {
            this.value = value;
        }

        /**
         * @return the type of this value; NONE for an unknown one
         */
        public static TaskType getTaskByValue(int value) {
            for (TaskType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * The state of an item that is sent to or loaded from the server. Only uploading, updating
     * and deleting keep an item busy.
     */
    public enum ActionEvent {
        NONE(""),
        LOADING("Loading..."),
        UPLOADING("Uploading..."),
        UPDATING("Updating..."),
        DELETING("Deleting..."),
        SUCCESSFUL(""),
        SUCCESSFULLY_UPLOADED("Uploaded"),
        SUCCESSFULLY_DELETED("Deleted"),
        FAILED("Failed"),
        FAILED_TO_LOAD("Failed to load"),
        FAILED_TO_DELETE("Failed to delete");

        private final String message;

        ActionEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isProcessing() {
            return this == UPLOADING || this == UPDATING || this == DELETING;
        }

        public boolean isIdle() {
            return !isProcessing();
        }
    }

    /**
     * A slot of the schedule: status is the server's number, background and centreImageBackground
     * the drawables of its cell.
     */
    public enum AvailableStatus {
        UNAVAILABLE(0, R.drawable.unavailable_background, R.drawable.transparent_background),
        AVAILABLE(1, R.drawable.available_background, R.drawable.transparent_background),
        BUSY(2, R.drawable.busy_background, R.drawable.transparent_background),
        UNAVAILABLE_SELECTED(3, R.drawable.unavailable_background, R.drawable.custom_field_check_icon),
        AVAILABLE_SELECTED(4, R.drawable.available_background, R.drawable.custom_field_check_icon);

        public final int status;
        public final int background;
        public final int centreImageBackground;

        AvailableStatus(int status, int background, int centreImageBackground) {
            this.status = status;
            this.background = background;
            this.centreImageBackground = centreImageBackground;
        }

        /**
         * @return the status of this code; BUSY (not editable) for an unknown one
         */
        public static AvailableStatus getStatusByCode(int status) {
            for (AvailableStatus availableStatus : values()) {
                if (availableStatus.status == status) {
                    return availableStatus;
                }
            }
            return BUSY;
        }
    }

    public enum TaskSortingFilter {
        DEFAULT(0),
        DISTANCE(1),
        TIME(2);

        public final int code;

        TaskSortingFilter(int code) {
            this.code = code;
        }

        /**
         * @return the sorting of this code; DEFAULT for an unknown one
         */
        public static TaskSortingFilter getTaskFilterByCode(int code) {
            for (TaskSortingFilter filter : values()) {
                if (filter.code == code) {
                    return filter;
                }
            }
            return DEFAULT;
        }
    }

    public enum TaskScreen {
        TASK_DETAILS, ADD_NOTES, ADD_BARCODE, ADD_SIGNATURE, TASK_DESCRIPTION, SHOW_INVOICE
    }

    public enum HomeActivityFragment {
        TASKS_FRAGMENT, CALENDAR_FRAGMENT, NOTIFICATIONS_FRAGMENT
    }

    public enum FilterActivityFragment {
        STATUS_FRAGMENT, SORTING_FRAGMENT, TEMPLATE_FRAGMENT
    }

    public enum CreateTaskActivityFragments {
        PICKUP_FRAGMENT, DELIVERY_FRAGMENT
    }

    public enum AppStatus {
        IN_FOREGROUND, IN_BACKGROUND
    }

    public enum FileType {
        LOG_FILE
    }

    /**
     * How location updates run: in the background while on duty, or only with the app in front.
     */
    public enum LocationMode {
        BACKGROUND_MODE(0),
        FOREGROUND_MODE(1);

        public final int code;

        LocationMode(int code) {
            this.code = code;
        }

        /**
         * @return the mode of this code; BACKGROUND_MODE for an unknown one
         */
        public static LocationMode getLocationMode(int code) {
            for (LocationMode mode : values()) {
                if (mode.code == code) {
                    return mode;
                }
            }
            return BACKGROUND_MODE;
        }
    }

    /**
     * The look of the app's bars and splash. Only the everyday theme exists.
     */
    public enum FestivalTheme {
        DEFAULT(R.mipmap.ic_launcher, R.color.overlay, R.color.primary, R.color.primary_dark);

        public final int splash_logo;
        public final int overlay;
        public final int action_bar_color;
        public final int action_bar_dull_color;

        FestivalTheme(int splash_logo, int overlay, int action_bar_color, int action_bar_dull_color) {
            this.splash_logo = splash_logo;
            this.overlay = overlay;
            this.action_bar_color = action_bar_color;
            this.action_bar_dull_color = action_bar_dull_color;
        }

        public static FestivalTheme getTheme() {
            return DEFAULT;
        }
    }

    /**
     * The tutorial pages, in the order shown.
     */
    public enum OnBoarding {
        TASKS(R.mipmap.marker_intransit, R.string.on_boarding_tasks_title, R.string.on_boarding_tasks_text),
        STATUS(R.mipmap.marker_completed, R.string.on_boarding_status_title, R.string.on_boarding_status_text),
        DUTY(R.mipmap.ic_launcher, R.string.on_boarding_duty_title, R.string.on_boarding_duty_text);

        public final int imageResourceId;
        public final int titleResourceId;
        public final int descriptionResourceId;

        OnBoarding(int imageResourceId, int titleResourceId, int descriptionResourceId) {
            this.imageResourceId = imageResourceId;
            this.titleResourceId = titleResourceId;
            this.descriptionResourceId = descriptionResourceId;
        }
    }

    /**
     * Notification vibration; the first one is a long buzz.
     */
    public enum VibrationLevel {
        LONG_BUZZ(R.string.vibration_long_buzz_text),
        DEFAULT(R.string.default_text);

        private final int messageResourceId;

        VibrationLevel(int messageResourceId) {
            this.messageResourceId = messageResourceId;
        }

        public String getMessage(Context context) {
            return context.getString(messageResourceId);
        }
    }

    public enum AppLanguage {
        ENGLISH("English", "en"),
        SPANISH("Español", "es"),
        FRENCH("Français", "fr"),
        GERMAN("Deutsch", "de");

        public final String name;
        public final String code;

        AppLanguage(String name, String code) {
            this.name = name;
            this.code = code;
        }

        /**
         * @return the language of this code; ENGLISH for an unknown one
         */
        public static AppLanguage getLanguageByCode(String code) {
            for (AppLanguage language : values()) {
                if (language.code.equals(code)) {
                    return language;
                }
            }
            return ENGLISH;
        }
    }

    public enum NavigationApps {
        GOOGLE_MAPS("Google Maps", 0),
        WAZE("Waze", 1);

        public final String name;
        public final int code;

        NavigationApps(String name, int code) {
            this.name = name;
            this.code = code;
        }

        /**
         * @return the app of this code; GOOGLE_MAPS for an unknown one
         */
        public static NavigationApps getNavigationApp(int code) {
            for (NavigationApps app : values()) {
                if (app.code == code) {
                    return app;
                }
            }
            return GOOGLE_MAPS;
        }
    }

    /**
     * The fleet's vehicle: code is the server's transport_type.
     */
    public enum TransportType {
        SELECT(0, R.string.select_text),
        CAR(1, R.string.transport_car_text),
        MOTORCYCLE(2, R.string.transport_motorcycle_text),
        BICYCLE(3, R.string.transport_bicycle_text),
        SCOOTER(4, R.string.transport_scooter_text),
        FOOT(5, R.string.transport_foot_text),
        TRUCK(6, R.string.transport_truck_text);

        public final int code;
        public final int smallIconResourceId = R.drawable.directions;
        public final int textResourceId;

        TransportType(int code, int textResourceId) {
            this.code = code;
            this.textResourceId = textResourceId;
        }

        /**
         * @return the type of this code; SELECT for an unknown one
         */
        public static TransportType getTransportTypeByCode(int code) {
            for (TransportType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return SELECT;
        }
    }
}
