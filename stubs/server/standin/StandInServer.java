// Stand-in for FamilySmile's back-end servers (carrier station SAC, token login, the FamilySmile
// /manage/service API, the category server), for tests: JDK HttpServer on 127.0.0.1, state in memory.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandInServer {

    /** A child's device account, keyed by term id: tests seed it, the app's requests change it. */
    public static final class Account {
        public final String termId;
        public String phone, mail, password, tempPassword, deviceId, affiliateKey, registrationId;
        public String fsId = "fs-1", carrier = "1", openId = "openid-1", itemName = "familysmile";
        public String preset = "NSALL";
        public int chkApp = 1, safeSearch = 1;
        /** Allowed apps: package -> {white, ratingchange, reserve}. Apps not listed are blocked. */
        public final Map<String, int[]> apps = new LinkedHashMap<>();
        public final Set<String> blockedApps = new LinkedHashSet<>();
        public final List<String> allowUrls = new ArrayList<>(), blockUrls = new ArrayList<>();
        /** "phone" | "browser" | "appli" -> week -> blocked hours "h,h,..." */
        public final Map<String, Map<Integer, String>> schedules = new LinkedHashMap<>();
        /** Popular apps offered to the child: package -> {name, rating, noinstall, order, cautionsns} */
        public final Map<String, String[]> popular = new LinkedHashMap<>();
        public boolean paid, registered;
        public String contractCode, lineFlag;
        public final Map<String, String> installedApps = new LinkedHashMap<>();
        public final List<String> releaseRequests = new ArrayList<>(), stats = new ArrayList<>();

        Account(String termId) {
            this.termId = termId;
        }
    }

    /** NS-Access password of the category server, handed out with the rules. */
    public static final String CATEGORY_PASSWORD = "ns-access";

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> stationTokens = new HashMap<>();
    private final Map<String, String> categories = new HashMap<>();
    private final Map<String, Set<String>> presets = new HashMap<>();
    /** Files for download, by path: served with Content-Length, Content-Type and Content-Disposition. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** When set, a file's body waits for it after the headers (a download in progress). */
    public volatile CountDownLatch hold;
    /** Replies to this path go chunked, with no Content-Length. */
    public volatile String chunked;
    private String[] fault;
    private int counter;

    public StandInServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("categories.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("host")) {
                    categories.put(f[1], f[2]);
                } else if (f[0].equals("preset")) {
                    presets.put(f[1], new HashSet<>(Arrays.asList(f).subList(2, f.length)));
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Account account(String termId) {
        return accounts.computeIfAbsent(termId, Account::new);
    }

    /** Marks the account's purchase paid: the only way to pass the purchase check. */
    public synchronized void markPaid(String termId) {
        account(termId).paid = true;
    }

    /** The next request, whatever it asks, gets this answer (for tests of error paths). */
    public synchronized void failNext(int status, String body) {
        failNext(null, status, body);
    }

    /** The next request to this path (null: any) gets this answer. */
    public synchronized void failNext(String path, int status, String body) {
        fault = new String[]{String.valueOf(status), body, path};
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] reply;
        byte[] file;
        synchronized (this) {
            reply = fault != null && (fault[2] == null || fault[2].equals(exchange.getRequestURI().getPath())) ? fault : null;
            fault = reply == null ? fault : null;
            file = reply == null ? files.get(exchange.getRequestURI().getPath()) : null;
            if (reply == null && file == null) {
                try {
                    URI uri = exchange.getRequestURI();
                    reply = route(uri.getPath(), form(uri.getRawQuery()), exchange.getRequestHeaders(), body);
                } catch (Exception e) {
                    reply = reply(400, "");
                }
            }
        }
        if (file != null) {
            sendFile(exchange, file);
            return;
        }
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply[1].startsWith("{") ? "application/json" : "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1
                : exchange.getRequestURI().getPath().equals(chunked) ? 0 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A file as a download server sends it (HEAD: the headers only). */
    private void sendFile(HttpExchange exchange, byte[] data) throws IOException {
        String path = exchange.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        String type = URLConnection.guessContentTypeFromName(name);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        exchange.sendResponseHeaders(200, head ? -1 : data.length);
        try {
            if (!head && hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!head) {
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    private String[] route(String path, Map<String, String> query, Headers headers, String body) throws Exception {
        if (path.equals("/category")) {
            return category(headers, body);
        }
        if (path.equals("/manage/service/getContents.php")) {
            return contents(accounts.get(query.get("term_id")));
        }
        if (path.equals("/manage/service/checkPassword.php")) {
            Account a = accounts.get(query.get("term_id"));
            boolean ok = a != null && a.tempPassword != null && a.tempPassword.equals(query.get("password"));
            return reply(200, info(ok, "pasword_not_match"));
        }
        if (path.equals("/manage/service/adminLogin.php")) {
            Map<String, String> f = form(body);
            Account a = accounts.get(f.get("term_id"));
            if (a == null || f.get("mail") == null || f.get("password") == null) {
                return reply(200, info(false, "invalid_parameter"));
            }
            boolean ok = f.get("mail").equals(a.mail) && f.get("password").equals(a.password);
            return reply(200, ok ? "<info><result>OK</result><fs_id>" + esc(a.fsId) + "</fs_id></info>" : info(false, "login_failure"));
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        if (path.equals("/SAC/servlet/SacServlet")) {
            String phone = text(root, "ID");
            for (Account a : accounts.values()) {
                if (phone != null && phone.equals(a.phone)) {
                    String token = "sac-" + ++counter;
                    stationTokens.put(token, a.termId);
                    return reply(200, "<sac><ID>" + esc(phone) + "</ID><token>" + token + "</token></sac>");
                }
            }
            return reply(401, "");
        }
        if (path.equals("/login/service/checkToken.php")) {
            String termId = stationTokens.remove(text(root, "token"));
            return termId == null ? reply(500, params("<reason>invalid_token</reason>"))
                    : reply(200, params("<term_id>" + esc(termId) + "</term_id>"));
        }
        String termId = text(root, "term_id");
        if (path.equals("/manage/service/checkPurchase.php")) {
            Account a = accounts.get(termId);
            if (a == null) {
                return reply(500, params("<reason>invalid_parameter</reason>"));
            }
            return reply(200, params("<result_code>0</result_code><purchased>" + (a.paid ? 1 : 0) + "</purchased>"
                    + "<contract_status>" + (a.paid ? 0 : 10) + "</contract_status><contract_code>"
                    + (a.paid ? "C-" + esc(a.termId) : "") + "</contract_code><line_info></line_info>"
                    + (a.paid ? "<purchase_data>order-" + esc(a.termId) + "</purchase_data><signature>sig-" + esc(a.termId)
                    + "</signature><product_id>familysmile_monthly</product_id><cancel_type>0</cancel_type>" : "")));
        }
        if (path.equals("/manage/service/login.php")) {
            Account a = accounts.get(termId);
            if (a == null || !a.paid || !("order-" + a.termId).equals(text(root, "purchase_data"))) {
                return reply(500, params("<reason>not_purchased</reason>"));
            }
            if (a.affiliateKey == null) {
                a.affiliateKey = "key-" + ++counter;
            }
            a.deviceId = text(root, "device_id");
            return reply(200, params("<token>" + a.affiliateKey + "</token><vega_host>" + url() + "</vega_host>"));
        }
        // The rest are the FamilySmile API calls of a logged-in device: its affiliate key, term id or account id.
        Account a = null;
        String key = text(root, "affiliate_key"), accountId = text(root, "account_id");
        for (Account each : accounts.values()) {
            if (a == null && (each.affiliateKey != null && each.affiliateKey.equals(key) || each.termId.equals(termId)
                    || each.termId.equals(accountId))) {
                a = each;
            }
        }
        if (a == null) {
            return reply(500, params("<reason>invalid_token</reason>"));
        }
        String verb = path.substring(path.lastIndexOf('/') + 1);
        switch (verb) {
            case "registerManagement.php":
                a.registered = true;
                a.contractCode = text(root, "contract_code");
                a.lineFlag = text(root, "flag");
                return reply(200, "");
            case "getAllRule.php":
            case "getApp.php":
            case "getUrl.php":
            case "getSchedule.php":
                apps(root, "apps", a.installedApps);
                return reply(200, rules(a, root, verb));
            case "sendRegistrationId.php":
                a.registrationId = text(root, "registration_id");
                return reply(200, "");
            case "popularApp.php":
                NodeList chosen = root.getElementsByTagName("app");
                for (int i = 0; i < chosen.getLength(); i++) {
                    String pkg = chosen.item(i).getTextContent();
                    if ("1".equals(((Element) chosen.item(i)).getAttribute("rating"))) {
                        a.apps.remove(pkg);
                        a.blockedApps.add(pkg);
                    } else {
                        a.apps.putIfAbsent(pkg, new int[3]);
                        a.blockedApps.remove(pkg);
                    }
                }
                return reply(200, params("<apps>" + allowList(a, null) + "</apps>"));
            case "checkApp.php": {
                Map<String, String> installed = new LinkedHashMap<>();
                apps(root, "apps", installed);
                a.installedApps.putAll(installed);
                StringBuilder blocked = new StringBuilder();
                for (String pkg : installed.keySet()) {
                    if (!a.apps.containsKey(pkg)) {
                        blocked.append("<block>").append(esc(pkg)).append("</block>");
                    }
                }
                return reply(200, params("<preset chkapp=\"" + a.chkApp + "\">" + esc(a.preset) + "</preset><apps>"
                        + allowList(a, installed.keySet()) + "</apps>" + blocked));
            }
            case "sendApp.php":
                a.installedApps.clear();
                apps(root, "apps", a.installedApps);
                return reply(200, "");
            case "sendStats.php":
                NodeList days = root.getElementsByTagName("day");
                for (int i = 0; i < days.getLength(); i++) {
                    Element day = (Element) days.item(i);
                    for (Element e = firstChild(day); e != null; e = next(e)) {
                        a.stats.add(day.getAttribute("date") + " " + e.getTagName() + " " + e.getTextContent() + " "
                                + (e.getTagName().equals("web") ? e.getAttribute("count") : e.getAttribute("time")));
                    }
                }
                return reply(200, "");
            case "requestRelease.php": {
                boolean app = root.getElementsByTagName("app").getLength() > 0;
                String value = text(root, app ? "app" : "url");
                String tag = app ? "app" : "url";
                if (app ? a.apps.containsKey(value) && a.apps.get(value)[1] == 0 : a.allowUrls.contains(value)) {
                    return reply(200, params("<reason>approved</reason><" + tag + ">" + esc(value) + "</" + tag + ">"));
                }
                if (a.releaseRequests.contains(value)) {
                    return reply(200, params("<reason>duplicate</reason>"));
                }
                if (a.releaseRequests.size() >= 3) {
                    return reply(200, params("<reason>upper_limit</reason>"));
                }
                a.releaseRequests.add(value);
                return reply(200, "");
            }
            default:
                return reply(404, "");
        }
    }

    /** getAllRule sends each section whose hash differs from the device's; the single kinds send their own. */
    private String rules(Account a, Element request, String verb) {
        StringBuilder urls = new StringBuilder(), schedule = new StringBuilder();
        for (String u : a.allowUrls) {
            urls.append("<allow>").append(esc(u)).append("</allow>");
        }
        for (String u : a.blockUrls) {
            urls.append("<block>").append(esc(u)).append("</block>");
        }
        for (Map.Entry<String, Map<Integer, String>> kind : a.schedules.entrySet()) {
            schedule.append('<').append(kind.getKey()).append('>');
            for (Map.Entry<Integer, String> week : kind.getValue().entrySet()) {
                schedule.append("<block week=\"").append(week.getKey()).append("\">").append(week.getValue()).append("</block>");
            }
            schedule.append("</").append(kind.getKey()).append('>');
        }
        String[][] sections = {{"getApp.php", "hash_app", "<apps>" + allowList(a, null) + "</apps>"},
                {"getUrl.php", "hash_url", "<urls>" + urls + "</urls>"},
                {"getSchedule.php", "hash_sch", "<schedule>" + schedule + "</schedule>"}};
        StringBuilder hashes = new StringBuilder(), parameter = new StringBuilder();
        parameter.append("<preset chkapp=\"").append(a.chkApp).append("\">").append(esc(a.preset)).append("</preset>")
                .append("<safe_search>").append(a.safeSearch).append("</safe_search>")
                .append("<csux><host>csux.example/category</host><password>").append(CATEGORY_PASSWORD).append("</password></csux>")
                .append("<resolver><host>resolver.example/category</host><password>").append(CATEGORY_PASSWORD).append("</password></resolver>");
        for (String[] s : sections) {
            String hash = Integer.toHexString(s[2].hashCode());
            if (verb.equals(s[0]) || verb.equals("getAllRule.php") && !hash.equals(text(request, s[1]))) {
                hashes.append('<').append(s[1]).append('>').append(hash).append("</").append(s[1]).append('>');
                parameter.append(s[2]);
            }
        }
        if ("1".equals(text(request, "needpopular"))) {
            parameter.append("<popular>");
            for (Map.Entry<String, String[]> p : a.popular.entrySet()) {
                String[] v = p.getValue();
                parameter.append("<app name=\"").append(esc(v[0])).append("\" rating=\"").append(v[1]).append("\" noinstall=\"")
                        .append(v[2]).append("\" order=\"").append(v[3]).append("\" cautionsns=\"").append(v[4]).append("\">")
                        .append(esc(p.getKey())).append("</app>");
            }
            parameter.append("</popular>");
        }
        return "<parameters>" + hashes + "<parameter>" + parameter + "</parameter></parameters>";
    }

    /** The allowed apps (those of only, when given) as allow elements. */
    private static String allowList(Account a, Set<String> only) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, int[]> app : a.apps.entrySet()) {
            if (only == null || only.contains(app.getKey())) {
                int[] v = app.getValue();
                list.append("<allow white=\"").append(v[0]).append("\" ratingchange=\"").append(v[1]).append("\" reserve=\"")
                        .append(v[2]).append("\">").append(esc(app.getKey())).append("</allow>");
            }
        }
        return list.toString();
    }

    private String[] contents(Account a) {
        String subscriber = a != null && a.registered && a.paid ? "1" : "";
        String user = a == null ? "" : "<user_info><fs_id>" + esc(a.fsId) + "</fs_id><rule>" + esc(a.preset) + "</rule><carrier>"
                + esc(a.carrier) + "</carrier><openid>" + esc(a.openId) + "</openid><subscriber_code/></user_info>"
                + "<item_info><item_name>" + esc(a.itemName) + "</item_name></item_info>";
        return reply(200, "<contents><subscribe_info><status>" + (a == null ? 9 : 0) + "</status><is_subscriber>" + subscriber
                + "</is_subscriber></subscribe_info><app_info><version>1</version></app_info>" + user + "</contents>");
    }

    private String[] category(Headers headers, String body) {
        if (!CATEGORY_PASSWORD.equals(headers.getFirst("NS-Access"))) {
            return reply(403, "");
        }
        String command = json(body, "Command"), url = json(body, "Url");
        Matcher policy = Pattern.compile("\"Policy\":\\[\"([^\"]*)\",\"([^\"]*)\"\\]").matcher(body);
        if (command == null || url == null || !policy.find()) {
            return reply(400, "");
        }
        if (!command.equals("CHECK")) {
            return reply(200, "");
        }
        String host = URI.create(url.replace(" ", "%20")).getHost();
        if (host == null) {
            return reply(200, "{\"status\":\"9004\",\"judge\":\"none\"}");
        }
        String category = null;
        for (String h = host; h != null && category == null; h = h.contains(".") ? h.substring(h.indexOf('.') + 1) : null) {
            category = categories.get(h);
        }
        boolean blocked = category != null && presets.getOrDefault(policy.group(2), new HashSet<>()).contains(category);
        return reply(200, "{\"status\":\"0000\",\"judge\":\"" + (blocked ? category : "none") + "\"}");
    }

    private static String json(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    /** Each app element under the named element: package -> label. */
    private static void apps(Element root, String name, Map<String, String> into) {
        NodeList lists = root.getElementsByTagName(name);
        for (Element e = lists.getLength() == 0 ? null : firstChild((Element) lists.item(0)); e != null; e = next(e)) {
            into.put(e.getTextContent(), e.getAttribute("name"));
        }
    }

    private static Element firstChild(Element parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element e) {
        for (org.w3c.dom.Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element root, String name) {
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String info(boolean ok, String reason) {
        return ok ? "<info><result>OK</result></info>" : "<info><result>NG</result><reason>" + reason + "</reason></info>";
    }

    private static String params(String inner) {
        return "<parameters><parameter>" + inner + "</parameter></parameters>";
    }

    private static String[] reply(int status, String body) {
        return new String[]{String.valueOf(status), body};
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
