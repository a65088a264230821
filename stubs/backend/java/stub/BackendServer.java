/*
 * A stand-in for the app's backend (R.string.url_backend, .../api/) and site (R.string.url_root),
 * not the real ones: a small local HTTP server that computes its answers from the request and the
 * data files in stubs/backend/data. Tests start it in-process; main() runs it alone on port 8089.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Backend and site stand-in. Every api answer is {"result": ..., "error": null} or
 * {"result": null, "error": {"code": N}}: 1 unknown method, 2 missing or bad parameter, 3 not
 * found, 4 not signed in (also getIssue of a paid issue the token's user has not bought),
 * 5 wrong username or password. Data texts given as {"sr": .., "en": ..} follow the lang
 * parameter, and "{root}" in them becomes this server's own address (from the Host header).
 * A paid issue becomes downloadable only through markBought: the cart page never completes a
 * payment.
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 8089;
    private static final int UNKNOWN_METHOD = 1, BAD_PARAMETER = 2, NOT_FOUND = 3, NOT_SIGNED_IN = 4, WRONG_LOGIN = 5;
    private static final List<String> LANGUAGES = List.of("sr", "en");
    /** Book text variations: font size in px and words per page. */
    private static final Map<String, int[]> VARIATIONS = Map.of(
            "small", new int[]{14, 80}, "medium", new int[]{18, 50}, "large", new int[]{24, 30});
    private static final Pattern IMAGE_NAME = Pattern.compile("([a-z0-9-]+)(?:_(\\d{1,4})x(\\d{1,4}))?\\.png");
    private static final Pattern IMAGE_IN_DATA = Pattern.compile("img/([a-z0-9-]+)(?:_\\d+x\\d+)?\\.png");
    private static final int MAX_IMAGE_SIZE = 4096;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final int port;
    private final List<JsonObject> issues = new ArrayList<>();
    private final JsonObject articles;
    private final JsonObject site;
    private final Map<String, JsonObject> usersByToken = new HashMap<>();
    private final Set<String> images = new HashSet<>();
    private final Set<Integer> articleIds = new HashSet<>();
    private final Map<Integer, JsonArray> comments = new HashMap<>();
    private final Map<String, Set<Integer>> bought = new ConcurrentHashMap<>();
    private final List<String> pushTokens = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int nextCommentId = 1;
    private HttpServer server;

    /** Reads the data from stubs/backend/data under the working directory (the project root). */
    public BackendServer(int port) throws IOException {
        this(port, Path.of("stubs", "backend", "data"));
    }

    public BackendServer(int port, Path dataDir) throws IOException {
        this.port = port;
        String issuesText = Files.readString(dataDir.resolve("issues.json"));
        String articlesText = Files.readString(dataDir.resolve("articles.json"));
        String siteText = Files.readString(dataDir.resolve("site.json"));
        JsonParser.parseString(issuesText).getAsJsonArray().forEach(e -> issues.add(e.getAsJsonObject()));
        JsonObject articleData = JsonParser.parseString(articlesText).getAsJsonObject();
        articles = articleData.getAsJsonObject("articles");
        site = JsonParser.parseString(siteText).getAsJsonObject();

        Matcher m = IMAGE_IN_DATA.matcher(issuesText + articlesText + siteText);
        while (m.find())
            images.add(m.group(1));
        for (JsonObject issue : issues) {
            for (int n = 1; issue.get("isReflow").getAsInt() == 0 && n <= issue.getAsJsonArray("pages").size(); n++)
                images.add(pageImage(issue, n));
            for (JsonElement a : issue.has("chapters") ? issue.getAsJsonArray("chapters") : issue.getAsJsonArray("articles"))
                articleIds.add(a.getAsJsonObject().get("articleID").getAsInt());
        }
        articles.keySet().forEach(id -> articleIds.add(Integer.parseInt(id)));
        for (Map.Entry<String, JsonElement> e : articleData.getAsJsonObject("comments").entrySet()) {
            comments.put(Integer.parseInt(e.getKey()), e.getValue().getAsJsonArray());
            for (JsonElement c : e.getValue().getAsJsonArray())
                nextCommentId = Math.max(nextCommentId, c.getAsJsonObject().get("id").getAsInt() + 1);
        }
        for (JsonElement u : site.getAsJsonArray("users"))
            usersByToken.put(token(u.getAsJsonObject()), u.getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(DEFAULT_PORT).start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + DEFAULT_PORT + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the issue downloadable for the user: the only way an issue becomes bought. */
    public void markBought(String username, int issueId) {
        if (usersByToken.values().stream().noneMatch(u -> u.get("username").getAsString().equals(username)))
            throw new IllegalArgumentException("unknown user " + username);
        issue(Integer.toString(issueId));
        bought.computeIfAbsent(username, k -> ConcurrentHashMap.newKeySet()).add(issueId);
    }

    /** Every request so far: "METHOD /path?query", then " body=<decoded form>" and " token=<token>" when sent. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The push tokens registered so far. */
    public List<String> pushTokens() {
        synchronized (pushTokens) {
            return new ArrayList<>(pushTokens);
        }
    }

    /** A failed request: its api error code. */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** One request: path parts, query and form fields, token, answer language and the server's root URL. */
    private static final class Call {
        final String[] path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String token;
        final String root;
        final String lang;

        Call(HttpExchange ex, String body, String token) {
            path = ex.getRequestURI().getPath().substring(1).split("/");
            query = fields(ex.getRequestURI().getRawQuery());
            form = fields(body);
            this.token = token;
            String host = ex.getRequestHeaders().getFirst("Host");
            root = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
            lang = query.getOrDefault("lang", LANGUAGES.get(0));
            if (!LANGUAGES.contains(lang))
                throw new Failure(BAD_PARAMETER);
            for (String screen : List.of("sd", "sw", "sh"))
                if (query.containsKey(screen))
                    positive(query.get(screen));
        }

        /** The path part after the method: the id of getIssue/<id> and the like. */
        String id() {
            if (path.length != 3)
                throw new Failure(BAD_PARAMETER);
            return path[2];
        }

        String required(Map<String, String> fields, String name) {
            String value = fields.get(name);
            if (value == null || value.isBlank())
                throw new Failure(BAD_PARAMETER);
            return value;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = ex.getRequestHeaders().getFirst("token");
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI()
                + (body.isEmpty() ? "" : " body=" + URLDecoder.decode(body, StandardCharsets.UTF_8))
                + (token == null ? "" : " token=" + token));
        String part = ex.getRequestURI().getPath().split("/", 3)[1];
        try {
            Call call = new Call(ex, body, token);
            switch (part) {
                case "api" -> send(ex, 200, "application/json; charset=utf-8",
                        "{\"result\":" + GSON.toJson(api(call)) + ",\"error\":null}");
                case "site" -> send(ex, 200, "text/html; charset=utf-8", site(call));
                case "img" -> send(ex, 200, "image/png", image(call));
                default -> send(ex, 404, "text/plain", "not found");
            }
        } catch (Failure f) {
            if (part.equals("api"))
                send(ex, 200, "application/json; charset=utf-8", "{\"result\":null,\"error\":{\"code\":" + f.code + "}}");
            else
                send(ex, f.code == NOT_FOUND ? 404 : f.code == NOT_SIGNED_IN ? 403 : 400, "text/plain", f.getMessage());
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private JsonElement api(Call c) {
        return switch (c.path.length > 1 ? c.path[1] : "") {
            case "getStorefront" -> storefront(c);
            case "getFilter" -> localize(site.get("filters"), c);
            case "getIssue" -> issueContent(c, false);
            case "getTeaserIssue" -> issueContent(c, true);
            case "getMenuList" -> menuList(c);
            case "getHomePage" -> homePage(c);
            case "getArticle" -> article(c);
            case "getWebStorefront" -> webStorefront(c);
            case "getComments" -> comments.getOrDefault(commentArticle(c), new JsonArray()).deepCopy();
            case "addComment" -> addComment(c);
            case "login" -> login(c);
            case "registerPush" -> registerPush(c);
            default -> throw new Failure(UNKNOWN_METHOD);
        };
    }

    private JsonElement storefront(Call c) {
        JsonObject filter = null;
        if (c.form.containsKey("filter")) {
            try {
                filter = JsonParser.parseString(c.form.get("filter")).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Failure(BAD_PARAMETER);
            }
        }
        String user = user(c.token);
        JsonArray list = new JsonArray();
        JsonObject newest = null;
        for (JsonObject data : issues) {
            if (filter != null && !filter.entrySet().stream().allMatch(f -> f.getValue().equals(data.get(f.getKey()))))
                continue;
            JsonObject issue = pick(localize(data, c), "appVersion", "isBook", "magazineTitle", "magazineIssueNumber",
                    "retailer", "releaseDate", "frontPageURL", "price", "currency");
            issue.add("magazineIssueUDID", data.get("id"));
            issue.addProperty("canDownload", canDownload(data, user));
            issue.addProperty("hasTeaser", data.has("teaserPages"));
            list.add(issue);
            if (newest == null || data.get("releaseDate").getAsString().compareTo(newest.get("releaseDate").getAsString()) > 0)
                newest = issue;
        }
        JsonObject storefront = new JsonObject();
        storefront.addProperty("multiIssue", site.getAsJsonArray("filters").size() > 1 ? 1 : 0);
        if (newest != null) {
            // The header opens the newest issue of the list, shown as a wide banner of its cover.
            JsonObject header = new JsonObject();
            header.addProperty("headerType", "open_issue");
            header.addProperty("src", sized(newest.get("frontPageURL").getAsString(), 640, 240));
            header.add("magazineIssueUDID", newest.get("magazineIssueUDID"));
            storefront.add("storefrontHeader", header);
        }
        storefront.add("issues", list);
        return storefront;
    }

    /**
     * getIssue and getTeaserIssue. Replica page images are sized for the screen width (sw); book
     * pages are cut from the chapters' text by the variation's words per page.
     */
    private JsonElement issueContent(Call c, boolean teaser) {
        JsonObject data = issue(c.id());
        int[] variation = VARIATIONS.get(c.query.getOrDefault("variation", "medium"));
        if (variation == null)
            throw new Failure(BAD_PARAMETER);
        if (teaser && !data.has("teaserPages"))
            throw new Failure(NOT_FOUND);
        if (!teaser && !canDownload(data, user(c.token)))
            throw new Failure(NOT_SIGNED_IN);

        JsonObject local = localize(data, c).getAsJsonObject();
        JsonObject issue = pick(local, "isBook", "isReflow", "head", "bodyStart", "bodyEnd", "frontPageURL",
                "releaseDate", "screenWidth", "screenHeight", "navByPage", "galleries", "articles");
        issue.add("magazineIssueUDID", data.get("id"));
        issue.add("prospectName", local.get("magazineTitle"));
        issue.add("prospectLabel", local.get("magazineIssueNumber"));
        JsonArray pages = local.has("chapters") ? bookPages(local, issue, variation) : local.getAsJsonArray("pages");

        int width = Math.min(c.query.containsKey("sw") ? positive(c.query.get("sw")) : local.get("screenWidth").getAsInt(), 2048);
        int height = width * local.get("screenHeight").getAsInt() / local.get("screenWidth").getAsInt();
        JsonArray shown = new JsonArray();
        Set<JsonElement> shownArticles = new HashSet<>();
        int count = teaser ? Math.min(data.get("teaserPages").getAsInt(), pages.size()) : pages.size();
        for (int n = 1; n <= count; n++) {
            JsonObject page = pages.get(n - 1).getAsJsonObject();
            if (!page.has("pageNumber")) // a printed number that the data gives is kept
                page.addProperty("pageNumber", n);
            if (local.get("isReflow").getAsInt() == 0) {
                String image = c.root + "img/" + pageImage(data, n) + ".png";
                page.addProperty("fileUrl", sized(image, width, height));
                page.addProperty("thumbUrl", sized(image, width / 4, height / 4));
            }
            shown.add(page);
            shownArticles.add(page.get("articleID"));
        }
        JsonArray contents = new JsonArray();
        issue.getAsJsonArray("articles").forEach(a -> {
            if (shownArticles.contains(a.getAsJsonObject().get("articleID")))
                contents.add(a);
        });
        issue.add("articles", contents);
        issue.add("pages", shown);
        issue.addProperty("numberOfPages", count);
        return issue;
    }

    /** Cuts the chapters into pages of the variation's words per page, with word ranges; sets the issue's articles and head. */
    private static JsonArray bookPages(JsonObject book, JsonObject issue, int[] variation) {
        issue.addProperty("head", book.get("head").getAsString() + "<style>body{font-size:" + variation[0] + "px}</style>");
        JsonArray pages = new JsonArray();
        JsonArray contents = new JsonArray();
        long ordinal = 0;
        for (JsonElement element : book.getAsJsonArray("chapters")) {
            JsonObject chapter = element.getAsJsonObject();
            contents.add(pick(chapter, "articleID", "articleName"));
            List<String> words = new ArrayList<>();
            Set<Integer> paragraphStarts = new HashSet<>();
            for (JsonElement paragraph : chapter.getAsJsonArray("paragraphs")) {
                paragraphStarts.add(words.size());
                words.addAll(List.of(paragraph.getAsString().split("\\s+")));
            }
            for (int start = 0; start < words.size(); start += variation[1]) {
                int end = Math.min(start + variation[1], words.size());
                StringBuilder body = new StringBuilder();
                if (start == 0)
                    body.append("<h2>").append(esc(chapter.get("articleName").getAsString())).append("</h2>");
                for (int w = start; w < end; w++) {
                    if (w == start || paragraphStarts.contains(w))
                        body.append(w == start ? "<p>" : "</p><p>");
                    body.append(esc(words.get(w))).append(' ');
                }
                JsonObject page = new JsonObject();
                page.add("articleID", chapter.get("articleID"));
                page.addProperty("ordWordStart", ordinal + start);
                page.addProperty("ordWordEnd", ordinal + end);
                page.addProperty("head", "");
                page.addProperty("body", body.append("</p>").toString());
                pages.add(page);
            }
            ordinal += words.size();
        }
        issue.add("articles", contents);
        return pages;
    }

    private JsonElement menuList(Call c) {
        JsonArray items = new JsonArray();
        for (JsonElement section : localize(site.get("sections"), c).getAsJsonArray())
            items.add(pick(section.getAsJsonObject(), "title", "type", "categoryId"));
        JsonObject menu = new JsonObject();
        menu.add("items", items);
        return menu;
    }

    /** A section's {title, html}, or for a webview section {url, css} with url its page on this site. */
    private JsonElement homePage(Call c) {
        JsonObject section = section(c.required(c.query, "categoryId"), c);
        if (!text(section, "type").equals("webview"))
            return pick(section, "title", "html");
        JsonObject answer = pick(section, "css");
        answer.addProperty("url", c.root + "site/section/" + section.get("categoryId").getAsString());
        return answer;
    }

    private JsonObject section(String categoryId, Call c) {
        for (JsonElement section : site.getAsJsonArray("sections"))
            if (section.getAsJsonObject().get("categoryId").getAsString().equals(categoryId))
                return localize(section, c).getAsJsonObject();
        throw new Failure(NOT_FOUND);
    }

    private JsonElement article(Call c) {
        JsonElement article = articles.get(Integer.toString(positive(c.id())));
        if (article == null)
            throw new Failure(NOT_FOUND);
        return localize(article, c);
    }

    /** The storefront as HTML with WAI calls: filters, issues (read, preview or buy), articles, about. */
    private JsonElement webStorefront(Call c) {
        JsonObject labels = localize(site.get("labels"), c).getAsJsonObject();
        String user = user(c.token);
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><p>");
        html.append(link("WAI.filter('')", text(labels, "all")));
        for (JsonElement filter : localize(site.get("filters"), c).getAsJsonArray())
            html.append(link("WAI.filter('" + js(text(filter, "filter")) + "')", text(filter, "title")));
        html.append("</p>");
        for (JsonObject data : issues) {
            JsonObject issue = localize(data, c).getAsJsonObject();
            String id = data.get("id").getAsString();
            String open = "WAI.openIssue(" + id + ",%b,'" + js(text(issue, "magazineTitle")) + "','"
                    + js(text(issue, "magazineIssueNumber")) + "')";
            html.append("<div><img src=\"").append(esc(text(issue, "frontPageURL"))).append("\" width=\"120\"/><b>")
                    .append(esc(text(issue, "magazineTitle"))).append("</b> ").append(esc(text(issue, "magazineIssueNumber"))).append(' ');
            if (canDownload(data, user)) {
                html.append(link(String.format(open, false), text(labels, "read")));
            } else {
                if (data.has("teaserPages"))
                    html.append(link(String.format(open, true), text(labels, "preview")));
                html.append(link("WAI.buy(" + id + ")", text(labels, "buy") + " " + text(issue, "price") + " " + text(issue, "currency")));
            }
            html.append("</div>");
        }
        html.append("<p>");
        for (String id : articles.keySet())
            html.append(link("WAI.openWebPage('" + id + "')", text(localize(articles.get(id), c), "title")));
        html.append(link("WAI.url('" + js(c.root + "site/about?lang=" + c.lang) + "')", text(labels, "about")));
        JsonObject storefront = new JsonObject();
        storefront.addProperty("html", html.append("</p></body></html>").toString());
        return storefront;
    }

    private int commentArticle(Call c) {
        int id = positive(c.id());
        if (!articleIds.contains(id))
            throw new Failure(NOT_FOUND);
        return id;
    }

    private JsonElement addComment(Call c) {
        int articleId = commentArticle(c);
        String text = c.required(c.form, "text");
        JsonObject user = usersByToken.get(c.token);
        if (user == null)
            throw new Failure(NOT_SIGNED_IN);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextCommentId++);
        comment.add("author", user.get("name"));
        comment.addProperty("text", text);
        comment.addProperty("date", LocalDateTime.now().format(DATE));
        comments.computeIfAbsent(articleId, k -> new JsonArray()).add(comment);
        return comment;
    }

    private JsonElement login(Call c) {
        String username = c.required(c.form, "username");
        String password = c.required(c.form, "password");
        for (Map.Entry<String, JsonObject> e : usersByToken.entrySet()) {
            if (text(e.getValue(), "username").equals(username) && text(e.getValue(), "password").equals(password)) {
                JsonObject answer = new JsonObject();
                answer.addProperty("token", e.getKey());
                answer.add("name", e.getValue().get("name"));
                return answer;
            }
        }
        throw new Failure(WRONG_LOGIN);
    }

    private JsonElement registerPush(Call c) {
        pushTokens.add(c.required(c.form, "pushToken"));
        return new JsonPrimitive(true);
    }

    /** site/help|buy|about|terms|privacy|contact (buy: url_buy's shop page), site/section/<categoryId> and site/cart. */
    private String site(Call c) {
        String name = c.path.length > 1 ? c.path[1] : "";
        if (name.equals("cart"))
            return cart(c);
        if (name.equals("section")) {
            JsonObject section = section(c.id(), c);
            if (!text(section, "type").equals("webview"))
                throw new Failure(NOT_FOUND);
            return page(text(section, "title"), text(section, "body"));
        }
        JsonElement page = site.getAsJsonObject("pages").get(name);
        if (page == null || c.path.length != 2)
            throw new Failure(NOT_FOUND);
        return page(text(localize(page, c), "title"), text(localize(page, c), "body"));
    }

    /** The shop's cart for issue id and the token's user; its payment never completes. */
    private String cart(Call c) {
        JsonObject data = issue(c.required(c.query, "id"));
        String user = user(c.query.get("token"));
        if (user == null)
            throw new Failure(NOT_SIGNED_IN);
        JsonObject issue = localize(data, c).getAsJsonObject();
        JsonObject labels = localize(site.get("labels"), c).getAsJsonObject();
        String price = issue.has("price") ? text(issue, "price") + " " + text(issue, "currency") : "";
        return page(text(labels, "cart"), "<p>" + esc(text(issue, "magazineTitle") + " " + text(issue, "magazineIssueNumber"))
                + "</p><p>" + esc(price) + "</p><p>" + esc(user) + ": "
                + esc(text(labels, canDownload(data, user) ? "bought" : "unpaid")) + "</p>");
    }

    /** A placeholder PNG for img/<name>[_<w>x<h>].png, its colour from the name; names not in the data are 404. */
    private byte[] image(Call c) throws IOException {
        Matcher m = IMAGE_NAME.matcher(c.path.length == 2 ? c.path[1] : "");
        if (!m.matches() || !images.contains(m.group(1)))
            throw new Failure(NOT_FOUND);
        int width = m.group(2) == null ? 300 : Integer.parseInt(m.group(2));
        int height = m.group(3) == null ? 400 : Integer.parseInt(m.group(3));
        if (width < 1 || height < 1 || width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE)
            throw new Failure(NOT_FOUND);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(m.group(1).hashCode(), 360) / 360f, 0.45f, 0.9f);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private JsonObject issue(String id) {
        int udid = positive(id);
        for (JsonObject issue : issues)
            if (issue.get("id").getAsInt() == udid)
                return issue;
        throw new Failure(NOT_FOUND);
    }

    private boolean canDownload(JsonObject issue, String user) {
        return !issue.has("price") || (user != null && bought.getOrDefault(user, Set.of()).contains(issue.get("id").getAsInt()));
    }

    /** The username of a token, or null when it is missing or no user's. */
    private String user(String token) {
        JsonObject user = usersByToken.get(token);
        return user == null ? null : text(user, "username");
    }

    /** A user's token: derived from the username and password. */
    private static String token(JsonObject user) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (text(user, "username") + ":" + text(user, "password")).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pageImage(JsonObject issue, int pageNumber) {
        return "p" + issue.get("id").getAsString() + "-" + pageNumber;
    }

    /** Picks {"sr", "en"} texts in the request's language and puts the server's root URL for "{root}". */
    private static JsonElement localize(JsonElement e, Call c) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.size() == LANGUAGES.size() && LANGUAGES.stream().allMatch(o::has))
                return localize(o.get(c.lang), c);
            JsonObject out = new JsonObject();
            o.entrySet().forEach(field -> out.add(field.getKey(), localize(field.getValue(), c)));
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            e.getAsJsonArray().forEach(item -> out.add(localize(item, c)));
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
            return new JsonPrimitive(e.getAsString().replace("{root}", c.root));
        return e;
    }

    private static JsonObject pick(JsonElement from, String... names) {
        JsonObject out = new JsonObject();
        for (String name : names)
            if (from.getAsJsonObject().has(name))
                out.add(name, from.getAsJsonObject().get(name));
        return out;
    }

    private static String text(JsonElement object, String name) {
        return object.getAsJsonObject().get(name).getAsString();
    }

    /** The URL of the same placeholder image at another size. */
    private static String sized(String imageUrl, int width, int height) {
        return imageUrl.replaceFirst("(_\\d+x\\d+)?\\.png$", "_" + Math.max(width, 1) + "x" + Math.max(height, 1) + ".png");
    }

    private static int positive(String number) {
        try {
            int value = Integer.parseInt(number);
            if (value > 0)
                return value;
        } catch (NumberFormatException e) {
            // falls through to the failure below
        }
        throw new Failure(BAD_PARAMETER);
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String link(String script, String label) {
        return "<a href=\"#\" onclick=\"" + esc(script) + ";return false;\">" + esc(label) + "</a> ";
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
