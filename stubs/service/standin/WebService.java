// Stand-in for the insurer's web service (and its forgot-password page), which can't be had here.
// It serves the endpoints the app calls on localhost, at the address R.string.URL names, from the
// data in stubs/service/data.json; what a request changes stays changed until it is restarted.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    public static final int PORT = 18089;
    private static final String DATA = "stubs/service/data.json";
    private static final String NO_PAYMENT = "No payment due";

    private static HttpServer server;
    private static JSONObject data;

    /** (Re)starts the service on localhost with the data file as it is on disk. */
    public static synchronized void start() throws IOException, JSONException {
        stop();
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", WebService::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The service's data, as the requests have left it. */
    public static synchronized JSONObject data() {
        return data;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> in = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                in.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (WebService.class) {
                reply = answer(exchange.getRequestURI().getPath(), in);
            }
        } catch (Exception e) {
            reply = message(e.toString());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String answer(String path, Map<String, String> in) throws JSONException {
        switch (path) {
            case "/getPoliciesAndBills": return policiesAndBills(in.get("as_email"), in.get("as_password"));
            case "/getDBnums": return dbnums();
            case "/checkPolicy": return checkPolicy(in.get("as_policy_number"), in.get("as_last_name"));
            case "/createAccountWithSource": return createAccount(in);
            case "/addPolicy": return addPolicy(in);
            case "/getAgentInfo": return agentInfo(in.get("as_policy"));
            case "/getPolicyCoverages": return coverages(in.get("as_policy"));
            case "/getDriversVehicles": return driversVehicles(in.get("as_policy"));
            case "/getVehicleCoverages": return vehicleCoverages(in.get("as_policy"), in.get("as_vin"));
            case "/getAutoPolicyData": return autoPolicyData(in.get("as_policy"));
            case "/set_ebilling_enable": return setEbilling(in.get("as_policy"), in.get("as_email"));
            case "/set_ebilling_disable": return setEbilling(in.get("as_policy"), null);
            case "/addAutoClaim": return addClaim(in);
            case "/makePayment": return makePayment(in);
            case "/getIdCards": return idCards(in.get("as_policy"));
            case "/uploadImage": return uploadImage(in.get("as_policy"), in.get("image"));
            case "/forgot_password": return forgotPassword(in.get("email"), in.get("Action"));
            default: return null;
        }
    }

    // --- replies ---

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("message", JSONObject.NULL);
    }

    /** One item is an object, several are an array. */
    private static Object oneOrMany(JSONArray items) throws JSONException {
        return items.length() == 1 ? items.getJSONObject(0) : items;
    }

    private static JSONObject policy(String polnum) {
        return polnum == null ? null : data.optJSONObject("policies").optJSONObject(polnum);
    }

    private static String unknownPolicy() {
        return message("We could not find that policy.");
    }

    private static JSONObject accountByEmail(String email) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject account(String email, String password) {
        JSONObject account = accountByEmail(email);
        return account != null && account.optString("password").equals(password) ? account : null;
    }

    private static JSONObject agent(JSONObject policy) {
        return data.optJSONObject("agents").optJSONObject(policy.optString("agent"));
    }

    private static JSONObject vehicleNames(JSONObject policy) throws JSONException {
        return names(policy, "vehicles", "year", "make", "model", "vin");
    }

    private static String date(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(cal.getTime());
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String nextPaymentDate(JSONObject policy) {
        return policy.optDouble("amount_due") > 0 ? date(policy.optInt("due_in_days")) : NO_PAYMENT;
    }

    private static String ebillingEnrolled(JSONObject policy) {
        return policy.optString("ebilling_status").equals("Inactive") ? "0" : "1";
    }

    private static JSONObject names(JSONObject policy, String key, String... fields) throws JSONException {
        JSONArray list = policy.optJSONArray(key);
        if (list == null) return null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = new JSONObject();
            for (String field : fields) item.put(field, list.getJSONObject(i).optString(field));
            out.put(item);
        }
        return new JSONObject().put(key.equals("vehicles") ? "vehicle_names" : "driver_names", oneOrMany(out));
    }

    private static void putHolder(JSONObject reply, String polnum, JSONObject policy) throws JSONException {
        reply.put("policynumber", polnum);
        for (String field : new String[] {"firstname", "lastname", "address", "city", "state", "zip"}) {
            reply.put(field, policy.optString(field));
        }
        int effective = -policy.optInt("effective_days_ago");
        reply.put("effectivedate", date(effective));
        reply.put("expirationdate", date(effective + 182));
        reply.put("paidtodate", nextPaymentDate(policy));
        JSONObject agent = agent(policy);
        for (Iterator<String> fields = agent.keys(); fields.hasNext(); ) {
            String field = fields.next();
            reply.put(field, agent.opt(field));
        }
    }

    // --- endpoints ---

    private static String policiesAndBills(String email, String password) throws JSONException {
        JSONObject account = account(email, password);
        if (account == null) return message("The e-mail address or password is incorrect.");
        JSONArray list = new JSONArray();
        JSONArray polnums = account.optJSONArray("policies");
        for (int i = 0; i < polnums.length(); i++) {
            JSONObject policy = policy(polnums.getString(i));
            list.put(new JSONObject()
                    .put("policy_number", polnums.getString(i))
                    .put("company", policy.optString("company"))
                    .put("policystatus", policy.optString("policystatus"))
                    .put("next_payment_date", nextPaymentDate(policy))
                    .put("next_payment_amount", amount(policy.optDouble("amount_due")))
                    .put("surepay", policy.optString("surepay"))
                    .put("is_ok_to_accept_payment", policy.optString("is_ok_to_accept_payment"))
                    .put("ebilling_enrolled", ebillingEnrolled(policy)));
        }
        return ok().put("policies", new JSONObject().put("policy", oneOrMany(list))).toString();
    }

    private static String dbnums() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray agentnums = data.optJSONArray("agentnums");
        for (int i = 0; i < agentnums.length(); i++) {
            list.put(new JSONObject().put("agentnum", agentnums.getString(i)));
        }
        return ok().put("dbnums", new JSONObject().put("dbnum", list)).toString();
    }

    private static boolean holderMatches(String polnum, String lastName) {
        JSONObject policy = policy(polnum);
        return policy != null && policy.optString("lastname").equalsIgnoreCase(lastName == null ? "" : lastName.trim());
    }

    private static String checkPolicy(String polnum, String lastName) {
        if (!holderMatches(polnum, lastName)) {
            return message("We could not find a policy with that number and last name.");
        }
        return message("OK");
    }

    private static String createAccount(Map<String, String> in) throws JSONException {
        String email = in.get("as_email");
        String polnum = in.get("as_policy_number");
        if (policy(polnum) == null) return unknownPolicy();
        if (accountByEmail(email) != null) return message("That e-mail address already has an account.");
        data.getJSONArray("accounts").put(new JSONObject().put("email", email).put("password", in.get("as_newpassword"))
                .put("source", in.get("as_source")).put("policies", new JSONArray().put(polnum)));
        return message("OK");
    }

    private static String addPolicy(Map<String, String> in) throws JSONException {
        JSONObject account = account(in.get("as_username"), in.get("as_userpassword"));
        if (account == null) return message("The e-mail address or password is incorrect.");
        String polnum = in.get("as_policy_number");
        if (!holderMatches(polnum, in.get("as_last_name"))) {
            return message("We could not find a policy with that number and last name.");
        }
        JSONArray polnums = account.getJSONArray("policies");
        for (int i = 0; i < polnums.length(); i++) {
            if (polnums.getString(i).equals(polnum)) return message("That policy is already on your account.");
        }
        polnums.put(polnum);
        return message("OK");
    }

    private static String agentInfo(String polnum) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        return new JSONObject(agent(policy).toString()).put("message", JSONObject.NULL).toString();
    }

    private static String coverages(String polnum) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        return new JSONObject(policy.optJSONObject("coverages").toString()).put("message", JSONObject.NULL).toString();
    }

    private static String driversVehicles(String polnum) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        JSONObject reply = ok()
                .put("vehicles", vehicleNames(policy))
                .put("drivers", names(policy, "drivers", "firstname", "lastname", "dlstate", "dlnumber"));
        reply.putOpt("under_age", names(policy, "under_age", "firstname", "lastname"));
        reply.putOpt("excluded_drivers", names(policy, "excluded_drivers", "firstname", "lastname"));
        return reply.toString();
    }

    private static String vehicleCoverages(String polnum, String vin) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        JSONArray vehicles = policy.optJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (vehicle.optString("vin").equals(vin)) {
                JSONObject reply = ok();
                for (String field : new String[] {"collision", "comp", "roadside_assistance", "roadside_assistance_code", "safety_equipment"}) {
                    reply.put(field, vehicle.optString(field));
                }
                return reply.toString();
            }
        }
        return message("That vehicle is not on the policy.");
    }

    private static String autoPolicyData(String polnum) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        JSONObject reply = ok();
        putHolder(reply, polnum, policy);
        reply.put("vehicles", new JSONObject().put("vehicle", vehicleNames(policy).get("vehicle_names")));
        String status = policy.optString("ebilling_status");
        reply.put("email", policy.optString("email"));
        reply.put("ebilling_enrolled", ebillingEnrolled(policy));
        reply.put("email_verified", status.equals("Active") ? "Y" : "N");
        reply.put("ebilling_status", status);
        return reply.toString();
    }

    /** Enrolls (with an e-mail address, pending its confirmation) or, without one, unenrolls. */
    private static String setEbilling(String polnum, String email) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        if (email == null) {
            policy.put("ebilling_status", "Inactive");
            return message("You are unenrolled in paperless billing.");
        }
        if (!email.contains("@")) return message("Please give a valid e-mail address.");
        policy.put("email", email).put("ebilling_status", "Pending");
        return message("A paperless billing confirmation email was sent.");
    }

    private static String addClaim(Map<String, String> in) throws JSONException {
        JSONObject policy = policy(in.get("as_policy"));
        if (policy == null) return unknownPolicy();
        JSONObject claim = new JSONObject();
        for (Map.Entry<String, String> field : in.entrySet()) {
            if (!field.getKey().equals("as_password")) claim.put(field.getKey(), field.getValue());
        }
        policy.append("claims", claim);
        return message("OK");
    }

    private static String makePayment(Map<String, String> in) throws JSONException {
        JSONObject policy = policy(in.get("as_policy"));
        if (policy == null) return unknownPolicy();
        double due = policy.optDouble("amount_due");
        double paid;
        try {
            paid = Double.parseDouble(in.get("as_amount"));
        } catch (NumberFormatException | NullPointerException e) {
            return message("Please give the amount to pay.");
        }
        if (due <= 0) return message("There is no payment due on this policy.");
        if (paid <= 0 || paid > due + 0.001) return message("The amount must be between 0.01 and " + amount(due) + ".");
        String card = in.get("as_card_number");
        if (card == null || !card.matches("\\d{12,19}")) return message("Please give a valid card number.");
        double left = Math.round((due - paid) * 100) / 100.0;
        policy.put("amount_due", left);
        policy.append("payments", new JSONObject().put("amount", amount(paid))
                .put("card", card.substring(card.length() - 4)).put("expiration", in.get("as_expiration")));
        return new JSONObject().put("message", "OK")
                .put("next_payment_date", nextPaymentDate(policy))
                .put("next_payment_amount", amount(left)).toString();
    }

    private static String idCards(String polnum) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        JSONObject reply = ok();
        putHolder(reply, polnum, policy);
        reply.put("vehicles", vehicleNames(policy));
        return reply.toString();
    }

    private static String uploadImage(String polnum, String image) throws JSONException {
        JSONObject policy = policy(polnum);
        if (policy == null) return unknownPolicy();
        try {
            byte[] bytes = Base64.getDecoder().decode(image == null ? "" : image);
            if (bytes.length == 0 || ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                return message("That is not an image.");
            }
        } catch (IllegalArgumentException | IOException e) {
            return message("That is not an image.");
        }
        policy.append("photos", image);
        return message("OK");
    }

    private static String forgotPassword(String email, String action) {
        if (!"SendMail".equals(action)) return "Unknown action";
        if (accountByEmail(email) != null) return "Your Password has been successfully sent to you via e-mail.";
        return "That e-mail address was not found in our database";
    }
}
