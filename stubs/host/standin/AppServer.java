/*
 * Stand-in for the app's server (the real one cannot be had here): a small local HTTP server on
 * 127.0.0.1 built on the JDK's com.sun.net.httpserver. It keeps its users and their data in files
 * under the folder it is given and answers each action the app sends from that state: connect,
 * login, the profile and settings actions, the SyncTask actions, deleteRoutes, and the firmware
 * queries and release files. Folder layout (see the README):
 *   users/<id>/user.json {"email","password","name"}, profile.json, settings.json (the fields the
 *   server sends, as strings), activities.json, plans.json, workouts.json, programs/<userWorkoutId>.rte,
 *   routes/<routeId>.json {"routeMetadata","routeWaypoints"}, and the files the app uploads:
 *   sessions/<folder>/<file>, application/<folder>/<file>;
 *   firmware/<branch>/<version>/<update file> and <update file>.hash.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {
    private final File dir;
    private final Map<String, String[]> sessions = new HashMap<>(); // session id -> {AES key, user id once logged in}
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private String base;

    public AppServer(File dir) {
        this.dir = dir;
    }

    /** Copies the data folder {@code from} to {@code to}, starts a server there and points the app's connect URL at it. */
    public static AppServer startCopy(File from, File to) throws IOException {
        try (Stream<java.nio.file.Path> old = Files.exists(to.toPath()) ? Files.walk(to.toPath()) : Stream.empty()) {
            old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        try (Stream<java.nio.file.Path> files = Files.walk(from.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path q = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q); else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        AppServer server = new AppServer(to);
        System.setProperty("app.connectUrl", server.start());
        return server;
    }

    /** Starts on a free port of 127.0.0.1 and returns the connect URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base + "/appserver/connect.php";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                out = Files.readAllBytes(file(path.substring(7)).toPath());
            } else {
                // A file upload carries the form in the URL and the file as the body.
                Map<String, String> p = parse(query != null ? query : new String(body, StandardCharsets.UTF_8));
                Object reply = path.endsWith("/connect.php") ? connect() : action(p, body);
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.merge(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
            }
        }
        return p;
    }

    private synchronized JSONObject connect() throws Exception {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append((char) ('a' + random.nextInt(26)));
        }
        String session = Long.toHexString(random.nextLong());
        sessions.put(session, new String[] {key.toString(), null});
        return new JSONObject().put("sessionid", session).put("callback", base + "/appserver/action.php").put("key", key);
    }

    private synchronized Object action(Map<String, String> p, byte[] body) throws Exception {
        String action = p.get("action");
        String[] session = sessions.get(p.get("session"));
        if (session == null) {
            return new JSONObject().put("result", false).put("error", "Unknown session");
        }
        if (action.equals("login")) {
            return login(session, p);
        }
        if (action.equals("getUpdateBranches")) {
            return new JSONObject().put("branches", new JSONArray(names(file("firmware"))));
        }
        if (action.equals("getUpdates")) {
            JSONArray updates = new JSONArray();
            String branch = p.get("params[branch]");
            for (String version : names(file("firmware/" + branch))) {
                for (String f : names(file("firmware/" + branch + "/" + version))) {
                    if (!f.endsWith(".hash")) {
                        String uri = base + "/files/firmware/" + branch + "/" + version + "/" + f;
                        updates.put(new JSONObject().put("version", version).put("updateFileURI", uri).put("hashFileURI", uri + ".hash"));
                    }
                }
            }
            return new JSONObject().put("updates", updates);
        }
        if (session[1] == null) {
            return new JSONObject().put("result", false).put("error", "Not logged in");
        }
        String user = "users/" + session[1] + "/";
        JSONObject ok = new JSONObject().put("result", true);
        switch (action) {
            case "getUserProfile":
                return ok.put("data", read(user + "profile.json").toString());
            case "getUserSettings":
                return ok.put("data", read(user + "settings.json").toString());
            case "setUserProfile":
            case "setUserSettings":
                String name = user + (action.equals("setUserProfile") ? "profile.json" : "settings.json");
                JSONObject stored = read(name);
                for (Map.Entry<String, String> e : data(p).entrySet()) {
                    stored.put(e.getKey().equals("gener") ? "gender" : e.getKey(), e.getValue());
                }
                write(name, stored);
                return new JSONObject().put("result", 1).put("id", Integer.parseInt(session[1]));
            case "getApplicationFolderFiles":
                JSONArray files = new JSONArray();
                for (String folder : names(file(user + "application"))) {
                    for (String f : names(file(user + "application/" + folder))) {
                        files.put(new JSONObject().put("folder", folder).put("file", f)
                                .put("fileLength", String.valueOf(file(user + "application/" + folder + "/" + f).length())));
                    }
                }
                return ok.put("data", files);
            case "uploadApplicationFile":
                save(user + "application/" + p.get("data[folder]") + "/" + p.get("data[fileName]"), body);
                return ok;
            case "getActivities":
                return ok.put("data", readArray(user + "activities.json"));
            case "addActivity":
                JSONArray activities = readArray(user + "activities.json");
                int id = 1;
                for (int i = 0; i < activities.length(); i++) {
                    id = Math.max(id, activities.getJSONObject(i).getInt("activityId") + 1);
                }
                JSONObject activity = new JSONObject(data(p)).put("activityId", id).put("complete", 0)
                        .put("serialNumber", p.get("data[deviceSerialNumber]"));
                write(user + "activities.json", activities.put(activity));
                return ok.put("data", id);
            case "addActivityFile":
            case "markActivityAsDeletedGui":
                activities = readArray(user + "activities.json");
                for (int i = 0; i < activities.length(); i++) {
                    activity = activities.getJSONObject(i);
                    if (activity.getString("activityId").equals(p.get("data[activityId]"))) {
                        String folder = user + "sessions/" + p.get("data[folder]");
                        save(folder + "/" + p.get("data[fileName]"), body);
                        activity.put("deleted", p.get("data[deleted]")).put("fileName", p.get("data[fileName]"));
                        if (names(file(folder)).size() >= activity.getInt("numberOfFiles")) {
                            activity.put("complete", 1);
                        }
                        write(user + "activities.json", activities);
                        return ok;
                    }
                }
                return new JSONObject().put("result", false).put("error", "Unknown activity");
            case "getPlanWorkouts":
                return ok.put("data", readArray(user + "workouts.json").toString());
            case "getTrainingPlans":
                return ok.put("data", readArray(user + "plans.json"));
            case "canUpdateTrainingPlan":
                JSONArray plans = readArray(user + "plans.json");
                boolean newer = false;
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject plan = plans.getJSONObject(i);
                    newer |= plan.getString("trainingPlanId").equals(p.get("planId"))
                            && plan.getString("lastModifiedDate").compareTo(p.get("lastModifiedDate")) > 0;
                }
                return ok.put("data", newer);
            case "downloadUserWorkoutExecutable":
                File program = file(user + "programs/" + p.get("data[userWorkoutId]") + ".rte");
                if (!program.exists()) {
                    return new JSONObject().put("result", false).put("error", "No program for this workout");
                }
                return ok.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(program.toPath())));
            case "getRoutes":
                JSONArray routes = new JSONArray();
                for (String f : names(file(user + "routes"))) {
                    routes.put(read(user + "routes/" + f).getJSONObject("routeMetadata"));
                }
                return ok.put("data", routes.toString());
            case "getRoute":
                File route = file(user + "routes/" + p.get("routeId") + ".json");
                return route.exists() ? ok.put("data", read(user + "routes/" + route.getName()))
                        : new JSONObject().put("result", false).put("error", "Unknown route");
            case "deleteRoutes":
                for (String routeId : p.getOrDefault("routeIds[]", "").split(",")) {
                    file(user + "routes/" + routeId + ".json").delete();
                }
                return ""; // the app takes an empty reply as success
            case "getSummaryColumnData":
                return ok.put("data", summary(readArray(user + "activities.json"), read(user + "profile.json").optString("fitnessLevel")));
            default:
                return new JSONObject().put("result", false).put("error", "Unknown action " + action);
        }
    }

    private JSONObject login(String[] session, Map<String, String> p) throws Exception {
        String[] pw = p.get("pw").split(",");
        byte[] bytes = new byte[pw.length];
        for (int i = 0; i < pw.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pw[i]);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("appivwith16bytes".getBytes(StandardCharsets.UTF_8)));
        String password = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        for (String id : names(file("users"))) {
            JSONObject account = read("users/" + id + "/user.json");
            if (account.getString("email").equalsIgnoreCase(p.get("email")) && account.getString("password").equals(password)) {
                session[1] = id;
                return new JSONObject().put("userid", Integer.parseInt(id)).put("name", account.getString("name"))
                        .put("loggedin", 1).put("error", 0).put("errortext", "");
            }
        }
        return new JSONObject().put("userid", 0).put("name", "").put("loggedin", 0).put("error", 1)
                .put("errortext", "Wrong e-mail address or password");
    }

    /** The overview columns: the latest workout, this and last week, this and last month, the last six months, and the trend (this month minus last month). */
    private static JSONObject summary(JSONArray activities, String fitnessLevel) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        String now = format.format(c.getTime());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        String thisWeek = format.format(c.getTime());
        c.add(Calendar.DATE, -7);
        String lastWeek = format.format(c.getTime());
        c.setTime(format.parse(now.substring(0, 8) + "01 00:00:00"));
        String thisMonth = format.format(c.getTime());
        c.add(Calendar.MONTH, -1);
        String lastMonth = format.format(c.getTime());
        c.add(Calendar.MONTH, -5);
        String sixMonths = format.format(c.getTime());
        List<JSONObject> kept = new ArrayList<>();
        String latest = "";
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.getJSONObject(i);
            if (a.getInt("deleted") == 0) {
                kept.add(a);
                latest = a.getString("timeStart").compareTo(latest) > 0 ? a.getString("timeStart") : latest;
            }
        }
        JSONObject thisM = stats(kept, thisMonth, now, fitnessLevel), lastM = stats(kept, lastMonth, thisMonth, fitnessLevel);
        JSONObject trend = new JSONObject().put("fitnessLevel", fitnessLevel);
        for (String key : new String[] {"nWorkouts", "duration", "distance", "caloriesBurned", "avgExertedPower", "avgPace", "avgSpeed", "avgHeartRate", "heartbeatsPerKm"}) {
            trend.put(key, thisM.getDouble(key) - lastM.getDouble(key));
        }
        return new JSONObject().put("lastWO", stats(kept, latest, latest + " ", fitnessLevel).toString())
                .put("thisWeek", stats(kept, thisWeek, now, fitnessLevel).toString())
                .put("lastWeeK", stats(kept, lastWeek, thisWeek, fitnessLevel).toString())
                .put("thisMonth", thisM.toString()).put("lastMonth", lastM.toString())
                .put("last6Months", stats(kept, sixMonths, now, fitnessLevel).toString()).put("trend", trend.toString());
    }

    /** Sums and averages of the workouts that started in [from, to]. */
    private static JSONObject stats(List<JSONObject> activities, String from, String to, String fitnessLevel) throws Exception {
        double n = 0, duration = 0, distance = 0, calories = 0, pace = 0, speed = 0, hr = 0, beats = 0;
        for (JSONObject a : activities) {
            String start = a.getString("timeStart");
            if (start.compareTo(from) >= 0 && start.compareTo(to) <= 0) {
                n++;
                duration += a.getDouble("duration") / 60; // the workouts carry seconds, the overview shows minutes
                distance += a.getDouble("distance");
                calories += a.getDouble("consummedEnergy");
                pace += a.getDouble("avgPace");
                speed += a.getDouble("avgSpeed");
                hr += a.getDouble("avgHeartRate");
                beats += a.getDouble("heartbeatsPerKm");
            }
        }
        double m = Math.max(n, 1);
        // The app's workouts carry no power figure, so the average exerted power stays 0.
        return new JSONObject().put("nWorkouts", (int) n).put("duration", duration).put("distance", distance)
                .put("caloriesBurned", calories).put("avgExertedPower", 0).put("avgPace", pace / m)
                .put("avgSpeed", speed / m).put("avgHeartRate", hr / m).put("heartbeatsPerKm", beats / m)
                .put("fitnessLevel", fitnessLevel);
    }

    /** The data[...] fields of a request, without id and profileFromApp. */
    private static Map<String, String> data(Map<String, String> p) {
        Map<String, String> d = new HashMap<>();
        p.forEach((k, v) -> {
            if (k.startsWith("data[") && !k.equals("data[id]") && !k.equals("data[profileFromApp]")) {
                d.put(k.substring(5, k.length() - 1), v);
            }
        });
        return d;
    }

    private File file(String name) throws IOException {
        File f = new File(dir, name);
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            throw new IOException("Outside the data folder: " + name);
        }
        return f;
    }

    private List<String> names(File folder) {
        String[] names = folder.list();
        List<String> list = new ArrayList<>(names == null ? List.of() : List.of(names));
        list.sort(null);
        return list;
    }

    private JSONObject read(String name) throws Exception {
        File f = file(name);
        return new JSONObject(f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "{}");
    }

    private JSONArray readArray(String name) throws Exception {
        File f = file(name);
        return new JSONArray(f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "[]");
    }

    private void write(String name, Object json) throws Exception {
        save(name, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void save(String name, byte[] bytes) throws IOException {
        File f = file(name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }
}
