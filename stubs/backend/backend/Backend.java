/*
 * Stand-in for the distributor's backend that the app calls at base_url, as ../shared/API.md
 * describes it: a small HTTP server on this machine only, holding its data in memory, seeded from
 * seed.json beside this file. `mvn test-compile exec:exec@backend` runs it on its own; the tests
 * start it themselves through start(), which also puts the seed data back.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class Backend {
    /** The port of base_url. */
    static final int PORT = 8080;

    static class Retailer {
        String login, pin, name, code, company;
        final Set<Integer> favourites = new LinkedHashSet<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
    }

    static class Order {
        int id;
        String retailer, session, date, status, note, pdc, paidMode, txn;
        final Map<Integer, Double> items = new LinkedHashMap<>();
    }

    private static HttpServer server;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Retailer> retailers = new HashMap<>();
    /** The retailer that each session token that login handed out belongs to. */
    private static final Map<String, Retailer> tokens = new HashMap<>();
    private static final Map<Integer, JSONObject> products = new TreeMap<>();
    private static final Map<String, JSONObject> windows = new HashMap<>();
    private static final List<Order> orders = new ArrayList<>();
    private static final List<JSONObject> ledger = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening at http://localhost:" + PORT + "/api/");
    }

    /** Puts the seed data back and starts the server if it isn't running. */
    public static synchronized void start() throws Exception {
        seed();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/api/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The push tokens that device-token keeps for a retailer. */
    public static synchronized Set<String> pushTokens(String login) {
        return new LinkedHashSet<>(retailers.get(login).pushTokens);
    }

    private static String day(JSONObject o, String key) throws Exception {
        return LocalDate.now().plusDays(o.getInt(key)).toString();
    }

    private static void seed() throws Exception {
        JSONObject s;
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            s = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        retailers.clear(); tokens.clear(); products.clear(); windows.clear();
        orders.clear(); ledger.clear();
        JSONArray a = s.optJSONArray("retailers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Retailer r = new Retailer();
            r.login = o.optString("login"); r.pin = o.optString("pin"); r.name = o.optString("name");
            r.code = o.optString("code"); r.company = o.optString("company");
            JSONArray f = o.optJSONArray("favourites");
            for (int k = 0; k < f.length(); k++) r.favourites.add(f.optInt(k));
            retailers.put(r.login, r);
        }
        a = s.optJSONArray("products");
        for (int i = 0; i < a.length(); i++) products.put(a.optJSONObject(i).optInt("id"), a.optJSONObject(i));
        a = s.optJSONArray("sessions");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            windows.put(o.optString("session"), o.put("date", day(o, "date")));
        }
        a = s.optJSONArray("orders");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Order ord = new Order();
            ord.id = i + 1;
            ord.retailer = o.optString("retailer"); ord.session = o.optString("session");
            ord.date = day(o, "date"); ord.status = o.optString("status");
            ord.note = o.isNull("note") ? null : o.optString("note");
            ord.pdc = o.has("pdc") ? day(o, "pdc") : null;
            ord.paidMode = o.isNull("paid") ? null : o.optString("paid");
            ord.txn = o.isNull("txn") ? null : o.optString("txn");
            JSONArray it = o.optJSONArray("items");
            for (int k = 0; k < it.length(); k++)
                ord.items.put(it.optJSONArray(k).optInt(0), it.optJSONArray(k).optDouble(1));
            orders.add(ord);
        }
        a = s.optJSONArray("ledger");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            ledger.add(new JSONObject().put("retailer", o.optString("retailer"))
                    .put("type", o.optString("type")).put("amount", o.optDouble("amount"))
                    .put("entry_date", day(o, "date")).put("note", orNull(o.opt("note")))
                    .put("txn_id", orNull(o.opt("txn"))));
        }
    }

    /** A refusal: the status and the sentence for the user. */
    static class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            JSONObject body = new JSONObject();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (in.length > 0) body = new JSONObject(new String(in, StandardCharsets.UTF_8));
            synchronized (Backend.class) {
                if (method.equals("POST") && path.equals("login")) {
                    out = bytes(login(body));
                } else {
                    Retailer r = tokens.get(bearer(ex));
                    if (r == null) throw new Refusal(401, "Your session has ended. Please log in again.");
                    if (path.equals("statement")) {
                        type = "application/pdf";
                        out = statement(r, q.getOrDefault("from", ""), q.getOrDefault("to", ""));
                    } else {
                        out = bytes(route(r, method, path, q, body));
                    }
                }
            }
        } catch (Refusal e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            out = error("Bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] bytes(JSONObject o) { return o.toString().getBytes(StandardCharsets.UTF_8); }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JSONObject login(JSONObject body) throws Exception {
        Retailer r = retailers.get(body.optString("login"));
        if (r == null || !r.pin.equals(body.optString("pin")))
            throw new Refusal(401, "Wrong retailer ID or PIN");
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, r);
        return new JSONObject().put("token", token).put("name", r.name).put("company", r.company);
    }

    private static JSONObject route(Retailer r, String method, String path, Map<String, String> q,
                                    JSONObject body) throws Exception {
        String[] p = path.split("/");
        switch (method + " " + p[0]) {
            case "GET home": {
                JSONArray a = new JSONArray();
                for (String s : new String[] {"AM", "PM"}) a.put(windows.get(s));
                return new JSONObject().put("sessions", a);
            }
            case "GET products": {
                JSONArray a = new JSONArray();
                for (JSONObject o : products.values())
                    a.put(new JSONObject(o.toString()).put("fav", r.favourites.contains(o.optInt("id"))));
                return new JSONObject().put("products", a);
            }
            case "POST favourites": {
                int id = Integer.parseInt(p[1]);
                if (!products.containsKey(id)) throw new Refusal(404, "No such product");
                boolean fav = !r.favourites.remove(id);
                if (fav) r.favourites.add(id);
                return new JSONObject().put("fav", fav);
            }
            case "GET orders": return listOrders(r, q);
            case "POST orders": return new JSONObject().put("order", json(place(r, body)));
            case "DELETE orders": {
                Order o = orders.stream().filter(x -> x.id == Integer.parseInt(p[1])
                        && x.retailer.equals(r.login)).findFirst().orElse(null);
                if (o == null) throw new Refusal(404, "No such order");
                if (!editable(o)) throw new Refusal(400, "This order can no longer be cancelled");
                o.status = "cancelled";
                return new JSONObject();
            }
            case "GET account": {
                List<JSONObject> all = entries(r, "", "");
                Collections.reverse(all); // the account lists the newest first
                double balance = 0;
                for (JSONObject e : all) balance += e.optDouble("amount");
                return new JSONObject().put("balance", balance).put("entries", new JSONArray(all))
                        .put("retailer", new JSONObject().put("name", r.name).put("code", r.code));
            }
            case "POST change-pin": {
                if (!r.pin.equals(body.optString("oldPin"))) throw new Refusal(400, "Old PIN is incorrect");
                if (!body.optString("newPin").matches("\\d{4,8}"))
                    throw new Refusal(400, "New PIN must be 4 to 8 digits");
                r.pin = body.optString("newPin");
                return new JSONObject();
            }
            case "POST device-token": {
                if (p.length > 1 && p[1].equals("remove")) {
                    r.pushTokens.clear();
                    System.out.println("device-token: removed the push tokens of " + r.login);
                } else {
                    r.pushTokens.add(body.optString("token"));
                    System.out.println("device-token: kept a push token for " + r.login);
                }
                return new JSONObject();
            }
            default: throw new Refusal(404, "Not found: " + method + " " + path);
        }
    }

    private static boolean editable(Order o) {
        return o.status.equals("pending") && open(windows.get(o.session), o.date);
    }

    /** Whether the session's window is open and takes orders for that date. */
    private static boolean open(JSONObject w, String date) {
        return w.optBoolean("open") && w.optString("date").equals(date);
    }

    private static double total(Order o) {
        double t = 0;
        for (Map.Entry<Integer, Double> e : o.items.entrySet())
            t += e.getValue() * products.get(e.getKey()).optDouble("rate");
        return t;
    }

    private static Object orNull(Object value) { return value == null ? JSONObject.NULL : value; }

    private static JSONObject json(Order o) throws Exception {
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, Double> e : o.items.entrySet())
            items.put(new JSONObject().put("product_id", e.getKey())
                    .put("name", products.get(e.getKey()).optString("name")).put("qty", e.getValue()));
        return new JSONObject().put("id", o.id).put("session", o.session).put("order_date", o.date)
                .put("status", o.status).put("items", items).put("total", total(o))
                .put("note", orNull(o.note)).put("pdc_date", orNull(o.pdc))
                .put("paid", o.paidMode != null).put("paid_mode", o.paidMode == null ? "" : o.paidMode)
                .put("txn_id", orNull(o.txn)).put("editable", editable(o));
    }

    private static JSONObject listOrders(Retailer r, Map<String, String> q) throws Exception {
        String status = q.getOrDefault("status", ""), from = q.getOrDefault("from", "");
        String to = q.getOrDefault("to", ""), session = q.getOrDefault("session", "");
        String date = q.getOrDefault("date", "");
        List<Order> found = new ArrayList<>();
        for (Order o : orders) {
            if (!o.retailer.equals(r.login)) continue;
            if (status.equals("pending") && !o.status.equals("pending")) continue;
            if (status.equals("submitted") && o.status.equals("cancelled")) continue;
            if (!within(o.date, from, to)) continue;
            if (!session.isEmpty() && !o.session.equals(session)) continue;
            if (!date.isEmpty() && !o.date.equals(date)) continue;
            found.add(o);
        }
        found.sort(Comparator.comparing((Order o) -> o.date).thenComparingInt(o -> o.id).reversed());
        JSONArray a = new JSONArray();
        for (Order o : found) a.put(json(o));
        return new JSONObject().put("orders", a);
    }

    private static Order place(Retailer r, JSONObject body) throws Exception {
        JSONObject w = windows.get(body.optString("session"));
        if (w == null) throw new Refusal(400, "Unknown session");
        if (!open(w, body.optString("date", w.optString("date"))))
            throw new Refusal(400, "The " + body.optString("session") + " order window is closed");
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) throw new Refusal(400, "Add at least one product");
        Map<Integer, Double> chosen = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (!products.containsKey(it.optInt("productId"))) throw new Refusal(400, "Unknown product");
            if (!(it.optDouble("qty") > 0)) throw new Refusal(400, "Each quantity must be more than 0");
            chosen.put(it.optInt("productId"), it.optDouble("qty"));
        }
        Order o = orders.stream().filter(x -> x.retailer.equals(r.login) && x.status.equals("pending")
                && x.session.equals(w.optString("session")) && x.date.equals(w.optString("date")))
                .findFirst().orElse(null);
        if (o == null) {
            o = new Order();
            o.id = orders.size() + 1;
            o.retailer = r.login; o.session = w.optString("session"); o.date = w.optString("date");
            o.status = "pending";
            orders.add(o);
        }
        o.items.clear();
        o.items.putAll(chosen);
        o.note = body.optString("note").isEmpty() ? null : body.optString("note");
        return o;
    }

    /** The retailer's ledger entries from and to the given days (inclusive), oldest first. */
    private static List<JSONObject> entries(Retailer r, String from, String to) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : ledger) {
            if (!e.optString("retailer").equals(r.login)) continue;
            if (!within(e.optString("entry_date"), from, to)) continue;
            JSONObject c = new JSONObject(e.toString());
            c.remove("retailer");
            found.add(c);
        }
        // The sort is stable, so entries of one day keep the seed's order.
        found.sort(Comparator.comparing(e -> e.optString("entry_date")));
        return found;
    }

    /** Whether the day lies from and to the given days (inclusive); an empty bound is open. */
    private static boolean within(String day, String from, String to) {
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
    }

    private static byte[] statement(Retailer r, String from, String to) throws Exception {
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0)
            throw new Refusal(400, "The From date is after the To date");
        double before = 0;
        if (!from.isEmpty())
            for (JSONObject e : entries(r, "", LocalDate.parse(from).minusDays(1).toString()))
                before += e.optDouble("amount");
        List<String> lines = new ArrayList<>();
        lines.add(r.name + " (" + r.code + ")");
        lines.add("Statement " + (from.isEmpty() ? "from the start" : "from " + from)
                + (to.isEmpty() ? " to today" : " to " + to));
        lines.add("");
        lines.add(String.format(Locale.ROOT, "Balance before: %.2f", before));
        double balance = before;
        for (JSONObject e : entries(r, from, to)) {
            balance += e.optDouble("amount");
            lines.add(String.format(Locale.ROOT, "%s  %-10s %10.2f   %s%s", e.optString("entry_date"),
                    e.optString("type"), e.optDouble("amount"), e.isNull("note") ? "" : e.optString("note"),
                    e.isNull("txn_id") ? "" : "  Txn " + e.optString("txn_id")));
        }
        lines.add(String.format(Locale.ROOT, "Balance after: %.2f", balance));
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.COURIER);
            PDPageContentStream cs = null;
            float y = 0;
            for (String line : lines) {
                if (cs == null || y < 50) {
                    if (cs != null) { cs.endText(); cs.close(); }
                    PDPage page = new PDPage();
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    cs.beginText();
                    cs.setFont(font, 10);
                    y = page.getMediaBox().getHeight() - 50;
                    cs.newLineAtOffset(40, y);
                }
                cs.showText(line);
                cs.newLineAtOffset(0, -14);
                y -= 14;
            }
            cs.endText();
            cs.close();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
