// Stand-in for the channel's OTT server: its legacy XML API, the analytics collector, the sign-in
// service and media files, each answer computed from the data file and the request. Every request
// is logged on one line. Run: java stubs/OttServer.java [port] [data.xml]
// (defaults: 8089 and stubs/data/channel.xml). It listens on localhost only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OttServer {
    private static final int SAMPLE_RATE = 8000;

    private final Document data;

    private OttServer(Document data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/channel.xml");
        Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        OttServer ott = new OttServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ott::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OTT stand-in listening on http://localhost:" + port + "/ with " + dataFile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        String note = "";
        int status;
        byte[] answer = new byte[0];
        String type = "text/xml; charset=utf-8";
        try {
            if (path.equals("/api/legacy/") || path.equals("/api/legacy")) {
                String xml = legacyApi(query);
                status = xml == null ? 404 : 200;
                answer = xml == null ? answer : xml.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/analytics/ping") && method.equals("POST")) {
                note = " " + new String(body, StandardCharsets.UTF_8);
                status = 204;
            } else if (path.equals("/auth/login") && method.equals("POST")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                Element user = findUser(form.get("email"), form.get("password"));
                status = user == null ? 403 : 200;
                if (user != null) {
                    answer = ("<login><subscribed>" + user.getAttribute("subscribed").equals("true")
                        + "</subscribed></login>").getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/media/") && path.endsWith(".wav")) {
                answer = wav(Integer.parseInt(query.getOrDefault("seconds", "10")));
                type = "audio/wav";
                status = 200;
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
            note = " " + e;
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status + note);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 || status == 403 && answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * The legacy API's commands; null means not found (404).
     */
    private String legacyApi(Map<String, String> query) {
        String cmd = query.getOrDefault("cmd", "");
        Element account = findById(data.getDocumentElement(), "account", query.get("AccountID"));
        StringBuilder xml = new StringBuilder();
        switch (cmd) {
            case "getSettings":
                xml.append("<response>");
                Element settings = account == null ? null : child(account, "settings");
                for (Element setting : settings == null ? List.<Element>of() : children(settings, null)) {
                    xml.append(serialize(setting));
                }
                return xml.append("</response>").toString();
            case "getCategories":
                String categoryId = query.getOrDefault("CategoryID", "");
                Element parent = account == null || categoryId.isEmpty() ? account : findById(account, "category", categoryId);
                xml.append("<categories>");
                for (Element category : parent == null ? List.<Element>of() : children(parent, "category")) {
                    xml.append(item(category, "category"));
                }
                return xml.append("</categories>").toString();
            case "getVideos":
                List<Element> videos = new ArrayList<>();
                if (query.containsKey("Search")) {
                    String search = query.get("Search").toLowerCase(Locale.ROOT);
                    Map<String, Element> found = new LinkedHashMap<>();
                    for (Element video : account == null ? List.<Element>of() : descendants(account, "video")) {
                        String text = (text(video, "title") + "\n" + text(video, "description")).toLowerCase(Locale.ROOT);
                        if (text.contains(search)) {
                            found.putIfAbsent(video.getAttribute("id"), video);
                        }
                    }
                    videos.addAll(found.values());
                } else {
                    Element category = findById(data.getDocumentElement(), "category", query.get("CategoryID"));
                    if (category != null) {
                        videos.addAll(children(category, "video"));
                    }
                }
                xml.append("<videos>");
                for (Element video : videos) {
                    xml.append(item(video, "video"));
                }
                return xml.append("</videos>").toString();
            case "getLivePlayout":
                Element schedule = findById(data.getDocumentElement(), "schedule", query.get("ScheduleID"));
                return schedule == null ? null
                    : "<playout><url>" + escape(text(schedule, "url")) + "</url></playout>";
            default:
                throw new IllegalArgumentException("unknown cmd " + cmd);
        }
    }

    /**
     * A category or video as the app reads it: its id, its own text fields, and for a category
     * whether it has children.
     */
    private static String item(Element element, String tag) {
        StringBuilder xml = new StringBuilder("<" + tag);
        if (element.hasAttribute("platform")) {
            xml.append(" platform=\"").append(escape(element.getAttribute("platform"))).append('"');
        }
        xml.append("><id>").append(escape(element.getAttribute("id"))).append("</id>");
        for (Element field : children(element, null)) {
            if (!field.getTagName().equals("category") && !field.getTagName().equals("video")) {
                xml.append(serialize(field));
            }
        }
        if (tag.equals("category")) {
            xml.append("<hassubcategories>").append(!children(element, "category").isEmpty()).append("</hassubcategories>");
        }
        return xml.append("</").append(tag).append(">").toString();
    }

    private Element findUser(String email, String password) {
        for (Element user : descendants(data.getDocumentElement(), "user")) {
            if (user.getAttribute("email").equalsIgnoreCase(String.valueOf(email))
                && user.getAttribute("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A mono 16-bit PCM WAV of a quiet 440 Hz tone.
     */
    private static byte[] wav(int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
            .putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (2000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return wav.array();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Element findById(Element root, String tag, String id) {
        if (id == null) {
            return null;
        }
        for (Element element : descendants(root, tag)) {
            if (element.getAttribute("id").equals(id)) {
                return element;
            }
        }
        return null;
    }

    private static List<Element> descendants(Element root, String tag) {
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < root.getElementsByTagName(tag).getLength(); i++) {
            found.add((Element) root.getElementsByTagName(tag).item(i));
        }
        return found;
    }

    /**
     * The element children with the tag, or all of them when tag is null.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String tag) {
        Element element = child(parent, tag);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String serialize(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
