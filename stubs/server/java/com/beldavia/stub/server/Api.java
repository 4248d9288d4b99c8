package com.beldavia.stub.server;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the course backend's logic: in-memory state seeded from seed.json, one handler per request
 * `method`. Every handler answers the payload that goes into "data", or throws {@link Fail}; a String
 * payload is sent as plain text (the Alipay order string). All calls are serialised on this object.
 */
final class Api {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String NOTIFY_URL = CourseServer.BASE + "/api/v1/PaymentNotify";
    private static final LocalDateTime NO_VIP = LocalDateTime.of(1970, 1, 1, 0, 0);
    private static final String[] COURSE_KEYS = {"course_id", "course_cat_id", "title", "image", "page_view",
            "is_vip", "speaker", "description", "praise", "update_time"};
    private static final String[] ARTICLE_KEYS = {"article_id", "article_cat_id", "title", "source", "source_url",
            "keywords", "description", "link", "image", "praise", "page_view"};

    /** Request fields: form/multipart values (a key may repeat) or a JSON body's keys (arrays as lists), and file parts. */
    static final class Req {
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String key) {
            List<String> v = fields.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        List<String> all(String key) {
            return fields.getOrDefault(key, Collections.emptyList());
        }
    }

    /** A failure reply {"status":status,"message":message}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class User {
        final String username;
        String password, nickname = "", birthday = "", headPic = "";
        int sex;
        LocalDateTime expiry = NO_VIP;
        final Map<String, Set<String>> praises = new HashMap<>(), collects = new HashMap<>(); // module -> ids
        final Map<String, History> history = new LinkedHashMap<>(); // course_id -> row, oldest first

        User(String username, String password) {
            this.username = username;
            this.password = password;
        }

        boolean vip() {
            return expiry.isAfter(LocalDateTime.now());
        }
    }

    private static final class Session {
        User user;
        String token, refresh;
        LocalDateTime tokenExpires, refreshExpires;
    }

    private static final class Reply {
        String id, module, moduleId, content;
        User user;
        LocalDateTime time;
    }

    private static final class History {
        String id, courseId, directoryId;
        long duration, total;
        LocalDateTime time;
    }

    private static final class Order {
        String no;
        User user;
        JSONObject level;
        boolean paid;
    }

    private final Map<String, JSONObject> courses = new LinkedHashMap<>(), articles = new LinkedHashMap<>();
    private final Map<String, JSONObject> videos = new HashMap<>(), videoCourse = new HashMap<>(); // by video_id
    private final JSONArray categories, topics, levels, payments;
    private final Map<String, byte[]> attachments = new HashMap<>(); // md5 hex -> bytes
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>(); // by token
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, LocalDateTime> smsExpiry = new HashMap<>();
    private final List<Reply> replies = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Function<Req, Object>> methods = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    Api() {
        JSONObject seed;
        try (InputStream in = Api.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("CourseServer: cannot read seed.json", e);
        }
        categories = seed.optJSONArray("categories");
        topics = seed.optJSONArray("topics");
        levels = seed.optJSONArray("levels");
        payments = seed.optJSONArray("payments");
        for (JSONObject c : list(seed.optJSONArray("courses"))) {
            courses.put(c.optString("course_id"), c);
            for (JSONObject v : list(c.optJSONArray("directory"))) {
                videos.put(v.optString("video_id"), v);
                videoCourse.put(v.optString("video_id"), c);
            }
        }
        for (JSONObject a : list(seed.optJSONArray("articles"))) {
            articles.put(a.optString("article_id"), a);
        }
        List<JSONObject> withImages = new ArrayList<>(courses.values());
        withImages.addAll(articles.values());
        withImages.addAll(list(topics));
        for (JSONObject o : withImages) {
            put(o, "image", store(Media.png(o.optString("image"))));
        }

        methods.put("send.verification.sms", this::sendSms);
        methods.put("ver.verification.sms", r -> checkCode(need(r, "mobile"), r.get("code")));
        methods.put("check.user.username", this::checkUsername);
        methods.put("add.user.item", this::register);
        methods.put("login.user.user", this::login);
        methods.put("refresh.user.token", this::refresh);
        methods.put("logout.user.user", r -> {
            user(r);
            sessions.remove(r.get("token"));
            return obj();
        });
        methods.put("get.user.item", r -> userJson(user(r)));
        methods.put("set.user.item", this::setUser);
        methods.put("set.user.password", this::setPassword);
        methods.put("add.attachment.item", this::upload);
        methods.put("get.course.cat.list", r -> categories);
        methods.put("get.course.list", this::courseList);
        methods.put("get.course.item", r -> courseJson(item("course", need(r, "course_id")), viewer(r)));
        methods.put("get.course.directory.list", this::directory);
        methods.put("get.video.playinfo", this::playInfo);
        methods.put("get.article.list", r -> page(r, new ArrayList<>(articles.values()), a -> articleJson(a, viewer(r))));
        methods.put("get.article.item", r -> articleJson(item("article", need(r, "article_id")), viewer(r)));
        methods.put("get.topic.list", r -> obj("total_results", topics.length(), "items", topics));
        methods.put("get.article.reply.list", r -> replies(r, "article"));
        methods.put("add.article.reply.item", r -> addReply(r, "article"));
        methods.put("del.article.reply.list", r -> deleteReplies(r, "article"));
        methods.put("get.course.reply.list", r -> replies(r, "course"));
        methods.put("add.course.reply.item", r -> addReply(r, "course"));
        methods.put("del.course.reply.list", r -> deleteReplies(r, "course"));
        methods.put("inc.praise.item", this::praise);
        methods.put("add.collect.item", this::addCollect);
        methods.put("get.collect.list", this::collectList);
        methods.put("del.collect.list", this::deleteCollects);
        methods.put("add.course.history.item", this::addHistory);
        methods.put("get.course.history.item", this::historyItem);
        methods.put("get.course.history.list", this::historyList);
        methods.put("del.course.history.list", this::deleteHistory);
        methods.put("get.userlevel.list", r -> levels);
        methods.put("get.payment.list", r -> payments);
        methods.put("order.payment.pay", this::pay);
        methods.put("get.payment.log.item", this::paymentLog);
    }

    synchronized Object call(String method, Req r) {
        Function<Req, Object> handler = methods.get(method);
        if (handler == null) {
            CourseServer.log("unknown method '" + method + "', fields " + r.fields + ", files " + r.files.keySet());
            throw new Fail(404, "unknown method: " + method);
        }
        return handler.apply(r);
    }

    // ---- users, SMS codes, tokens

    synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private Object sendSms(Req r) {
        String mobile = need(r, "mobile");
        if (!mobile.matches("\\d{5,15}")) {
            throw new Fail(400, "invalid mobile number");
        }
        // The code is only written to the server log, where tests fetch it through smsCode. No
        // text message is sent, whereas an SMS verification service texts the code to the number.
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(mobile, code);
        smsExpiry.put(mobile, LocalDateTime.now().plusMinutes(10));
        CourseServer.log("SMS code for " + mobile + ": " + code);
        return obj();
    }

    /** The code stays valid for 10 minutes and through add.user.item, which re-sends it. */
    private Object checkCode(String mobile, String code) {
        LocalDateTime expiry = smsExpiry.get(mobile);
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile)) || expiry.isBefore(LocalDateTime.now())) {
            throw new Fail(400, "wrong or expired verification code");
        }
        return obj();
    }

    private Object checkUsername(Req r) {
        if (users.containsKey(need(r, "username"))) {
            throw new Fail(400, "this username is already registered");
        }
        return obj();
    }

    private Object register(Req r) {
        String username = need(r, "username");
        String password = need(r, "password");
        if (!password.equals(r.get("password_confirm"))) {
            throw new Fail(400, "the two passwords differ");
        }
        checkUsername(r);
        checkCode(username, r.get("code"));
        smsCodes.remove(username);
        User u = new User(username, password);
        users.put(username, u);
        CourseServer.log("registered " + username);
        return obj("user", userJson(u), "token", newSession(u));
    }

    private Object login(Req r) {
        User u = users.get(r.get("username"));
        if (u == null || !u.password.equals(r.get("password"))) {
            throw new Fail(400, "wrong username or password");
        }
        return obj("user", userJson(u), "token", newSession(u));
    }

    private JSONObject newSession(User u) {
        Session s = new Session();
        s.user = u;
        s.token = hex();
        s.refresh = hex();
        s.tokenExpires = LocalDateTime.now().withNano(0).plusDays(30);
        s.refreshExpires = s.tokenExpires.plusDays(30);
        sessions.put(s.token, s);
        return obj("token", s.token, "token_expires", TIME.format(s.tokenExpires),
                "refresh", s.refresh, "refresh_expires", TIME.format(s.refreshExpires));
    }

    /** A valid refresh token (of the user client_id, when sent) swaps the session for a new one. */
    private Object refresh(Req r) {
        String refresh = need(r, "refresh");
        Session old = sessions.values().stream().filter(s -> s.refresh.equals(refresh)).findFirst().orElse(null);
        if (old == null || old.refreshExpires.isBefore(LocalDateTime.now())
                || !(r.get("client_id").isEmpty() || r.get("client_id").equals(old.user.username))) {
            throw new Fail(401, "refresh token invalid or expired, please log in again");
        }
        sessions.remove(old.token);
        return newSession(old.user);
    }

    /** The token's user, or null: empty, unknown, revoked and expired tokens are anonymous. */
    private User viewer(Req r) {
        Session s = sessions.get(r.get("token"));
        return s == null || s.tokenExpires.isBefore(LocalDateTime.now()) ? null : s.user;
    }

    private User user(Req r) {
        User u = viewer(r);
        if (u == null) {
            throw new Fail(401, "please log in first");
        }
        return u;
    }

    private JSONObject userJson(User u) {
        return obj("head_pic", u.headPic, "nickname", u.nickname, "sex", u.sex, "birthday", u.birthday,
                "expiry_date", TIME.format(u.expiry), "username", u.username);
    }

    /** Changes only the fields sent; all are checked before any is changed. */
    private Object setUser(Req r) {
        User u = user(r);
        String head = r.fields.containsKey("head_pic") ? r.get("head_pic") : u.headPic;
        String birthday = r.fields.containsKey("birthday") ? r.get("birthday") : u.birthday;
        int sex = r.fields.containsKey("sex") ? (int) num(r, "sex", 0) : u.sex;
        if (!head.isEmpty() && !attachments.containsKey(head)) {
            throw new Fail(400, "unknown head picture");
        }
        if (sex < 0 || sex > 2) {
            throw new Fail(400, "sex must be 0, 1 or 2");
        }
        try {
            if (!birthday.isEmpty()) {
                LocalDate.parse(birthday);
            }
        } catch (DateTimeParseException e) {
            throw new Fail(400, "birthday must be yyyy-MM-dd");
        }
        u.headPic = head;
        u.birthday = birthday;
        u.sex = sex;
        if (r.fields.containsKey("nickname")) {
            u.nickname = r.get("nickname").trim();
        }
        return userJson(u);
    }

    private Object setPassword(Req r) {
        User u = user(r);
        if (!u.password.equals(r.get("password_old"))) {
            throw new Fail(400, "the old password is wrong");
        }
        String password = need(r, "password");
        if (!password.equals(r.get("password_confirm"))) {
            throw new Fail(400, "the two passwords differ");
        }
        u.password = password;
        return obj();
    }

    // ---- attachments, pages, videos

    private Object upload(Req r) {
        user(r);
        byte[] bytes = r.files.get("file_name");
        if (bytes == null || bytes.length == 0) {
            throw new Fail(400, "no file in part file_name");
        }
        return obj("hash", store(bytes));
    }

    private String store(byte[] bytes) {
        String hash = Media.md5(bytes);
        attachments.put(hash, bytes);
        return hash;
    }

    synchronized byte[] attachment(String hash) {
        return attachments.get(hash);
    }

    synchronized byte[] video(String videoId, String def) {
        return videos.containsKey(videoId) && List.of(Media.DEFS).contains(def) ? Media.video(videoId, def) : null;
    }

    /** The WebView page of an article or a course (null when unknown); each view counts in page_view. */
    synchronized String page(String module, String id) {
        JSONObject o = (module.equals("course") ? courses : articles).get(id);
        if (o == null) {
            return null;
        }
        put(o, "page_view", o.optInt("page_view") + 1);
        StringBuilder body = new StringBuilder("<h1>").append(esc(o.optString("title"))).append("</h1>")
                .append("<p>").append(esc(o.optString(module.equals("course") ? "speaker" : "source"))).append("</p>")
                .append("<img src=\"/api/v1/Attachment?method=get.attachment.item&hash=")
                .append(o.optString("image")).append("\" width=\"100%\">");
        if (module.equals("course")) {
            body.append("<p>").append(esc(o.optString("description"))).append("</p><ol>");
            for (JSONObject v : list(o.optJSONArray("directory"))) {
                body.append("<li>").append(esc(v.optString("title"))).append(" (")
                        .append(v.optInt("duration") / 60).append(" min)</li>");
            }
            body.append("</ol>");
        } else {
            body.append(o.optString("content"));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + esc(o.optString("title")) + "</title></head><body>" + body + "</body></html>";
    }

    private Object playInfo(Req r) {
        String id = need(r, "video_id");
        JSONObject v = videos.get(id);
        if (v == null) {
            throw new Fail(404, "video " + id + " not found");
        }
        if (videoCourse.get(id).optInt("is_vip") != 0 && (viewer(r) == null || !viewer(r).vip())) {
            throw new Fail(403, "this video is for VIP members");
        }
        JSONArray infos = new JSONArray();
        for (String def : Media.DEFS) {
            // Only Format, PlayURL, Size, Definition and Duration are filled, and the URL points
            // at this server's own media. Aliyun VOD's GetPlayInfo gives more fields per stream,
            // such as Bitrate, Width and Height.
            infos.put(obj("Format", "mp4", "PlayURL", CourseServer.BASE + "/media/" + id + "/" + def + ".mp4",
                    "Size", Media.video(id, def).length, "Definition", def, "Duration", v.optString("duration")));
        }
        return obj("PlayInfoList", obj("PlayInfo", infos));
    }

    // ---- catalogue

    private Object courseList(Req r) {
        User viewer = viewer(r);
        String cat = r.get("course_cat_id"), vip = r.get("is_vip"), title = r.get("title").toLowerCase();
        List<JSONObject> rows = courses.values().stream()
                .filter(c -> cat.isEmpty() || cat.equals("0") || cat.equals(c.optString("course_cat_id")))
                .filter(c -> vip.isEmpty() || vip.equals(c.optString("is_vip")))
                .filter(c -> c.optString("title").toLowerCase().contains(title))
                .collect(Collectors.toList());
        // order_field/order_type may each come several times: sort by them in the order sent
        Comparator<JSONObject> order = (a, b) -> 0;
        List<String> fields = r.all("order_field"), types = r.all("order_type");
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            Comparator<JSONObject> by = (a, b) -> a.opt(f) instanceof Number && b.opt(f) instanceof Number
                    ? Double.compare(a.optDouble(f), b.optDouble(f)) : a.optString(f).compareTo(b.optString(f));
            order = order.thenComparing(i < types.size() && types.get(i).equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        rows.sort(order);
        return page(r, rows, c -> courseJson(c, viewer));
    }

    private Object directory(Req r) {
        JSONObject c = item("course", need(r, "course_id"));
        List<JSONObject> rows = list(c.optJSONArray("directory"));
        return page(r, rows, v -> obj("course_directory_id", v.optString("course_directory_id"),
                "video_id", v.optString("video_id"), "is_vip", c.optInt("is_vip"), "title", v.optString("title"),
                "duration", v.optString("duration")));
    }

    private JSONObject courseJson(JSONObject c, User viewer) {
        return flags(pick(c, COURSE_KEYS), viewer, "course", c.optString("course_id"));
    }

    private JSONObject articleJson(JSONObject a, User viewer) {
        return flags(pick(a, ARTICLE_KEYS), viewer, "article", a.optString("article_id"));
    }

    /** get_praise / get_collect of the viewer: null when anonymous or not done; collect_id = module_id. */
    private static JSONObject flags(JSONObject o, User viewer, String module, String id) {
        boolean praised = viewer != null && set(viewer.praises, module).contains(id);
        boolean collected = viewer != null && set(viewer.collects, module).contains(id);
        return put(o, "get_praise", praised ? obj("module", module, "module_id", id) : null,
                "get_collect", collected ? obj("collect_id", id) : null);
    }

    private Map<String, JSONObject> table(String module) {
        if (!module.equals("course") && !module.equals("article")) {
            throw new Fail(400, "unknown module '" + module + "'");
        }
        return module.equals("course") ? courses : articles;
    }

    private JSONObject item(String module, String id) {
        JSONObject o = table(module).get(id);
        if (o == null) {
            throw new Fail(404, module + " " + id + " not found");
        }
        return o;
    }

    // ---- replies, praises, collects

    private Object replies(Req r, String module) {
        String id = item(module, need(r, module + "_id")).optString(module + "_id");
        List<Reply> rows = replies.stream().filter(x -> x.module.equals(module) && x.moduleId.equals(id))
                .collect(Collectors.toList());
        Collections.reverse(rows); // newest first
        return page(r, rows, x -> obj(module + "_reply_id", x.id, "reply_content", x.content,
                "create_time", TIME.format(x.time), "get_user", obj("username", x.user.username,
                        "nickname", x.user.nickname, "head_pic", x.user.headPic)));
    }

    private Object addReply(Req r, String module) {
        Reply x = new Reply();
        x.user = user(r);
        x.module = module;
        x.moduleId = item(module, need(r, module + "_id")).optString(module + "_id");
        x.content = r.get("reply_content").trim();
        if (x.content.isEmpty()) {
            throw new Fail(400, "the reply is empty");
        }
        x.id = String.valueOf(++seq);
        x.time = LocalDateTime.now();
        replies.add(x);
        return obj(module + "_reply_id", x.id);
    }

    /** Only the token user's own replies may go; nothing is deleted if another user's reply is named. */
    private Object deleteReplies(Req r, String module) {
        User u = user(r);
        List<String> ids = r.all(module + "_reply_id");
        List<Reply> hit = replies.stream().filter(x -> x.module.equals(module) && ids.contains(x.id))
                .collect(Collectors.toList());
        if (hit.stream().anyMatch(x -> x.user != u)) {
            throw new Fail(403, "you can only delete your own replies");
        }
        replies.removeAll(hit);
        return obj("deleted", hit.size());
    }

    /** One praise per user and item; the item's praise count grows by one. */
    private Object praise(Req r) {
        User u = user(r);
        String module = r.get("module");
        JSONObject o = item(module, need(r, "module_id"));
        if (set(u.praises, module).add(o.optString(module + "_id"))) {
            put(o, "praise", o.optInt("praise") + 1);
        }
        return obj("praise", o.optInt("praise"));
    }

    private Object addCollect(Req r) {
        User u = user(r);
        String module = r.get("module");
        String id = item(module, need(r, "module_id")).optString(module + "_id");
        set(u.collects, module).add(id);
        return obj("collect_id", id);
    }

    private Object collectList(Req r) {
        User u = user(r);
        String module = r.get("module");
        Map<String, JSONObject> table = table(module);
        List<String> ids = new ArrayList<>(set(u.collects, module));
        Collections.reverse(ids); // newest first
        return page(r, ids, id -> obj("collect_id", id, "get_" + module, module.equals("course")
                ? courseJson(table.get(id), u) : articleJson(table.get(id), u)));
    }

    /** collect_id = module_id here, so an id matches either way; a list of only "" ids cannot be resolved. */
    private Object deleteCollects(Req r) {
        User u = user(r);
        table(r.get("module"));
        if (r.all("collect_id").stream().allMatch(String::isEmpty)) {
            throw new Fail(400, "no collect_id given");
        }
        Set<String> collects = set(u.collects, r.get("module"));
        int before = collects.size();
        collects.removeAll(r.all("collect_id"));
        return obj("deleted", before - collects.size());
    }

    // ---- watch history (one row per user and course)

    private Object addHistory(Req r) {
        User u = user(r);
        JSONObject c = item("course", need(r, "course_id"));
        String dir = need(r, "course_directory_id");
        if (list(c.optJSONArray("directory")).stream().noneMatch(v -> v.optString("course_directory_id").equals(dir))) {
            throw new Fail(404, "lesson " + dir + " is not in course " + c.optString("course_id"));
        }
        long duration = num(r, "duration", 0), total = num(r, "total_duration", 0);
        if (duration < 0 || total < 0) {
            throw new Fail(400, "durations must not be negative");
        }
        History h = u.history.remove(c.optString("course_id")); // re-added last: newest
        if (h == null) {
            h = new History();
            h.id = String.valueOf(++seq);
            h.courseId = c.optString("course_id");
        }
        h.directoryId = dir;
        h.duration = duration;
        h.total = total;
        h.time = LocalDateTime.now();
        u.history.put(h.courseId, h);
        return obj("course_history_id", h.id);
    }

    /** Zeros when anonymous or never watched, so that playback starts from the beginning. */
    private Object historyItem(Req r) {
        User viewer = viewer(r);
        History h = viewer == null ? null : viewer.history.get(r.get("course_id"));
        if (h == null) {
            return obj("duration", 0, "total_duration", 0);
        }
        return obj("duration", h.duration, "total_duration", h.total, "course_directory_id", h.directoryId);
    }

    private Object historyList(Req r) {
        List<History> rows = new ArrayList<>(user(r).history.values());
        Collections.reverse(rows);
        return page(r, rows, h -> {
            JSONObject c = courses.get(h.courseId);
            return obj("course_history_id", h.id, "course_id", h.courseId, "course_directory_id", h.directoryId,
                    "title", c.optString("title"), "duration", h.duration, "total_duration", h.total,
                    "update_time", TIME.format(h.time), "get_course", obj("image", c.optString("image"),
                            "content", c.optString("description"), "page_view", c.optInt("page_view")));
        });
    }

    private Object deleteHistory(Req r) {
        List<String> ids = r.all("course_history_id");
        user(r).history.values().removeIf(h -> ids.contains(h.id));
        return obj();
    }

    // ---- VIP purchase: order -> Alipay notify -> paid -> expiry extended

    /** Creates a pending order and answers the plain-text Alipay order string. */
    private Object pay(Req r) {
        Order o = new Order();
        o.user = user(r);
        String channel = r.get("to_payment");
        if (!channel.equals("alipay")) {
            throw new Fail(400, "payment channel '" + channel + "' is not available");
        }
        o.level = list(levels).stream().filter(l -> l.optString("user_level_id").equals(r.get("level_id"))
                && l.optInt("status") == 1).findFirst().orElseThrow(() -> new Fail(404, "no such VIP level"));
        o.no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (++seq);
        orders.put(o.no, o);
        CourseServer.log("order " + o.no + ": " + o.user.username + " buys " + o.level.optString("name"));
        String biz = obj("out_trade_no", o.no, "total_amount", o.level.optString("amount"),
                "subject", o.level.optString("name"), "product_code", "QUICK_MSECURITY_PAY").toString();
        // The sign is a fixed word and app_id is a fixed value, so the string is not a signed
        // Alipay order. A real one carries an RSA2 signature over the other parameters, made with
        // the merchant's private key.
        return "app_id=2021000000000000&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay"
                + "&notify_url=" + NOTIFY_URL + "&out_trade_no=" + o.no + "&sign_type=RSA2&timestamp="
                + enc(TIME.format(LocalDateTime.now())) + "&version=1.0&sign=stub";
    }

    /** Alipay's asynchronous notice: TRADE_SUCCESS pays the order once and extends VIP from max(now, expiry). */
    synchronized boolean paymentNotify(String no, String status) {
        // Only the order number and the status are taken, and no signature is checked. Alipay's
        // asynchronous notices carry sign and sign_type, plus amounts and app_id, which the
        // merchant's server verifies with Alipay's public key.
        Order o = orders.get(no);
        CourseServer.log("payment notify " + no + " " + status + (o == null ? " (unknown order)" : ""));
        if (o == null) {
            return false;
        }
        if (!o.paid && (status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED"))) {
            o.paid = true;
            LocalDateTime now = LocalDateTime.now().withNano(0);
            User u = o.user;
            u.expiry = (u.expiry.isAfter(now) ? u.expiry : now).plusDays(o.level.optLong("days"));
            CourseServer.log(u.username + " is VIP until " + TIME.format(u.expiry));
        }
        return true;
    }

    private Object paymentLog(Req r) {
        Order o = orders.get(need(r, "payment_no"));
        if (o == null || o.user != user(r)) {
            throw new Fail(404, "no such order");
        }
        return obj("payment_no", o.no, "status", o.paid ? 1 : 0, "level_id", o.level.optString("user_level_id"),
                "amount", o.level.optString("amount"));
    }

    // ---- helpers

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Media.md5(b);
    }

    private static String need(Req r, String key) {
        String v = r.get(key).trim();
        if (v.isEmpty()) {
            throw new Fail(400, key + " is required");
        }
        return v;
    }

    private static long num(Req r, String key, long def) {
        try {
            return r.get(key).isEmpty() ? def : Long.parseLong(r.get(key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " must be a whole number");
        }
    }

    /** {"total_results":n,"items":[page page_no of size page_size]}; without page_size, all rows. */
    private static <T> JSONObject page(Req r, List<T> rows, Function<T, JSONObject> json) {
        long size = Math.min(1000, Math.max(1, num(r, "page_size", rows.size())));
        long from = (Math.min(1_000_000, Math.max(1, num(r, "page_no", 1))) - 1) * size;
        JSONArray items = new JSONArray();
        for (long i = from; i < Math.min(rows.size(), from + size); i++) {
            items.put(json.apply(rows.get((int) i)));
        }
        return obj("total_results", rows.size(), "items", items);
    }

    private static Set<String> set(Map<String, Set<String>> byModule, String module) {
        return byModule.computeIfAbsent(module, k -> new LinkedHashSet<>());
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optJSONObject(i));
        }
        return l;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            put(o, k, from.opt(k));
        }
        return o;
    }

    static JSONObject obj(Object... keyValues) {
        return put(new JSONObject(), keyValues);
    }

    /** Puts key, value pairs; a null value becomes JSON null. */
    static JSONObject put(JSONObject o, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
