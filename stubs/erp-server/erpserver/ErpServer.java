/*
 * Stand-in for the ERP server the app talks to (a test and development replacement, not the real
 * product). It answers the XML-RPC calls the app makes at http://127.0.0.1:<port>/xmlrpc/{db,common,object}
 * for the database "mobisales", keeps its records in memory and loads them from a plain seed file;
 * any other path gets a short HTML page (the app's contact URL).
 * JDK only. Run from the project root:
 *     java stubs/erp-server/erpserver/ErpServer.java [port] [seedFile]
 * (port 8069 and stubs/erp-server/erpserver/seed.txt by default). Tests use start(), stop(), records().
 */
package erpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ErpServer {

    public static final String DATABASE = "mobisales";

    /** Field types by field name: float, bool, date, m2o:<model>, m2m:<model>; anything else is stored as sent. */
    static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("list_price", "float"), Map.entry("amount", "float"),
            Map.entry("price_unit", "float"), Map.entry("product_uom_qty", "float"),
            Map.entry("is_company", "bool"), Map.entry("x_isRetailer", "bool"),
            Map.entry("active", "bool"), Map.entry("price_include", "bool"),
            Map.entry("date_order", "date"),
            Map.entry("categ_id", "m2o:product.category"), Map.entry("partner_id", "m2o:res.partner"),
            Map.entry("user_id", "m2o:res.users"), Map.entry("order_id", "m2o:sale.order"),
            Map.entry("product_id", "m2o:product.product"),
            Map.entry("taxes_id", "m2m:account.tax"), Map.entry("tax_id", "m2m:account.tax"));

    /** Fields worked out from other records on read, never stored. */
    static final Map<String, List<String>> COMPUTED = Map.of(
            "res.partner", List.of("display_name", "contact_address"),
            "sale.order", List.of("order_line", "amount_untaxed", "amount_tax", "amount_total"));

    static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /**
     * Records live only in this in-memory store, filled from the seed file at each start. The real
     * server keeps them in its database, but here nothing created survives stop() or a restart.
     */
    private final Map<String, TreeMap<Integer, Map<String, Object>>> store = new HashMap<>();
    private int orderSequence = 0;
    private HttpServer http;

    private ErpServer() {
        for (String model : List.of("res.users", "res.partner", "product.category", "product.product",
                "account.tax", "sale.order", "sale.order.line"))
            store.put(model, new TreeMap<>());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8069;
        String seed = args.length > 1 ? args[1] : "stubs/erp-server/erpserver/seed.txt";
        start(port, seed);
        System.out.println("ERP stand-in listening on http://127.0.0.1:" + port + "/xmlrpc/ (database "
                + DATABASE + ", seed " + seed + ")");
    }

    /** Loads the seed file and starts serving on 127.0.0.1:port. */
    public static ErpServer start(int port, String seedFile) throws IOException {
        ErpServer server = new ErpServer();
        server.loadSeed(seedFile);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String service : List.of("db", "common", "object"))
            server.http.createContext("/xmlrpc/" + service, exchange -> server.handle(service, exchange));
        server.http.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>MobiSales</h1><p>Contact: sales@example.com</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(page); }
        });
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Copies of the stored records of a model (stored values only, each with its "id"), by id. */
    public synchronized List<Map<String, Object>> records(String model) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> rec : table(model).values()) {
            Map<String, Object> copy = new LinkedHashMap<>();
            rec.forEach((k, v) -> copy.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
            list.add(copy);
        }
        return list;
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(String seedFile) throws IOException {
        Map<String, String> vars = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("$")) {
                int eq = line.indexOf('=');
                vars.put(line.substring(0, eq), line.substring(eq + 1));
                continue;
            }
            String[] parts = line.split("\\|");
            Map<String, Object> rec = new LinkedHashMap<>();
            int id = Integer.parseInt(parts[1].trim());
            rec.put("id", id);
            for (int i = 2; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                String field = parts[i].substring(0, eq).trim();
                String text = parts[i].substring(eq + 1).trim();
                if (vars.containsKey(text))
                    text = vars.get(text);
                rec.put(field, seedValue(field, text));
            }
            table(parts[0].trim()).put(id, rec);
            if (parts[0].trim().equals("sale.order"))
                orderSequence++;
        }
    }

    private static Object seedValue(String field, String text) {
        String type = TYPES.getOrDefault(field, "");
        if (text.isEmpty())
            return type.startsWith("m2m") ? new ArrayList<Integer>() : null;
        if (type.startsWith("m2o"))
            return Integer.valueOf(text);
        if (type.startsWith("m2m")) {
            List<Integer> ids = new ArrayList<>();
            for (String s : text.split(","))
                ids.add(Integer.valueOf(s.trim()));
            return ids;
        }
        if (type.equals("float"))
            return Double.valueOf(text);
        if (type.equals("bool"))
            return Boolean.valueOf(text);
        return type.equals("date") ? toDate(text) : text;
    }

    // ---------------------------------------------------------------- calls

    private void handle(String service, HttpExchange exchange) throws IOException {
        String answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            String method = child(call, "methodName").getTextContent().trim();
            List<Object> params = new ArrayList<>();
            Element ps = child(call, "params");
            if (ps != null)
                for (Element p : children(ps))
                    params.add(parseValue(child(p, "value")));
            answer = "<params><param>" + value(dispatch(service, method, params)) + "</param></params>";
        } catch (Fault f) {
            answer = fault(f.getMessage());
        } catch (Exception e) {
            answer = fault(String.valueOf(e));
        }
        byte[] out = ("<?xml version=\"1.0\"?>\n<methodResponse>" + answer + "</methodResponse>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static class Fault extends RuntimeException {
        Fault(String message) {
            super(message);
        }
    }

    /**
     * Only db.list, common.login, and object.execute with search, read or create are answered. The
     * real server also offers execute_kw, version, write, unlink and other model methods, all of
     * which come back here as a fault.
     */
    private synchronized Object dispatch(String service, String method, List<Object> p) {
        if (service.equals("db") && method.equals("list"))
            return List.of(DATABASE);
        if (service.equals("common") && method.equals("login")) {
            checkDatabase(arg(p, 0));
            for (Map<String, Object> user : table("res.users").values())
                if (Objects.equals(user.get("login"), arg(p, 1)) && Objects.equals(user.get("password"), arg(p, 2)))
                    return user.get("id");
            return false;
        }
        if (service.equals("object") && method.equals("execute")) {
            checkDatabase(arg(p, 0));
            Map<String, Object> user = arg(p, 1) instanceof Integer ? table("res.users").get(arg(p, 1)) : null;
            if (user == null || !Objects.equals(user.get("password"), arg(p, 2)))
                throw new Fault("AccessDenied");
            String model = String.valueOf(arg(p, 3));
            table(model);
            List<Object> args = p.size() > 5 ? p.subList(5, p.size()) : List.of();
            switch (String.valueOf(arg(p, 4))) {
                case "search":
                    // Only the domain is used here. Offset, limit and order arguments are ignored,
                    // and ids come in ascending id order from the TreeMap, whereas the real server
                    // applies those arguments and each model's default order.
                    return search(model, args.isEmpty() ? List.of() : list(args.get(0)));
                case "read":
                    return read(model, args.isEmpty() ? List.of() : args.get(0),
                            args.size() > 1 ? list(args.get(1)) : List.of());
                case "create":
                    return create(model, (Integer) user.get("id"), map(args.isEmpty() ? null : args.get(0)));
                default:
                    throw new Fault("Method not available " + arg(p, 4) + " on " + model);
            }
        }
        throw new Fault("Method not found: " + service + "." + method);
    }

    private static void checkDatabase(Object db) {
        if (!DATABASE.equals(db))
            throw new Fault("FATAL:  database \"" + db + "\" does not exist");
    }

    private TreeMap<Integer, Map<String, Object>> table(String model) {
        TreeMap<Integer, Map<String, Object>> t = store.get(model);
        if (t == null)
            throw new Fault("Object " + model + " doesn't exist");
        return t;
    }

    // ---------------------------------------------------------------- search

    private List<Object> search(String model, List<Object> domain) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> rec : table(model).values()) {
            boolean all = true;
            for (Object term : domain)
                all &= matches(model, rec, list(term));
            if (all)
                ids.add(rec.get("id"));
        }
        return ids;
    }

    /**
     * Domains here are a flat AND of three-element terms using =, !=, >= or <=. The real server
     * also takes <, >, in, like, ilike and the prefix operators |, & and !, which fault here; a
     * bare "|" fails in list() as "Expected an array".
     */
    private boolean matches(String model, Map<String, Object> rec, List<Object> term) {
        if (term.size() != 3)
            throw new Fault("Invalid domain term " + term);
        String field = String.valueOf(term.get(0));
        String op = String.valueOf(term.get(1));
        Object have = COMPUTED.getOrDefault(model, List.of()).contains(field) ? valueOf(model, rec, field) : rec.get(field);
        Object want = term.get(2);
        if ("date".equals(TYPES.get(field)) && want instanceof String)
            want = toDate((String) want);
        Integer c = compare(have, want);
        switch (op) {
            case "=":
                return c != null && c == 0;
            case "!=":
                return c == null || c != 0;
            case ">=":
                return c != null && c >= 0;
            case "<=":
                return c != null && c <= 0;
            default:
                throw new Fault("Invalid operator " + op);
        }
    }

    /** Compares two values: numbers by value, texts (and yyyy-MM-dd dates) in order, others by equality. */
    private static Integer compare(Object a, Object b) {
        if (a == null)
            a = Boolean.FALSE;
        if (b == null)
            b = Boolean.FALSE;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        return a.equals(b) ? 0 : null;
    }

    // ---------------------------------------------------------------- read

    private List<Object> read(String model, Object idsArg, List<Object> fields) {
        List<Object> ids = idsArg instanceof List ? list(idsArg) : List.of(idsArg);
        List<Object> result = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> rec = table(model).get(id);
            if (rec == null)
                throw new Fault("Record " + id + " of " + model + " does not exist or has been deleted");
            Set<String> names = new LinkedHashSet<>();
            if (fields.isEmpty()) {
                names.addAll(rec.keySet());
                names.addAll(COMPUTED.getOrDefault(model, List.of()));
                names.remove("password");
            } else
                for (Object f : fields)
                    names.add(String.valueOf(f));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", rec.get("id"));
            for (String f : names) {
                Object v = valueOf(model, rec, f);
                row.put(f, v == null || "".equals(v) ? Boolean.FALSE : v);
            }
            result.add(row);
        }
        return result;
    }

    /** A field's value as read gives it: a many2one as [id, name], dates as yyyy-MM-dd, computed fields worked out. */
    private Object valueOf(String model, Map<String, Object> rec, String field) {
        int id = (Integer) rec.get("id");
        // display_name is always the stored name here, whereas the real server shows a company's
        // contact as "Company, Name".
        if (model.equals("res.partner") && field.equals("display_name"))
            return rec.get("name");
        if (model.equals("res.partner") && field.equals("contact_address")) {
            List<String> parts = new ArrayList<>();
            for (String f : List.of("street", "city"))
                if (rec.get(f) != null && !"".equals(rec.get(f)))
                    parts.add(rec.get(f).toString());
            return String.join("\n", parts);
        }
        if (model.equals("sale.order") && field.equals("order_line"))
            return search("sale.order.line", List.of(List.of("order_id", "=", id)));
        if (model.equals("sale.order") && field.startsWith("amount_"))
            return orderAmounts(id).get(field);
        Object v = rec.get(field);
        String type = TYPES.getOrDefault(field, "");
        if (type.startsWith("m2o") && v != null) {
            Map<String, Object> target = store.get(type.substring(4)).get(v);
            if (target == null)
                return null;
            Object name = valueOf(type.substring(4), target, type.endsWith("res.partner") ? "display_name" : "name");
            return List.of(v, name == null ? "" : name);
        }
        return v;
    }

    /** amount_untaxed, amount_tax and amount_total of an order from its lines and their taxes. */
    private Map<String, Double> orderAmounts(int orderId) {
        double untaxed = 0, tax = 0;
        for (Map<String, Object> line : table("sale.order.line").values()) {
            if (!Integer.valueOf(orderId).equals(line.get("order_id")))
                continue;
            double qty = number(line.get("product_uom_qty")), base = qty * number(line.get("price_unit"));
            untaxed += base;
            for (Object taxId : list(line.get("tax_id"))) {
                Map<String, Object> t = table("account.tax").get(taxId);
                if (t == null)
                    continue;
                double rate = number(t.get("amount"));
                boolean included = Boolean.TRUE.equals(t.get("price_include"));
                double amount = "fixed".equals(t.get("type")) ? qty * rate
                        : included ? base - base / (1 + rate) : base * rate;
                tax += amount;
                if (included)
                    untaxed -= amount;
            }
        }
        Map<String, Double> m = new HashMap<>();
        m.put("amount_untaxed", round(untaxed));
        m.put("amount_tax", round(tax));
        m.put("amount_total", round(round(untaxed) + round(tax)));
        return m;
    }

    // ---------------------------------------------------------------- create

    private int create(String model, int uid, Map<String, Object> values) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String field = e.getKey();
            if (field.equals("id") || COMPUTED.getOrDefault(model, List.of()).contains(field))
                continue;
            rec.put(field, storeValue(field, e.getValue()));
        }
        if (model.equals("res.users"))
            for (Map<String, Object> user : table(model).values())
                if (Objects.equals(user.get("login"), rec.get("login")))
                    throw new Fault("You can not have two users with the same login");
        if (model.equals("sale.order")) {
            if (rec.get("name") == null || "/".equals(rec.get("name")) || "".equals(rec.get("name")))
                rec.put("name", String.format("SO%03d", ++orderSequence));
            rec.put("user_id", uid);
            if (rec.get("date_order") == null)
                rec.put("date_order", LocalDate.now().toString());
        }
        TreeMap<Integer, Map<String, Object>> t = table(model);
        int id = t.isEmpty() ? 1 : t.lastKey() + 1;
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("id", id);
        stored.putAll(rec);
        t.put(id, stored);
        return id;
    }

    /** A value sent by the app, stored by its field type. */
    private Object storeValue(String field, Object v) {
        String type = TYPES.getOrDefault(field, "");
        if (Boolean.FALSE.equals(v) && !type.equals("bool"))
            return type.startsWith("m2m") ? new ArrayList<Integer>() : null;
        if (type.startsWith("m2o")) {
            int id = (int) number(v);
            if (id == 0)
                return null;
            if (!table(type.substring(4)).containsKey(id))
                throw new Fault("Record " + id + " of " + type.substring(4) + " does not exist or has been deleted");
            return id;
        }
        if (type.startsWith("m2m")) {
            // a list of ids, or commands: [6, 0, ids] sets, [4, id] adds, [5] clears
            List<Integer> ids = new ArrayList<>();
            // Commands 0 to 3 are skipped here without a fault, whereas the real server uses them
            // to create, update, delete or unlink related records.
            for (Object o : list(v)) {
                if (o instanceof Number)
                    ids.add(((Number) o).intValue());
                else {
                    List<Object> cmd = list(o);
                    int code = (int) number(cmd.get(0));
                    if (code == 6) {
                        ids.clear();
                        for (Object i : list(cmd.get(2)))
                            ids.add((int) number(i));
                    } else if (code == 4)
                        ids.add((int) number(cmd.get(1)));
                    else if (code == 5)
                        ids.clear();
                }
            }
            return ids;
        }
        if (type.equals("float"))
            return number(v);
        if (type.equals("bool"))
            return v instanceof Boolean ? v : Boolean.valueOf(String.valueOf(v));
        if (type.equals("date"))
            return toDate(String.valueOf(v));
        return v;
    }

    // ---------------------------------------------------------------- helpers

    /** MM/dd/yyyy (the app's form), yyyy-MM-dd or yyyy-MM-dd HH:mm:ss to yyyy-MM-dd; a datetime keeps its day. */
    static String toDate(String s) {
        try {
            s = s.trim();
            if (s.contains("/"))
                return LocalDate.parse(s, APP_DATE).toString();
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).toString();
        } catch (RuntimeException e) {
            throw new Fault("Invalid date " + s);
        }
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static double number(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o == null || o instanceof Boolean)
            return 0;
        return Double.parseDouble(o.toString());
    }

    private static Object arg(List<Object> p, int i) {
        return i < p.size() ? p.get(i) : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        if (o instanceof List)
            return (List<Object>) o;
        if (o == null || Boolean.FALSE.equals(o))
            return List.of();
        throw new Fault("Expected an array, got " + o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (o instanceof Map)
            return (Map<String, Object>) o;
        throw new Fault("Expected a struct, got " + o);
    }

    // ---------------------------------------------------------------- XML-RPC encoding

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e))
            if (c.getTagName().equals(name))
                return c;
        return null;
    }

    /** A <value> element as Java: Integer, Boolean, String, Double, List, Map or null. */
    static Object parseValue(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty())
            return value.getTextContent();
        Element t = typed.get(0);
        String text = t.getTextContent();
        switch (t.getTagName()) {
            case "int":
            case "i4":
                return Integer.valueOf(text.trim());
            case "i8":
                return Long.valueOf(text.trim());
            case "boolean":
                return text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
            case "double":
                return Double.valueOf(text.trim());
            case "nil":
                return null;
            case "array": {
                List<Object> list = new ArrayList<>();
                Element data = child(t, "data");
                if (data != null)
                    for (Element v : children(data))
                        list.add(parseValue(v));
                return list;
            }
            case "struct": {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element m : children(t))
                    map.put(child(m, "name").getTextContent(), parseValue(child(m, "value")));
                return map;
            }
            default: // string, base64, dateTime.iso8601 are kept as text
                return text;
        }
    }

    static String value(Object o) {
        StringBuilder sb = new StringBuilder("<value>");
        if (o == null || o instanceof Boolean)
            sb.append("<boolean>").append(Boolean.TRUE.equals(o) ? 1 : 0).append("</boolean>");
        else if (o instanceof Integer || o instanceof Long)
            sb.append("<int>").append(o).append("</int>");
        else if (o instanceof Number)
            sb.append("<double>").append(java.math.BigDecimal.valueOf(((Number) o).doubleValue()).toPlainString())
                    .append("</double>");
        else if (o instanceof List || o instanceof Object[]) {
            sb.append("<array><data>");
            for (Object e : o instanceof List ? (List<?>) o : Arrays.asList((Object[]) o))
                sb.append(value(e));
            sb.append("</data></array>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append("<member><name>").append(escape(e.getKey().toString())).append("</name>")
                        .append(value(e.getValue())).append("</member>");
            sb.append("</struct>");
        } else
            sb.append("<string>").append(escape(o.toString())).append("</string>");
        return sb.append("</value>").toString();
    }

    private static String fault(String message) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("faultCode", 1);
        f.put("faultString", message);
        return "<fault>" + value(f) + "</fault>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
