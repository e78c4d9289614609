// Stand-in for the BloodFriends app's own server (not available here): answers every call of BloodFriendsApi.
package com.obtavan.bloodfriends.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The app's server, in memory, on 127.0.0.1. Every action is one path (POST, form or multipart
 * fields in, JSON out): calls that take a Listener in the app answer {"result": true, ...} or
 * {"result": false, "error": message}; the list calls (requests, donations, donation_details,
 * medical_history, medical_history/delete, list, feed) answer their JSON and fail with a 4xx
 * status and the message as plain text. Calls for a signed-in user name it by "contact_no" and
 * "acc_type". Each OTP is a random 6-digit number printed as the SMS that would carry it.
 * Uploaded files are served back by GET under the path given in their img_url.
 */
public class BloodFriendsServer {

    private static final int DONOR = 1000, HOSPITAL = 2000, BLOOD_BANK = 3000, ACTIVIST = 5000;
    private static final int PAGE_SIZE = 10;
    private static final int WELCOME_BONUS = 25;
    private static final int DONATION_POINTS = 50;
    private static final List<String> HOSPITAL_TYPES = Arrays.asList("Private", "Government", "Trust");
    private static final List<String> PANDEMIC_TYPES = Arrays.asList("MEDICAL_EQUIPMENT", "LIFE_SAVING_MEDICINE", "HOSPITAL_BEDS");
    // Paths whose failures are a 4xx status with a plain-text message instead of "result": false.
    private static final List<String> LISTS = Arrays.asList("requests", "donations", "donation_details",
            "medical_history", "medical_history/delete", "list", "feed");

    private final HttpServer http;
    private final Path files;
    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();
    private int nextId = 1;
    private final List<Account> accounts = new ArrayList<>();
    private final List<BloodRequest> requests = new ArrayList<>();
    private final List<Donation> donations = new ArrayList<>();
    private final List<Owned> medicalRecords = new ArrayList<>();
    private final JsonArray pandemicRequests = new JsonArray();
    private final List<JsonObject> posts = new ArrayList<>();
    private final Map<String, String> lastOtps = new HashMap<>();

    /** An account: its profile as the app reads it, plus what is never sent out. */
    private static class Account {
        JsonObject p = new JsonObject();
        Account activist;
        // fbPassword: the one the app sends with a Facebook login; it then logs in with it again.
        String password, fbPassword, otp, token;
    }

    private static class BloodRequest {
        int id, status, donated;
        Account requester, donor;
        JsonObject details;
        String otp, time;
    }

    private static class Donation {
        int id;
        Account donor;
        BloodRequest request;
        String time;
    }

    /** A JSON row that belongs to one account (a medical record). */
    private static class Owned {
        Account owner;
        JsonObject row;
    }

    private static class Upload {
        String name;
        byte[] data;
    }

    /** A refused call: its message goes back to the app. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The fields (query and body) and files of one call. */
    private static class Form {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, List<Upload>> files = new HashMap<>();

        String get(String key) {
            String value = fields.get(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }

        String need(String key, String label) {
            String value = get(key);
            if (value == null) {
                throw new Failure(400, label + " is required");
            }
            return value;
        }

        int num(String key) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        List<Upload> uploads(String key) {
            List<Upload> list = files.get(key);
            return list == null ? new ArrayList<Upload>() : list;
        }
    }

    public BloodFriendsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        files = Files.createTempDirectory("bloodfriends-server");
    }

    public void start() {
        http.start();
    }

    /** Stops answering and deletes the uploaded files. */
    public void stop() {
        http.stop(0);
        try (Stream<Path> walk = Files.walk(files)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        BloodFriendsServer server = new BloodFriendsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("BloodFriends server stand-in at http://127.0.0.1:" + server.getPort() + "/");
    }

    /**
     * The admin's approval of an institution (hospital, blood bank or activist); also offered as
     * POST admin/approve with "contact_no". False when no institution with that number waits.
     */
    public synchronized boolean approve(String contactNo) {
        Account a = byContact(contactNo);
        if (a == null || type(a) == DONOR || i(a.p, "is_verified") == 1) {
            return false;
        }
        a.p.addProperty("is_verified", 1);
        System.out.println("Admin approved " + s(a.p, "name") + " (" + contactNo + ")");
        return true;
    }

    /**
     * Adds a post to the feed, dated now, and returns its id. Null arguments are left out of the
     * post (statusType "added_photos" marks a photo post).
     */
    public synchronized String addPost(String fromId, String fromName, String statusType, String message,
                                       String fullPicture, String link, String caption) {
        JsonObject post = new JsonObject();
        String id = fromId + "_" + nextId++;
        post.addProperty("id", id);
        JsonObject from = new JsonObject();
        from.addProperty("id", fromId);
        from.addProperty("name", fromName);
        post.add("from", from);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        post.addProperty("created_time", format.format(new Date()));
        post.addProperty("status_type", statusType);
        post.addProperty("message", message);
        post.addProperty("full_picture", fullPicture);
        post.addProperty("link", link);
        post.addProperty("caption", caption);
        posts.add(0, post);
        return id;
    }

    /** The OTP in the last SMS sent to that number, or null. */
    public synchronized String getLastOtp(String number) {
        return lastOtps.get(number);
    }

    /** The pandemic requests received, as a JSON array (fields as sent, plus id, time, images). */
    public synchronized String getPandemicRequests() {
        return gson.toJson(pandemicRequests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            if (path.startsWith("files/")) {
                Path file = files.resolve(path.substring("files/".length())).normalize();
                if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                    throw new Failure(404, "No such file");
                }
                String type = URLConnection.guessContentTypeFromName(file.toString());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
                return;
            }
            JsonElement answer = call(path, readForm(exchange));
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Failure e) {
            if (e.status == 400 && !LISTS.contains(path)) {
                JsonObject answer = new JsonObject();
                answer.addProperty("result", false);
                answer.addProperty("error", e.getMessage());
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement call(String path, Form f) throws IOException {
        switch (path) {
            case "login": {
                int type = f.num("acc_type");
                String id = f.need("contact_no", "Contact number");
                Account a = null;
                for (Account each : accounts) {
                    if (type(each) == type && (id.equals(s(each.p, "contact_no")) || id.equalsIgnoreCase(s(each.p, "email")))) {
                        a = each;
                    }
                }
                if (a == null) {
                    throw new Failure(400, "No " + typeName(type) + " account for " + id);
                }
                if (!a.password.equals(f.get("password")) && (a.fbPassword == null || !a.fbPassword.equals(f.get("password")))) {
                    // An empty message: the login screen shows it as a wrong password.
                    throw new Failure(400, "");
                }
                if (f.get("token") != null) {
                    a.token = f.get("token");
                }
                return withProfile(ok(null), a);
            }
            case "login_facebook": {
                String fbId = f.need("fb_id", "Facebook id");
                for (Account a : accounts) {
                    if (fbId.equals(s(a.p, "fb_id"))) {
                        a.fbPassword = f.get("password");
                        if (f.get("token") != null) {
                            a.token = f.get("token");
                        }
                        return withProfile(ok(null), a);
                    }
                }
                throw new Failure(400, "No account is linked to this Facebook profile");
            }
            case "signup":
                return signup(f);
            case "refresh_profile":
                return withProfile(ok(null), me(f));
            case "verify_account": {
                Account a = me(f);
                if (type(a) != DONOR) {
                    throw new Failure(400, "This account is verified by an admin");
                }
                useOtp(a, f.need("otp", "OTP"));
                a.p.addProperty("is_verified", 1);
                if (i(a.p, "earned_points") == 0) {
                    a.p.addProperty("earned_points", WELCOME_BONUS);
                    a.p.addProperty("points", i(a.p, "points") + WELCOME_BONUS);
                }
                return withProfile(ok("Your account is verified"), a);
            }
            case "resend_otp": {
                Account a = me(f);
                return ok("OTP sent to " + sendOtp(a, smsNumber(a)));
            }
            case "forgot_password": {
                Account a = me(f);
                if (f.get("otp") == null) {
                    return ok("OTP sent to " + sendOtp(a, smsNumber(a)));
                }
                String password = f.need("password", "New password");
                useOtp(a, f.get("otp"));
                a.password = password;
                return ok("Password changed");
            }
            case "change_contact_number": {
                Account a = me(f);
                String number = f.need("new_contact_no", "New contact number");
                free(number, a);
                a.p.addProperty("contact_no", number);
                if (type(a) == DONOR) {
                    a.p.addProperty("is_verified", 0);
                    sendOtp(a, number);
                }
                return withProfile(ok("Contact number changed"), a);
            }
            case "update_profile":
                return updateProfile(f);
            case "upload_image": {
                Account a = me(f);
                List<Upload> image = f.uploads("image");
                if (image.isEmpty()) {
                    throw new Failure(400, "No image was sent");
                }
                a.p.addProperty("img_url", save("profile", i(a.p, "id"), image.get(0)));
                return withProfile(ok("Profile picture changed"), a);
            }
            case "gcm_token": {
                Account a = me(f);
                a.token = f.need("token", "Token");
                return ok("Token saved");
            }
            case "search":
                return search(f);
            case "activists": {
                String country = f.get("country");
                JsonArray list = new JsonArray();
                for (Account a : accounts) {
                    if (type(a) == ACTIVIST && i(a.p, "is_verified") == 1 && (country == null || country.equals(s(a.p, "country")))) {
                        list.add("(" + i(a.p, "id") + ") " + s(a.p, "name"));
                    }
                }
                JsonObject answer = ok(null);
                answer.add("list", list);
                return answer;
            }
            case "send_request":
                return sendRequest(f);
            case "requests": {
                Account a = me(f);
                JsonArray rows = new JsonArray();
                for (int n = requests.size() - 1; n >= 0; n--) {
                    BloodRequest r = requests.get(n);
                    if (r.requester == a || r.donor == a) {
                        rows.add(requestRow(r, a));
                    }
                }
                return rows;
            }
            case "accept_request":
            case "reject_request": {
                Account a = me(f);
                BloodRequest r = request(f.num("id"));
                if (r == null || r.donor != a) {
                    throw new Failure(400, "No such request");
                }
                if (r.status != 0) {
                    throw new Failure(400, "This request was already answered");
                }
                if (path.equals("reject_request")) {
                    r.status = 2;
                    return ok("Request rejected");
                }
                r.status = 1;
                r.otp = newOtp();
                sms(smsNumber(a), "You accepted the blood request of " + s(r.requester.p, "name")
                        + ". Give this OTP when you donate: " + r.otp, r.otp);
                JsonObject answer = ok("Request accepted");
                answer.addProperty("otp", Integer.parseInt(r.otp));
                return answer;
            }
            case "validate_donation": {
                Account a = me(f);
                BloodRequest r = request(f.num("id"));
                if (r == null || r.requester != a) {
                    throw new Failure(400, "No such request");
                }
                if (r.status != 1) {
                    throw new Failure(400, "The donor has not accepted this request");
                }
                if (r.donated == 1) {
                    throw new Failure(400, "This donation is already confirmed");
                }
                if (!r.otp.equals(f.get("otp"))) {
                    throw new Failure(400, "Invalid OTP");
                }
                r.donated = 1;
                Donation d = new Donation();
                d.id = nextId++;
                d.donor = r.donor;
                d.request = r;
                d.time = now("yyyy-MM-dd HH:mm:ss");
                donations.add(d);
                r.donor.p.addProperty("last_donation", now("yyyy-MM-dd"));
                r.donor.p.addProperty("points", i(r.donor.p, "points") + DONATION_POINTS);
                return ok("Donation confirmed. Thank you!");
            }
            case "donations": {
                Account a = me(f);
                JsonArray rows = new JsonArray();
                for (int n = donations.size() - 1; n >= 0; n--) {
                    Donation d = donations.get(n);
                    if (d.donor == a) {
                        JsonObject row = new JsonObject();
                        row.addProperty("id", d.id);
                        row.addProperty("time", d.time);
                        rows.add(row);
                    }
                }
                return rows;
            }
            case "donation_details": {
                Account a = me(f);
                int id = f.num("id");
                for (Donation d : donations) {
                    if (d.id == id && d.donor == a) {
                        JsonObject r = d.request.details;
                        JsonObject answer = new JsonObject();
                        answer.addProperty("data", "<h3>Blood donation</h3><p>Date: " + d.time + "</p><p>Blood group: "
                                + esc(s(r, "bgroup")) + "</p><p>Requested by: " + esc(s(d.request.requester.p, "name"))
                                + "</p><p>Patient: " + esc(s(r, "patient_name")) + " (" + esc(s(r, "patient_contact"))
                                + ")</p><p>Address: " + esc(s(r, "address")) + "</p><p>Registration no.: "
                                + esc(s(r, "reg_no")) + "</p><p>Points earned: " + DONATION_POINTS + "</p>");
                        return answer;
                    }
                }
                throw new Failure(404, "No such donation");
            }
            case "medical_history":
                return records(me(f));
            case "medical_history/upload": {
                Account a = me(f);
                String title = f.need("title", "Title");
                List<Upload> file = f.uploads("file");
                if (file.isEmpty()) {
                    throw new Failure(400, "No file was sent");
                }
                Owned record = new Owned();
                record.owner = a;
                record.row = new JsonObject();
                int id = nextId++;
                record.row.addProperty("id", id);
                record.row.addProperty("title", title);
                record.row.addProperty("description", f.get("description"));
                record.row.addProperty("upload_time", now("yyyy-MM-dd HH:mm:ss"));
                record.row.addProperty("img_url", save("medical", id, file.get(0)));
                medicalRecords.add(record);
                JsonObject answer = ok("Medical record uploaded");
                answer.add("data", records(a));
                return answer;
            }
            case "medical_history/delete": {
                Account a = me(f);
                int id = f.num("id");
                for (Owned record : medicalRecords) {
                    if (record.owner == a && i(record.row, "id") == id) {
                        medicalRecords.remove(record);
                        Files.deleteIfExists(files.resolve(s(record.row, "img_url").substring("files/".length())));
                        return records(a);
                    }
                }
                throw new Failure(404, "No such medical record");
            }
            case "list": {
                int type = f.num("type");
                if (type != HOSPITAL && type != BLOOD_BANK && type != ACTIVIST) {
                    throw new Failure(400, "Unknown list type");
                }
                JsonArray rows = new JsonArray();
                for (Account a : accounts) {
                    if (type(a) == type && i(a.p, "is_verified") == 1) {
                        JsonObject row = new JsonObject();
                        for (String key : new String[]{"id", "name", "address", "block", "district", "state", "country", "telNo", "img_url"}) {
                            row.add(key, a.p.get(key));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
            case "pandemic_request": {
                String reqType = f.need("reqType", "Requirement type");
                if (!PANDEMIC_TYPES.contains(reqType)) {
                    throw new Failure(400, "Unknown requirement type");
                }
                JsonObject row = new JsonObject();
                int id = nextId++;
                row.addProperty("id", id);
                row.addProperty("time", now("yyyy-MM-dd HH:mm:ss"));
                row.addProperty("reqType", reqType);
                row.addProperty("name", f.need("name", "Name"));
                row.addProperty("contactPerson", f.need("contactPerson", "Contact person"));
                row.addProperty("contactNo", f.need("contactNo", "Contact number"));
                for (String key : new String[]{"quantity", "description", "country", "state", "district", "cityOrVillage"}) {
                    row.addProperty(key, f.get(key));
                }
                JsonArray images = new JsonArray();
                for (Upload image : f.uploads("images")) {
                    images.add(save("pandemic", nextId++, image));
                }
                row.add("images", images);
                pandemicRequests.add(row);
                return ok("Your request no. " + id + " for " + s(row, "name") + " with " + images.size()
                        + " image(s) is received. We will contact " + s(row, "contactPerson") + " on " + s(row, "contactNo") + ".");
            }
            case "feed": {
                JsonArray list = new JsonArray();
                for (JsonObject post : posts) {
                    list.add(post);
                }
                return list;
            }
            case "admin/approve": {
                String contactNo = f.need("contact_no", "Contact number");
                if (!approve(contactNo)) {
                    throw new Failure(400, "No institution waits for approval under " + contactNo);
                }
                return ok(s(byContact(contactNo).p, "name") + " is approved");
            }
            default:
                throw new Failure(404, "Unknown call: " + path);
        }
    }

    private JsonObject signup(Form f) {
        int type = f.num("acc_type");
        if (type != DONOR && type != HOSPITAL && type != BLOOD_BANK && type != ACTIVIST) {
            throw new Failure(400, "Unknown account type");
        }
        String name = f.need("name", "Name");
        String contactNo = f.need("contact_no", "Contact number");
        String password = f.need("password", "Password");
        free(contactNo, null);
        String fbId = f.get("fb_id");
        for (Account other : accounts) {
            if (fbId != null && fbId.equals(s(other.p, "fb_id"))) {
                throw new Failure(400, "This Facebook profile already has an account");
            }
        }
        Account a = new Account();
        a.password = password;
        a.p.addProperty("id", nextId++);
        a.p.addProperty("name", name);
        a.p.addProperty("contact_no", contactNo);
        a.p.addProperty("acc_type", type);
        a.p.addProperty("is_verified", 0);
        a.p.addProperty("points", 0);
        a.p.addProperty("earned_points", 0);
        a.p.addProperty("img_url", "");
        a.p.addProperty("telNo", f.get("telNo"));
        a.p.addProperty("fb_id", fbId);
        a.token = f.get("token");
        setCommon(a, f);
        if (type == DONOR) {
            a.p.addProperty("availability", 1);
            setDonor(a, f);
            if (f.get("activist") != null) {
                Account activist = byId(f.num("activist"));
                if (activist == null || type(activist) != ACTIVIST) {
                    throw new Failure(400, "Unknown activist");
                }
                a.activist = activist;
            }
        }
        if (type == HOSPITAL) {
            String htype = f.get("htype");
            a.p.addProperty("htype", Math.max(0, HOSPITAL_TYPES.indexOf(htype)));
        }
        accounts.add(a);
        if (type == DONOR) {
            sendOtp(a, contactNo);
            return withProfile(ok("Account created. Enter the OTP sent to " + contactNo), a);
        }
        return withProfile(ok("Account created. It can be used once an admin approves it"), a);
    }

    private JsonObject updateProfile(Form f) {
        Account a = me(f);
        String contact = f.get("contact");
        if (type(a) == DONOR && contact != null) {
            free(contact, a);
        }
        if (f.get("otp") == null) {
            // First pass: the code goes to the number the form gives.
            return ok("OTP sent to " + sendOtp(a, contact != null ? contact : smsNumber(a)));
        }
        useOtp(a, f.get("otp"));
        setCommon(a, f);
        if (type(a) == DONOR) {
            setDonor(a, f);
            if (contact != null) {
                a.p.addProperty("contact_no", contact);
            }
        } else if (contact != null) {
            a.p.addProperty("telNo", contact);
        }
        return withProfile(ok("Profile updated"), a);
    }

    private void setCommon(Account a, Form f) {
        for (String key : new String[]{"name", "address", "email", "country", "state", "district", "block"}) {
            if (f.get(key) != null) {
                a.p.addProperty(key, f.get(key));
            }
        }
    }

    private void setDonor(Account a, Form f) {
        for (String key : new String[]{"gender", "bgroup", "dob", "covidNegativeDate"}) {
            if (f.get(key) != null) {
                a.p.addProperty(key, f.get(key));
            }
        }
        for (String key : new String[]{"plasmaDonor", "plateletsDonor", "everPregnant", "healthIssue"}) {
            if (f.get(key) != null) {
                a.p.addProperty(key, Boolean.parseBoolean(f.get(key)));
            }
        }
        if (f.get("availability") != null) {
            a.p.addProperty("availability", "Available".equals(f.get("availability")) ? 1 : 0);
        }
        // The forms give d/M/yyyy; the profile holds yyyy-MM-dd.
        String lastDonation = f.get("last_donation");
        if (lastDonation != null) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(lastDonation.contains("/") ? "d/M/yyyy" : "yyyy-MM-dd");
                in.setLenient(false);
                a.p.addProperty("last_donation", new SimpleDateFormat("yyyy-MM-dd").format(in.parse(lastDonation)));
            } catch (ParseException e) {
                throw new Failure(400, "Invalid last donation date: " + lastDonation);
            }
        }
    }

    /**
     * Verified, available donors of the group ("plasma" / "platelets": donors of that kind), of
     * the requirement type, place and activist asked for; PAGE_SIZE rows after skip.
     */
    private JsonObject search(Form f) {
        String group = f.need("group", "Blood group");
        String searchType = f.get("searchType");
        String activist = f.get("activist");
        List<JsonObject> found = new ArrayList<>();
        for (Account a : accounts) {
            JsonObject p = a.p;
            boolean matches = type(a) == DONOR && i(p, "is_verified") == 1 && i(p, "availability") == 1
                    && (group.equals("plasma") ? b(p, "plasmaDonor")
                    : group.equals("platelets") ? b(p, "plateletsDonor") : group.equals(s(p, "bgroup")))
                    && (!"plasma".equals(searchType) || b(p, "plasmaDonor"))
                    && (!"platelets".equals(searchType) || b(p, "plateletsDonor"))
                    && (activist == null || (a.activist != null && activist.equals(s(a.activist.p, "id"))));
            for (String key : new String[]{"country", "state", "district", "block"}) {
                matches = matches && (f.get(key) == null || f.get(key).equals(s(p, key)));
            }
            if (matches) {
                JsonObject row = new JsonObject();
                row.addProperty("name", s(p, "name"));
                row.addProperty("bgroup", s(p, "bgroup"));
                row.addProperty("contact_no", s(p, "contact_no"));
                if (a.activist != null) {
                    row.addProperty("activist", s(a.activist.p, "name"));
                }
                found.add(row);
            }
        }
        // The app's skip counts the rows it holds, its "load more" row among them, so the page
        // starts one row earlier; the app drops a row it already has.
        int skip = Math.max(0, f.num("skip") - 1);
        JsonArray page = new JsonArray();
        for (int n = skip; n < found.size() && n < skip + PAGE_SIZE; n++) {
            page.add(found.get(n));
        }
        JsonObject answer = ok(null);
        answer.add("search_result", page);
        answer.addProperty("haveMore", found.size() > skip + PAGE_SIZE);
        return answer;
    }

    private JsonObject sendRequest(Form f) {
        Account requester = me(f);
        JsonObject details = new JsonObject();
        details.addProperty("bgroup", f.need("group", "Blood group"));
        details.addProperty("patient_name", f.need("patient_name", "Patient name"));
        details.addProperty("patient_contact", f.need("patient_contact", "Patient contact number"));
        details.addProperty("address", f.get("address"));
        details.addProperty("reg_no", f.get("reg_no"));
        int sent = 0;
        for (String number : f.need("contacts", "Donors").split(",")) {
            Account donor = byContact(number.trim());
            if (donor == null || type(donor) != DONOR) {
                continue;
            }
            BloodRequest r = new BloodRequest();
            r.id = nextId++;
            r.requester = requester;
            r.donor = donor;
            r.details = details;
            r.time = now("yyyy-MM-dd HH:mm:ss");
            requests.add(r);
            sent++;
            if (donor.token != null) {
                System.out.println("Push to " + donor.token + ": " + s(requester.p, "name") + " needs "
                        + s(details, "bgroup") + " for " + s(details, "patient_name"));
            }
        }
        if (sent == 0) {
            throw new Failure(400, "None of the selected donors was found");
        }
        return ok("Request sent to " + sent + " donor(s)");
    }

    /**
     * A request as its viewer sees it: the requester sees the donor, the donor sees the requester
     * with the patient's number and, once accepted, the OTP to hand over.
     */
    private JsonObject requestRow(BloodRequest r, Account viewer) {
        JsonObject row = r.details.deepCopy();
        boolean donorView = viewer == r.donor;
        Account other = donorView ? r.requester : r.donor;
        row.addProperty("id", r.id);
        row.addProperty("status", r.status);
        row.addProperty("is_donated", r.donated);
        row.addProperty("time", r.time);
        row.addProperty("requester", s(r.requester.p, "contact_no"));
        row.addProperty("name", s(other.p, "name"));
        row.addProperty("img_url", s(other.p, "img_url"));
        row.addProperty("fb_id", s(other.p, "fb_id"));
        row.addProperty("contact_no", donorView ? s(r.details, "patient_contact") : s(r.donor.p, "contact_no"));
        if (donorView && r.status == 1) {
            row.addProperty("otp", Integer.parseInt(r.otp));
        }
        return row;
    }

    private JsonArray records(Account a) {
        JsonArray rows = new JsonArray();
        for (int n = medicalRecords.size() - 1; n >= 0; n--) {
            if (medicalRecords.get(n).owner == a) {
                rows.add(medicalRecords.get(n).row);
            }
        }
        return rows;
    }

    /** The account a call names by "contact_no" and "acc_type". */
    private Account me(Form f) {
        Account a = byContact(f.get("contact_no"));
        if (a == null || type(a) != f.num("acc_type")) {
            throw new Failure(400, "No " + typeName(f.num("acc_type")) + " account for " + f.get("contact_no"));
        }
        return a;
    }

    private Account byContact(String contactNo) {
        for (Account a : accounts) {
            if (s(a.p, "contact_no").equals(contactNo)) {
                return a;
            }
        }
        return null;
    }

    private Account byId(int id) {
        for (Account a : accounts) {
            if (i(a.p, "id") == id) {
                return a;
            }
        }
        return null;
    }

    private BloodRequest request(int id) {
        for (BloodRequest r : requests) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** Refuses a contact number that another account than self already has. */
    private void free(String contactNo, Account self) {
        Account other = byContact(contactNo);
        if (other != null && other != self) {
            throw new Failure(400, "The contact number " + contactNo + " is already registered");
        }
    }

    private static int type(Account a) {
        return i(a.p, "acc_type");
    }

    private static String typeName(int type) {
        switch (type) {
            case DONOR:
                return "Donor";
            case HOSPITAL:
                return "Hospital";
            case BLOOD_BANK:
                return "Blood Bank";
            case 4000:
                return "Admin";
            case ACTIVIST:
                return "Activist";
            default:
                return "such";
        }
    }

    /** Institutions get their SMS on telNo when they gave one. */
    private static String smsNumber(Account a) {
        return s(a.p, "telNo").isEmpty() ? s(a.p, "contact_no") : s(a.p, "telNo");
    }

    private String newOtp() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** Gives the account a new OTP, "sends" it, and returns the number it went to. */
    private String sendOtp(Account a, String number) {
        a.otp = newOtp();
        sms(number, "Your BloodFriends OTP is " + a.otp, a.otp);
        return number;
    }

    private void sms(String number, String text, String otp) {
        lastOtps.put(number, otp);
        System.out.println("SMS to " + number + ": " + text);
    }

    /** Accepts the account's current OTP once. */
    private static void useOtp(Account a, String otp) {
        if (a.otp == null || !a.otp.equals(otp)) {
            throw new Failure(400, "Invalid OTP");
        }
        a.otp = null;
    }

    private JsonObject withProfile(JsonObject answer, Account a) {
        JsonObject profile = a.p.deepCopy();
        if (a.activist != null) {
            profile.addProperty("activist", s(a.activist.p, "name"));
        }
        answer.add("data", profile);
        return answer;
    }

    private static JsonObject ok(String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        if (msg != null) {
            answer.addProperty("msg", msg);
        }
        return answer;
    }

    /** Writes an upload under files/kind/ and returns its img_url, a new one for each upload. */
    private String save(String kind, int id, Upload upload) throws IOException {
        String name = kind + "/" + id + "_" + nextId++ + "_" + upload.name.replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = files.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, upload.data);
        return "files/" + name;
    }

    private static String s(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int i(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static boolean b(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Query fields, then the body: form-urlencoded, or multipart with its files. */
    private static Form readForm(HttpExchange exchange) throws IOException {
        Form form = new Form();
        parseQuery(form, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            parseQuery(form, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return form;
        }
        // ISO-8859-1 keeps every byte as one char, so file parts come back unchanged.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
            if (fileName == null) {
                form.fields.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                Upload upload = new Upload();
                upload.name = fileName;
                upload.data = data;
                form.files.computeIfAbsent(name, key -> new ArrayList<>()).add(upload);
            }
        }
        return form;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static void parseQuery(Form form, String query) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
