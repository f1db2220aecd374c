/*
 * Stands in for the service's API server, its file storage, its text messages, the bank sites and
 * the merchant terminal, in one small in-process HTTP server on 127.0.0.1 for tests
 * and local runs. Its data (retailers, banks) comes from standin-data.json beside this class.
 * Text messages and micro-deposits are printed to standard output; nothing else is.
 */
package com.sydera.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** A failed call: answered with this status and {"error": message}. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public ApiError(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    public static class User {
        public final String id, secret, phone, referralCode;
        public String fname, lname, email, profilePictureUrl, appVersion, pushToken, enteredCode;
        public final List<JSONObject> referrals = new ArrayList<>();
        public final List<Account> accounts = new ArrayList<>();
        public final List<Purchase> purchases = new ArrayList<>();
        /** Loyalty progress and free credit, by retailer id. */
        public final Map<String, Loyalty> loyalty = new HashMap<>();

        User(String id, String secret, String phone, String referralCode) {
            this.id = id;
            this.secret = secret;
            this.phone = phone;
            this.referralCode = referralCode;
        }
    }

    public static class Account {
        public final String id, name, type, routing, number, chequeImageUrl;
        /** "unverified", "pending" or "verified". */
        public String state;
        public final List<BigDecimal> deposits = new ArrayList<>();

        Account(String id, String name, String routing, String number, String chequeImageUrl, String state) {
            this.id = id;
            this.name = name;
            this.type = "checking";
            this.routing = routing;
            this.number = number;
            this.chequeImageUrl = chequeImageUrl;
            this.state = state;
        }
    }

    public static class Purchase {
        public final String id, retailerId, retailerName;
        /** What the user paid after free credit; tip is null until the user tips (0.00 for none). */
        public final BigDecimal amount, freeCreditBefore;
        public BigDecimal tip;
        public final long time;

        Purchase(String id, Retailer r, BigDecimal amount, BigDecimal freeCreditBefore) {
            this.id = id;
            this.retailerId = r.id;
            this.retailerName = r.name;
            this.amount = amount;
            this.freeCreditBefore = freeCreditBefore;
            this.time = System.currentTimeMillis();
        }

        BigDecimal total() {
            return tip == null ? amount : amount.add(tip);
        }
    }

    public static class Loyalty {
        public BigDecimal progress = BigDecimal.ZERO, freeCredit = BigDecimal.ZERO;
    }

    private record Programme(BigDecimal freeCredit, BigDecimal progressCost, BigDecimal minimumSpend) {}

    private record Retailer(String id, String name, String address, String description, double latitude,
                            double longitude, boolean allowTip, String startTip, Programme programme) {}

    private record Bank(String slug, String name, String routing, JSONArray entries, JSONArray injections) {}

    private record Reply(int status, String type, byte[] body) {}

    private static final Set<String> API_CALLS = Set.of("POST /user", "POST /user/validate", "POST /user/hello",
            "GET /user/me", "PUT /user/me", "GET /user/messages", "GET /banks", "GET /user/linkedaccount",
            "POST /user/linkedaccount/bank", "POST /user/linkedaccount/bank/verify", "GET /s3/uploadpolicy",
            "PUT /user/pushnotification", "GET /user/transactions", "GET /user/tips", "POST /user/tips",
            "GET /user/retailers", "GET /user/retailer", "GET /user/rewards", "POST /user/referral/refer",
            "POST /user/referral/entercode");
    private static final String SITE = "https://www.cardpay.example";
    private static final int DAILY_LIMIT = 100;
    private static final int MAX_UPLOAD = 10 * 1024 * 1024;
    /** Kept so that PDFBox's note about its fallback for Helvetica stays unprinted. */
    private static final Logger PDF_FONT_LOG = Logger.getLogger("org.apache.pdfbox.pdmodel.font");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Retailer> retailers = new LinkedHashMap<>();
    private final List<Bank> banks = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>(), texted = new HashMap<>();
    private final Map<String, String> policies = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final String storageKeyId = "STANDIN" + hex(12), storageSecret = hex(40);
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer() {
        PDF_FONT_LOG.setLevel(Level.SEVERE);
        try (InputStream in = getClass().getResourceAsStream("standin-data.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray rs = data.getJSONArray("retailers");
            for (int i = 0; i < rs.length(); i++) {
                JSONObject o = rs.getJSONObject(i);
                JSONObject lp = o.optJSONObject("loyalty_program");
                Programme programme = lp == null ? null : new Programme(money(lp.getString("free_credit")),
                        money(lp.getString("progress_cost")), money(lp.getString("minimum_spend_for_redemption")));
                retailers.put(o.getString("id"), new Retailer(o.getString("id"), o.getString("name"),
                        o.getString("address"), o.getString("description"), o.getDouble("latitude"),
                        o.getDouble("longitude"), o.getBoolean("allow_tip"), o.getString("start_tip"), programme));
            }
            JSONArray bs = data.getJSONArray("banks");
            for (int i = 0; i < bs.length(); i++) {
                JSONObject o = bs.getJSONObject(i);
                banks.add(new Bank(o.getString("slug"), o.getString("name"), o.getString("routing"),
                        o.getJSONArray("supported_entry"), o.getJSONArray("injections")));
            }
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("cannot read standin-data.json", e);
        }
    }

    // ---- life cycle and what tests read ----

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return "http://" + uploadAddress();
    }

    /** The value for the system property kash.api.url. */
    public String apiUrl() {
        return baseUrl() + "/api";
    }

    /** The value for the system property kash.upload.address ("127.0.0.1:PORT"). */
    public String uploadAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last code texted to the phone (kept after it is used), or null. */
    public synchronized String lastSms(String phone) {
        return texted.get(phone(phone));
    }

    /** The two micro-deposits made to the account, e.g. ["0.12", "0.87"]; empty for none. */
    public synchronized List<String> deposits(String accountId) {
        return users.values().stream().flatMap(u -> u.accounts.stream()).filter(a -> a.id.equals(accountId))
                .flatMap(a -> a.deposits.stream()).map(StandInServer::format).toList();
    }

    /** Every request seen, e.g. "GET /api/user/me". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized User user(String userId) {
        return users.get(userId);
    }

    public synchronized User userByPhone(String phone) {
        String p = phone(phone);
        return users.values().stream().filter(u -> u.phone.equals(p)).findFirst().orElse(null);
    }

    /** The files kept in storage, by key. */
    public synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    public synchronized void dropBankAccounts(String userId) {
        users.get(userId).accounts.clear();
    }

    public synchronized void forgetUser(String userId) {
        users.remove(userId);
    }

    /**
     * The merchant terminal: charges amount at the retailer to the user whose pay code
     * ("<first 7 of user id>:<TOTP>") this is. Answers the purchase; throws ApiError when refused.
     */
    public synchronized JSONObject charge(String retailerId, String amount, String payCode) {
        Retailer r = retailer(retailerId);
        BigDecimal total = money(amount);
        if (total.signum() <= 0) {
            throw new ApiError(400, "the amount must be more than zero");
        }
        String[] parts = payCode == null ? new String[0] : payCode.trim().split(":");
        if (parts.length != 2 || parts[0].length() != 7 || !parts[1].matches("\\d{6}")) {
            throw new ApiError(400, "malformed pay code");
        }
        User u = users.values().stream().filter(x -> x.id.startsWith(parts[0]) && totpValid(x.secret, parts[1]))
                .findFirst().orElseThrow(() -> new ApiError(403, "pay code not accepted"));
        BigDecimal charged = total, before = BigDecimal.ZERO;
        Programme p = r.programme;
        if (p != null) {
            Loyalty l = u.loyalty.computeIfAbsent(r.id, k -> new Loyalty());
            if (l.freeCredit.signum() > 0 && total.compareTo(p.minimumSpend) >= 0) {
                BigDecimal used = l.freeCredit.min(total);
                l.freeCredit = l.freeCredit.subtract(used);
                charged = total.subtract(used);
            }
            before = l.freeCredit;
            l.progress = l.progress.add(charged);
            while (p.progressCost.signum() > 0 && l.progress.compareTo(p.progressCost) >= 0) {
                l.progress = l.progress.subtract(p.progressCost);
                l.freeCredit = l.freeCredit.add(p.freeCredit);
            }
        }
        Purchase purchase = new Purchase(hex(24), r, charged, before);
        u.purchases.add(purchase);
        return obj("id", purchase.id, "user_id", u.id, "retailer_id", r.id, "amount", format(total),
                "charged", format(charged));
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits, key = the secret's UTF-8 bytes) at that time. */
    public static String totp(String secret, long timeMillis) {
        byte[] h = hmac("HmacSHA1", secret, ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
        int off = h[h.length - 1] & 0xf;
        int bin = ByteBuffer.wrap(h, off, 4).getInt() & 0x7fffffff;
        return String.format("%06d", bin % 1000000);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            reply = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestBody().readAllBytes());
        } catch (ApiError e) {
            reply = json(e.status, obj("error", e.getMessage()));
        } catch (Exception e) {
            reply = json(500, obj("error", String.valueOf(e)));
        }
        try {
            if (reply.type != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private synchronized Reply route(String method, URI uri, String contentType, byte[] body) throws Exception {
        String path = uri.getRawPath();
        requests.add(method + " " + path);
        // Any multipart POST is taken as a storage upload, whatever its path, so no bucket is
        // named in the URL; Amazon S3 picks the bucket from the request's host or path.
        if (method.equals("POST") && contentType != null && contentType.startsWith("multipart/form-data")) {
            return store(contentType, body);
        }
        boolean get = method.equals("GET");
        String raw = get ? Objects.toString(uri.getRawQuery(), "") : new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> p = form(raw, get ? null : charset(contentType));
        if (path.startsWith("/api/")) {
            return json(200, api(method, path.substring(4), raw, p));
        } else if (method.equals("POST") && path.equals("/merchant/charge")) {
            return json(200, charge(p.get("retailer_id"), p.get("amount"), p.get("code")));
        } else if (get && path.startsWith("/bank/")) {
            return bankSite(path, p);
        }
        throw new ApiError(404, "not found");
    }

    private Object api(String method, String path, String raw, Map<String, String> p) throws Exception {
        String call = method + " " + path;
        if (!API_CALLS.contains(call)) {
            throw new ApiError(404, "not found");
        } else if (call.equals("POST /user")) {
            return signUp(p);
        } else if (call.equals("POST /user/validate")) {
            return validate(p);
        }
        User u = authenticate(path, raw, p);
        return switch (call) {
            case "POST /user/hello" -> set(() -> u.appVersion = required(p, "app_version"));
            case "GET /user/me" -> me(u);
            case "PUT /user/me" -> updateProfile(u, p);
            case "GET /user/messages" -> messages(u);
            case "GET /banks" -> banks();
            case "GET /user/linkedaccount" -> obj("accounts", new JSONArray(u.accounts.stream().map(a -> json(a))
                    .toList()));
            case "POST /user/linkedaccount/bank" -> addAccount(u, p);
            case "POST /user/linkedaccount/bank/verify" -> verifyAccount(u, p);
            case "GET /s3/uploadpolicy" -> uploadPolicy(u, p);
            case "PUT /user/pushnotification" -> set(() -> u.pushToken = required(p, "token"));
            case "GET /user/transactions" -> transactions(u, p);
            case "GET /user/tips" -> tips(u);
            case "POST /user/tips" -> tip(u, p);
            case "GET /user/retailers" -> retailers(p);
            case "GET /user/retailer" -> retailerPage(u, retailer(p.get("retailer_id")));
            case "GET /user/rewards" -> rewards(u, retailer(p.get("retailer_id")));
            case "POST /user/referral/refer" -> refer(u, p);
            default -> enterCode(u, p);
        };
    }

    /** Answers {"success": true} after keeping a value. */
    private static JSONObject set(Runnable keep) {
        keep.run();
        return obj("success", true);
    }

    /** Rebuilds path?<parameters before &signature=> and checks its HMAC-SHA256 with the user's secret. */
    private User authenticate(String path, String raw, Map<String, String> p) {
        int cut = raw.indexOf("&signature=");
        User u = users.get(p.get("user_id"));
        if (cut < 0 || u == null || p.get("timestamp") == null) {
            throw new ApiError(401, "Unauthorized access");
        }
        String expected = Base64.getEncoder().encodeToString(hmac("HmacSHA256", u.secret,
                (path + "?" + raw.substring(0, cut)).getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                p.get("signature").getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, "Unauthorized access");
        }
        return u;
    }

    // ---- the calls ----

    private JSONObject signUp(Map<String, String> p) {
        String phone = phone(required(p, "phone"));
        String code = String.format("%04d", random.nextInt(10000));
        pendingCodes.put(phone, code);
        texted.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return obj("success", true, "phone", phone);
    }

    private JSONObject validate(Map<String, String> p) {
        String phone = phone(required(p, "phone"));
        String pending = pendingCodes.get(phone);
        if (pending == null) {
            throw new ApiError(400, "no pending phone confirmation");
        } else if (!pending.equals(required(p, "code").trim())) {
            throw new ApiError(400, "wrong confirmation code");
        }
        pendingCodes.remove(phone);
        User u = userByPhone(phone);
        if (u == null) {
            String id = hex(24), code = pick("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);
            while (prefixTaken(id)) {
                id = hex(24);
            }
            while (byCode(code) != null) {
                code = pick("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);
            }
            u = new User(id, hex(40), phone, code);
            users.put(id, u);
        }
        return obj("user_id", u.id, "key", u.secret);
    }

    private JSONObject me(User u) throws JSONException {
        BigDecimal spent = BigDecimal.ZERO, credit = BigDecimal.ZERO;
        for (Purchase p : u.purchases) {
            spent = spent.add(p.total());
        }
        for (Loyalty l : u.loyalty.values()) {
            credit = credit.add(l.freeCredit);
        }
        JSONObject o = obj("uninvoiced_amount", spent.doubleValue(), "daily_limit", DAILY_LIMIT,
                "kash_balance", format(credit), "points", spent.longValue());
        if (u.enteredCode == null) {
            o.put("enter_referral_code_link", SITE + "/redeem/" + u.id);
        }
        return o;
    }

    private JSONObject updateProfile(User u, Map<String, String> p) {
        String fname = required(p, "fname").trim(), lname = required(p, "lname").trim();
        String email = required(p, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "invalid email address");
        }
        u.fname = fname;
        u.lname = lname;
        u.email = email;
        if (p.containsKey("profile_picture_url")) {
            u.profilePictureUrl = p.get("profile_picture_url");
        }
        return obj("success", true);
    }

    private JSONArray messages(User u) {
        JSONArray result = new JSONArray();
        for (Account a : u.accounts) {
            if (a.state.equals("unverified")) {
                result.put(obj("title", "Verify your bank account", "message",
                        "Enter the two small deposits we made to " + a.name + ".", "action", "VerifyAccount"));
            }
        }
        if (u.enteredCode == null) {
            result.put(obj("title", "Have a referral code?", "message", "Enter a friend's code to get your reward.",
                    "action", SITE + "/redeem/" + u.id));
        } else {
            result.put(obj("title", "Invite your friends", "message", "Share your code " + u.referralCode + ".",
                    "action", SITE + "/share/" + u.referralCode));
        }
        return result;
    }

    private JSONArray banks() {
        JSONArray result = new JSONArray();
        for (Bank b : banks) {
            result.put(obj("name", b.name, "url", baseUrl() + "/bank/" + b.slug + "/login",
                    "supported_entry", b.entries, "injections", b.injections));
        }
        return result;
    }

    private JSONObject addAccount(User u, Map<String, String> p) {
        Account a;
        if (p.containsKey("cheque_image_url")) {
            String url = p.get("cheque_image_url");
            if (files.keySet().stream().noneMatch(k -> k.startsWith(u.id + "/") && url.endsWith("/" + k))) {
                throw new ApiError(400, "cheque image not found");
            }
            a = new Account(hex(24), "Account from cheque image", null, null, url, "pending");
        } else {
            String routing = required(p, "routing_number").trim(), number = required(p, "account_number").trim();
            if (!routing.matches("\\d{9}")) {
                throw new ApiError(400, "the routing number must have 9 digits");
            } else if (!number.matches("\\d{4,17}")) {
                throw new ApiError(400, "the account number must have 4 to 17 digits");
            } else if (u.accounts.stream().anyMatch(x -> routing.equals(x.routing) && number.equals(x.number))) {
                throw new ApiError(409, "this bank account is already linked");
            }
            String bank = banks.stream().filter(b -> b.routing.equals(routing)).map(Bank::name).findFirst()
                    .orElse("Bank");
            boolean instantly = "true".equals(p.get("instantly_verified"));
            a = new Account(hex(24), bank + " ending " + number.substring(number.length() - 4), routing, number, null,
                    instantly ? "verified" : "unverified");
            if (!instantly) {
                for (int i = 0; i < 2; i++) {
                    a.deposits.add(BigDecimal.valueOf(1 + random.nextInt(99), 2));
                }
                System.out.println("Deposits to " + a.name + " (account " + a.id + "): "
                        + format(a.deposits.get(0)) + " and " + format(a.deposits.get(1)));
            }
        }
        u.accounts.add(a);
        return obj("account", json(a));
    }

    private JSONObject verifyAccount(User u, Map<String, String> p) {
        String id = required(p, "bank_account_id");
        Account a = u.accounts.stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "unknown bank account"));
        if (!a.state.equals("unverified")) {
            throw new ApiError(409, "this bank account is not awaiting verification");
        }
        List<BigDecimal> given = new ArrayList<>();
        try {
            JSONArray amounts = new JSONArray(required(p, "micro_transaction_amounts"));
            for (int i = 0; i < amounts.length(); i++) {
                given.add(new BigDecimal(amounts.getString(i).trim()).setScale(2, RoundingMode.HALF_UP));
            }
        } catch (JSONException | NumberFormatException e) {
            throw new ApiError(400, "the amounts must be a list of numbers");
        }
        List<BigDecimal> made = new ArrayList<>(a.deposits);
        given.sort(null);
        made.sort(null);
        if (!given.equals(made)) {
            throw new ApiError(400, "the amounts do not match the deposits");
        }
        a.state = "verified";
        return obj("success", true, "account", json(a));
    }

    private JSONObject uploadPolicy(User u, Map<String, String> p) {
        String bucket = required(p, "bucket"), filepath = required(p, "filepath");
        String name = filepath.substring(filepath.lastIndexOf('/') + 1);
        String key = u.id + "/" + hex(16) + "-" + name;
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimetype = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("png") ? "image/png"
                : ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
        JSONArray conditions = new JSONArray().put(obj("bucket", bucket)).put(obj("key", key))
                .put(obj("acl", "authenticated-read")).put(obj("Content-Type", mimetype))
                .put(new JSONArray().put("content-length-range").put(0).put(MAX_UPLOAD));
        JSONObject policy = obj("expiration", Instant.now().plusSeconds(3600).toString(), "conditions", conditions);
        String policyBase64 = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        policies.put(policyBase64, key);
        return obj("credentials", obj("filename", key, "mimetype", mimetype, "key", storageKeyId,
                "signature", storageSignature(policyBase64), "policy_base64", policyBase64));
    }

    private JSONObject transactions(User u, Map<String, String> p) {
        int max = number(p, "max", Integer::parseInt), offset = number(p, "offset", Integer::parseInt);
        if (max < 0 || offset < 0) {
            throw new ApiError(400, "max and offset cannot be negative");
        }
        JSONArray history = new JSONArray();
        for (int i = u.purchases.size() - 1 - offset; i >= 0 && history.length() < max; i--) {
            Purchase t = u.purchases.get(i);
            history.put(obj("id", t.id, "total", format(t.total()), "timeago", timeAgo(t.time),
                    "retailer_name", t.retailerName));
        }
        return obj("success", true, "history", history);
    }

    private JSONArray tips(User u) {
        JSONArray result = new JSONArray();
        for (Purchase t : u.purchases) {
            if (t.tip == null) {
                Retailer r = retailers.get(t.retailerId);
                result.put(obj("id", t.id, "retailer_name", t.retailerName, "amount", format(t.amount),
                        "start_tip", r.startTip, "allow_tip", r.allowTip, "retailer_id", r.id));
            }
        }
        return result;
    }

    private JSONObject tip(User u, Map<String, String> p) {
        String id = required(p, "transaction_id");
        Purchase t = u.purchases.stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "unknown transaction"));
        BigDecimal amount = money(required(p, "amount"));
        if (t.tip != null) {
            throw new ApiError(409, "this purchase was already tipped");
        } else if (amount.signum() < 0) {
            throw new ApiError(400, "the tip cannot be negative");
        } else if (amount.signum() > 0 && !retailers.get(t.retailerId).allowTip) {
            throw new ApiError(400, "this store does not take tips");
        }
        t.tip = amount;
        return obj("success", true, "total", format(t.total()));
    }

    private JSONArray retailers(Map<String, String> p) {
        double lat = number(p, "latitude", Double::parseDouble), lon = number(p, "longitude", Double::parseDouble);
        double radius = number(p, "radius", Double::parseDouble);
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || radius < 0) {
            throw new ApiError(400, "invalid position or radius");
        }
        JSONArray result = new JSONArray();
        retailers.values().stream().filter(r -> metres(lat, lon, r.latitude, r.longitude) <= radius)
                .sorted(Comparator.comparingDouble(r -> metres(lat, lon, r.latitude, r.longitude)))
                .forEach(r -> result.put(obj("id", r.id, "name", r.name, "address", r.address,
                        "latitude", r.latitude, "longitude", r.longitude)));
        return result;
    }

    private JSONObject retailerPage(User u, Retailer r) {
        return obj("name", r.name, "address", r.address, "description", r.description,
                "loyalty", r.programme == null ? null : loyalty(u, r));
    }

    private JSONObject loyalty(User u, Retailer r) {
        Loyalty l = u.loyalty.getOrDefault(r.id, new Loyalty());
        Programme p = r.programme;
        return obj("progress", format(l.progress), "free_credit", format(l.freeCredit), "loyalty_program",
                obj("free_credit", format(p.freeCredit), "progress_cost", format(p.progressCost),
                        "minimum_spend_for_redemption", format(p.minimumSpend)));
    }

    private JSONObject rewards(User u, Retailer r) throws JSONException {
        if (r.programme == null) {
            return new JSONObject();
        }
        JSONObject o = loyalty(u, r);
        for (int i = u.purchases.size() - 1; i >= 0; i--) {
            Purchase t = u.purchases.get(i);
            if (t.retailerId.equals(r.id)) {
                o.put("last_transaction", obj("id", t.id, "loyalty_free_credit_before", format(t.freeCreditBefore)));
                break;
            }
        }
        return o;
    }

    private JSONObject refer(User u, Map<String, String> p) {
        List<JSONObject> referrals = new ArrayList<>();
        try {
            JSONArray payload = new JSONArray(required(p, "payload"));
            for (int i = 0; i < payload.length(); i++) {
                JSONObject r = payload.getJSONObject(i);
                String email = r.optString("email", ""), phone = r.optString("phone", "");
                boolean reachable = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                        || phone.replaceAll("[^0-9]", "").length() >= 10;
                if (r.optString("name", "").trim().isEmpty() || !reachable) {
                    throw new ApiError(400, "each referral needs a name and a valid email or phone");
                }
                referrals.add(r);
            }
        } catch (JSONException e) {
            throw new ApiError(400, "payload must be a JSON array of referrals");
        }
        if (referrals.isEmpty()) {
            throw new ApiError(400, "no referrals given");
        }
        u.referrals.addAll(referrals);
        return obj("success", true, "count", referrals.size());
    }

    private JSONObject enterCode(User u, Map<String, String> p) {
        String code = required(p, "code").trim().toUpperCase();
        User owner = byCode(code);
        if (owner == null) {
            throw new ApiError(404, "unknown referral code");
        } else if (owner == u) {
            throw new ApiError(400, "you cannot enter your own referral code");
        } else if (u.enteredCode != null) {
            throw new ApiError(409, "a referral code was already entered");
        }
        u.enteredCode = code;
        return obj("success", true);
    }

    // ---- file storage ----

    /** The storage's multipart POST: checks the signature and the policy it issued, then keeps the file. */
    private Reply store(String contentType, byte[] body) throws JSONException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) {
            throw new ApiError(400, "no multipart boundary");
        }
        String delimiter = "\r\n--" + m.group(1), s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        // Parts may come in any order here, whereas Amazon S3 needs the file as the last form
        // field and ignores any field after it.
        for (int at = s.indexOf(delimiter); at >= 0 && !s.startsWith("--", at + delimiter.length()); ) {
            int headersEnd = s.indexOf("\r\n\r\n", at), next = s.indexOf(delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                throw new ApiError(400, "malformed multipart body");
            }
            String headers = s.substring(at + delimiter.length(), headersEnd);
            String content = s.substring(headersEnd + 4, next);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            String field = name.find() ? name.group(1) : "";
            if (field.equals("file")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(field, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            at = next;
        }
        String policyBase64 = fields.get("policy"), key = policies.get(policyBase64);
        // Only a policy this server issued is accepted, and it is dropped after one successful
        // upload; Amazon S3 accepts any correctly signed policy, as many times as it likes until
        // it expires.
        if (key == null || !storageKeyId.equals(fields.get("AWSAccessKeyId"))
                || !storageSignature(policyBase64).equals(fields.get("signature"))) {
            // Refusals here reach the client as JSON {"error": ...} through handle, where Amazon
            // S3 answers with an XML error document.
            throw new ApiError(403, "signature does not match an issued policy");
        }
        JSONObject policy = new JSONObject(new String(Base64.getDecoder().decode(policyBase64),
                StandardCharsets.UTF_8));
        JSONArray conditions = policy.getJSONArray("conditions");
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            String name = condition == null ? null : condition.keys().next();
            // The bucket condition is skipped and array conditions such as content-length-range
            // are never read, so only the fixed MAX_UPLOAD cap below limits the size; Amazon S3
            // checks every condition in the policy.
            if (name != null && !name.equals("bucket") && !condition.getString(name).equals(fields.get(name))) {
                throw new ApiError(403, "the upload's " + name + " does not match its policy");
            }
        }
        if (Instant.parse(policy.getString("expiration")).isBefore(Instant.now())) {
            throw new ApiError(403, "policy expired");
        } else if (file == null || file.length > MAX_UPLOAD) {
            throw new ApiError(400, "no file or file too large");
        }
        policies.remove(policyBase64);
        files.put(key, file);
        return new Reply(204, null, new byte[0]);
    }

    private String storageSignature(String policyBase64) {
        return Base64.getEncoder().encodeToString(hmac("HmacSHA1", storageSecret,
                policyBase64.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- bank sites ----

    private Reply bankSite(String path, Map<String, String> p) throws IOException {
        String[] parts = path.split("/");
        Bank bank = banks.stream().filter(b -> parts.length == 4 && b.slug.equals(parts[2])).findFirst()
                .orElseThrow(() -> new ApiError(404, "not found"));
        if (parts[3].equals("login")) {
            String page = "<!DOCTYPE html><html><head><title>" + bank.name + " Online Banking</title></head><body>"
                    + "<h1>" + bank.name + "</h1><form method=\"get\" action=\"login\"><input name=\"username\">"
                    + "<input name=\"password\" type=\"password\"><button>Sign on</button></form></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (!parts[3].equals("statement.pdf")) {
            throw new ApiError(404, "not found");
        }
        String routing = required(p, "routing"), account = required(p, "account");
        if (!routing.matches("\\d{9}") || !account.matches("\\d{4,17}")) {
            throw new ApiError(400, "invalid routing or account number");
        }
        String[] lines = {bank.name, "Statement of account, " + LocalDate.now(),
                "Routing Number (RTN): " + routing, "Account number: " + account};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.setLeading(18);
                text.newLineAtOffset(72, 720);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            doc.save(out);
        }
        return new Reply(200, "application/pdf", out.toByteArray());
    }

    // ---- helpers ----

    /** Pay codes carry only the first 7 characters of the user id, so those stay unique. */
    private boolean prefixTaken(String id) {
        return users.keySet().stream().anyMatch(k -> k.startsWith(id.substring(0, 7)));
    }

    private User byCode(String code) {
        return users.values().stream().filter(u -> u.referralCode.equals(code)).findFirst().orElse(null);
    }

    private Retailer retailer(String id) {
        Retailer r = id == null ? null : retailers.get(id);
        if (r == null) {
            throw new ApiError(404, "unknown retailer");
        }
        return r;
    }

    private static boolean totpValid(String secret, String code) {
        long now = System.currentTimeMillis();
        for (int step = -1; step <= 1; step++) {
            if (totp(secret, now + step * 30000L).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject json(Account a) {
        return obj("id", a.id, "name", a.name, "type", a.type, "verification_state", a.state);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object from name/value pairs; a null value is JSON null. */
    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static Map<String, String> form(String raw, Charset charset) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                result.put(decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
            }
        }
        return result;
    }

    /**
     * Without a charset, UTF-8 when the bytes are valid UTF-8, else ISO-8859-1: the app's queries
     * are UTF-8, and its form bodies name their charset.
     */
    private static String decode(String s, Charset charset) {
        if (charset != null) {
            return URLDecoder.decode(s, charset);
        }
        byte[] bytes = URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static Charset charset(String contentType) {
        Matcher m = Pattern.compile("charset=\"?([\\w-]+)").matcher(contentType == null ? "" : contentType);
        return m.find() ? Charset.forName(m.group(1)) : null;
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, name + " is required");
        }
        return value;
    }

    private static <T> T number(Map<String, String> p, String name, Function<String, T> parser) {
        try {
            return parser.apply(required(p, name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a number");
        }
    }

    /** Parses a decimal amount with at most two places, e.g. "12.5" gives 12.50. */
    private static BigDecimal money(String s) {
        try {
            BigDecimal v = new BigDecimal(s.trim());
            if (v.stripTrailingZeros().scale() <= 2) {
                return v.setScale(2, RoundingMode.UNNECESSARY);
            }
        } catch (NumberFormatException | NullPointerException ignored) {
            // answered below
        }
        throw new ApiError(400, "invalid amount: " + s);
    }

    private static String format(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Keeps a leading + and the digits: "+1 (555) 123-4567" gives "+15551234567". */
    private static String phone(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() < 10 || digits.length() > 15) {
            throw new ApiError(400, "invalid phone number");
        }
        return (s.trim().startsWith("+") ? "+" : "") + digits;
    }

    private static String timeAgo(long time) {
        long s = (System.currentTimeMillis() - time) / 1000, unit = s >= 86400 ? 86400 : s >= 3600 ? 3600 : 60;
        String name = unit == 86400 ? " day" : unit == 3600 ? " hour" : " minute";
        return s < 60 ? "just now" : s / unit + name + (s / unit == 1 ? "" : "s") + " ago";
    }

    /** Great-circle distance in metres (haversine). */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static byte[] hmac(String algorithm, String key, byte[] message) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int length) {
        return pick("0123456789abcdef", length);
    }

    private String pick(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
