/*
 * 代替 app 的 MCSS 服务器 (AppConstant.REQUEST_MCSS_URL)。原服务器无从获得, 这里是测试用的小型替身:
 * JDK com.sun.net.httpserver, 只绑定 127.0.0.1, 状态全在内存, 每个回答都由请求与状态算出。
 * 路径与字段均读自 app 代码。短信网关的替身: 验证码打印在控制台。
 * 防伪码目录在旁边的 products.tsv。
 */
package com.dev.mcss;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * An in-memory HTTP server bound to the loopback address that answers the app's requests. One
 * context on "/" passes every exchange to handle while holding the instance lock, and handle
 * dispatches on the path. Paths under /a/ need a logged-in session, found by the sessionId
 * parameter, the sid parameter or the JSESSIONID cookie; the other paths do not. Users, sessions,
 * scan counts, images and SMS codes live only in the maps below and are not saved anywhere. JSON
 * replies are LinkedHashMaps built by map() and written by Jackson, and the HTML pages call
 * window.ScriptUtil functions.
 */
public class McssServer {

    static {
        // This is set in a static block so it takes effect when the class is initialised, before
        // png() uses AWT. Headless mode lets BufferedImage and fonts work without a display.
        System.setProperty("java.awt.headless", "true");
    }

    // 积分设置
    private static final int REGISTER_SCORE = 20;   // 注册
    /**
     * signScore(day) gives min(SIGN_BASE + day - 1, SIGN_MAX). Day 1 earns 5, day 4 earns 8, and
     * day 6 or later earns 10.
     */
    private static final int SIGN_BASE = 5;         // 签到首日
    private static final int SIGN_MAX = 10;         // 连续签到每天多 1, 最多
    /**
     * draw refuses when the score is below this. Otherwise it books this amount as an outgoing
     * entry, with scoreType "4" and inOut "O".
     */
    private static final int DRAW_COST = 10;        // 每次抽奖
    private static final String ACTIVITY_ID = "1", ACTIVITY_NAME = "幸运抽奖";
    /**
     * Each row holds a name, an awardType and the text drawn on the generated award_N.png.
     * awardType "1" counts as goods: awardPage shows address inputs for it, and userAddr returns a
     * delivery date for it.
     */
    private static final String[][] AWARDS = {{"保温水杯", "1", "CUP"}, {"10元话费充值卡", "2", "CARD"}};
    // 列表回答中各行的字段 (app 所读)
    private static final String[] COLLECT = {"userId", "unitTag", "factoryName", "productName", "collectTime", "params"},
            HISTORY = {"scanTime", "productName", "result", "params"},
            SCORE = {"activityName", "scoreType", "inOut", "score", "scoreTime"},
            AWARD = {"activityName", "awardTime", "awardName", "awardType", "awardRcvStatus", "awardPicUrl", "winningNo"};
    /**
     * AD_POS and AD_STATUS line up by index. /adImgDownload serves only positions whose status is
     * "1", so position 4 gives 404 there even though /queryAdvertisement still lists it.
     */
    private static final int[] AD_POS = {1, 2, 3, 4};
    private static final String[] AD_STATUS = {"1", "1", "1", "0"};

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Supplies session ids, image codes and SMS codes.
     */
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /**
     * versionCheck compares these as doubles, and setVersions can change them while the server
     * runs.
     */
    private String latest = "1.0", lowest = "1.0";

    private final Map<String, User> users = new HashMap<>();          // 手机号 -> 用户
    private final Map<String, Session> sessions = new HashMap<>();    // JSESSIONID -> 会话
    /**
     * The key is the u parameter taken from each row's first column, which is a query string.
     * LinkedHashMap keeps file order, and a later row with the same u replaces the earlier one.
     */
    private final Map<String, String[]> products = new LinkedHashMap<>(); // u -> 目录行
    /**
     * This count is shared by all users. Only scans raise it: a request carrying tagType, or any
     * /specialScan request.
     */
    private final Map<String, Integer> tagScans = new HashMap<>();    // u -> 被查询次数
    /**
     * Serves /getImage. It holds the generated award pictures and uploaded photos under their
     * generated names.
     */
    private final Map<String, byte[]> images = new HashMap<>();       // imgUrl -> 图片
    /**
     * Holds only the latest code per mobile, for lastSmsCode(). step2 checks the session's own
     * smsCode, not this map.
     */
    private final Map<String, String> smsCodes = new HashMap<>();     // 手机号 -> 最后一条短信验证码
    /**
     * Holds the code drawn for whichever session asked last, read by lastImageCode().
     */
    private String lastImageCode;
    /**
     * userSeq gives user ids starting at 1. awardSeq runs across all users and is never reset, so
     * every winning number within one run is distinct.
     */
    private int userSeq, awardSeq;

    /**
     * Passwords are plain strings compared with equals. Each list holds row maps with the newest
     * first, because every insert uses add(0, ...).
     */
    static class User {
        int id; String mobile, password, nickname, photo = "";
        int score, signInDays; LocalDate lastSignIn;
        List<Map<String, Object>> scores = new ArrayList<>(), history = new ArrayList<>(),
                collects = new ArrayList<>(), awards = new ArrayList<>();
    }

    /**
     * One session carries both the captcha and SMS flow and the login. imageCode is set by
     * /validateCode, flow ("register" or "forget") and flowMobile by step1, smsCode by
     * sendRandomCode, and user by login.
     */
    static class Session {
        String id; User user; String imageCode, flow, flowMobile, smsCode;
    }

    public McssServer(int port) {
        try {
            // A backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // products.tsv must be on the classpath beside this class. Lines that are empty or
            // start with "#" are skipped.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    McssServer.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // A limit of -1 keeps trailing empty columns, so row[4] exists even when
                    // empty. The columns used are 0 the query with u, 1 the factory, 2 the product
                    // name, 3 genuine when "1", and 4 the buy URL.
                    String[] row = line.split("\t", -1);
                    // For example, a first column of "s=7&u=ABC" is stored under the key "ABC".
                    products.put(param(row[0], "u"), row);
                }
            }
            // For i = 0 the colour is (255,160,60) and for i = 1 it is (255,100,60). The files are
            // named award_1.png and award_2.png, the names draw() puts in awardPicUrl.
            for (int i = 0; i < AWARDS.length; i++)
                images.put("award_" + (i + 1) + ".png", png(96, 96, new Color(255, 160 - 60 * i, 60), AWARDS[i][2]));
        } catch (IOException e) {
            // Wrapping the exception lets the final field be assigned without the constructor
            // declaring IOException.
            throw new RuntimeException(e);
        }
        server.createContext("/", ex -> {
            try {
                // Every request runs under the same lock as the public synchronized accessors, so
                // the plain HashMaps and counters need no further locking.
                synchronized (McssServer.this) {
                    handle(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from a handler becomes a 500 reply whose body is the exception's
                // text.
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closing in finally ends the exchange on error, and also when send wrote no body.
                ex.close();
            }
        });
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    /**
     * The port is read from the bound socket, so a server created with port 0 reports the port the
     * OS chose.
     */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** 服务器配置的最新版本与最低支持版本 */
    public synchronized void setVersions(String latest, String lowest) { this.latest = latest; this.lowest = lowest; }

    /** 最后一次"发"到该手机的短信验证码 (短信网关替身) */
    public synchronized String lastSmsCode(String mobile) { return smsCodes.get(mobile); }

    /** 最近一次 /validateCode 图片上画的验证码 */
    public synchronized String lastImageCode() { return lastImageCode; }

    public static void main(String[] args) {
        // The port comes from the first argument, defaulting to 8080. A non-numeric argument
        // throws NumberFormatException.
        McssServer s = new McssServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("MCSS stand-in: " + s.url());
    }

    // ------------------------------------------------------------------ 分发

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Parameters come from the query and then, unless the request is multipart, from the body
        // as form data. A body value replaces a query value with the same key.
        Map<String, String> p = params(ex);
        // Login is handled before the /a/ session check because login is what creates the session.
        if (path.equals("/a/login")) {
            login(ex, p);
            return;
        }
        if (path.startsWith("/a/")) {
            Session s = session(ex, p, false);
            if (s == null || s.user == null) {
                // && binds before ||. The activity page (no action) and the award detail page are
                // opened as web pages, so their expiry JSON is labelled text/html; other /a/ calls
                // get the JSON type.
                boolean page = path.equals("/a/activity") && p.get("action") == null || path.equals("/a/userAwardDetail");
                reply(ex, page ? "text/html;charset=UTF-8" : null, err("9", "登录已失效，请重新登录"));
                return;
            }
            User u = s.user;
            switch (path) {
                case "/a/personal": ok(ex, personal(u)); return;
                case "/a/signIn": signIn(ex, u); return;
                case "/a/changePwd":
                    // The old password is checked before the new one is checked for emptiness. The
                    // new password is stored untrimmed, unlike the nickname.
                    if (!u.password.equals(p.get("oldPassword"))) { reply(ex, null, err("1", "原密码错误")); return; }
                    if (blank(p.get("newPassword"))) { reply(ex, null, err("1", "新密码不能为空")); return; }
                    u.password = p.get("newPassword"); ok(ex, null); return;
                case "/a/changeNickname":
                    if (blank(p.get("nickname"))) { reply(ex, null, err("1", "昵称不能为空")); return; }
                    u.nickname = p.get("nickname").trim(); ok(ex, null); return;
                case "/a/changePhoto": changePhoto(ex, u); return;
                // Only the server-side session is dropped. The client's cookie then matches no
                // session, so later /a/ calls get status "9".
                case "/a/logout": sessions.remove(s.id); ok(ex, null); return;
                case "/a/myCollect": ok(ex, page(p, u.collects, x -> true, "collectInfo", COLLECT)); return;
                case "/a/collect": collect(ex, p, u); return;
                case "/a/scanHistory":
                    // History rows store tagType "1" or "2", so any other value gives an empty
                    // page.
                    String type = p.getOrDefault("tagType", "1");
                    ok(ex, page(p, u.history, x -> type.equals(x.get("tagType")), "historyInfo", HISTORY)); return;
                case "/a/scoreDetail":
                    // "A" lists every row, while "I" or "O" keeps only incoming or outgoing
                    // entries.
                    String io = p.getOrDefault("inOut", "A");
                    Map<String, Object> d = page(p, u.scores, x -> "A".equals(io) || io.equals(x.get("inOut")), "scoreInfo", SCORE);
                    d.put("totalScore", u.score);
                    ok(ex, d); return;
                case "/a/scoreRule": ok(ex, map("ruleList", rules())); return;
                case "/a/activity":
                    // The same path serves the HTML page and, with action=draw, the JSON that the
                    // page's script fetches.
                    if ("draw".equals(p.get("action"))) draw(ex, u); else html(ex, activityPage(u));
                    return;
                case "/a/userAwardList": ok(ex, page(p, u.awards, x -> true, "awardInfo", AWARD)); return;
                case "/a/userAwardDetail": html(ex, awardPage(u, p.get("winningNo"))); return;
                case "/a/userAddr": userAddr(ex, p, u); return;
                default: break;
            }
            // Reached through break when an authenticated /a/ path matches no case.
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        switch (path) {
            case "/versionCheck": versionCheck(ex, p); return;
            case "/getImage":
                // imgUrl is the key itself, such as award_1.png or a stored photo name.
                byte[] img = images.get(p.get("imgUrl"));
                if (img == null) send(ex, 404, "text/plain", new byte[0]); else send(ex, 200, "image/png", img);
                return;
            case "/validateCode": validateCode(ex, p); return;
            case "/register/step1": step1(ex, p, "register"); return;
            case "/forgetPwd/step1": step1(ex, p, "forget"); return;
            case "/register/sendRandomCode": sendRandomCode(ex, p, "register"); return;
            case "/forgetPwd/sendRandomCode": sendRandomCode(ex, p, "forget"); return;
            case "/register/step2": step2(ex, p, "register", "password"); return;
            case "/forgetPwd/step2": step2(ex, p, "forget", "newPassword"); return;
            // Both paths share view. /specialScan always counts as a scan, while /view counts only
            // when tagType is present.
            case "/view": case "/specialScan": view(ex, p, path.equals("/specialScan")); return;
            case "/queryAdvertisement":
                List<Object> ads = new ArrayList<>();
                for (int i = 0; i < AD_POS.length; i++) ads.add(map("adPosId", AD_POS[i], "adStatus", AD_STATUS[i]));
                ok(ex, map("adImgInfo", ads)); return;
            case "/adImgDownload":
                for (int i = 0; i < AD_POS.length; i++)
                    if (String.valueOf(AD_POS[i]).equals(p.get("adPosId")) && "1".equals(AD_STATUS[i])) {
                        // A hue of i/4 gives each position its own background colour.
                        send(ex, 200, "image/png", png(320, 120, Color.getHSBColor(i / 4f, 0.5f, 0.9f), "AD " + AD_POS[i]));
                        return;
                    }
                send(ex, 404, "text/plain", new byte[0]); return;
            case "/newVersionInfo": versionPage(ex, p); return;
            case "/securityCenter": securityPage(ex, p); return;
            case "/termsOfService":
                html(ex, page("服务协议", "<div>1. 本服务为商品防伪查询服务, 注册即表示同意本协议。</div>"
                        + "<div>2. 积分仅用于本平台活动, 不可兑现。</div>", "")); return;
            case "/answerQuestions": html(ex, answerPage()); return;
            default: send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // ------------------------------------------------------------------ 版本、登录、注册

    private void versionCheck(HttpExchange ex, Map<String, String> p) throws IOException {
        String status;
        try {
            // A missing versionNo throws on trim, and a non-number throws on parse; both are
            // caught and give status "4". The comparison is numeric, so "1.10" is read as 1.1 and
            // ranks below "1.2".
            double v = Double.parseDouble(p.get("versionNo").trim());
            // "1" means current, "2" means older than latest but at least lowest, and "3" means
            // below lowest. For example, latest 1.2, lowest 1.0 and client 0.9 gives "3".
            status = v >= Double.parseDouble(latest) ? "1" : v >= Double.parseDouble(lowest) ? "2" : "3";
        } catch (RuntimeException e) {
            reply(ex, null, err("4", "无法比较版本号: " + p.get("versionNo")));
            return;
        }
        // reply is used instead of ok because the status is not always "0".
        reply(ex, null, map("status", status, "data", map("versionNo", latest)));
    }

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        // Users are keyed by mobile, so loginId must be the mobile number.
        User u = users.get(p.get("loginId"));
        if (u == null || !u.password.equals(p.get("password"))) {
            reply(ex, null, err("1", "用户名或密码错误"));
            return;
        }
        // Each login makes a fresh session. Earlier sessions of the same user stay valid.
        Session s = newSession(ex);
        s.user = u;
        ok(ex, map("sessionId", s.id, "nickname", u.nickname));
    }

    private void validateCode(HttpExchange ex, Map<String, String> p) throws IOException {
        Session s = session(ex, p, true);
        StringBuilder code = new StringBuilder();
        // The 31-character alphabet leaves out 0, 1, I, L and O, and nextInt(31) picks any of them
        // with equal chance.
        for (int i = 0; i < 4; i++) code.append("23456789ABCDEFGHJKMNPQRSTUVWXYZ".charAt(random.nextInt(31)));
        // When the request names no known session, session() creates one and sets its cookie. That
        // cookie ties the later step1 to this code.
        s.imageCode = lastImageCode = code.toString();
        send(ex, 200, "image/png", png(80, 30, new Color(230, 240, 250), s.imageCode));
    }

    private void step1(HttpExchange ex, Map<String, String> p, String flow) throws IOException {
        Session s = session(ex, p, true);
        String mobile = p.getOrDefault("mobile", "").trim();
        // The comparison ignores case. imageCode is null when none was fetched or it was already
        // used.
        if (s.imageCode == null || !s.imageCode.equalsIgnoreCase(p.getOrDefault("imageCode", "").trim())) {
            reply(ex, null, err("1", "图片验证码错误"));
        } else if (!mobile.matches("1\\d{10}")) {
            reply(ex, null, err("1", "手机号格式不正确"));
        } else if (flow.equals("register") == users.containsKey(mobile)) {
            reply(ex, null, err("1", flow.equals("register") ? "该手机号已注册" : "该手机号未注册"));
        } else {
            // Clearing imageCode lets each captcha pass step1 only once. Resetting smsCode stops a
            // code from an earlier flow from being reused.
            s.imageCode = null;
            s.flow = flow;
            s.flowMobile = mobile;
            s.smsCode = null;
            ok(ex, null);
        }
    }

    private void sendRandomCode(HttpExchange ex, Map<String, String> p, String flow) throws IOException {
        Session s = session(ex, p, true);
        // step1 of the same flow must come first in this session. Calling this again replaces the
        // code.
        if (!flow.equals(s.flow)) {
            reply(ex, null, err("1", "请先填写手机号"));
            return;
        }
        // %06d keeps leading zeros, so 4217 becomes "004217".
        s.smsCode = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(s.flowMobile, s.smsCode);
        System.out.println("[SMS] " + s.flowMobile + ": 您的验证码是 " + s.smsCode);
        ok(ex, null);
    }

    private void step2(HttpExchange ex, Map<String, String> p, String flow, String pwdKey) throws IOException {
        Session s = session(ex, p, true);
        String pwd = p.get(pwdKey);
        // E01 means no code was requested, E02 a wrong code, and E03 an empty password.
        if (!flow.equals(s.flow) || s.smsCode == null) {
            reply(ex, null, err("1", "请先获取手机动态码", "E01"));
        } else if (!s.smsCode.equals(p.getOrDefault("mobileVerifyCode", "").trim())) {
            reply(ex, null, err("1", "手机动态码错误", "E02"));
        } else if (blank(pwd)) {
            reply(ex, null, err("1", "密码不能为空", "E03"));
        } else {
            // For "register" this creates the user. For "forget", step1 ensured the user already
            // existed, so only the password changes.
            User u = users.get(s.flowMobile);
            if (u == null) {
                u = new User();
                u.id = ++userSeq;
                u.mobile = s.flowMobile;
                // The mobile is 11 digits, so substring(7) keeps the last four: 13812345678
                // becomes "用户5678".
                u.nickname = "用户" + u.mobile.substring(7);
                users.put(u.mobile, u);
                // New users get REGISTER_SCORE through addScore, so the bonus also appears in the
                // score list.
                addScore(u, "注册奖励", "1", REGISTER_SCORE);
            }
            u.password = pwd;
            // Clearing the flow means the same SMS code cannot finish a second step2.
            s.flow = s.flowMobile = s.smsCode = null;
            ok(ex, null);
        }
    }

    // ------------------------------------------------------------------ 个人、签到、头像

    private int streak(User u) {
        LocalDate today = LocalDate.now();
        // The streak counts only if the last sign-in was today or yesterday. If it was two days
        // ago, this gives 0 and the next sign-in starts again at day 1.
        return u.lastSignIn != null && !u.lastSignIn.isBefore(today.minusDays(1)) ? u.signInDays : 0;
    }

    private static int signScore(int day) { return Math.min(SIGN_BASE + day - 1, SIGN_MAX); }

    private Map<String, Object> personal(User u) {
        // signInScore is what the next sign-in earns. After signing in today the streak already
        // includes today, so it shows tomorrow's amount.
        boolean today = LocalDate.now().equals(u.lastSignIn);
        return map("nickname", u.nickname, "score", u.score, "signInStatus", today ? "1" : "0",
                "signInDays", streak(u), "signInScore", signScore(streak(u) + 1), "photo", u.photo);
    }

    private void signIn(HttpExchange ex, User u) throws IOException {
        boolean already = LocalDate.now().equals(u.lastSignIn);
        if (!already) {
            // For example, a streak of 3 ending yesterday becomes 4 today and earns signScore(4) =
            // 8.
            u.signInDays = streak(u) + 1;
            u.lastSignIn = LocalDate.now();
            addScore(u, "每日签到", "2", signScore(u.signInDays));
        }
        Map<String, Object> d = map("signInDays", u.signInDays, "score", u.score, "nextScore", signScore(u.signInDays + 1));
        // A repeat sign-in replies with status "1" but still includes the current data.
        reply(ex, null, already ? map("status", "1", "errorMsg", "今日已签到", "data", d) : map("status", "0", "data", d));
    }

    private void changePhoto(HttpExchange ex, User u) throws IOException {
        // The body is still unread here because params() skips multipart bodies.
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        byte[] photo = null;
        if (b >= 0) {
            // The "--" prefix forms the delimiter line. Quotes are removed, and anything after a
            // following ";" is cut off.
            String boundary = "--" + ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
            // ISO-8859-1 maps each byte to one char and back, so binary image data survives the
            // split and getBytes unchanged.
            String raw = new String(body, StandardCharsets.ISO_8859_1); // 字节一一对应
            // Pattern.quote is needed because a boundary may contain regex characters. The
            // preamble and the closing "--" piece have no named header block, so they are skipped.
            for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                // (?s) lets "." cross line breaks in the part headers. Only the part named photo
                // is kept, and if there are several, the last one wins.
                if (h < 0 || !part.substring(0, h).matches("(?s).*name=\"photo\".*")) continue;
                String data = part.substring(h + 4);
                // Removes the CRLF that comes before the next delimiter.
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                photo = data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (photo == null || photo.length == 0) {
            reply(ex, null, err("1", "未收到头像文件"));
            return;
        }
        // The name is unique per user and millisecond. Storing the photo in images makes it
        // available from /getImage under u.photo.
        u.photo = "photo_" + u.id + "_" + System.currentTimeMillis() + ".png";
        images.put(u.photo, photo);
        ok(ex, null);
    }

    // ------------------------------------------------------------------ 防伪页、收藏、历史

    private void view(HttpExchange ex, Map<String, String> p, boolean special) throws IOException {
        Session s = session(ex, p, false);
        User u = s == null ? null : s.user;
        String tag = p.getOrDefault("u", "");
        // The string is built as "s=..&u=.." the same way as in collect, so the collected check
        // and history entries match collect rows.
        String params = (p.containsKey("s") ? "s=" + p.get("s") + "&" : "") + "u=" + tag;
        String[] row = products.get(tag);
        // The count is read before the increment, so the page shows the count including the
        // current scan.
        int times = tagScans.getOrDefault(tag, 0);
        // 扫描(二维码/NFC)带 tagType, 算一次查询并记入历史; 从历史、收藏打开的不算
        if (special || p.containsKey("tagType")) {
            tagScans.put(tag, ++times);
            // Anonymous scans raise the count but are not written to any history.
            if (u != null)
                u.history.add(0, map("scanTime", now(), "productName", row == null ? "未知产品" : row[2],
                        "result", row != null && "1".equals(row[3]) ? "0" : "1", "params", params,
                        "tagType", "2".equals(p.get("tagType")) ? "2" : "1"));
        }
        if (row == null) {
            html(ex, page("查询结果", "<div>未查询到该防伪码, 请谨慎购买。</div>", ""));
            return;
        }
        boolean genuine = "1".equals(row[3]);
        // The whole params string is compared, so the same u with a different s counts as a
        // separate collect.
        boolean collected = u != null && u.collects.stream().anyMatch(c -> params.equals(c.get("params")));
        String result = genuine ? "正品" : "非正品";
        // This JSON goes to ScriptUtil.setWebBtn. The share URL is relative to this server.
        Map<String, Object> btn = map(
                "collect", map("params", params, "isCollect", collected ? "1" : "0"),
                "buy", map("buyUrl", row[4]),
                "share", map("shareUrl", "/view?" + params, "headline", row[2], "content", row[1] + " " + result));
        html(ex, page("查询结果", "<div>产品: " + esc(row[2]) + "</div><div>厂家: " + esc(row[1]) + "</div>"
                + "<div>结果: " + result + "</div><div>该防伪码已被查询 " + times + " 次</div>",
                "window.ScriptUtil.setWebBtn(JSON.stringify(" + js(btn) + "));"));
    }

    private void collect(HttpExchange ex, Map<String, String> p, User u) throws IOException {
        // Built the same way as in view, so it matches the params shown on that page.
        String params = (p.containsKey("s") ? "s=" + p.get("s") + "&" : "") + "u=" + p.getOrDefault("u", "");
        String[] row = products.get(p.getOrDefault("u", ""));
        if (row == null) {
            reply(ex, null, err("1", "未知的防伪码"));
            return;
        }
        // Removing first keeps at most one row per params. Collecting again moves the row to the
        // top, and a collectType other than "1" only removes it.
        u.collects.removeIf(c -> params.equals(c.get("params")));
        if ("1".equals(p.get("collectType")))
            u.collects.add(0, map("userId", String.valueOf(u.id), "unitTag", p.get("u"), "factoryName", row[1],
                    "productName", row[2], "collectTime", now(), "params", params));
        ok(ex, null);
    }

    // ------------------------------------------------------------------ 积分、抽奖、奖品

    private void addScore(User u, String name, String type, int score) {
        // Type "4" subtracts and every other type adds. For example, a score of 25 becomes 15
        // after one draw.
        u.score += "4".equals(type) ? -score : score;
        u.scores.add(0, map("activityName", name, "scoreType", type, "inOut", "4".equals(type) ? "O" : "I",
                "score", score, "scoreTime", now()));
    }

    private List<Object> rules() {
        List<Object> l = new ArrayList<>();
        l.add(map("ruleInfo", "注册成功即送" + REGISTER_SCORE + "积分"));
        l.add(map("ruleInfo", "每日签到首日得" + SIGN_BASE + "积分, 连续签到每天多1积分, 最多" + SIGN_MAX + "积分"));
        l.add(map("ruleInfo", "参加" + ACTIVITY_NAME + "每次消耗" + DRAW_COST + "积分"));
        return l;
    }

    private void draw(HttpExchange ex, User u) throws IOException {
        if (u.score < DRAW_COST) {
            reply(ex, null, map("status", "1", "info", "积分不足, 每次抽奖需要" + DRAW_COST + "积分, 当前" + u.score + "积分"));
            return;
        }
        addScore(u, ACTIVITY_NAME, "4", DRAW_COST);
        // The prize cycles by how many awards this user already has: 0 gives the cup, 1 the card,
        // and 2 the cup again.
        int k = u.awards.size() % AWARDS.length; // 每次都中奖, 奖品依次轮换
        // The day's date plus the global counter, for example W + date + 0003 for the third award
        // of the run. The counter keeps counting across days.
        String no = "W" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++awardSeq);
        u.awards.add(0, map("activityName", ACTIVITY_NAME, "activityId", ACTIVITY_ID, "awardTime", now(),
                "awardName", AWARDS[k][0], "awardType", AWARDS[k][1], "awardRcvStatus", "1",
                "awardPicUrl", "award_" + (k + 1) + ".png", "winningNo", no));
        reply(ex, null, map("status", "0", "info", "恭喜您抽中了" + AWARDS[k][0] + ", 请到我的奖品中领取"));
    }

    private String activityPage(User u) {
        return page(ACTIVITY_NAME, "<div>当前积分: " + u.score + ", 每次抽奖消耗 " + DRAW_COST + " 积分</div>"
                + "<div><button onclick=\"draw()\">抽奖</button> <a href=\"javascript:window.ScriptUtil.selectRuleTab()\">积分规则</a></div>",
                "function draw(){ var r = window.ScriptUtil.getResulet('/a/activity?action=draw');"
                + " if (JSON.parse(r).status == '9') window.ScriptUtil.popupMsg(r); else window.ScriptUtil.popupConfrim(r); }");
    }

    private Map<String, Object> award(User u, String winningNo) {
        // Returns the stored map itself, so userAddr's changes show on later pages and lists. A
        // null winningNo matches nothing and gives null.
        return u.awards.stream().filter(a -> a.get("winningNo").equals(winningNo)).findFirst().orElse(null);
    }

    private String awardPage(User u, String winningNo) {
        Map<String, Object> a = award(u, winningNo);
        if (a == null) return page("奖品详情", "<div>未找到该奖品</div>", "");
        String head = "<div>" + esc(a.get("awardName")) + " (" + a.get("winningNo") + ")</div>";
        // Status "1" means unclaimed. Otherwise the page shows the recipient fields that userAddr
        // stored.
        if (!"1".equals(a.get("awardRcvStatus")))
            return page("奖品详情", head + "<div>已领取: " + esc(a.get("rcvName")) + " " + esc(a.get("rcvMobile"))
                    + ("1".equals(a.get("awardType")) ? " " + esc(a.get("rcvAddress")) : "") + "</div>", "");
        boolean goods = "1".equals(a.get("awardType"));
        // The template for the claim JSON. The script overwrites every key whose input exists; for
        // non-goods awards the address keys stay empty strings.
        Map<String, Object> base = map("winningNo", a.get("winningNo"), "activityId", a.get("activityId"),
                "awardType", a.get("awardType"), "rcvName", u.nickname, "rcvMobile", u.mobile,
                "provinceId", "", "cityId", "", "countyId", "", "rcvAddress", "", "isDefault", "1");
        // Province, city, county and address inputs appear only for awardType "1".
        String form = "<div>姓名 <input id=\"rcvName\" value=\"" + esc(u.nickname) + "\"></div>"
                + "<div>手机 <input id=\"rcvMobile\" value=\"" + esc(u.mobile) + "\"></div>"
                + (goods ? "<div>省 <input id=\"provinceId\"> 市 <input id=\"cityId\"> 区县 <input id=\"countyId\"></div>"
                + "<div>地址 <input id=\"rcvAddress\"></div>" : "")
                + "<div><button onclick=\"confirmAddr()\">领取</button></div>";
        return page("奖品详情", head + form, "var award = " + js(base) + ";\n"
                + "function confirmAddr(){ ['rcvName','rcvMobile','provinceId','cityId','countyId','rcvAddress'].forEach(function(k){"
                + " var e = document.getElementById(k); if (e) award[k] = e.value; });"
                + " window.ScriptUtil.popupConfrim(JSON.stringify(award)); }");
    }

    private void userAddr(HttpExchange ex, Map<String, String> p, User u) throws IOException {
        Map<String, Object> a = award(u, p.get("winningNo"));
        // An award can be claimed only while its status is "1", so a second claim is refused.
        if (a == null || !"1".equals(a.get("awardRcvStatus"))) {
            reply(ex, null, err("1", a == null ? "未找到该奖品" : "该奖品已领取"));
            return;
        }
        a.put("awardRcvStatus", "2");
        // Missing parameters are stored as null.
        for (String k : new String[] {"rcvName", "rcvMobile", "provinceId", "cityId", "countyId", "isDefault"})
            a.put(k, p.get(k));
        // The address is read from the "addr" parameter, not "rcvAddress".
        a.put("rcvAddress", p.get("addr"));
        Map<String, Object> r = map("status", "0");
        if ("1".equals(a.get("awardType"))) // 实物才发货
            r.put("deliveryDate", LocalDate.now().plusDays(7).toString());
        reply(ex, null, r);
    }

    // ------------------------------------------------------------------ 其他网页

    private void versionPage(HttpExchange ex, Map<String, String> p) throws IOException {
        // The download link points back at this page on the loopback address. clientPlatform
        // defaults to "2".
        String dl = url() + "/newVersionInfo?versionNo=" + latest + "&clientPlatform=" + p.getOrDefault("clientPlatform", "2");
        // js() gives a quoted JS string. esc() turns its quotes into &quot;, which the browser
        // turns back into quotes before the onclick script runs.
        html(ex, page("版本信息", "<div>最新版本: " + esc(latest) + ", 最低支持版本: " + esc(lowest) + "</div>"
                + "<div>您的版本: " + esc(p.getOrDefault("versionNo", "")) + "</div>"
                + "<div><button onclick=\"window.ScriptUtil.openBrowser(" + esc(js(dl)) + ")\">下载新版本</button></div>", ""));
    }

    private void securityPage(HttpExchange ex, Map<String, String> p) throws IOException {
        Session s = session(ex, p, false);
        String info;
        if (s != null && s.user != null) {
            // Counts history rows whose result is not "0", which covers both non-genuine and
            // unknown tags.
            long bad = s.user.history.stream().filter(h -> !"0".equals(h.get("result"))).count();
            info = "您已查询 " + s.user.history.size() + " 次, 其中 " + bad + " 次非正品";
        } else {
            info = "登录后可查看您的查询记录";
        }
        html(ex, page("安全中心", "<div>购买前请扫描商品防伪码, 查询结果非正品时请勿购买。</div>"
                + "<div><button onclick=\"window.ScriptUtil.showMsg(" + esc(js(info)) + ")\">我的查询</button></div>", ""));
    }

    private String answerPage() {
        StringBuilder sb = new StringBuilder("<div>问: 如何获得积分?</div>");
        // Reuses rules(), so this page and /a/scoreRule show the same text.
        for (Object r : rules()) sb.append("<div>答: ").append(esc(((Map<?, ?>) r).get("ruleInfo"))).append("</div>");
        sb.append("<div><a href=\"javascript:window.ScriptUtil.selectRuleTab()\">查看积分规则</a></div>");
        return page("常见问题", sb.toString(), "");
    }

    // ------------------------------------------------------------------ 工具

    private Session session(HttpExchange ex, Map<String, String> p, boolean create) {
        Session s = null;
        // Checks sessionId, then sid, then the cookie. The first id that maps to a session wins,
        // and unknown ids are skipped.
        for (String id : new String[] {p.get("sessionId"), p.get("sid"), cookie(ex)})
            if (s == null && id != null) s = sessions.get(id);
        // With create false, this returns null when nothing matches. With create true, it makes a
        // new session and sets its cookie.
        return s != null || !create ? s : newSession(ex);
    }

    private Session newSession(HttpExchange ex) {
        Session s = new Session();
        // 16 random bytes give a 32-character uppercase hex id.
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02X", x));
        s.id = id.toString();
        sessions.put(s.id, s);
        // The header must be added before send() sends the response headers, which is why callers
        // create sessions before replying.
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        return s;
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";"))
                if (c.trim().startsWith("JSESSIONID=")) return c.trim().substring(11);
        return null;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // String.valueOf turns a missing Content-Type into "null", so such a body is still parsed
        // as form data. An empty body adds nothing.
        if (!ct.startsWith("multipart/")) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            // i > 0 skips pieces with no "=" or an empty key. Later duplicates overwrite earlier
            // ones.
            if (i > 0) p.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            // "+" decodes to a space. A malformed percent escape throws, and the raw text is then
            // kept.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String param(String query, String key) {
        Map<String, String> p = new HashMap<>();
        parse(query, p);
        return p.get(key);
    }

    /** 分页: pageNo 从 1 起, count 为总条数 */
    private static Map<String, Object> page(Map<String, String> p, List<Map<String, Object>> all,
            Predicate<Map<String, Object>> filter, String key, String[] fields) {
        // Missing or non-numeric values fall back to the defaults, and values below 1 become 1.
        int pageNo = intParam(p.get("pageNo"), 1), size = intParam(p.get("pageSize"), 10);
        List<Map<String, Object>> rows = new ArrayList<>();
        all.stream().filter(filter).forEach(rows::add);
        List<Map<String, Object>> out = new ArrayList<>();
        // Both bounds are clamped to the row count. With 23 rows and size 10, page 3 gives rows 20
        // to 22, and page 5 gives an empty list.
        for (Map<String, Object> r : rows.subList(Math.min(rows.size(), (pageNo - 1) * size), Math.min(rows.size(), pageNo * size))) {
            Map<String, Object> o = new LinkedHashMap<>();
            // Copies only the listed fields, leaving out keys such as tagType. Absent fields come
            // out as null.
            for (String f : fields) o.put(f, r.get(f));
            out.add(o);
        }
        // count is the filtered total, not the length of this page.
        return map("count", rows.size(), "pageNo", pageNo, key, out);
    }

    private static int intParam(String s, int def) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (RuntimeException e) {
            return def;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are key/value pairs with String keys, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> err(String status, String msg, String... code) {
        Map<String, Object> m = map("status", status, "errorMsg", msg);
        // Only the first extra argument is used, as errorCode.
        if (code.length > 0) m.put("errorCode", code[0]);
        return m;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * A new formatter on each call, using the local time zone.
     */
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private void ok(HttpExchange ex, Object data) throws IOException {
        reply(ex, null, data == null ? map("status", "0") : map("status", "0", "data", data));
    }

    private void reply(HttpExchange ex, String type, Object body) throws IOException {
        send(ex, 200, type != null ? type : "application/json;charset=UTF-8", json.writeValueAsBytes(body));
    }

    private void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpServer there is no body. A length of 0 would instead mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>" + body
                + (script.isEmpty() ? "" : "<script>" + script + "</script>") + "</body></html>";
    }

    private static String esc(Object o) {
        // & is replaced first so the entities added afterwards are not escaped a second time.
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** 嵌入 script 的 JSON (也是合法的 JS 字面量) */
    private String js(Object o) {
        try {
            // "<\/" keeps "</script>" inside a string from closing the script element. "\/" is a
            // valid escape in both JSON and JS.
            return json.writeValueAsString(o).replace("</", "<\\/");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] png(int w, int h, Color bg, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        // The font is half the height, with the baseline at two thirds. For an 80x30 captcha that
        // is 15 px text at y = 20, starting at x = 6.
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h / 2));
        g.drawString(text, 6, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
