// Stand-in for the app's SOAP web service (not the real server)
package com.ladycare.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The app's SOAP 1.1 service on 127.0.0.1: POST on any path; the Body's first element names the
 * method (namespace urn:LadyCare_Class_wsdl), its children are the properties, and a json_params
 * property holds a JSON array whose first object carries the rest. The answer's return element
 * is the JSON text typed xsd:string. Uploaded images are served at GET /images/FILE.
 * Reference data comes from stubs/service/reference.json (or the file named by the system
 * property standin.reference); customer-side data from the file given at start or loadCustomers.
 */
public class ServiceStandIn {
    public static final String NS = "urn:LadyCare_Class_wsdl";

    interface Handler {
        String call(Req r) throws Exception;
    }

    /** A refusal, answered as [{"error_msg":"Words_joined_by_underscore"}] (or the plain text). */
    static final class Err extends Exception {
        private static final long serialVersionUID = 1L;

        Err(String words) {
            super(words);
        }
    }

    /** The properties of one call. */
    static final class Req {
        final JSONObject p = new JSONObject();

        /** The value as text, or null when absent or JSON null. */
        String s(String key) {
            Object o = p.opt(key);
            return o == null || o == JSONObject.NULL ? null : o.toString();
        }

        boolean has(String key) {
            return s(key) != null;
        }

        /** The trimmed value; refuses with the given words when absent or empty. */
        String need(String key, String words) throws Err {
            String v = s(key);
            if (v == null || v.trim().isEmpty()) throw new Err(words);
            return v.trim();
        }

        /** A nested list sent as a JSON array or as the text of one; empty when absent. */
        JSONArray list(String key) throws Err {
            Object o = p.opt(key);
            if (o instanceof JSONArray) return (JSONArray) o;
            if (o == null || o == JSONObject.NULL || o.toString().trim().isEmpty()) return new JSONArray();
            try {
                return new JSONArray(o.toString());
            } catch (JSONException e) {
                throw new Err("Invalid_" + key);
            }
        }
    }

    /** Methods whose answer is plain text ("true" or the error words), not a JSON array. */
    private static final String[] PLAIN_TEXT = {"Booking_Start", "Booking_End", "Booking_End_By_Partner"};

    final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final int requestedPort;
    private final File imageDir;
    private HttpServer server;
    private ExecutorService executor;

    public ServiceStandIn(int port, File customersData) throws IOException {
        requestedPort = port;
        imageDir = Files.createTempDirectory("ladycare-standin-images").toFile();
        imageDir.deleteOnExit();
        new AccountMethods(this).register(handlers);
        new ServiceMethods(this).register(handlers);
        new BookingMethods(this).register(handlers);
        store.loadReference(json(referenceFile()));
        if (customersData != null) loadCustomers(customersData);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public synchronized int port() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** Read access to the store's tables (copies); table names are listed on {@link Store}. */
    public List<Map<String, String>> rows(String table) {
        return store.rows(table);
    }

    /** Adds the clients, bookings and reviews of a customer data file (format: BookingMethods). */
    public void loadCustomers(File f) throws IOException {
        synchronized (store) {
            BookingMethods.loadCustomers(store, json(f));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("standin.port", "8085"));
        File customers = null;
        for (String a : args) {
            if (a.matches("\\d+")) port = Integer.parseInt(a);
            else customers = new File(a);
        }
        ServiceStandIn s = new ServiceStandIn(port, customers);
        s.start();
        System.out.println("Service stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---- HTTP and SOAP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/images/")) {
                String name = path.substring("/images/".length());
                File f = new File(imageDir, name);
                if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".") || !f.isFile()) {
                    send(ex, 404, "text/plain", "not found");
                } else {
                    String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
                    send(ex, 200, type, Files.readAllBytes(f.toPath()));
                }
            } else if ("POST".equals(ex.getRequestMethod())) {
                String[] answer = soap(readAll(ex.getRequestBody()));
                send(ex, Integer.parseInt(answer[0]), "text/xml; charset=utf-8", answer[1]);
            } else {
                send(ex, 405, "text/plain", "POST SOAP requests here");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t));
        } finally {
            ex.close();
        }
    }

    /** Answers {HTTP status, envelope}. */
    String[] soap(byte[] body) {
        Element method;
        Req req = new Req();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
            Element bodyEl = firstChild(doc.getDocumentElement(), "Body");
            method = bodyEl == null ? null : firstChild(bodyEl, null);
            if (method == null) return fault("SOAP-ENV:Client", "No method in the SOAP Body");
            for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                String text = n.getTextContent();
                if (name.equals("json_params")) {
                    JSONArray a = new JSONArray(text);
                    JSONObject o = a.length() > 0 ? a.optJSONObject(0) : null;
                    if (o == null) continue;
                    for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
                        String key = k.next();
                        req.p.put(key, o.get(key));
                    }
                } else {
                    req.p.put(name, text);
                }
            }
        } catch (Exception e) {
            return fault("SOAP-ENV:Client", "Bad request: " + e);
        }
        String name = method.getLocalName() != null ? method.getLocalName() : method.getNodeName();
        Handler h = handlers.get(name);
        if (h == null) return fault("SOAP-ENV:Client", "Unknown method " + name);
        String text;
        try {
            synchronized (store) {
                text = h.call(req);
            }
        } catch (Err e) {
            text = isPlainText(name) ? e.getMessage() : error(e.getMessage());
        } catch (JSONException e) {
            text = isPlainText(name) ? "Invalid_request" : error("Invalid_request");
        } catch (Exception e) {
            e.printStackTrace();
            return fault("SOAP-ENV:Server", String.valueOf(e));
        }
        return new String[]{"200", envelope("<ns1:" + name + "Response><return xsi:type=\"xsd:string\">"
                + xml(text) + "</return></ns1:" + name + "Response>")};
    }

    private static boolean isPlainText(String method) {
        for (String m : PLAIN_TEXT) if (m.equals(method)) return true;
        return false;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        return null;
    }

    private static String[] fault(String code, String message) {
        return new String[]{"500", envelope("<SOAP-ENV:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + xml(message) + "</faultstring></SOAP-ENV:Fault>")};
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns1=\"" + NS + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static JSONObject json(File f) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(f + ": " + e.getMessage(), e);
        }
    }

    private static File referenceFile() {
        String named = System.getProperty("standin.reference");
        if (named != null) return new File(named);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/service/reference.json");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("stubs/service/reference.json not found from " + new File("").getAbsolutePath()
                + " (set -Dstandin.reference=FILE)");
    }

    // ---- images ----

    /** Decodes and saves an uploaded image; null when none was sent. */
    String saveImage(String base64, String ext, String prefix) throws Err {
        if (base64 == null || base64.trim().isEmpty()) return null;
        String e = ext == null ? "" : ext.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        if (e.isEmpty()) e = "jpg";
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            if (bytes.length == 0) throw new Err("Invalid_image");
            File f = File.createTempFile(prefix + "_", "." + e, imageDir);
            Files.write(f.toPath(), bytes);
            f.deleteOnExit();
            return f.getName();
        } catch (IllegalArgumentException | IOException x) {
            throw new Err("Invalid_image");
        }
    }

    /** The full URL of a saved image, or null. */
    String imageUrl(String file) {
        return file == null ? null : "http://127.0.0.1:" + port() + "/images/" + file;
    }

    // ---- answer shapes shared by the method classes ----

    /** A JSON object from pairs key, value (null values become JSON null). */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static String ok(Object... extra) {
        Object[] kv = new Object[extra.length + 2];
        kv[0] = "error_msg";
        kv[1] = "true";
        System.arraycopy(extra, 0, kv, 2, extra.length);
        return new JSONArray().put(obj(kv)).toString();
    }

    static String error(String words) {
        return new JSONArray().put(obj("error_msg", words)).toString();
    }

    static String list(Collection<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) a.put(o);
        return a.toString();
    }

    /** A number as short text: 4.0 gives "4", 4.25 gives "4.25" (two decimals at most). */
    static String num(double d) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(d);
    }

    /** Parses a number the app sent as text or number; refuses with the words otherwise. */
    static double number(String s, String words) throws Err {
        try {
            double d = Double.parseDouble(s == null ? "" : s.trim());
            if (Double.isNaN(d) || Double.isInfinite(d) || d < 0) throw new Err(words);
            return d;
        } catch (NumberFormatException e) {
            throw new Err(words);
        }
    }
}
