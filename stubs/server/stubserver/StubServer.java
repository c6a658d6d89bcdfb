/*
 * Stands in for the company's HTTPS server (https://<host>:4599/<Name>.php) in tests and in the
 * start command: StubServer.start() serves it on 127.0.0.1:4599, with stubs/hosts sending every
 * host name there and stubs/server/truststore.jks trusting its certificate (surefire's argLine).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every endpoint is a small route computing its one-line reply from the state (loaded from
 * stubs/server/data.json) and the request's query and form parameters; routes change the state in
 * memory. OTP e-mails and mail deliveries are only logged on System.out.
 */
public class StubServer {
    private static final String TAG = "StubServer";
    /**
     * The state lives as JSON text in this system property and is locked on this literal, which is
     * one object in the whole JVM, so copies of this class in other class loaders (Robolectric
     * sandboxes) see and change the same state as the one that serves.
     */
    private static final String STATE = "stubserver.state";
    /** Set while the server is unreachable (setReachable), shared across class loaders like STATE. */
    private static final String OFFLINE = "stubserver.offline";
    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "acservice".toCharArray();
    private static final String DOMAIN = "@acservice.example";
    private static final String[] LEVELS = {"country", "province", "district", "subdistrict"};
    private static final String[] PROFILE = {"username", "firstname", "lastname", "officename", "country", "province",
            "district", "subdistrict", "address", "zip", "latitude", "longitude", "phonenumber", "email", "mobile_auth",
            "email_auth"};
    private static final Map<String, String> FORM_NAMES = Map.of("sub_district", "subdistrict",
            "phone_number", "phonenumber", "api_key", "apikey");
    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static HttpsServer sServer;

    private interface Route {
        String reply(JSONObject state, Map<String, String> params) throws Exception;
    }

    static {
        // Login and account
        on("LoginService", (s, p) -> {
            JSONObject a = find(s.getJSONArray("accounts"), "username", p.get("username"));
            if (a == null || !a.getString("password").equals(p.get("password"))) return "Invalid Login";
            return a.getString("apikey") + (verified(a) ? "Login Success" : "Need Verification");
        });
        on("CheckApi", (s, p) -> find(s.getJSONArray("accounts"), "apikey", p.get("api_key")) != null
                || find(s.getJSONArray("customers"), "apikey", p.get("api_key")) != null ? "usedApi" : "newApi");
        on("RegisterService", (s, p) -> {
            if (find(s.getJSONArray("accounts"), "username", p.get("username")) != null) {
                return "Username already exists";
            }
            JSONObject a = new JSONObject().put("latitude", 100).put("longitude", 200)
                    .put("mobile_auth", 0).put("email_auth", 0).put("paid", 0);
            s.getJSONArray("accounts").put(copy(p, a));
            return "Registration Success";
        });
        on("CheckOptionIdService", (s, p) -> {
            String option = p.get("option");
            JSONObject a = find(s.getJSONArray("accounts"), "username", p.get("username"));
            boolean valid = a != null && a.getInt(option + "_auth") == 1
                    && a.getString(field(option)).equalsIgnoreCase(p.get("optionId"));
            return valid ? a.getString("apikey") + option + " valid" : option + " not valid";
        });
        on("SendOtpService", (s, p) -> sendOtp(account(s, p), p.get("email"), p.get("token")));
        on("SendOtp", (s, p) -> sendOtp(account(s, p), null, p.get("token")));
        on("EmailVerificationService", (s, p) ->
                account(s, p).optString("otp").equals(p.get("code")) ? "OTP is valid." : "OTP is not Valid!");
        on("UpdateNewPasswordService", (s, p) -> {
            account(s, p).put("password", p.get("password"));
            return "Password has been changed";
        });
        on("ChangePasswordService", (s, p) -> {
            JSONObject a = account(s, p);
            if (!a.getString("password").equals(p.get("old_password"))) return "Password Not Match";
            a.put("password", p.get("new_password"));
            return "Password has been changed";
        });
        on("VerificationService", (s, p) -> new JSONObject().put("phoneNumber", account(s, p).getString("phonenumber"))
                .put("email", account(s, p).getString("email")).toString());
        on("UpdateAuthService", (s, p) -> {
            account(s, p).put(field(p.get("option")), p.get("optionId")).put(p.get("option") + "_auth", 1);
            return verifiedReply(p.get("option"));
        });
        on("CheckDeviceService", (s, p) -> {
            JSONObject a = account(s, p);
            String option = p.get("option");
            return a.getInt(option + "_auth") == 1 && a.getString(field(option)).equalsIgnoreCase(p.get("optionId"))
                    ? verifiedReply(option) : "Need Verification";
        });
        on("UnlockDeviceService", (s, p) -> {
            JSONObject a = account(s, p);
            if (!a.getString("password").equals(p.get("password"))) return "Password Not Match";
            a.put(p.get("option") + "_auth", 0);
            return p.get("option").equals("mobile") ? "Mobile Number Unlock" : "Email Unlock";
        });
        on("EditProfileService", (s, p) -> pick(new JSONObject(), account(s, p), PROFILE).toString());
        on("UpdateProfileService", (s, p) -> {
            JSONObject a = account(s, p);
            if (!a.getString("phonenumber").equals(p.get("phone_number"))) a.put("mobile_auth", 0);
            if (!a.getString("email").equalsIgnoreCase(p.get("email"))) a.put("email_auth", 0);
            // Only the profile fields are copied to the account.
            p.keySet().retainAll(List.of("firstname", "lastname", "officename", "country", "province", "district",
                    "sub_district", "address", "zip", "phone_number", "email"));
            return verified(copy(p, a)) ? "Update Profile Success" : "Continue Verification";
        });
        on("UpdateLatLntService", (s, p) -> {
            account(s, p).put("latitude", Double.parseDouble(p.get("latitude")))
                    .put("longitude", Double.parseDouble(p.get("longitude")));
            return "Update location is success";
        });
        on("CheckAddress", (s, p) -> pick(new JSONObject(), account(s, p), "address", "subdistrict", "district",
                "province", "country").toString());
        on("StatusPayment", (s, p) -> String.valueOf(account(s, p).getInt("paid")));

        // Places, matched without regard to case
        on("CountryCode", (s, p) -> s.getJSONArray("countries").toString());
        on("CountryList", (s, p) -> {
            JSONArray names = new JSONArray();
            for (JSONObject country : list(s.getJSONArray("countries"))) names.put(country.getString("country"));
            return names.toString();
        });
        on("ProvinceList", (s, p) -> below(s.getJSONObject("provinces"), p.get("country")));
        on("DistrictList", (s, p) -> below(s.getJSONObject("districts"), p.get("province")));
        on("SubDistrictList", (s, p) -> below(s.getJSONObject("subdistricts"), p.get("district")));

        // Customers, devices and addresses
        on("CustomerList", (s, p) -> customers(s, p, 0));
        on("FindCountryCustomer", (s, p) -> customers(s, p, 1));
        on("FindProvinceCustomer", (s, p) -> customers(s, p, 2));
        on("FindDistrictCustomer", (s, p) -> customers(s, p, 3));
        on("FindSubDistrictCustomer", (s, p) -> customers(s, p, 4));
        on("SavedCustomerList", (s, p) -> {
            JSONArray rows = new JSONArray();
            for (JSONObject c : customersOf(s, p.get("api_key"))) {
                if (c.getBoolean("saved")) {
                    rows.put(pick(pick(new JSONObject(), c, "aliasname", "apikey", "addressPermission", "devicePermission",
                            "otherLocations"), defaultAddress(c), "country", "province", "district", "subdistrict",
                            "address", "latitude", "longitude"));
                }
            }
            return rows.length() == 0 ? "No Customer" : rows.toString();
        });
        on("UpdateDataDevice", (s, p) -> {
            JSONObject c = customer(s, p);
            JSONArray rows = new JSONArray();
            // Readings only: tolerances, graph rows and history have their own endpoints.
            for (JSONObject device : list(c.getBoolean("devicePermission") ? c.getJSONArray("devices") : new JSONArray())) {
                JSONObject row = new JSONObject(device.toString());
                row.remove("tolerance");
                row.remove("graph");
                row.remove("history");
                rows.put(row);
            }
            return rows.length() == 0 ? "No Device" : rows.toString();
        });
        on("History", (s, p) -> {
            JSONArray history = device(s, p.get("api_key"), p.get("id")).getJSONArray("history");
            return history.length() == 0 ? "No history" : history.toString();
        });
        on("GetAmpsData", StubServer::graph);
        on("GetAmps3Data", StubServer::graph);
        Route tolerance = (s, p) -> device(s, p.get("api_key"), p.get("wifi_id")).getJSONObject("tolerance").toString();
        on("GetAmpsTolerance", tolerance);
        on("GetAmps3Tolerance", tolerance);
        on("AddressCustomer", (s, p) -> {
            JSONObject c = customer(s, p);
            JSONArray rows = new JSONArray();
            for (JSONObject address : list(c.getJSONArray("addresses"))) {
                rows.put(pick(new JSONObject(), address, "address_id", "country", "province", "district", "subdistrict",
                        "address").put("address_default", c.getString("defaultAddress"))
                        .put("address_permission", c.getBoolean("addressPermission")));
            }
            return rows.toString();
        });
        on("SwitchCustomer", (s, p) -> {
            customer(s, p).put("defaultAddress", p.get("defaultAddress"));
            return "Address default has been updated";
        });

        // Mail: each mailbox is named by the api key before "@acservice.example"
        on("Mailbox", (s, p) -> {
            List<JSONObject> box = list(mailbox(s, p.get("api_key")));
            JSONArray rows = new JSONArray();
            for (int i = box.size() - 1; i >= 0; i--) {
                rows.put(pick(new JSONObject(), box.get(i), "msgno", "unseen", "answered", "fromaddress", "replyaddress",
                        "date", "subject"));
            }
            return rows.length() == 0 ? "No Mailbox" : rows.toString();
        });
        on("NewInbox", (s, p) -> {
            int count = 0;
            for (JSONObject message : list(mailbox(s, p.get("api_key")))) {
                if (message.getString("unseen").equals("U")) count++;
            }
            return String.valueOf(count);
        });
        on("MessageReader", (s, p) -> pick(new JSONObject(), message(s, p.get("api_key"), p.get("id")).put("unseen", " "),
                "fromaddress", "replyaddress", "fromhost", "date", "subject", "message", "message_id", "references").toString());
        on("DeleteMessage", StubServer::delete);
        on("DeleteMessages", StubServer::delete);
        on("ComposeMessageService", (s, p) -> {
            String key = account(s, p).getString("apikey");
            String references = "null";
            if (p.containsKey("id")) {
                JSONObject answered = message(s, key, p.get("id")).put("answered", "A");
                references = (answered.getString("references").equals("null") ? "" : answered.getString("references") + " ")
                        + answered.getString("message_id");
            }
            JSONArray box = mailbox(s, p.get("toAddress").substring(0, p.get("toAddress").indexOf('@')));
            int number = box.length() == 0 ? 1 : box.getJSONObject(box.length() - 1).getInt("msgno") + 1;
            box.put(new JSONObject().put("msgno", number).put("unseen", "U").put("answered", " ")
                    .put("fromaddress", account(s, p).getString("officename"))
                    .put("replyaddress", key).put("fromhost", DOMAIN.substring(1))
                    .put("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
                    .put("subject", p.get("subject")).put("message", p.get("message"))
                    .put("message_id", "<" + System.currentTimeMillis() + "." + number + "." + key + DOMAIN + ">")
                    .put("references", references));
            System.out.println(TAG + ": mail from " + key + " to " + p.get("toAddress") + ": " + p.get("subject"));
            return "Mail has been sent successfully!";
        });
    }

    /**
     * Starts serving once per JVM; when another class loader's copy already holds the port, that
     * one serves the shared state and this returns.
     */
    public static synchronized void start() throws Exception {
        if (sServer != null) return;
        synchronized (STATE) {
            if (System.getProperty(STATE) == null) reset();
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(DIR + "keystore.jks")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 4599), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        // The dispatcher thread, which also runs the routes, inherits this daemon flag, so the
        // server never keeps a JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        sServer = server;
    }

    /** Reloads the state from stubs/server/data.json, dropping every change made since. */
    public static void reset() throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(DIR + "data.json")), StandardCharsets.UTF_8);
        synchronized (STATE) {
            System.setProperty(STATE, data);
        }
        System.clearProperty(OFFLINE);
    }

    /** While unreachable, every connection is closed unanswered, as a dead server's would be. */
    public static void setReachable(boolean reachable) {
        System.setProperty(OFFLINE, String.valueOf(!reachable));
    }

    /** Billing: the only way StatusPayment answers 1 for this account. */
    public static void setPaid(String apiKey, boolean paid) {
        apply((s, p) -> find(s.getJSONArray("accounts"), "apikey", apiKey).put("paid", paid ? 1 : 0).toString(), null);
    }

    /** The last OTP token that would have been e-mailed to this account, or null. */
    public static String getOtp(String apiKey) {
        return apply((s, p) -> find(s.getJSONArray("accounts"), "apikey", apiKey).optString("otp", null), null);
    }

    /** The whole state as JSON text (accounts with passwords, customers, mailboxes...). */
    public static String getState() {
        return apply((s, p) -> s.toString(), null);
    }

    private static void on(String name, Route route) {
        ROUTES.put("/" + name + ".php", route);
    }

    /** Runs a route on the state under the lock and keeps the state it leaves. */
    private static String apply(Route route, Map<String, String> params) {
        synchronized (STATE) {
            try {
                JSONObject state = new JSONObject(System.getProperty(STATE));
                String reply = route.reply(state, params);
                System.setProperty(STATE, state.toString());
                return reply;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Replies in one line, as HttpParse reads only the first; a failing route answers 500. */
    private static void handle(HttpExchange exchange) throws IOException {
        if (Boolean.getBoolean(OFFLINE)) {
            exchange.close();
            return;
        }
        Route route = ROUTES.get(exchange.getRequestURI().getPath());
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        int code = 200;
        String reply = "Not Found";
        try {
            if (route == null) code = 404;
            else reply = apply(route, params);
        } catch (IllegalStateException e) {
            code = 500;
            reply = String.valueOf(e.getCause());
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) objects.add(array.getJSONObject(i));
        return objects;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (JSONObject object : list(array)) {
            if (object.getString(key).equals(value)) return object;
        }
        return null;
    }

    private static JSONObject pick(JSONObject into, JSONObject from, String... keys) throws Exception {
        for (String key : keys) into.put(key, from.get(key));
        return into;
    }

    /** Stores form fields under the state's names (sub_district is subdistrict, and so on). */
    private static JSONObject copy(Map<String, String> params, JSONObject into) throws Exception {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            into.put(FORM_NAMES.getOrDefault(entry.getKey(), entry.getKey()), entry.getValue());
        }
        return into;
    }

    private static JSONObject account(JSONObject s, Map<String, String> p) throws Exception {
        return find(s.getJSONArray("accounts"), "apikey", p.get("api_key"));
    }

    private static boolean verified(JSONObject account) throws Exception {
        return account.getInt("mobile_auth") == 1 || account.getInt("email_auth") == 1;
    }

    private static String field(String option) {
        return option.equals("mobile") ? "phonenumber" : "email";
    }

    private static String verifiedReply(String option) {
        return option.equals("mobile") ? "Your mobile number has been verified" : "Your email has been verified";
    }

    private static String sendOtp(JSONObject account, String email, String token) throws Exception {
        email = email != null ? email : account.optString("otpEmail", account.getString("email"));
        account.put("otp", token).put("otpEmail", email);
        System.out.println(TAG + ": OTP e-mail to " + email + " for " + account.getString("username") + ": " + token);
        return "OTP is successfully send.";
    }

    private static String below(JSONObject places, String name) throws Exception {
        for (Iterator<String> it = places.keys(); it.hasNext(); ) {
            String place = it.next();
            if (place.equalsIgnoreCase(name)) return places.getJSONArray(place).toString();
        }
        return "[]";
    }

    private static List<JSONObject> customersOf(JSONObject s, String technician) throws Exception {
        List<JSONObject> customers = new ArrayList<>();
        for (JSONObject c : list(s.getJSONArray("customers"))) {
            if (c.getString("technician").equals(technician)) customers.add(c);
        }
        return customers;
    }

    /** The customer named by api_customer, if it belongs to the technician named by api_key. */
    private static JSONObject customer(JSONObject s, Map<String, String> p) throws Exception {
        JSONObject c = find(s.getJSONArray("customers"), "apikey", p.get("api_customer"));
        return c.getString("technician").equals(p.get("api_key")) ? c : null;
    }

    private static JSONObject defaultAddress(JSONObject customer) throws Exception {
        return find(customer.getJSONArray("addresses"), "address_id", customer.getString("defaultAddress"));
    }

    private static JSONObject device(JSONObject s, String customer, String id) throws Exception {
        return find(find(s.getJSONArray("customers"), "apikey", customer).getJSONArray("devices"), "id", id);
    }

    /** The technician's customers whose default address matches the first levels of the form. */
    private static String customers(JSONObject s, Map<String, String> p, int levels) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject c : customersOf(s, p.get("api_key"))) {
            JSONObject address = defaultAddress(c);
            boolean match = true;
            for (int i = 0; i < levels; i++) match &= address.getString(LEVELS[i]).equalsIgnoreCase(p.get(LEVELS[i]));
            if (match) rows.put(pick(pick(new JSONObject(), c, "aliasname", "apikey", "blocked"), address, LEVELS));
        }
        return rows.length() == 0 ? "No Customer" : rows.toString();
    }

    /** [{"<date>": [[amps rows], [volt rows], [power rows]]}, ...], dates oldest first. */
    private static String graph(JSONObject s, Map<String, String> p) throws Exception {
        JSONObject days = device(s, p.get("api_key"), p.get("wifi_id")).getJSONObject("graph");
        TreeMap<String, JSONArray> sorted = new TreeMap<>();
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            String date = it.next();
            sorted.put(date, days.getJSONArray(date));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> day : sorted.entrySet()) {
            JSONArray series = new JSONArray();
            for (String kind : new String[]{"amps", "volt", "power"}) {
                JSONArray rows = new JSONArray();
                for (JSONObject row : list(day.getValue())) {
                    JSONObject point = new JSONObject().put("time", row.getString("time"));
                    for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                        String key = it.next();
                        if (key.startsWith(kind)) point.put(key, row.get(key));
                    }
                    rows.put(point);
                }
                series.put(rows);
            }
            out.put(new JSONObject().put(day.getKey(), series));
        }
        return out.toString();
    }

    private static JSONArray mailbox(JSONObject s, String key) throws Exception {
        JSONObject boxes = s.getJSONObject("mailboxes");
        if (!boxes.has(key)) boxes.put(key, new JSONArray());
        return boxes.getJSONArray(key);
    }

    private static JSONObject message(JSONObject s, String key, String number) throws Exception {
        for (JSONObject message : list(mailbox(s, key))) {
            if (String.valueOf(message.getInt("msgno")).equals(number)) return message;
        }
        return null;
    }

    /** DeleteMessage's id is one number, DeleteMessages' a comma-separated list. */
    private static String delete(JSONObject s, Map<String, String> p) throws Exception {
        List<String> numbers = Arrays.asList(p.get("id").split(","));
        JSONArray box = mailbox(s, p.get("api_key"));
        for (int i = box.length() - 1; i >= 0; i--) {
            if (numbers.contains(String.valueOf(box.getJSONObject(i).getInt("msgno")))) box.remove(i);
        }
        return "Message has been deleted";
    }
}
