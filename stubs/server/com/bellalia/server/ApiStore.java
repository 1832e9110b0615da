// Stand-in for the app's API server (tests and manual runs only): see the class comment below.
package com.bellalia.server;

import com.bellalia.appdata.Codes.StatusCode;
import com.bellalia.appdata.Constants.AvailableStatus;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.appdata.Constants.TaskType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for the API server's data and endpoints (used by {@link ApiServer}; tests only). An
 * in-memory store loaded from seed.json, where every occurrence of the seed's "seed_date" is
 * rewritten to today: the agent account (password, fleet info as model.FleetInfo reads it), the
 * business accounts, the tasks (model.Task's JSON), templates, the schedule rule, the update
 * popup. Each endpoint checks the access token and its parameters, changes the store and answers
 * in the app's envelope {"status", "message", "data"} with the app's Codes.StatusCode numbers
 * (task status, type and schedule codes are Constants' values).
 * It sends no pushes, e-mails or calls, and keeps nothing after it stops.
 */
public class ApiStore {

    private static final int PARAMETER_MISSING = StatusCode.PARAMETER_MISSING.getStatusCode(),
            INVALID_ACCESS_TOKEN = StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(),
            SUCCESS = StatusCode.SUCCESS.getStatusCode(),
            SHOW_ERROR_MESSAGE = StatusCode.SHOW_ERROR_MESSAGE.getStatusCode(),
            PICK_UP_INCOMPLETE = StatusCode.PICK_UP_INCOMPLETE.getStatusCode();
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final JsonArray defaultOptionalFields;
    private final JsonObject account;
    private final JsonObject fleet;
    private final JsonArray admins;
    private final JsonObject popup;
    private final JsonArray templates;
    private final List<JsonObject> tasks = new ArrayList<>();
    private final JsonObject scheduleRule;
    private final Map<String, JsonObject> savedDays = new TreeMap<>();
    private final Set<String> fleetTokens = new HashSet<>();
    private final List<JsonObject> locations = new ArrayList<>();
    private final Map<String, ApiServer.Upload> files = new LinkedHashMap<>();
    private final List<String> maskedCalls = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private String baseUrl = "http://localhost/";
    private int nextId = 1000;

    public ApiStore() {
        JsonObject seed;
        try (InputStream in = openSeed()) {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not readable", e);
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        seed = rewrite(seed, seed.get("seed_date").getAsString(), today).getAsJsonObject();
        defaultOptionalFields = seed.getAsJsonArray("default_optional_fields");
        account = seed.getAsJsonObject("account");
        fleet = account.getAsJsonObject("fleet_info");
        fleetTokens.add(str(fleet, "access_token"));
        admins = seed.getAsJsonArray("admins");
        popup = seed.getAsJsonObject("popup");
        templates = seed.getAsJsonArray("templates");
        scheduleRule = seed.getAsJsonObject("schedule");
        for (JsonElement task : seed.getAsJsonArray("tasks")) {
            tasks.add(task.getAsJsonObject());
            nextId = Math.max(nextId, toInt(str(task.getAsJsonObject(), "job_id")) + 1);
        }
    }

    /**
     * seed.json next to this class on the class path, else stubs/server/... under the working
     * directory (a run by hand).
     */
    private static InputStream openSeed() throws IOException {
        InputStream in = ApiStore.class.getResourceAsStream("seed.json");
        return in != null ? in : new FileInputStream("stubs/server/com/bellalia/server/seed.json");
    }

    private static JsonElement rewrite(JsonElement element, String from, String to) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), rewrite(e.getValue(), from, to));
            }
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                copy.add(rewrite(e, from, to));
            }
            return copy;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(element.getAsString().replace(from, to));
        }
        return element;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /*
     * Read access for tests (copies).
     */

    /** The agent account: {"email", "password", "fleet_info"}. */
    public synchronized JsonObject getAccount() {
        return account.deepCopy();
    }

    public synchronized JsonObject getTask(String jobId) {
        JsonObject task = findTask(jobId);
        return task == null ? null : task.deepCopy();
    }

    public synchronized List<JsonObject> getTasks() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject task : tasks) copy.add(task.deepCopy());
        return copy;
    }

    public synchronized List<JsonObject> getLocations() {
        return new ArrayList<>(locations);
    }

    public synchronized List<String> getMaskedCalls() {
        return new ArrayList<>(maskedCalls);
    }

    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** Sets the update popup that the next sign-ins send ({} for none). */
    public synchronized void setPopup(JsonObject newPopup) {
        for (String key : new ArrayList<>(popup.keySet())) popup.remove(key);
        for (Map.Entry<String, JsonElement> e : newPopup.entrySet()) popup.add(e.getKey(), e.getValue());
    }

    /** Sets a number of the agent's fleet info (e.g. app_caching) that the next sign-ins send. */
    public synchronized void setFleetInfo(String key, int value) {
        fleet.addProperty(key, value);
    }

    public synchronized boolean isValidToken(String token) {
        return fleetTokens.contains(token);
    }

    synchronized byte[] getFile(String name) {
        ApiServer.Upload upload = files.get(name);
        return upload == null ? null : upload.bytes;
    }

    synchronized String getFileType(String name) {
        ApiServer.Upload upload = files.get(name);
        return upload == null || upload.type == null ? "application/octet-stream" : upload.type;
    }

    /**
     * Runs the endpoint of that name; null for an unknown name.
     */
    public synchronized JsonObject call(String method, Map<String, String> p, Map<String, ApiServer.Upload> f) {
        try {
            switch (method) {
                case "fleetLogin": return fleetLogin(p);
                case "fleetForgotPassword": return fleetForgotPassword(p);
                case "fleetLogout": return fleetLogout(p);
                case "changePassword": return changePassword(p);
                case "editProfile": return editProfile(p);
                case "uploadProfilePic": return uploadProfilePic(p, f);
                case "changeFleetStatus": return changeFleetStatus(p);
                case "updateFleetLocation": return updateFleetLocation(p);
                case "getPathForDate": return getPathForDate(p);
                case "getAvailability": return getAvailability(p);
                case "updateAvailability": return updateAvailability(p);
                case "userLogin": return userLogin(p);
                case "registerAdmin": return registerAdmin(p);
                case "viewTaskForDate": return viewTaskForDate(p);
                case "viewTasksForMonth": return viewTasksForMonth(p);
                case "viewTaskViaId": return viewTaskViaId(p);
                case "getTemplates": return getTemplates(p);
                case "createTask": return createTask(p);
                case "getImageUrl": return getImageUrl(f);
                case "changeJobStatus": return changeJobStatus(p);
                case "getExtras": return getExtras(p);
                case "makeMaskCall": return makeMaskCall(p);
                case "addTaskDetails": return addTaskDetails(p, f);
                case "updateTaskDetail": return updateTaskDetail(p, f);
                case "deleteTaskDetail": return deleteTaskDetail(p);
                case "updateCustomFields": return updateCustomFields(p, f);
                case "updateTableFields": return updateTableFields(p);
                default: return null;
            }
        } catch (ApiException e) {
            return envelope(e.status, e.getMessage(), new JsonObject());
        }
    }

    /*
     * Agent session and profile
     */

    /**
     * email + password (or the access_token of a session, to refresh it) gives
     * {"fleet_info": [fleet info with a new access_token and the ride in progress], "popup"}.
     */
    private JsonObject fleetLogin(Map<String, String> p) {
        if (isEmpty(p.get("email")) && !isEmpty(p.get("access_token"))) {
            auth(p);
            return ok("Logged in successfully", loginData());
        }
        require(p, "email", "password");
        if (!p.get("email").trim().equalsIgnoreCase(str(account, "email"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "No account is registered with this email");
        }
        if (!p.get("password").equals(str(account, "password"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "The password is incorrect");
        }
        String token = UUID.randomUUID().toString();
        fleetTokens.add(token);
        fleet.addProperty("access_token", token);
        return ok("Logged in successfully", loginData());
    }

    private JsonObject loginData() {
        JsonObject fleetInfo = fleet.deepCopy();
        for (JsonObject task : tasks) {
            if (toInt(str(task, "vertical")) == 1 && isInProgress(task)) {
                fleetInfo.add("taxi_task", task.deepCopy());
                break;
            }
        }
        JsonArray fleetInfos = new JsonArray();
        fleetInfos.add(fleetInfo);
        JsonObject data = new JsonObject();
        data.add("fleet_info", fleetInfos);
        data.add("popup", popup.deepCopy());
        return data;
    }

    private JsonObject fleetForgotPassword(Map<String, String> p) {
        require(p, "email");
        if (!p.get("email").trim().equalsIgnoreCase(str(account, "email"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "No account is registered with this email");
        }
        passwordResets.add(p.get("email").trim());
        return ok("The instructions to reset your password have been sent to " + p.get("email").trim(), new JsonObject());
    }

    private JsonObject fleetLogout(Map<String, String> p) {
        fleetTokens.remove(auth(p));
        return ok("Logged out successfully", new JsonObject());
    }

    private JsonObject changePassword(Map<String, String> p) {
        String token = auth(p);
        require(p, "old_password", "new_password");
        if (!p.get("old_password").equals(str(account, "password"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "The current password is incorrect");
        }
        account.addProperty("password", p.get("new_password"));
        fleetTokens.remove(token);
        String newToken = UUID.randomUUID().toString();
        fleetTokens.add(newToken);
        fleet.addProperty("access_token", newToken);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", newToken);
        return ok("Your password has been changed", data);
    }

    /**
     * Any of username (the name), first_name, last_name, phone and the vehicle's transport_type,
     * transport_desc, color, license.
     */
    private JsonObject editProfile(Map<String, String> p) {
        auth(p);
        if (p.containsKey("username")) fleet.addProperty("name", p.get("username"));
        for (String key : new String[]{"first_name", "last_name", "phone", "transport_type", "transport_desc", "color", "license"}) {
            if (p.containsKey(key)) fleet.addProperty(key, p.get(key));
        }
        return ok("Profile updated", fleet.deepCopy());
    }

    private JsonObject uploadProfilePic(Map<String, String> p, Map<String, ApiServer.Upload> f) {
        auth(p);
        String url = keepFile(f, "fleet_image");
        fleet.addProperty("fleet_image", url);
        JsonObject data = new JsonObject();
        data.addProperty("fleet_image", url);
        return ok("Profile picture updated", data);
    }

    private JsonObject changeFleetStatus(Map<String, String> p) {
        auth(p);
        require(p, "is_available");
        boolean available = toInt(p.get("is_available")) == 1;
        fleet.addProperty("is_available", available ? "1" : "0");
        return ok(available ? "You are on duty" : "You are off duty", new JsonObject());
    }

    /**
     * location: a JSON array of model.AppLocation. The fixes are kept; a taxi ride under way adds
     * the distance covered since its start.
     */
    private JsonObject updateFleetLocation(Map<String, String> p) {
        auth(p);
        require(p, "location");
        JsonArray fixes;
        try {
            fixes = new JsonParser().parse(p.get("location")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "location is not a JSON array");
        }
        for (JsonObject task : tasks) {
            TaskStatus status = taskStatus(task);
            if (toInt(str(task, "vertical")) != 1 || !(status == TaskStatus.STARTED || status == TaskStatus.ARRIVED)) continue;
            long startedAt = toLong(str(task, "started_at"));
            JsonObject last = locations.isEmpty() ? null : locations.get(locations.size() - 1);
            double distance = task.has("distance") ? task.get("distance").getAsDouble() : 0;
            for (JsonElement fix : fixes) {
                JsonObject point = fix.getAsJsonObject();
                if (point.get("timestamp").getAsLong() < startedAt) continue;
                if (last != null && last.get("timestamp").getAsLong() >= startedAt) {
                    distance += meters(last, point);
                }
                last = point;
            }
            task.addProperty("distance", distance);
        }
        for (JsonElement fix : fixes) locations.add(fix.getAsJsonObject());
        return ok(fixes.size() + " locations saved", new JsonObject());
    }

    /**
     * The day's path from the uploaded fixes (server's time zone): distance (m under 1 km, else
     * km), hours from the first to the last fix, and the day's completed tasks.
     */
    private JsonObject getPathForDate(Map<String, String> p) {
        auth(p);
        require(p, "date");
        String date = p.get("date");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JsonArray path = new JsonArray();
        double meters = 0;
        long first = 0, last = 0;
        JsonObject previous = null;
        for (JsonObject fix : locations) {
            long time = fix.get("timestamp").getAsLong();
            if (!day.format(new Date(time)).equals(date)) continue;
            if (previous != null) meters += meters(previous, fix);
            if (first == 0) first = time;
            last = time;
            previous = fix;
            JsonObject point = new JsonObject();
            point.addProperty("lat", fix.get("latitude").getAsDouble());
            point.addProperty("lng", fix.get("longitude").getAsDouble());
            path.add(point);
        }
        int completed = 0;
        for (JsonObject task : tasks) {
            if (taskDate(task).equals(date) && isCompleted(task)) completed++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("distance", meters < 1000 ? Math.round(meters) : Math.round(meters / 1000));
        data.addProperty("distance_unit", meters < 1000 ? "m" : "km");
        data.addProperty("time_in_hour", Math.round((last - first) / 360000.0) / 10.0f);
        data.addProperty("completed_tasks", completed);
        data.add("path_history", path);
        return ok("", data);
    }

    /**
     * date (first day) and days give {"is_edit", "days": [Day]}.
     * A day is as saved by updateAvailability, else made from the schedule rule: available in
     * working hours on working days, unavailable otherwise, busy where a task of the day falls.
     */
    private JsonObject getAvailability(Map<String, String> p) {
        auth(p);
        require(p, "date", "days");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(p.get("date") + " 00:00:00"));
        int count = toInt(p.get("days"));
        JsonArray days = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int i = 0; i < count; i++) {
            String date = format.format(calendar.getTime());
            days.add(savedDays.containsKey(date) ? savedDays.get(date).deepCopy() : scheduledDay(date, calendar.get(Calendar.DAY_OF_WEEK)));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        JsonObject data = new JsonObject();
        data.addProperty("is_edit", 1);
        data.add("days", days);
        return ok("", data);
    }

    private JsonObject scheduledDay(String date, int dayOfWeek) {
        int slotMinutes = scheduleRule.get("slot_minutes").getAsInt();
        int start = minutes(scheduleRule.get("work_start").getAsString());
        int end = minutes(scheduleRule.get("work_end").getAsString());
        boolean workingDay = false;
        for (JsonElement d : scheduleRule.getAsJsonArray("work_days")) workingDay |= d.getAsInt() == dayOfWeek;
        Set<Integer> busy = new HashSet<>();
        for (JsonObject task : tasks) {
            if (!taskDate(task).equals(date)) continue;
            String time = mainDateTime(task);
            if (time.length() >= 16) busy.add(minutes(time.substring(11, 16)) / slotMinutes);
        }
        JsonArray slots = new JsonArray();
        for (int i = 0; i < 24 * 60 / slotMinutes; i++) {
            AvailableStatus code = busy.contains(i) ? AvailableStatus.BUSY : workingDay && i * slotMinutes >= start && i * slotMinutes < end ? AvailableStatus.AVAILABLE : AvailableStatus.UNAVAILABLE;
            JsonObject slot = new JsonObject();
            slot.addProperty("available_status", code.status);
            slots.add(slot);
        }
        JsonObject day = new JsonObject();
        day.addProperty("date", date);
        day.add("slots", slots);
        return day;
    }

    /**
     * date and slots (a JSON array of model.availability.Slot) replace that day's schedule.
     */
    private JsonObject updateAvailability(Map<String, String> p) {
        auth(p);
        require(p, "date", "slots");
        JsonArray slots;
        try {
            slots = new JsonParser().parse(p.get("slots")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "slots is not a JSON array");
        }
        JsonObject day = new JsonObject();
        day.addProperty("date", p.get("date"));
        day.add("slots", slots);
        savedDays.put(p.get("date"), day);
        return ok("Schedule saved", day.deepCopy());
    }

    /*
     * Business (dashboard) accounts
     */

    private JsonObject userLogin(Map<String, String> p) {
        require(p, "email", "password");
        JsonObject admin = findAdmin(p.get("email"));
        if (admin == null || !p.get("password").equals(str(admin, "password"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "The email or the password is incorrect");
        }
        JsonObject data = new JsonObject();
        data.add("access_token", admin.get("access_token"));
        return ok("Logged in successfully", data);
    }

    private JsonObject registerAdmin(Map<String, String> p) {
        require(p, "email", "password", "name", "phone");
        if (findAdmin(p.get("email")) != null) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This email is already registered");
        }
        JsonObject admin = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) admin.addProperty(e.getKey(), e.getValue());
        admin.addProperty("email", p.get("email").trim());
        admin.addProperty("access_token", UUID.randomUUID().toString());
        admins.add(admin);
        JsonObject data = new JsonObject();
        data.add("access_token", admin.get("access_token"));
        return ok("Account created", data);
    }

    private JsonObject findAdmin(String email) {
        for (JsonElement admin : admins) {
            if (str(admin.getAsJsonObject(), "email").equalsIgnoreCase(email.trim())) return admin.getAsJsonObject();
        }
        return null;
    }

    /*
     * Tasks
     */

    /**
     * The day's tasks in time order, and "polylines": the encoded route legs between them.
     */
    private JsonObject viewTaskForDate(Map<String, String> p) {
        auth(p);
        require(p, "date");
        List<JsonObject> day = new ArrayList<>();
        for (JsonObject task : tasks) {
            if (taskDate(task).equals(p.get("date"))) day.add(task);
        }
        // A day without tasks is answered as an error: the app shows its "no tasks" message then.
        if (day.isEmpty()) throw new ApiException(SHOW_ERROR_MESSAGE, "No tasks for " + p.get("date"));
        day.sort((a, b) -> mainDateTime(a).compareTo(mainDateTime(b)));
        JsonArray list = new JsonArray();
        JsonArray polylines = new JsonArray();
        for (int i = 0; i < day.size(); i++) {
            list.add(day.get(i).deepCopy());
            if (i > 0) polylines.add(encodePolyline(day.get(i - 1), day.get(i)));
        }
        JsonObject reply = ok("", list);
        reply.add("polylines", polylines);
        return reply;
    }

    /**
     * month (1-12) and year give each day's counts, one entry a day of the month in date order
     * (the app fills its grid by position): [{"date", "total_tasks", "incomplete_tasks"}].
     */
    private JsonObject viewTasksForMonth(Map<String, String> p) {
        auth(p);
        require(p, "month", "year");
        String prefix = String.format(Locale.US, "%04d-%02d-", toInt(p.get("year")), toInt(p.get("month")));
        Map<String, int[]> counts = new TreeMap<>();
        int daysInMonth = new GregorianCalendar(toInt(p.get("year")), toInt(p.get("month")) - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= daysInMonth; d++) counts.put(prefix + String.format(Locale.US, "%02d", d), new int[2]);
        for (JsonObject task : tasks) {
            String date = taskDate(task);
            if (!date.startsWith(prefix)) continue;
            int[] count = counts.computeIfAbsent(date, d -> new int[2]);
            count[0]++;
            if (!isCompleted(task)) count[1]++;
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("date", e.getKey());
            day.addProperty("total_tasks", String.valueOf(e.getValue()[0]));
            day.addProperty("incomplete_tasks", String.valueOf(e.getValue()[1]));
            data.add(day);
        }
        return ok("", data);
    }

    /**
     * [the task], or [] when there is none of that id.
     */
    private JsonObject viewTaskViaId(Map<String, String> p) {
        auth(p);
        require(p, "job_id");
        JsonArray data = new JsonArray();
        JsonObject task = findTask(p.get("job_id"));
        if (task != null) data.add(task.deepCopy());
        return ok("", data);
    }

    /**
     * The names of the templates made for layout_type.
     */
    private JsonObject getTemplates(Map<String, String> p) {
        auth(p);
        require(p, "layout_type");
        JsonArray names = new JsonArray();
        for (JsonElement t : templates) {
            for (JsonElement type : t.getAsJsonObject().getAsJsonArray("layout_types")) {
                if (type.getAsInt() == toInt(p.get("layout_type"))) names.add(t.getAsJsonObject().get("template_name"));
            }
        }
        return ok("", names);
    }

    /**
     * Creates a pickup (pickup_* keys) and/or a delivery (plain keys), linked when both; with
     * neither, one task of layout_type (1 appointment, 2 field workforce) from pickup_datetime to
     * delivery_datetime. data {"job_id"}: the pickup's if any, else the new task's.
     */
    private JsonObject createTask(Map<String, String> p) {
        auth(p);
        require(p, "has_pickup", "has_delivery", "layout_type");
        boolean hasPickup = toInt(p.get("has_pickup")) == 1, hasDelivery = toInt(p.get("has_delivery")) == 1;
        JsonObject pickup = null, delivery = null, single = null;
        if (hasPickup) {
            require(p, "pickup_datetime");
            pickup = newTask(TaskType.PICK_UP.value, p.get("pickup_name"), p.get("pickup_phone"),
                    p.get("pickup_address"), p.get("pickup_latitude"), p.get("pickup_longitude"),
                    p.get("pickup_template"), p.get("p_ref_images"), p);
            pickup.addProperty("job_pickup_datetime", p.get("pickup_datetime"));
        }
        if (hasDelivery) {
            require(p, "delivery_datetime");
            delivery = newTask(TaskType.DELIVERY.value, p.get("name"), p.get("phone"), p.get("address"),
                    p.get("latitude"), p.get("longitude"), p.get("delivery_template"), p.get("ref_images"), p);
            delivery.addProperty("job_delivery_datetime", p.get("delivery_datetime"));
        }
        if (pickup != null && delivery != null) {
            pickup.addProperty("delivery_job_id", str(delivery, "job_id"));
            delivery.addProperty("pickup_job_id", str(pickup, "job_id"));
        }
        if (!hasPickup && !hasDelivery) {
            require(p, "pickup_datetime", "delivery_datetime");
            int type = toInt(p.get("layout_type")) == 1 ? TaskType.APPOINTMENT.value : TaskType.MOBILE_WORKFORCE.value;
            single = newTask(type, p.get("name"), p.get("phone"), p.get("address"), p.get("latitude"),
                    p.get("longitude"), p.get("delivery_template"), p.get("ref_images"), p);
            single.addProperty("job_pickup_datetime", p.get("pickup_datetime"));
            single.addProperty("job_delivery_datetime", p.get("delivery_datetime"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("job_id", str(pickup != null ? pickup : delivery != null ? delivery : single, "job_id"));
        return ok("Task created", data);
    }

    private JsonObject newTask(int type, String name, String phone, String address, String lat, String lng,
                               String template, String refImages, Map<String, String> p) {
        JsonObject task = new JsonObject();
        task.addProperty("job_id", String.valueOf(nextId++));
        task.addProperty("job_status", String.valueOf(TaskStatus.ASSIGNED.value));
        task.addProperty("job_type", String.valueOf(type));
        task.addProperty("vertical", "0");
        task.addProperty("customer_username", nz(name));
        task.addProperty("customer_phone", nz(phone));
        task.addProperty("job_address", nz(address));
        task.addProperty("job_description", nz(p.get("description")));
        task.addProperty("job_latitude", nz(lat));
        task.addProperty("job_longitude", nz(lng));
        task.addProperty("accept_button", 1);
        JsonObject fields = new JsonObject();
        JsonArray customFields = new JsonArray();
        for (JsonElement t : templates) {
            if (str(t.getAsJsonObject(), "template_name").equals(nz(template))) {
                customFields = t.getAsJsonObject().getAsJsonArray("custom_field").deepCopy();
            }
        }
        fields.add("custom_field", customFields);
        JsonArray images = new JsonArray();
        if (!isEmpty(refImages)) {
            try {
                images = new JsonParser().parse(refImages).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "Reference images are not a JSON array");
            }
        }
        fields.add("ref_images", images);
        fields.add("extras", new JsonObject());
        task.add("fields", fields);
        task.add("task_history", new JsonArray());
        task.add("app_optional_fields", defaultOptionalFields.deepCopy());
        addHistory(task, "task_created", "Created at");
        tasks.add(task);
        return task;
    }

    private JsonObject getImageUrl(Map<String, ApiServer.Upload> f) {
        JsonObject data = new JsonObject();
        data.addProperty("image_url", keepFile(f, "ref_image"));
        return ok("Image uploaded", data);
    }

    /**
     * job_status (a Constants.TaskStatus value), reason (negative changes) and custom_fields
     * ([{"custom_field_label", "data"}], on success). A delivery whose pickup is not completed
     * cannot start or end: PICK_UP_INCOMPLETE with data {"job_id": the pickup}.
     */
    private JsonObject changeJobStatus(Map<String, String> p) {
        auth(p);
        require(p, "job_id", "job_status");
        JsonObject task = taskOf(p);
        int value = toInt(p.get("job_status"));
        TaskStatus status = TaskStatus.getTaskStatusByValue(value);
        if (status == TaskStatus.NONE) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "Unknown job_status " + p.get("job_status"));
        }
        if (isCompleted(task)) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This task is already completed");
        }
        String pickupId = str(task, "pickup_job_id");
        JsonObject pickup = pickupId.isEmpty() ? null : findTask(pickupId);
        if (pickup != null && !isCompleted(pickup) && (status == TaskStatus.STARTED || status == TaskStatus.ARRIVED || status == TaskStatus.SUCCESSFUL)) {
            JsonObject data = new JsonObject();
            data.addProperty("job_id", pickupId);
            return envelope(PICK_UP_INCOMPLETE, "Please complete the pickup task #" + pickupId + " first", data);
        }
        if (!isEmpty(p.get("custom_fields"))) {
            for (JsonElement e : new JsonParser().parse(p.get("custom_fields")).getAsJsonArray()) {
                JsonObject update = e.getAsJsonObject();
                customField(task, str(update, "custom_field_label")).addProperty("fleet_data", str(update, "data"));
            }
        }
        task.addProperty("job_status", String.valueOf(value));
        if (status == TaskStatus.STARTED) task.addProperty("started_at", String.valueOf(System.currentTimeMillis()));
        if (status == TaskStatus.ARRIVED) task.addProperty("arrived_at", String.valueOf(System.currentTimeMillis()));
        if (!isEmpty(p.get("reason"))) task.addProperty("reason", p.get("reason"));
        if (status == TaskStatus.SUCCESSFUL && (toInt(str(task, "vertical")) == 1 || fleet.get("invoicing_module").getAsInt() == 1)) {
            task.getAsJsonObject("fields").getAsJsonObject("extras").addProperty("invoice", "1");
        }
        addHistory(task, "state_changed", title(status.name()) + " at" + (isEmpty(p.get("reason")) ? "" : " (" + p.get("reason") + ")"));
        // A completed task's extras carry its invoice, as the task screen's invoice card reads them.
        JsonElement invoiceHtml = getExtras(p).getAsJsonObject("data").get("invoice_html");
        if (!invoiceHtml.isJsonNull()) task.getAsJsonObject("fields").getAsJsonObject("extras").add("invoice_html", invoiceHtml);
        return ok("Status changed", new JsonObject());
    }

    /**
     * {"invoice", "invoice_html"}: for a task that has an invoice, the html is made from the task
     * (for a taxi ride: its distance, time and the fare from its rate fields); else no html.
     */
    private JsonObject getExtras(Map<String, String> p) {
        auth(p);
        require(p, "job_id");
        JsonObject task = taskOf(p);
        JsonObject extras = task.getAsJsonObject("fields").getAsJsonObject("extras").deepCopy();
        if (taskStatus(task) != TaskStatus.SUCCESSFUL || toInt(str(extras, "invoice")) != 1) {
            extras.add("invoice_html", JsonNull.INSTANCE);
            return ok("", extras);
        }
        StringBuilder html = new StringBuilder("<html><body><h2>Invoice #").append(str(task, "job_id"))
                .append("</h2><p>").append(str(task, "customer_username")).append("<br>")
                .append(str(task, "job_address")).append("</p>");
        if (toInt(str(task, "vertical")) == 1) {
            double unit = rate(task, "distanceConversionFactor");
            double distance = (task.has("distance") ? task.get("distance").getAsDouble() : 0) * (unit == 0 ? 0.001 : unit);
            long start = toLong(str(task, "started_at")), end = toLong(str(task, "arrived_at"));
            double minutes = start > 0 && end >= start ? (end - start) / 60000 : 0;
            double fare = Math.max(rate(task, "minimumFare"),
                    rate(task, "baseFare") + rate(task, "farePerDistance") * distance + rate(task, "farePerMinute") * minutes);
            String currency = fieldValue(task, "currencySymbol");
            html.append(String.format(Locale.US, "<p>Distance: %.1f %s<br>Time: %.0f min</p><h3>Total: %s%.2f</h3>",
                    distance, fieldValue(task, "distanceUnit"), minutes, currency, fare));
        } else {
            html.append("<p>").append(str(task, "job_description")).append("</p><p>Completed</p>");
        }
        extras.addProperty("invoice_html", html.append("</body></html>").toString());
        return ok("", extras);
    }

    private JsonObject makeMaskCall(Map<String, String> p) {
        auth(p);
        require(p, "job_id");
        JsonObject task = taskOf(p);
        if (toInt(String.valueOf(task.get("has_masking"))) != 1) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "Masked calls are not enabled for this task");
        }
        maskedCalls.add(str(task, "job_id") + ":" + str(task, "customer_phone"));
        return ok("You will get a call that connects you to the customer", new JsonObject());
    }

    /**
     * type text_added, barcode_added (text), image_added, signature_image_added (file "image"):
     * a history entry; data {"inserted_id"}.
     */
    private JsonObject addTaskDetails(Map<String, String> p, Map<String, ApiServer.Upload> f) {
        auth(p);
        require(p, "job_id", "type");
        JsonObject task = taskOf(p);
        String type = p.get("type");
        String description;
        switch (type) {
            case "text_added":
            case "barcode_added":
                require(p, "text");
                description = p.get("text");
                break;
            case "image_added":
            case "signature_image_added":
                description = keepFile(f, "image");
                break;
            default:
                throw new ApiException(SHOW_ERROR_MESSAGE, "Unknown type " + type);
        }
        JsonObject data = new JsonObject();
        data.addProperty("inserted_id", str(addHistory(task, type, description), "id"));
        return ok("Added", data);
    }

    /**
     * type text_updated, barcode_updated (text), signature_image_updated (file "image") and the
     * entry's id: the entry's description changes; data {"inserted_id"}.
     */
    private JsonObject updateTaskDetail(Map<String, String> p, Map<String, ApiServer.Upload> f) {
        auth(p);
        require(p, "job_id", "type", "id");
        JsonObject entry = historyEntry(taskOf(p), p.get("id"));
        switch (p.get("type")) {
            case "text_updated":
            case "barcode_updated":
                require(p, "text");
                entry.addProperty("description", p.get("text"));
                break;
            case "signature_image_updated":
                entry.addProperty("description", keepFile(f, "image"));
                break;
            default:
                throw new ApiException(SHOW_ERROR_MESSAGE, "Unknown type " + p.get("type"));
        }
        entry.addProperty("creation_datetime", utcNow());
        JsonObject data = new JsonObject();
        data.add("inserted_id", entry.get("id"));
        return ok("Updated", data);
    }

    private JsonObject deleteTaskDetail(Map<String, String> p) {
        auth(p);
        require(p, "job_id", "type", "id");
        JsonObject task = taskOf(p);
        task.getAsJsonArray("task_history").remove(historyEntry(task, p.get("id")));
        return ok("Deleted", new JsonObject());
    }

    /**
     * custom_field_label and data: the field's fleet_data. An Image field takes a file
     * "custom_image" (its url joins the JSON list of urls; data = the url), or data = url with
     * status "delete" (the url leaves the list).
     */
    private JsonObject updateCustomFields(Map<String, String> p, Map<String, ApiServer.Upload> f) {
        auth(p);
        require(p, "job_id", "custom_field_label");
        JsonObject field = customField(taskOf(p), p.get("custom_field_label"));
        if (f.containsKey("custom_image") || "delete".equals(p.get("status"))) {
            JsonArray urls = new JsonArray();
            try {
                if (!isEmpty(str(field, "fleet_data"))) urls = new JsonParser().parse(str(field, "fleet_data")).getAsJsonArray();
            } catch (RuntimeException e) {
                urls.add(str(field, "fleet_data"));
            }
            String url;
            if (f.containsKey("custom_image")) {
                url = keepFile(f, "custom_image");
                urls.add(url);
            } else {
                require(p, "data");
                url = p.get("data");
                urls.remove(new JsonPrimitive(url));
            }
            field.addProperty("fleet_data", urls.size() == 0 ? "" : urls.toString());
            return ok("Updated", new JsonPrimitive(url));
        }
        if (!p.containsKey("data")) throw new ApiException(PARAMETER_MISSING, "Parameter missing: data");
        field.addProperty("fleet_data", p.get("data"));
        return ok("Updated", new JsonPrimitive(p.get("data")));
    }

    /**
     * A Table field (TableData JSON): flag 1 replaces the body with data (a JSON list of rows);
     * row and col set that cell's val to data.
     */
    private JsonObject updateTableFields(Map<String, String> p) {
        auth(p);
        require(p, "job_id", "custom_field_label", "data");
        JsonObject task = taskOf(p);
        JsonObject field = customField(task, p.get("custom_field_label"));
        JsonObject table = new JsonParser().parse(fieldValue(task, p.get("custom_field_label"))).getAsJsonObject();
        if (toInt(p.get("flag")) == 1) {
            table.add("body", new JsonParser().parse(p.get("data")).getAsJsonArray());
        } else {
            require(p, "row", "col");
            JsonArray body = table.getAsJsonArray("body");
            int row = toInt(p.get("row")), col = toInt(p.get("col"));
            if (row < 0 || row >= body.size() || col < 0 || col >= body.get(row).getAsJsonArray().size()) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "No cell at row " + row + ", column " + col);
            }
            body.get(row).getAsJsonArray().get(col).getAsJsonObject().addProperty("val", p.get("data"));
        }
        field.addProperty("fleet_data", table.toString());
        return ok("Updated", table);
    }

    /*
     * Helpers
     */

    private String auth(Map<String, String> p) {
        require(p, "access_token");
        if (!fleetTokens.contains(p.get("access_token"))) {
            throw new ApiException(INVALID_ACCESS_TOKEN, "Your session has expired. Please sign in again");
        }
        return p.get("access_token");
    }

    private static void require(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (isEmpty(p.get(key))) throw new ApiException(PARAMETER_MISSING, "Parameter missing: " + key);
        }
    }

    private JsonObject taskOf(Map<String, String> p) {
        JsonObject task = findTask(p.get("job_id"));
        if (task == null) throw new ApiException(SHOW_ERROR_MESSAGE, "No task #" + p.get("job_id"));
        return task;
    }

    private JsonObject findTask(String jobId) {
        for (JsonObject task : tasks) {
            if (str(task, "job_id").equals(jobId)) return task;
        }
        return null;
    }

    private static JsonObject customField(JsonObject task, String label) {
        for (JsonElement e : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (str(e.getAsJsonObject(), "label").equalsIgnoreCase(label)) return e.getAsJsonObject();
        }
        throw new ApiException(SHOW_ERROR_MESSAGE, "The task has no custom field " + label);
    }

    private static String fieldValue(JsonObject task, String label) {
        for (JsonElement e : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject field = e.getAsJsonObject();
            if (str(field, "label").equalsIgnoreCase(label)) {
                return isEmpty(str(field, "fleet_data")) ? str(field, "data") : str(field, "fleet_data");
            }
        }
        return "";
    }

    private static double rate(JsonObject task, String label) {
        try {
            return Double.parseDouble(fieldValue(task, label).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JsonObject historyEntry(JsonObject task, String id) {
        for (JsonElement e : task.getAsJsonArray("task_history")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        throw new ApiException(SHOW_ERROR_MESSAGE, "No history entry " + id);
    }

    private JsonObject addHistory(JsonObject task, String type, String description) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(nextId++));
        entry.addProperty("type", type);
        entry.addProperty("description", description);
        entry.addProperty("creation_datetime", utcNow());
        task.getAsJsonArray("task_history").add(entry);
        return entry;
    }

    private String keepFile(Map<String, ApiServer.Upload> f, String key) {
        ApiServer.Upload upload = f.get(key);
        if (upload == null || upload.bytes.length == 0) throw new ApiException(PARAMETER_MISSING, "File missing: " + key);
        String name = (nextId++) + "-" + upload.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, upload);
        return baseUrl + "files/" + name;
    }

    private static TaskStatus taskStatus(JsonObject task) {
        return TaskStatus.getTaskStatusByValue(toInt(str(task, "job_status")));
    }

    private boolean isCompleted(JsonObject task) {
        switch (taskStatus(task)) {
            case SUCCESSFUL: case FAILED: case DECLINED: case CANCELED: case IGNORED:
                return true;
            default:
                return false;
        }
    }

    private boolean isInProgress(JsonObject task) {
        switch (taskStatus(task)) {
            case ACKNOWLEDGED: case ACCEPTED: case STARTED: case ARRIVED:
                return true;
            default:
                return false;
        }
    }

    /** As model.Task: a delivery's (or a task without pickup time) delivery time, else its pickup time. */
    private String mainDateTime(JsonObject task) {
        String pickup = str(task, "job_pickup_datetime"), delivery = str(task, "job_delivery_datetime");
        boolean isDelivery = toInt(str(task, "job_type")) == TaskType.DELIVERY.value;
        if (isDelivery || pickup.isEmpty()) return delivery.isEmpty() ? pickup : delivery;
        return pickup;
    }

    private String taskDate(JsonObject task) {
        String time = mainDateTime(task);
        return time.length() >= 10 ? time.substring(0, 10) : "";
    }

    /** The Google encoded-polyline text of the straight leg between two tasks. */
    private static String encodePolyline(JsonObject from, JsonObject to) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (JsonObject task : new JsonObject[]{from, to}) {
            long lat = Math.round(toDouble(str(task, "job_latitude")) * 1e5);
            long lng = Math.round(toDouble(str(task, "job_longitude")) * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    /** Haversine distance in metres between two AppLocation fixes. */
    private static double meters(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble()), lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JsonObject ok(String message, JsonElement data) {
        return envelope(SUCCESS, message, data);
    }

    private static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        reply.add("data", data);
        return reply;
    }

    private static Date parse(String dateTime) {
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(dateTime);
        } catch (ParseException e) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "Not a date: " + dateTime);
        }
    }

    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String title(String name) {
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.US);
    }

    private static int minutes(String hhmm) {
        return toInt(hhmm.substring(0, 2)) * 60 + toInt(hhmm.substring(3, 5));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim().replace("\"", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** An answer other than SUCCESS. */
    static class ApiException extends RuntimeException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
