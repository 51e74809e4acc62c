/*
 * STAND-IN for the dispatch server (taxiya.php and taxidriver.php), which can't be had here: a small
 * HTTP server on loopback whose in-memory state is seeded from dispatch-data.json and which answers
 * every action the app posts from that state. What a passenger or the central would do is a plain
 * Java call (requestService, takenBy, passengerSays, passengerCancels).
 */
package com.welbevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer {

    /** What the app gets of a service. */
    private static final List<String> SERVICE_FIELDS = Arrays.asList("service", "address", "username",
            "userLat", "userLng", "business", "serviceTip", "checkCode");

    private final HttpServer server;
    private final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final JSONArray history;
    /** Ambulance requests received, oldest first. */
    public final List<Map<String, String>> ambulanceCalls = new ArrayList<>();
    private int nextService = 500;

    public DispatchServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(read("/dispatch-data.json"), StandardCharsets.UTF_8));
        JSONArray seedDrivers = data.getJSONArray("drivers");
        for (int i = 0; i < seedDrivers.length(); i++) {
            drivers.put(seedDrivers.getJSONObject(i).getString("id"), seedDrivers.getJSONObject(i));
        }
        JSONArray seedServices = data.getJSONArray("services");
        for (int i = 0; i < seedServices.length(); i++) {
            services.put(seedServices.getJSONObject(i).getString("service"), seedServices.getJSONObject(i));
        }
        history = data.getJSONArray("history");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject driver(String id) {
        return drivers.get(id);
    }

    public synchronized JSONObject service(String id) {
        return services.get(id);
    }

    // ---- what passengers and the central do ----

    /** A passenger asks for a taxi; the service waits for a driver of that city. Returns its id. */
    public synchronized String requestService(String city, String address, String username, double userLat,
                                              double userLng, boolean business, int tip) throws JSONException {
        String id = String.valueOf(nextService++);
        services.put(id, new JSONObject().put("service", id).put("city", city).put("address", address)
                .put("username", username).put("userLat", userLat).put("userLng", userLng)
                .put("business", business).put("serviceTip", tip)
                .put("checkCode", String.valueOf(1000 + new Random().nextInt(9000))).put("state", "waiting"));
        return id;
    }

    /** The central gives the service to another driver. */
    public synchronized void takenBy(String id, String driverId) throws JSONException {
        services.get(id).put("state", "assigned").put("driverId", driverId);
    }

    /** A chat line of the passenger, handed to the driver with the next position update. */
    public synchronized void passengerSays(String id, String text) throws JSONException {
        lines(services.get(id), "passengerLines").put(text);
    }

    public synchronized void passengerCancels(String id) throws JSONException {
        services.get(id).put("state", "canceledByUser");
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/photos/")) {
                body = read(path);
                type = "image/png";
            } else {
                body = answer(path, form(exchange.getRequestBody())).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = DispatchServer.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("no " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return params;
    }

    private synchronized Object answer(String path, Map<String, String> p) throws JSONException {
        String action = p.get("action");
        if (path.equals("/taxiya.php") && "loginDriver".equals(action)) {
            return login(p);
        }
        if (!path.equals("/taxidriver.php")) {
            throw new IllegalArgumentException("no page " + path);
        }
        JSONObject driver = drivers.get(p.get("driverId"));
        JSONObject service = services.get(p.get("service"));
        switch (action) {
            case "driverAvailable":
                position(driver, p).put("available", true).put("version", p.get("version"));
                JSONObject pending = activeService(driver);
                return pending == null ? ok() : view(pending).put("success", true).put("pending", true);
            case "driverUnavailable":
                driver.put("available", false);
                return ok();
            case "getService":
                position(driver, p);
                JSONArray waiting = new JSONArray();
                for (JSONObject s : services.values()) {
                    if (s.getString("state").equals("waiting") && s.getString("city").equals(p.get("city"))) {
                        waiting.put(view(s));
                    }
                }
                return waiting;
            case "acceptService":
                if (service == null || !service.getString("state").equals("waiting")) {
                    return fail("El servicio ya fue tomado por otro conductor");
                }
                service.put("state", "assigned").put("driverId", driver.getString("id"));
                return view(service).put("success", true);
            case "driverArrived":
                return end(driver, service, "arrived", -1);
            case "driverPickUp":
                return end(driver, service, "done", 4);
            case "driverCancel":
                JSONObject canceled = end(driver, service, "canceledByDriver", 6);
                return canceled.getBoolean("success")
                        ? canceled.put("cancel", true).put("msg", "El servicio fue cancelado") : canceled;
            case "isServiceAssigned":
                return new JSONObject().put("success", service != null && isActive(driver, service));
            case "updatePosition":
                position(driver, p);
                JSONObject answer = ok();
                JSONObject active = activeService(driver);
                if (active != null && lines(active, "passengerLines").length() > 0) {
                    JSONArray said = active.getJSONArray("passengerLines");
                    List<String> texts = new ArrayList<>();
                    for (int i = 0; i < said.length(); i++) {
                        texts.add(said.getString(i));
                    }
                    active.put("passengerLines", new JSONArray());
                    answer.put("chatMsg", true).put("msg", String.join("!tYa!", texts));
                }
                return answer;
            case "sendMsg":
                JSONObject chat = services.get(p.get("user"));
                if (chat == null) {
                    return fail("El servicio no existe");
                }
                lines(chat, "driverLines").put(p.get("msg"));
                return ok();
            case "getDriverInfo":
                JSONObject info = ok();
                for (String field : new String[]{"phone", "email", "address", "plate", "taxi_number", "model"}) {
                    info.put(field, driver.getString(field));
                }
                String photo = driver.getString("photo");
                return info.put("driver_name", driver.getString("name")).put("driver_lastname", driver.getString("lastname"))
                        .put("photo", photo.equals("empty") ? "empty" : url() + "photos/" + photo);
            case "changePass":
                if (!driver.getString("pass").equals(p.get("actual"))) {
                    return fail("La contraseña actual no es correcta");
                }
                driver.put("pass", p.get("newPass"));
                return ok().put("msg", "Contraseña cambiada");
            case "callAmbulance":
                ambulanceCalls.add(p);
                return ok().put("msg", "Ambulancia solicitada a " + p.get("address"));
            case "getServices":
                JSONArray done = new JSONArray();
                for (int i = 0; i < history.length(); i++) {
                    JSONObject h = history.getJSONObject(i);
                    if (h.getString("driverId").equals(driver.getString("id"))
                            && h.getString("date").startsWith(p.get("year") + "-" + p.get("month") + "-")) {
                        done.put(h);
                    }
                }
                return done;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        for (JSONObject driver : drivers.values()) {
            if (driver.getString("identification").equals(p.get("identification"))
                    && driver.getString("pass").equals(p.get("pass"))) {
                return ok().put("taxidriver", driver.getString("id")).put("driverName", driver.getString("name"))
                        .put("driverCity", driver.getString("city")).put("msg", driver.getString("msg"));
            }
        }
        return fail("Cédula o contraseña incorrecta");
    }

    /** Moves the driver's active service to the state; a final status also goes to the history. */
    private JSONObject end(JSONObject driver, JSONObject service, String state, int status) throws JSONException {
        if (service == null || !isActive(driver, service)) {
            return fail("El servicio ya no está asignado");
        }
        service.put("state", state);
        if (status > 0) {
            driver.put("available", false);
            history.put(new JSONObject().put("driverId", driver.getString("id")).put("status", status)
                    .put("address", service.getString("address"))
                    .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
        }
        return ok();
    }

    private boolean isActive(JSONObject driver, JSONObject service) throws JSONException {
        return driver.getString("id").equals(service.optString("driverId"))
                && (service.getString("state").equals("assigned") || service.getString("state").equals("arrived"));
    }

    private JSONObject activeService(JSONObject driver) throws JSONException {
        for (JSONObject s : services.values()) {
            if (isActive(driver, s)) {
                return s;
            }
        }
        return null;
    }

    private static JSONObject position(JSONObject driver, Map<String, String> p) throws JSONException {
        for (String field : new String[]{"lat", "lng", "gcmRegId"}) {
            if (p.containsKey(field)) {
                driver.put(field, p.get(field));
            }
        }
        return driver;
    }

    private static JSONArray lines(JSONObject service, String who) throws JSONException {
        if (!service.has(who)) {
            service.put(who, new JSONArray());
        }
        return service.getJSONArray(who);
    }

    private static JSONObject view(JSONObject service) throws JSONException {
        JSONObject view = new JSONObject();
        for (String field : SERVICE_FIELDS) {
            view.put(field, service.get(field));
        }
        return view;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg);
    }
}
