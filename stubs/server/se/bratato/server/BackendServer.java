/*
 * Stand-in for the app's backend API (the server behind HttpRequest.BASE_URL), which can't be had.
 * A plain in-memory HTTP server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1, that
 * answers every call of se.bratato.api.ApiWrapper with the JSON the app's models read, computed
 * from the request and the stored state. Its starting data (categories, locations, memberships,
 * ad forms, the job-seeker profile form, shops, lead forms, accounts and a few ads) is the plain
 * file backend-data.json beside this class; all else lives in memory until stop().
 *
 * Start in-process with BackendServer.start(port) (0 = any free port) and point HttpRequest.BASE_URL
 * at baseUrl(); or run alone: java -cp <test classes>:<gson> se.bratato.server.BackendServer [port]
 * (port 8080 by default, the app's api_base_url). What an SMS or an e-mail would carry (phone codes,
 * password-reset and account-verification tokens) and what the backend receives (replies, reports,
 * support requests, shop messages, offers, leads, applications) can be read with the public accessors.
 */
package se.bratato.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class BackendServer {

    /** Creates a conversation on the chat side; the chat stand-in implements it. */
    public interface ChatHook {
        /**
         * @param participants the account ids of the buyer and the seller, then the ad id
         * @param metadata the conversation's metadata (ad and account names and ids, all strings)
         * @return the conversation id, the same one again for the same participants
         */
        String createConversation(List<String> participants, Map<String, String> metadata);
    }

    private static final String PREFIX = "/v1/";
    private static final String DATA_FILE = "backend-data.json";
    private static final String DATA_PATH = "stubs/server/se/bratato/server/" + DATA_FILE;
    private static final List<String> AD_STATES = Arrays.asList("published", "pending", "unconfirmed", "rejected",
            "pending_payment");
    private static final List<String> QUOTA_STATES = Arrays.asList("published", "pending", "unconfirmed",
            "pending_payment");
    private static final List<String> DELETE_REASONS = Arrays.asList("sold_here", "sold_elsewhere", "not_selling", "other");
    private static final List<String> REPORT_REASONS = Arrays.asList("unavailable", "fraud", "duplicate", "spam",
            "category", "offensive", "other");
    private static final List<String> LOCALES = Arrays.asList("en", "sv");
    private static final int MAX_CODES_PER_PHONE = 3;
    private static final int MIN_PASSWORD = 6;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Random random = new Random();
    private final JsonObject data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;

    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Integer, Integer> categoryParents = new HashMap<>();
    private final Map<Integer, JsonObject> locations = new LinkedHashMap<>();
    private final Map<Integer, Integer> locationParents = new HashMap<>();
    private final Map<String, JsonObject> shops = new LinkedHashMap<>();
    private final Map<String, String> referenceJson = new HashMap<>();
    private final Map<String, String> versions = new HashMap<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, Ad> ads = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, PhoneCheck> phoneChecks = new HashMap<>();
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    private final Map<String, Integer> shopVisits = new HashMap<>();
    private volatile ChatHook chatHook;
    private String locale = "en";
    private long resendDelayMillis = 30000;
    private int pageSize;
    private int nextId = 100;
    private int nextAdId = 1;

    private BackendServer(int port) throws IOException {
        data = new JsonParser().parse(new InputStreamReader(openData(), StandardCharsets.UTF_8)).getAsJsonObject();
        pageSize = data.get("page_size").getAsInt();
        loadReferenceData();
        loadState();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
        loadShopImages();
    }

    /** A seeded shop logo or banner ({"id", "color"}) is served as a plain PNG of its colour. */
    private void loadShopImages() throws IOException {
        for (JsonObject shop : shops.values()) {
            for (String key : new String[]{"logo", "banner"}) {
                JsonObject image = shop.has(key) ? shop.getAsJsonObject(key) : null;
                if (image != null) {
                    Upload upload = new Upload();
                    upload.image = true;
                    upload.contentType = "image/png";
                    upload.width = key.equals("logo") ? 64 : 320;
                    upload.height = key.equals("logo") ? 64 : 120;
                    java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(upload.width, upload.height,
                            java.awt.image.BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D g = picture.createGraphics();
                    g.setColor(java.awt.Color.decode(str(image, "color")));
                    g.fillRect(0, 0, upload.width, upload.height);
                    g.dispose();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(picture, "png", png);
                    upload.bytes = png.toByteArray();
                    uploads.put(str(image, "id"), upload);
                    image.addProperty("base_uri", baseUrl + "images");
                }
            }
        }
    }

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the backend stand-in", e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
    }

    /** The URL HttpRequest.BASE_URL is set to, ending in "/v1/". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public void setChatHook(ChatHook hook) {
        chatHook = hook;
    }

    /** How long a phone must wait for another verification code (30 s unless set). */
    public synchronized void setResendDelay(long millis) {
        resendDelayMillis = millis;
    }

    /** How many ads a page of results holds (backend-data.json's page_size unless set). */
    public synchronized void setPageSize(int size) {
        pageSize = size;
    }

    /** The application versions announced in the Required-/Recommended-Application-Version headers from now on. */
    public synchronized void setApplicationVersions(int required, int recommended) {
        data.getAsJsonObject("application").addProperty("required_version", required);
        data.getAsJsonObject("application").addProperty("recommended_version", recommended);
    }

    /** The last verification code sent to a phone by "SMS", or null. */
    public synchronized String phoneCode(String phone) {
        PhoneCheck check = phoneChecks.get(digits(phone));
        return check == null ? null : check.code;
    }

    /** The password-reset token "e-mailed" for an address, or null. */
    public synchronized String passwordResetToken(String email) {
        Account account = findByEmail(email);
        for (Map.Entry<String, String> entry : resetTokens.entrySet()) {
            if (account != null && entry.getValue().equals(account.id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The account-verification token "e-mailed" on registration, or null once verified. */
    public synchronized String verificationToken(String email) {
        Account account = findByEmail(email);
        return account == null ? null : account.verificationToken;
    }

    /**
     * What the backend received of one kind, oldest first: "replies", "reports", "support_requests",
     * "shop_messages", "offers", "leads", "applications".
     */
    public synchronized List<JsonObject> received(String kind) {
        List<JsonObject> list = received.get(kind);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    /** Moderation: publishes an ad awaiting review, or rejects it with the given reason keys. */
    public synchronized void review(String adId, String... rejectionReasons) {
        Ad ad = ads.get(adId);
        ad.rejection = new ArrayList<>(Arrays.asList(rejectionReasons));
        ad.status = rejectionReasons.length == 0 ? "published" : "rejected";
    }

    // ---------------------------------------------------------------------------------------------
    // Data loading

    private static InputStream openData() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(DATA_FILE);
        return in != null ? in : new FileInputStream(new File(DATA_PATH));
    }

    private void loadReferenceData() {
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject category = e.getAsJsonObject();
            categories.put(category.get("id").getAsInt(), category);
            for (JsonElement child : arr(category, "children")) {
                categoryParents.put(child.getAsInt(), category.get("id").getAsInt());
            }
        }
        for (JsonElement e : data.getAsJsonArray("locations")) {
            JsonObject location = e.getAsJsonObject();
            locations.put(location.get("id").getAsInt(), location);
            for (JsonElement child : arr(location, "children")) {
                locationParents.put(child.getAsInt(), location.get("id").getAsInt());
            }
        }
        for (JsonElement e : data.getAsJsonArray("shops")) {
            shops.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        StringBuilder categoriesText = new StringBuilder();
        StringBuilder membershipsText = new StringBuilder();
        for (String locale : LOCALES) {
            JsonArray list = new JsonArray();
            for (JsonObject category : categories.values()) {
                JsonObject out = category.deepCopy();
                out.addProperty("name", name(category, locale));
                list.add(out);
            }
            referenceJson.put("categories/" + locale, GSON.toJson(obj("categories", list)));
            categoriesText.append(referenceJson.get("categories/" + locale));
            JsonArray memberships = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("memberships")) {
                JsonObject out = e.getAsJsonObject().deepCopy();
                out.addProperty("name", name(e.getAsJsonObject(), locale));
                memberships.add(out);
            }
            referenceJson.put("memberships/" + locale, GSON.toJson(obj("memberships", memberships)));
            membershipsText.append(referenceJson.get("memberships/" + locale));
            referenceJson.put("locations/" + locale, GSON.toJson(obj("locations", data.get("locations"),
                    "groups", data.get("location_groups"))));
        }
        // One version for all languages, since the app keeps one version header for all of them.
        versions.put("categories", sha1(categoriesText.toString()));
        versions.put("memberships", sha1(membershipsText.toString()));
        versions.put("locations", sha1(referenceJson.get("locations/en")));
        versions.put("job_seeker_profile_form", sha1(data.get("job_seeker_profile_form").toString()));
    }

    private void loadState() {
        Instant now = Instant.now();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject in = e.getAsJsonObject();
            Account account = new Account();
            account.id = str(in, "id");
            account.name = str(in, "name");
            account.email = str(in, "email");
            account.phone = str(in, "phone");
            account.password = str(in, "password");
            account.facebookId = str(in, "facebook_id");
            account.location = in.has("location") ? in.get("location").getAsInt() : null;
            account.pickUpCode = str(in, "pick_up_code");
            for (JsonElement phone : arr(in, "phone_numbers")) {
                boolean verified = phone.getAsJsonObject().get("verified").getAsBoolean();
                account.phones.put(str(phone.getAsJsonObject(), "number"), verified);
                if (verified) {
                    verifiedPhones.add(digits(str(phone.getAsJsonObject(), "number")));
                }
            }
            for (JsonElement s : arr(in, "subscriptions")) {
                JsonObject sub = s.getAsJsonObject();
                Subscription subscription = new Subscription();
                subscription.membership = str(sub, "membership");
                subscription.level = str(sub, "level");
                subscription.start = now.minus(Duration.ofDays(sub.get("starts_days_ago").getAsLong()));
                subscription.end = subscription.start.plus(Duration.ofDays(sub.get("days").getAsLong()));
                account.subscriptions.add(subscription);
            }
            accounts.put(account.id, account);
        }
        for (JsonElement e : data.getAsJsonArray("ads")) {
            JsonObject in = e.getAsJsonObject();
            Ad ad = new Ad();
            ad.id = str(in, "id");
            ad.accountId = str(in, "account");
            ad.status = str(in, "status");
            ad.created = now.minus(Duration.ofHours(in.get("hours_ago").getAsLong()));
            ad.topAd = in.has("top_ad") && in.get("top_ad").getAsBoolean();
            for (JsonElement reason : arr(in, "rejection")) {
                ad.rejection.add(reason.getAsString());
            }
            setAdContent(ad, in.getAsJsonObject("ad"), formFor(in.getAsJsonObject("ad").get("category").getAsInt(),
                    str(in.getAsJsonObject("ad"), "type")));
            ads.put(ad.id, ad);
            nextAdId = Math.max(nextAdId, Integer.parseInt(ad.id) + 1);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            synchronized (this) {
                try {
                    call.parsePath();
                    locale = call.locale();
                    route(call);
                } catch (Fail fail) {
                    call.headers.putAll(fail.headers);
                    call.reply(fail.code, fail.body);
                }
                addVersionHeaders(call);
            }
            send(exchange, call);
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, message.length);
            exchange.getResponseBody().write(message);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Call call) throws IOException {
        for (Map.Entry<String, String> header : call.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (call.out == null || call.status == 204) {
            exchange.sendResponseHeaders(call.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", call.contentType);
            exchange.sendResponseHeaders(call.status, call.out.length);
            OutputStream body = exchange.getResponseBody();
            body.write(call.out);
        }
    }

    /** Announces the data versions the client must hold when the one it sent is stale, and the app versions. */
    private void addVersionHeaders(Call c) {
        String[][] kinds = {{"categories", "Categories-Version"}, {"locations", "Locations-Version"},
                {"memberships", "Memberships-Version"}};
        for (String[] kind : kinds) {
            String sent = c.header(kind[1]);
            if (sent != null && !sent.equals(versions.get(kind[0]))) {
                c.headers.put("Required-" + kind[1], versions.get(kind[0]));
            }
        }
        JsonObject application = data.getAsJsonObject("application");
        c.headers.put("Required-Application-Version", str(application, "required_version"));
        c.headers.put("Recommended-Application-Version", str(application, "recommended_version"));
    }

    private void route(Call c) {
        if (c.is("GET", "memberships") || c.is("GET", "categories") || c.is("GET", "locations")) {
            c.headers.put("Version", versions.get(c.seg[0]));
            c.replyText(200, referenceJson.get(c.seg[0] + "/" + c.locale()));
        } else if (c.is("GET", "existing_account")) {
            existingAccount(c);
        } else if (c.is("POST", "account")) {
            createAccount(c);
        } else if (c.is("GET", "account")) {
            c.reply(200, obj("account", accountJson(c.user())));
        } else if (c.is("PUT", "account", "password")) {
            changePassword(c);
        } else if (c.is("PUT", "account", "profile")) {
            updateProfile(c);
        } else if (c.is("GET", "account", "shop")) {
            JsonObject shop = shopOf(c.user());
            require(shop != null, 404, "the account has no shop");
            c.reply(200, obj("shop", simpleShopJson(shop)));
        } else if (c.is("GET", "account", "subscriptions")) {
            subscriptions(c);
        } else if (c.is("GET", "account", "stats")) {
            stats(c);
        } else if (c.is("POST", "sessions")) {
            createSession(c);
        } else if (c.is("POST", "sessions", "facebook")) {
            facebookSession(c);
        } else if (c.is("GET", "ads")) {
            listAds(c);
        } else if (c.is("POST", "ads")) {
            saveAd(c, null);
        } else if (c.is("GET", "ads", "*")) {
            getAd(c);
        } else if (c.is("PUT", "ads", "*")) {
            saveAd(c, ownAd(c));
        } else if (c.is("DELETE", "ads", "*")) {
            deleteAd(c);
        } else if (c.is("POST", "ads", "*", "replies")) {
            replyToAd(c);
        } else if (c.is("POST", "ads", "*", "reports")) {
            reportAd(c);
        } else if (c.is("POST", "ads", "*", "confirmation")) {
            confirmAd(c);
        } else if (c.is("POST", "ads", "*", "dashboard_apply")) {
            dashboardApply(c);
        } else if (c.is("GET", "serp")) {
            serp(c);
        } else if (c.is("GET", "shops", "*")) {
            JsonObject shop = shop(c.seg[1]);
            shopVisits.merge(str(shop, "id"), 1, Integer::sum);
            c.reply(200, obj("shop", shopJson(shop)));
        } else if (c.is("POST", "shops", "*", "contact")) {
            contactShop(c);
        } else if (c.is("POST", "images") || c.is("POST", "files")) {
            upload(c);
        } else if (c.method.equals("GET") && c.seg.length >= 2 && (c.seg[0].equals("images") || c.seg[0].equals("files"))) {
            Upload upload = uploads.get(c.seg[1]);
            require(upload != null && upload.image == c.seg[0].equals("images"), 404, "no such upload");
            c.contentType = upload.contentType;
            c.status = 200;
            c.out = upload.bytes;
        } else if (c.is("POST", "password_resets")) {
            passwordReset(c);
        } else if (c.is("PUT", "verifications", "phone", "resend")) {
            resendCode(c);
        } else if (c.is("POST", "verifications", "phone", "verify")) {
            verifyPhone(c);
        } else if (c.is("GET", "verifications", "phone", "verification")) {
            checkPhone(c);
        } else if (c.is("PUT", "verifications", "*")) {
            verifyAccount(c);
        } else if (c.is("GET", "favorites")) {
            c.reply(200, GSON.toJsonTree(c.user().favorites));
        } else if (c.is("POST", "favorites", "*")) {
            Ad ad = ads.get(c.seg[1]);
            require(ad != null && !"deactivated".equals(ad.status), 404, "no such ad");
            c.user().favorites.add(ad.id);
            c.reply(204, null);
        } else if (c.is("DELETE", "favorites", "*")) {
            c.user().favorites.remove(c.seg[1]);
            c.reply(204, null);
        } else if (c.is("POST", "support_requests")) {
            supportRequest(c);
        } else if (c.is("GET", "post_ad_forms", "*", "*", "*")) {
            postAdForm(c);
        } else if (c.is("GET", "edit_ad_forms", "*")) {
            Ad ad = ownAd(c);
            JsonObject form = formFor(ad.category, ad.type);
            require(form != null, 404, "the ad's category takes no ads");
            c.headers.put("Version", sha1(form.toString()));
            c.reply(200, obj("ad", adJson(ad, c.user(), true),
                    "edit_ad_form", renderForm(form, ad.category, c.user(), ad, treeParents(c))));
        } else if (c.is("POST", "offer", "buy_now")) {
            buyNow(c);
        } else if (c.is("GET", "lead_generation_forms", "*", "*")) {
            leadForm(c);
        } else if (c.is("POST", "leads", "create")) {
            createLead(c);
        } else if (c.is("POST", "chat", "authentication")) {
            String nonce = str(c.json(), "nonce");
            require(nonce != null && !nonce.isEmpty(), 422, "nonce missing");
            c.reply(200, obj("identity_token", ChatIdentity.sign(c.user().id, nonce)));
        } else if (c.is("POST", "chat", "conversations")) {
            createConversation(c);
        } else if (c.is("GET", "job_seeker_profile", "forms")) {
            jobSeekerForms(c);
        } else if (c.is("PUT", "job_seeker_profile")) {
            updateJobSeekerProfile(c);
        } else if (c.is("GET", "payments", "*") || c.is("POST", "payments", "*")) {
            payment(c);
        } else {
            throw new Fail(404, "no such resource: " + c.method + " " + String.join("/", c.seg));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and sessions

    private void existingAccount(Call c) {
        Account found = null;
        if (c.qRaw("email") != null) {
            found = findByEmail(c.qRaw("email"));
        } else if (c.qRaw("phone") != null) {
            found = findByPhone(c.qRaw("phone"));
        } else if (c.qRaw("facebook") != null) {
            for (Account account : accounts.values()) {
                if (c.qRaw("facebook").equals(account.facebookId)) {
                    found = account;
                }
            }
        } else {
            throw new Fail(400, "email, phone or facebook expected");
        }
        require(found != null, 404, "no such account");
        c.reply(204, null);
    }

    private void createAccount(Call c) {
        JsonObject account = object(c.json(), "account");
        JsonObject profile = object(account, "profile");
        JsonObject login = object(account, "login");
        String email = trim(str(login, "email"));
        String password = str(login, "password");
        Map<String, String> errors = new LinkedHashMap<>();
        if (isBlank(str(profile, "name"))) {
            errors.put("name", "required");
        }
        if (!isEmail(email)) {
            errors.put("email", "not an e-mail address");
        }
        if (password == null || password.length() < MIN_PASSWORD) {
            errors.put("password", "at least " + MIN_PASSWORD + " characters");
        }
        Integer location = integer(profile, "location");
        if (location != null && !locations.containsKey(location)) {
            errors.put("location", "no such location");
        }
        check(errors);
        require(findByEmail(email) == null, 409, "the e-mail address is taken");
        Account created = newAccount(trim(str(profile, "name")));
        created.email = email;
        created.password = password;
        created.location = location;
        created.verified = false;
        created.verificationToken = token();
        c.reply(201, sessionAccount(created));
    }

    private Account newAccount(String name) {
        Account account = new Account();
        account.id = "a" + nextId++;
        account.name = name;
        account.pickUpCode = digitsCode(6);
        accounts.put(account.id, account);
        return account;
    }

    private void createSession(Call c) {
        JsonObject session = object(c.json(), "session");
        String identifier = trim(str(session, "identifier"));
        require(!isBlank(identifier), 422, "identifier missing");
        Account account = identifier.contains("@") ? findByEmail(identifier) : findByPhone(identifier);
        require(account != null, 404, "no such account");
        require(account.password != null && account.password.equals(str(session, "password")), 401, "wrong password");
        c.reply(201, sessionAccount(account));
    }

    private void facebookSession(Call c) {
        JsonObject session = object(c.json(), "session");
        String userId = str(session, "user_id");
        String email = trim(str(session, "email"));
        String phone = trim(str(session, "phone"));
        require(!isBlank(userId) && !isBlank(str(session, "access_token")), 422, "user id and access token expected");
        require(isBlank(email) || isEmail(email), 422, "not an e-mail address");
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (userId.equals(candidate.facebookId)) {
                account = candidate;
            }
        }
        if (account == null && c.account() != null) {
            // A signed-in account (its password just checked) takes the Facebook login on.
            account = c.account();
            account.facebookId = userId;
        }
        if (account == null && !isBlank(email) && findByEmail(email) != null && findByEmail(email).facebookId == null) {
            // The app checks the e-mail account's password itself, then has the Facebook login linked to it.
            account = findByEmail(email);
            account.facebookId = userId;
        }
        if (account == null) {
            require(isBlank(email) || findByEmail(email) == null, 409, "the e-mail address is taken");
            require(isBlank(phone) || findByPhone(phone) == null, 409, "the phone number is taken");
            account = newAccount(!isBlank(email) ? email.substring(0, email.indexOf('@')) : "Facebook user");
            account.facebookId = userId;
            account.email = isBlank(email) ? null : email;
            account.phone = isBlank(phone) ? null : phone;
            if (account.phone != null) {
                account.phones.put(account.phone, false);
            }
        }
        c.reply(201, sessionAccount(account));
    }

    private void changePassword(Call c) {
        String bearer = c.bearer();
        boolean reset = bearer != null && resetTokens.containsKey(bearer);
        Account account = reset ? accounts.get(resetTokens.get(bearer)) : c.user();
        String password = str(c.json(), "password");
        require(password != null && password.length() >= MIN_PASSWORD, 422, "at least " + MIN_PASSWORD + " characters");
        account.password = password;
        if (reset) {
            // The reset link reached the account's mailbox, which proves the address.
            resetTokens.remove(bearer);
            verify(account);
        }
        c.reply(200, sessionAccount(account));
    }

    private void updateProfile(Call c) {
        Account account = c.user();
        JsonObject profile = object(c.json(), "profile");
        require(!isBlank(str(profile, "name")), 422, "name required");
        Integer location = integer(profile, "location");
        require(location == null || locations.containsKey(location), 422, "no such location");
        account.name = trim(str(profile, "name"));
        account.location = location;
        c.reply(200, obj("profile", obj("name", account.name, "location", account.location)));
    }

    private void passwordReset(Call c) {
        Account account = findByEmail(trim(str(object(c.json(), "password_reset"), "email")));
        require(account != null, 404, "no account with that e-mail address");
        resetTokens.values().remove(account.id);
        resetTokens.put(token(), account.id);
        c.reply(204, null);
    }

    private void verifyAccount(Call c) {
        Account found = null;
        for (Account account : accounts.values()) {
            if (c.seg[1].equals(account.verificationToken)) {
                found = account;
            }
        }
        require(found != null, 404, "no such verification");
        verify(found);
        c.reply(200, sessionAccount(found));
    }

    /** Marks the account's e-mail as proven; its ads waiting for that go on. */
    private void verify(Account account) {
        account.verified = true;
        account.verificationToken = null;
        for (Ad ad : ads.values()) {
            if (ad.accountId.equals(account.id) && "unconfirmed".equals(ad.status)) {
                ad.status = afterConfirmation(ad);
            }
        }
    }

    private void subscriptions(Call c) {
        JsonArray list = new JsonArray();
        Instant now = Instant.now();
        for (Subscription subscription : c.user().subscriptions) {
            String status = now.isBefore(subscription.start) ? "starting_soon"
                    : now.isAfter(subscription.end) ? "expired"
                    : now.plus(Duration.ofDays(7)).isAfter(subscription.end) ? "expiring_soon" : "active";
            JsonObject membership = membership(subscription.membership);
            list.add(obj("starts_at", time(subscription.start), "expires_at", time(subscription.end),
                    "membership", obj("key", subscription.membership, "name", name(membership, c.locale())),
                    "level", subscription.level, "status", status));
        }
        c.reply(200, obj("subscriptions", list));
    }

    private void stats(Call c) {
        Account account = c.user();
        JsonObject shop = shopOf(account);
        require(shop != null, 404, "statistics are kept for shops");
        int views = 0;
        int leads = 0;
        for (Ad ad : ads.values()) {
            if (ad.accountId.equals(account.id)) {
                views += ad.views;
                leads += ad.leads;
            }
        }
        Integer visits = shopVisits.get(str(shop, "id"));
        c.reply(200, obj("ad_views", obj("current_month", views), "leads", obj("current_month", leads),
                "shop_visits", obj("current_month", visits == null ? 0 : visits), "updated_at", time(Instant.now())));
    }

    private JsonObject sessionAccount(Account account) {
        String token = token();
        sessions.put(token, account.id);
        return obj("account", accountJson(account), "session", obj("token", token));
    }

    private JsonObject accountJson(Account account) {
        return obj("id", account.id, "pick_up_code", account.pickUpCode,
                "login", obj("email", account.email, "phone_number", account.phone, "has_password", account.password != null),
                "profile", obj("name", account.name, "location", account.location),
                "recent_phone_numbers", phonesJson(account.phones),
                "job_seeker_profile", account.jobProfile != null);
    }

    private static JsonArray phonesJson(Map<String, Boolean> phones) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Boolean> phone : phones.entrySet()) {
            list.add(obj("number", phone.getKey(), "verified", phone.getValue()));
        }
        return list;
    }

    private Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && email.trim().equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private Account findByPhone(String phone) {
        for (Account account : accounts.values()) {
            if (account.phone != null && digits(account.phone).equals(digits(phone))) {
                return account;
            }
        }
        return null;
    }

    private boolean paying(Account account, String membership) {
        Instant now = Instant.now();
        for (Subscription subscription : account.subscriptions) {
            if ((membership == null || membership.equals(subscription.membership))
                    && !now.isBefore(subscription.start) && !now.isAfter(subscription.end)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Ads

    private void listAds(Call c) {
        Account account = c.user();
        List<Ad> list = new ArrayList<>();
        JsonObject total = null;
        if ("true".equals(c.q("favorites"))) {
            for (String id : account.favorites) {
                Ad ad = ads.get(id);
                if (ad != null && "published".equals(ad.status)) {
                    list.add(ad);
                }
            }
        } else {
            String state = c.q("state");
            require(AD_STATES.contains(state), 422, "unknown state " + state);
            int[] counts = new int[AD_STATES.size()];
            for (Ad ad : newestFirst(ads.values())) {
                if (ad.accountId.equals(account.id) && AD_STATES.contains(ad.status)) {
                    counts[AD_STATES.indexOf(ad.status)]++;
                    if (ad.status.equals(state)) {
                        list.add(ad);
                    }
                }
            }
            total = obj("pending", counts[1], "unconfirmed", counts[2], "rejected", counts[3], "pending_payment", counts[4]);
        }
        int page = c.qInt("page", 1);
        JsonArray results = new JsonArray();
        for (Ad ad : page(list, page)) {
            results.add(adJson(ad, account, false));
        }
        c.reply(200, obj("ads", results, "pagination", pagination(c, page, list.size()), "total", total));
    }

    private void getAd(Call c) {
        Ad ad = ads.get(c.seg[1]);
        require(ad != null, 404, "no such ad");
        require(!"deactivated".equals(ad.status), 410, "the ad was removed");
        Account viewer = c.account();
        boolean owner = viewer != null && viewer.id.equals(ad.accountId);
        require(owner || "published".equals(ad.status), 404, "no such ad");
        if (!owner) {
            ad.views++;
        }
        JsonArray similar = new JsonArray();
        int wanted = c.qInt("similar_ads", 0);
        for (Ad other : newestFirst(ads.values())) {
            if (similar.size() < wanted && other != ad && other.category == ad.category && "published".equals(other.status)) {
                similar.add(adJson(other, viewer, false));
            }
        }
        c.reply(200, obj("ad", adJson(ad, viewer, true), "similar_ads", similar,
                "banners", !"true".equals(c.q("banners")) ? null : obj("android", obj("bottom", obj("slot", "/ad_detail/bottom",
                        "sizes", GSON.toJsonTree(Arrays.asList(obj("width", 320, "height", 50))))))));
    }

    private Ad ownAd(Call c) {
        Account account = c.user();
        Ad ad = ads.get(c.seg[1]);
        require(ad != null, 404, "no such ad");
        require(!"deactivated".equals(ad.status), 410, "the ad was removed");
        require(ad.accountId.equals(account.id), 403, "not your ad");
        return ad;
    }

    /** POST /ads (existing == null) and PUT /ads/{id}. */
    private void saveAd(Call c, Ad existing) {
        Account account = c.user();
        JsonObject body = c.json();
        JsonObject in = object(body, "ad");
        Integer category = integer(in, "category");
        Integer location = integer(in, "location");
        JsonObject form = category == null ? null : formFor(category, str(in, "type"));
        require(form != null && !categories.get(category).has("deactivated"), 422, "the category takes no such ads");
        require(location != null && activeLeafLocation(location), 422, "not a location one can post in");
        if (!sha1(form.toString()).equals(c.header("Ad-Form-Version"))) {
            Fail fail = new Fail(409, "the ad form changed");
            fail.headers.put("Required-Categories-Version", versions.get("categories"));
            throw fail;
        }
        Map<String, String> errors = new LinkedHashMap<>();
        validate(fieldsOf(form), arr(in, "properties"), errors);
        JsonObject enhancements = form.getAsJsonObject("enhancements");
        JsonArray images = arr(in, "images");
        for (JsonElement image : images) {
            Upload upload = uploads.get(image.getAsString());
            if (upload == null || !upload.image) {
                errors.put("images", "unknown image " + image.getAsString());
            }
        }
        if (images.size() > enhancements.get("max_images").getAsInt()) {
            errors.put("images", "at most " + enhancements.get("max_images").getAsInt() + " images");
        } else if (images.size() == 0 && enhancements.get("require_images").getAsBoolean()) {
            errors.put("images", "an image is required");
        }
        JsonObject contactCard = object(in, "contact_card");
        for (JsonElement phone : arr(contactCard, "phone_numbers")) {
            if (!Boolean.TRUE.equals(phoneOf(account, phone.getAsString()))) {
                errors.put("contact_card", "the phone number " + phone.getAsString() + " is not verified");
            }
        }
        String email = trim(str(contactCard, "email"));
        if (email != null && !isEmail(email)) {
            errors.put("contact_card", "not an e-mail address");
        }
        check(errors);

        Ad ad = existing != null ? existing : new Ad();
        boolean wasOverLimit = existing != null && existing.rejection.contains("over_limit");
        ad.accountId = account.id;
        setAdContent(ad, in, form);
        // "Hide my phone number in the ad": the numbers stay with the account, off the ad's page.
        ad.hidePhones = Boolean.TRUE.equals(bool(body, "account_phone_numbers"));
        if (existing == null) {
            ad.id = String.valueOf(nextAdId++);
            ad.created = Instant.now();
        }
        boolean overLimit = (existing == null || wasOverLimit) && overLimit(account, ad);
        if (overLimit) {
            ad.status = "rejected";
            ad.rejection = new ArrayList<>(Arrays.asList("over_limit"));
        } else {
            ad.rejection.clear();
            ad.status = account.verified ? afterConfirmation(ad) : "unconfirmed";
        }
        ads.put(ad.id, ad);
        JsonObject adJson = adJson(ad, account, true);
        boolean buyNow = adJson.getAsJsonObject("features").get("buy_now").getAsBoolean();
        c.reply(existing == null ? 201 : 200, obj("ad", adJson,
                "payment_url", "pending_payment".equals(ad.status) ? baseUrl + "payments/" + ad.id : null,
                "pick_up_code", buyNow ? account.pickUpCode : null,
                "subscription", obj("status", overLimit ? "over_limit" : "under_limit")));
    }

    private void setAdContent(Ad ad, JsonObject in, JsonObject form) {
        ad.type = str(in, "type");
        ad.category = in.get("category").getAsInt();
        ad.location = in.get("location").getAsInt();
        ad.properties = arr(in, "properties").deepCopy();
        ad.images.clear();
        for (JsonElement image : arr(in, "images")) {
            ad.images.add(image.getAsString());
        }
        JsonObject contactCard = object(in, "contact_card");
        ad.phones.clear();
        for (JsonElement phone : arr(contactCard, "phone_numbers")) {
            ad.phones.add(phone.getAsString());
        }
        ad.email = trim(str(contactCard, "email"));
        ad.buyNowOptIn = form.has("buy_now") ? Boolean.TRUE.equals(bool(object(in, "buy_now_options"), "opt_in")) : null;
    }

    /** The state an ad takes once nothing but the backend's own rules hold it. */
    private String afterConfirmation(Ad ad) {
        JsonObject form = formFor(ad.category, ad.type);
        if (form.has("listing_fee") && !ad.paid) {
            return "pending_payment";
        }
        return Boolean.TRUE.equals(bool(form, "review")) ? "pending" : "published";
    }

    /** Whether one more ad in this ad's membership would pass the account's monthly limit. */
    private boolean overLimit(Account account, Ad ad) {
        JsonObject membership = membershipFor(ad.category);
        return membership != null && adsThisMonth(account, membership, ad) >= limit(account, membership);
    }

    private int adsThisMonth(Account account, JsonObject membership, Ad except) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        Instant monthStart = now.withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant();
        int count = 0;
        for (Ad ad : ads.values()) {
            if (ad != except && ad.accountId.equals(account.id) && QUOTA_STATES.contains(ad.status)
                    && !ad.created.isBefore(monthStart) && membership == membershipFor(ad.category)) {
                count++;
            }
        }
        return count;
    }

    private int limit(Account account, JsonObject membership) {
        for (JsonElement e : arr(membership, "levels")) {
            JsonObject level = e.getAsJsonObject();
            boolean mine = false;
            for (Subscription subscription : account.subscriptions) {
                mine |= subscription.membership.equals(str(membership, "key")) && subscription.level.equals(str(level, "key"))
                        && paying(account, subscription.membership);
            }
            if (mine || (level.get("free").getAsBoolean() && !paying(account, str(membership, "key")))) {
                return level.has("limit") ? level.getAsJsonObject("limit").get("count").getAsInt() : Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    private void deleteAd(Call c) {
        Ad ad = ownAd(c);
        String reason = str(object(c.json(), "ad"), "reason");
        require(DELETE_REASONS.contains(reason), 422, "unknown reason " + reason);
        ad.status = "deactivated";
        ad.deleteReason = reason;
        c.reply(204, null);
    }

    private void confirmAd(Call c) {
        Ad ad = ownAd(c);
        require("unconfirmed".equals(ad.status), 409, "the ad is " + ad.status);
        ad.status = afterConfirmation(ad);
        c.reply(204, null);
    }

    private Ad publishedAd(Call c) {
        Ad ad = ads.get(c.seg[1]);
        require(ad != null && "published".equals(ad.status), 404, "no such ad");
        return ad;
    }

    private void replyToAd(Call c) {
        Ad ad = publishedAd(c);
        JsonObject reply = object(c.json(), "reply");
        Map<String, String> errors = new LinkedHashMap<>();
        contactErrors(reply, errors);
        for (JsonElement file : arr(reply, "files")) {
            if (!uploads.containsKey(str(file.getAsJsonObject(), "id"))) {
                errors.put("files", "unknown file " + str(file.getAsJsonObject(), "id"));
            }
        }
        check(errors);
        ad.leads++;
        record("replies", reply, ad.id);
        c.reply(201, null);
    }

    private void reportAd(Call c) {
        Ad ad = publishedAd(c);
        JsonObject report = object(c.json(), "report");
        require(REPORT_REASONS.contains(str(report, "reason")), 422, "unknown reason");
        require(isEmail(str(report, "email")), 422, "not an e-mail address");
        record("reports", report, ad.id);
        c.reply(201, null);
    }

    private void dashboardApply(Call c) {
        Account account = c.user();
        Ad ad = publishedAd(c);
        JsonObject job = adJson(ad, account, false).getAsJsonObject("job");
        require(job != null && job.getAsJsonObject("apply_via").get("dashboard").getAsBoolean(), 422,
                "the job takes no applications through the dashboard");
        require(account.jobProfile != null, 422, "no job-seeker profile");
        require(job.getAsJsonArray("missing_job_seeker_attributes").size() == 0, 422, "the profile lacks what the job asks for");
        ad.leads++;
        record("applications", obj("account_id", account.id), ad.id);
        c.reply(201, null);
    }

    /** Name and message, and an e-mail address or a phone number to answer to. */
    private static void contactErrors(JsonObject message, Map<String, String> errors) {
        if (isBlank(str(message, "name"))) {
            errors.put("name", "required");
        }
        if (isBlank(str(message, "message"))) {
            errors.put("message", "required");
        }
        String email = trim(str(message, "email"));
        String phone = trim(str(message, "phone"));
        if (isBlank(email) && isBlank(phone)) {
            errors.put("email", "an e-mail address or a phone number is required");
        } else if (!isBlank(email) && !isEmail(email)) {
            errors.put("email", "not an e-mail address");
        } else if (!isBlank(phone) && !isPhone(phone)) {
            errors.put("phone", "not a phone number");
        }
    }

    private void record(String kind, JsonObject what, String adId) {
        JsonObject entry = what == null ? new JsonObject() : what.deepCopy();
        if (adId != null) {
            entry.addProperty("ad_id", adId);
        }
        entry.addProperty("received_at", time(Instant.now()));
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    // ---------------------------------------------------------------------------------------------
    // Search

    private void serp(Call c) {
        String query = c.q("query");
        Integer location = c.qInteger("location");
        Integer category = c.qInteger("category");
        String type = c.q("type");
        boolean payingOnly = "1".equals(c.q("by_paying_member")) || "true".equals(c.q("by_paying_member"));
        String sort = c.q("sort") == null ? "date" : c.q("sort");
        String order = c.q("order") == null ? "desc" : c.q("order");
        require(sort.equals("date") || sort.equals("price"), 422, "unknown sort " + sort);
        require(order.equals("asc") || order.equals("desc"), 422, "unknown order " + order);
        String ownerId = c.q("shop") == null ? null : str(shop(c.q("shop")), "account");
        JsonArray filters = new JsonArray();
        if (!isBlank(c.q("filter_json"))) {
            try {
                filters = new JsonParser().parse(c.q("filter_json")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new Fail(400, "filter_json is no JSON array");
            }
        }
        List<String> words = query == null ? new ArrayList<String>()
                : Arrays.asList(query.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        List<Ad> candidates = new ArrayList<>();
        for (Ad ad : ads.values()) {
            if ("published".equals(ad.status)
                    && (location == null || location <= 0 || isUnder(locationParents, ad.location, location))
                    && (category == null || category <= 0 || isUnder(categoryParents, ad.category, category))
                    && (type == null || type.equals(ad.type))
                    && (!payingOnly || paying(accounts.get(ad.accountId), null))
                    && (ownerId == null || ownerId.equals(ad.accountId))
                    && containsWords(ad, words)) {
                candidates.add(ad);
            }
        }
        List<Ad> matches = new ArrayList<>();
        for (Ad ad : candidates) {
            if (passesFilters(ad, filters, null)) {
                matches.add(ad);
            }
        }
        Comparator<Ad> comparator = sort.equals("price")
                ? Comparator.comparing((Ad ad) -> price(ad) == null ? 0.0 : price(ad))
                : Comparator.comparing((Ad ad) -> ad.created);
        matches.sort(order.equals("desc") ? comparator.reversed() : comparator);
        int page = c.qInt("page", 1);
        Account viewer = c.account();
        JsonArray topAds = new JsonArray();
        if ("1".equals(c.q("top_ads")) && page == 1) {
            for (Ad ad : newestFirst(matches)) {
                if (ad.topAd && topAds.size() < 3) {
                    topAds.add(adJson(ad, viewer, false));
                }
            }
        }
        JsonArray results = new JsonArray();
        for (Ad ad : page(matches, page)) {
            results.add(adJson(ad, viewer, false));
        }
        JsonArray sortOptions = new JsonArray();
        sortOptions.add("date");
        sortOptions.add("price");
        c.reply(200, obj("serp", obj("results", results, "top_ads", topAds, "filters", searchFilters(category, type, candidates, filters),
                "sort_options", sortOptions, "sort_option", sort, "sort_order", order),
                "pagination", pagination(c, page, matches.size()),
                "banners", !"true".equals(c.q("banners")) ? null : obj("android", obj("inline", obj("slot", "/serp/inline",
                        "sizes", GSON.toJsonTree(Arrays.asList(obj("width", 320, "height", 50), obj("width", 300, "height", 250))))))));
    }

    private boolean containsWords(Ad ad, List<String> words) {
        StringBuilder text = new StringBuilder();
        JsonObject form = formFor(ad.category, ad.type);
        for (JsonObject field : fieldsOf(form)) {
            JsonObject property = propertyOf(ad, str(field, "key"));
            if (property != null) {
                text.append(display(field, property)).append(' ');
            }
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the ad passes every filter except those on the key left out (null: all of them). */
    private boolean passesFilters(Ad ad, JsonArray filters, String leftOut) {
        for (JsonElement e : filters) {
            JsonObject filter = e.getAsJsonObject();
            JsonObject property = propertyOf(ad, str(filter, "key"));
            boolean bounded = filter.has("values") ? arr(filter, "values").size() > 0
                    : number(filter, "minimum") != null || number(filter, "maximum") != null;
            if (str(filter, "key").equals(leftOut) || !bounded) {
                continue;
            } else if (property == null) {
                return false;
            }
            String type = str(filter, "type");
            if ("enum".equals(type)) {
                Set<String> chosen = new HashSet<>();
                for (JsonElement value : arr(filter, "values")) {
                    chosen.add(value.getAsString());
                }
                boolean any = false;
                for (String value : values(property)) {
                    any |= chosen.contains(value);
                }
                if (!chosen.isEmpty() && !any) {
                    return false;
                }
            } else {
                Double value = number(property, "value");
                if ("money".equals(type)) {
                    value = number(property, "amount") != null ? number(property, "amount") : number(property, "floor");
                }
                Double minimum = number(filter, "minimum");
                Double maximum = number(filter, "maximum");
                String currency = str(filter, "currency");
                if (value == null || (minimum != null && value < minimum) || (maximum != null && value > maximum)
                        || (currency != null && !currency.equals(str(property, "currency")))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The filters of a leaf category's form; each enum value is counted over the ads that pass the
     * other filters, so the count is what choosing the value would add.
     */
    private JsonArray searchFilters(Integer category, String type, List<Ad> candidates, JsonArray chosen) {
        JsonArray filters = new JsonArray();
        JsonObject categoryData = category == null ? null : categories.get(category);
        if (categoryData == null || arr(categoryData, "ad_types").size() == 0) {
            return filters;
        }
        JsonObject form = formFor(category, type != null ? type : arr(categoryData, "ad_types").get(0).getAsString());
        for (JsonObject field : form == null ? new ArrayList<JsonObject>() : fieldsOf(form)) {
            String fieldType = str(field, "type");
            if (fieldType.equals("enum") || fieldType.equals("tree") || fieldType.equals("multi")) {
                JsonArray values = new JsonArray();
                for (JsonElement e : arr(field, "values")) {
                    int count = 0;
                    for (Ad ad : candidates) {
                        JsonObject property = propertyOf(ad, str(field, "key"));
                        count += property != null && values(property).contains(str(e.getAsJsonObject(), "key"))
                                && passesFilters(ad, chosen, str(field, "key")) ? 1 : 0;
                    }
                    values.add(obj("key", str(e.getAsJsonObject(), "key"), "label", str(e.getAsJsonObject(), "label"),
                            "count", count));
                }
                filters.add(obj("type", "enum", "key", str(field, "key"), "label", str(field, "label"), "values", values));
            } else if (fieldType.equals("money") || fieldType.equals("money_range")) {
                JsonArray currencies = new JsonArray();
                for (JsonElement e : arr(field, "currencies")) {
                    currencies.add(obj("key", str(e.getAsJsonObject(), "key"), "label", str(e.getAsJsonObject(), "label")));
                }
                filters.add(obj("type", "money", "key", str(field, "key"), "label", str(field, "label"), "currencies", currencies));
            } else if (fieldType.equals("year") || fieldType.equals("integer") || fieldType.equals("measurement")) {
                filters.add(obj("type", "numeric", "key", str(field, "key"), "label", str(field, "label")));
            }
        }
        return filters;
    }

    private List<Ad> page(List<Ad> list, int page) {
        int from = Math.min(list.size(), Math.max(0, (page - 1) * pageSize));
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }

    private JsonObject pagination(Call c, int page, int total) {
        String next = null;
        if (page * pageSize < total) {
            StringBuilder query = new StringBuilder();
            for (String pair : c.rawQuery == null ? new String[0] : c.rawQuery.split("&")) {
                if (!pair.isEmpty() && !pair.startsWith("page=")) {
                    query.append(pair).append('&');
                }
            }
            next = baseUrl + String.join("/", c.seg) + "?" + query + "page=" + (page + 1);
        }
        return obj("next_page_url", next, "total", total);
    }

    private static List<Ad> newestFirst(Iterable<Ad> ads) {
        List<Ad> list = new ArrayList<>();
        for (Ad ad : ads) {
            list.add(ad);
        }
        list.sort(Comparator.comparing((Ad ad) -> ad.created).reversed());
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // How an ad looks to the app

    private JsonObject adJson(Ad ad, Account viewer, boolean full) {
        JsonObject form = formFor(ad.category, ad.type);
        Account owner = accounts.get(ad.accountId);
        JsonObject shop = shopOf(owner);
        String title = "";
        String description = null;
        JsonObject money = null;
        List<String> details = new ArrayList<>();
        for (JsonObject field : fieldsOf(form)) {
            JsonObject property = propertyOf(ad, str(field, "key"));
            String type = str(field, "type");
            if (property == null) {
                continue;
            }
            if (type.equals("title")) {
                title = str(property, "value");
            } else if (type.equals("description")) {
                description = str(property, "value");
            } else if (type.equals("money") || type.equals("money_range")) {
                if (money == null) {
                    money = obj("label", str(field, "label"), "amount", display(field, property),
                            "negotiable", Boolean.TRUE.equals(bool(property, "negotiable")) ? str(field, "negotiable") : null);
                }
            } else if (type.equals("integer") || type.equals("date")) {
                details.add(str(field, "label") + ": " + display(field, property));
            } else if (!type.equals("text") && !type.equals("url") && !type.equals("contact_info")) {
                details.add(display(field, property));
            }
        }
        String info = money == null ? "" : str(money, "amount");
        JsonObject enhancements = form.getAsJsonObject("enhancements");
        JsonObject buyNow = object(form, "buy_now");
        boolean member = paying(owner, null);

        JsonObject json = obj("id", ad.id, "slug", slug(title), "type", ad.type, "status", ad.status,
                "area", locationRef(top(locationParents, ad.location)), "location", locationRef(ad.location),
                "category", obj("id", ad.category, "name", name(categories.get(ad.category), locale),
                        "deactivated", categories.get(ad.category).has("deactivated")),
                "promotions", obj("bump_up", ad.bumpUp, "top_ad", ad.topAd),
                "info", info, "details", GSON.toJsonTree(details), "title", title,
                "account", obj("id", owner.id, "traits", obj("member", member, "verified", owner.verified)),
                "contact_card", obj("name", shop != null ? str(shop, "name") : owner.name,
                        "email", ad.email == null ? null : obj("verified", owner.verified && ad.email.equalsIgnoreCase(owner.email)),
                        "phone_numbers", adPhones(owner, ad, viewer),
                        "chat_enabled", shop == null && !enhancements.get("jobs").getAsBoolean()),
                "shop", shop == null ? null : simpleShopJson(shop),
                "url", baseUrl.replace(PREFIX, "/") + "ads/" + slug(title) + "-" + ad.id,
                "money", money, "date", time(ad.created), "expires", time(ad.created.plus(Duration.ofDays(60))),
                "features", obj("listing_fee", form.has("listing_fee"), "buy_now", Boolean.TRUE.equals(ad.buyNowOptIn),
                        "long_distance_delivery", buyNow != null && Boolean.TRUE.equals(bool(buyNow, "long_distance_delivery"))),
                "buy_now_options", ad.buyNowOptIn == null ? null : obj("opt_in", ad.buyNowOptIn),
                "by_paying_member", member,
                "layouts", obj("fluid", obj("info", info, "details", GSON.toJsonTree(details),
                                "serp_images_enabled", enhancements.get("images").getAsBoolean()),
                        "single_column", obj("info", info, "details", GSON.toJsonTree(details),
                                "serp_images_enabled", enhancements.get("images").getAsBoolean())),
                "statistics", obj("views", ad.views, "leads", ad.leads));
        if (!ad.images.isEmpty()) {
            JsonArray metadata = new JsonArray();
            for (String id : ad.images) {
                Upload upload = uploads.get(id);
                metadata.add(obj("id", id, "width", upload == null ? 0 : upload.width, "height", upload == null ? 0 : upload.height));
            }
            json.add("images", obj("ids", GSON.toJsonTree(ad.images), "base_uri", baseUrl + "images", "metadata", metadata));
        }
        if ("rejected".equals(ad.status)) {
            json.add("rejection", obj("reasons", GSON.toJsonTree(ad.rejection)));
        }
        if (enhancements.get("jobs").getAsBoolean()) {
            JsonObject applyPhone = propertyOf(ad, "apply_via");
            JsonObject applyUrl = propertyOf(ad, "apply_url");
            JsonObject deadline = propertyOf(ad, "deadline");
            json.add("job", obj("apply_via", obj("email", ad.email != null,
                            "phone_number", applyPhone != null ? str(applyPhone, "value") : ad.phones.isEmpty() ? null : ad.phones.get(0),
                            "url", applyUrl == null ? null : str(applyUrl, "value"),
                            "dashboard", Boolean.TRUE.equals(bool(form, "dashboard_apply"))),
                    "deadline", deadline == null ? null : str(deadline, "value"),
                    "missing_job_seeker_attributes", missingAttributes(form, viewer), "version", 1));
        }
        if (full) {
            json.addProperty("description", description);
        }
        return json;
    }

    private JsonArray adPhones(Account owner, Ad ad, Account viewer) {
        Map<String, Boolean> phones = new LinkedHashMap<>();
        for (String phone : ad.hidePhones && viewer != owner ? new ArrayList<String>() : ad.phones) {
            phones.put(phone, Boolean.TRUE.equals(phoneOf(owner, phone)));
        }
        return phonesJson(phones);
    }

    /** The attributes the job asks of a profile that the viewer's profile lacks. */
    private JsonArray missingAttributes(JsonObject form, Account viewer) {
        JsonArray missing = new JsonArray();
        for (JsonElement e : arr(form, "required_profile")) {
            JsonArray attributes = new JsonArray();
            for (JsonElement attribute : arr(e.getAsJsonObject(), "attributes")) {
                JsonObject property = viewer == null || viewer.jobProfile == null ? null
                        : byKey(arr(viewer.jobProfile, "properties")).get(attribute.getAsString());
                if (property == null || isEmptyProperty(property)) {
                    attributes.add(attribute);
                }
            }
            if (attributes.size() > 0) {
                missing.add(obj("section", str(e.getAsJsonObject(), "section"), "attributes", attributes));
            }
        }
        return missing;
    }

    /** A property's value the way a reader sees it. */
    private String display(JsonObject field, JsonObject property) {
        switch (str(field, "type")) {
            case "enum":
                return label(field, str(property, "value"));
            case "multi": {
                List<String> labels = new ArrayList<>();
                for (String value : values(property)) {
                    labels.add(label(field, value));
                }
                return String.join(", ", labels);
            }
            case "tree": {
                String parent = str(object(property, "parent"), "value");
                String child = str(object(property, "child"), "value");
                String text = label(field, parent);
                if (child != null) {
                    JsonObject children = new JsonObject();
                    children.add("values", object(field, "tree") == null ? null : object(field, "tree").get(parent));
                    text += " " + label(children, child);
                }
                return text;
            }
            case "year":
            case "integer":
                return String.valueOf(number(property, "value").intValue());
            case "measurement":
                return String.format(Locale.US, "%,.0f %s", number(property, "value"), unitLabel(field, str(property, "unit")));
            case "size":
                return str(property, "value") + " " + unitLabel(field, str(property, "unit"));
            case "money":
                return String.format(Locale.US, "%s %,.0f", currencyCode(field, str(property, "currency")),
                        number(property, "amount")) + perUnit(field, property);
            case "money_range":
                return String.format(Locale.US, "%s %,.0f - %,.0f", currencyCode(field, str(property, "currency")),
                        number(property, "floor"), number(property, "ceiling")) + perUnit(field, property);
            case "location":
                return str(locations.get(number(property, "value").intValue()), "name");
            default:
                return str(property, "value");
        }
    }

    private static String label(JsonObject field, String key) {
        for (JsonElement e : arr(field, "values")) {
            if (str(e.getAsJsonObject(), "key").equals(key)) {
                return str(e.getAsJsonObject(), "label");
            }
        }
        return key;
    }

    private static String unitLabel(JsonObject field, String unit) {
        for (JsonElement e : arr(field, "units")) {
            if (str(e.getAsJsonObject(), "key").equals(unit)) {
                return str(e.getAsJsonObject(), "label");
            }
        }
        return unit == null ? "" : unit;
    }

    private static String perUnit(JsonObject field, JsonObject property) {
        return str(property, "unit") == null ? "" : " / " + unitLabel(field, str(property, "unit"));
    }

    private static String currencyCode(JsonObject field, String currency) {
        for (JsonElement e : arr(field, "currencies")) {
            if (str(e.getAsJsonObject(), "key").equals(currency)) {
                return str(e.getAsJsonObject(), "code");
            }
        }
        return currency == null ? "" : currency.toUpperCase(Locale.ROOT);
    }

    private Double price(Ad ad) {
        for (JsonElement e : ad.properties) {
            JsonObject property = e.getAsJsonObject();
            if ("money".equals(str(property, "type"))) {
                return number(property, "amount");
            } else if ("money_range".equals(str(property, "type"))) {
                return number(property, "floor");
            }
        }
        return null;
    }

    private JsonObject locationRef(int id) {
        return obj("id", id, "name", str(locations.get(id), "name"));
    }

    private static String slug(String title) {
        return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    // ---------------------------------------------------------------------------------------------
    // Forms

    private JsonObject formFor(int category, String type) {
        for (JsonElement e : data.getAsJsonArray("ad_forms")) {
            JsonObject form = e.getAsJsonObject();
            if (arr(form, "categories").contains(new JsonPrimitive(category)) && arr(form, "ad_types").contains(new JsonPrimitive(type))) {
                return form;
            }
        }
        return null;
    }

    private void postAdForm(Call c) {
        int category = c.segInt(1);
        int location = c.segInt(2);
        String type = c.seg[3];
        JsonObject categoryData = categories.get(category);
        require(categoryData != null && !categoryData.has("deactivated")
                && arr(categoryData, "ad_types").contains(new JsonPrimitive(type)), 404, "the category takes no such ads");
        require(activeLeafLocation(location), 404, "not a location one can post in");
        JsonObject form = formFor(category, type);
        require(form != null, 404, "no form for the category");
        c.headers.put("Version", sha1(form.toString()));
        c.reply(200, obj("ad_form", renderForm(form, category, c.account(), null, treeParents(c))));
    }

    /**
     * The form as the app reads it: each field with its data (the ad's values when editing), tree
     * children for the chosen parents, and the account's monthly count and limit in the category.
     */
    private JsonObject renderForm(JsonObject form, int category, Account account, Ad ad, Map<String, String> treeParents) {
        JsonArray fields = new JsonArray();
        for (JsonObject source : fieldsOf(form)) {
            JsonObject field = source.deepCopy();
            JsonObject tree = (JsonObject) field.remove("tree");
            String key = str(field, "key");
            JsonObject property = ad == null ? null : propertyOf(ad, key);
            field.add("data", property == null ? new JsonObject() : dataOf(property));
            if ("tree".equals(str(field, "type"))) {
                String parent = treeParents.containsKey(key) ? treeParents.get(key)
                        : property == null ? null : str(object(property, "parent"), "value");
                if (parent != null && tree != null && tree.has(parent)) {
                    field.add("child_values", tree.get(parent));
                }
                JsonObject child = property == null ? null : object(property, "child");
                field.add("child_data", obj("value", child == null ? null : str(child, "value")));
            }
            fields.add(field);
        }
        JsonObject buyNow = object(form, "buy_now");
        JsonObject membership = membershipFor(category);
        JsonObject subscription = account == null || membership == null ? null
                : obj("count", adsThisMonth(account, membership, ad), "limit", limit(account, membership));
        return obj("fields", fields, "sections", form.get("sections"), "enhancements", form.get("enhancements"),
                "subscription", subscription,
                "category_tooltip", str(form, "category_tooltip"), "dynamic_title", Boolean.TRUE.equals(bool(form, "dynamic_title")),
                "buy_now", buyNow == null ? null : obj("opt_in_eligible", buyNow.get("opt_in_eligible"), "opt_in", buyNow.get("opt_in")));
    }

    private Map<String, String> treeParents(Call c) {
        Map<String, String> parents = new HashMap<>();
        if (c.q("tree_fields") != null && c.q("parents") != null) {
            try {
                JsonArray keys = new JsonParser().parse(c.q("tree_fields")).getAsJsonArray();
                JsonArray values = new JsonParser().parse(c.q("parents")).getAsJsonArray();
                for (int i = 0; i < keys.size() && i < values.size(); i++) {
                    parents.put(keys.get(i).getAsString(), values.get(i).getAsString());
                }
            } catch (RuntimeException e) {
                throw new Fail(400, "tree_fields and parents are JSON arrays");
            }
        }
        return parents;
    }

    private static List<JsonObject> fieldsOf(JsonObject form) {
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement e : arr(form, "fields")) {
            fields.add(e.getAsJsonObject());
        }
        return fields;
    }

    /** A field's data object made from a property the app sent: its values without type and key. */
    private static JsonObject dataOf(JsonObject property) {
        JsonObject data = property.deepCopy();
        data.remove("type");
        data.remove("key");
        if ("tree".equals(str(property, "type"))) {
            return obj("value", str(object(property, "parent"), "value"));
        }
        return data;
    }

    /** Checks properties against the given fields; unknown keys and missing required fields are errors. */
    private void validate(List<JsonObject> fields, JsonArray properties, Map<String, String> errors) {
        Map<String, JsonObject> byKey = byKey(properties);
        Set<String> keys = new HashSet<>();
        for (JsonObject field : fields) {
            keys.add(str(field, "key"));
        }
        for (String key : byKey.keySet()) {
            if (!keys.contains(key)) {
                errors.put(key, "unknown field");
            }
        }
        for (JsonObject field : fields) {
            String key = str(field, "key");
            JsonObject property = byKey.get(key);
            if (property == null || isEmptyProperty(property)) {
                if (Boolean.TRUE.equals(bool(field, "required"))) {
                    errors.put(key, "required");
                }
            } else if (!str(field, "type").equals(str(property, "type"))) {
                errors.put(key, "expected a " + str(field, "type"));
            } else {
                String problem = problem(field, property);
                if (problem != null) {
                    errors.put(key, problem);
                }
            }
        }
    }

    private String problem(JsonObject field, JsonObject property) {
        Double minimum = number(field, "minimum");
        Double maximum = number(field, "maximum");
        switch (str(field, "type")) {
            case "title":
            case "text":
            case "description": {
                int length = str(property, "value").trim().length();
                Double shortest = number(field, "minimum_length");
                Double longest = number(field, "maximum_length");
                return shortest != null && length < shortest ? "at least " + shortest.intValue() + " characters"
                        : longest != null && length > longest ? "at most " + longest.intValue() + " characters" : null;
            }
            case "year":
            case "integer":
            case "measurement": {
                Double value = number(property, "value");
                if (value == null || (minimum != null && value < minimum) || (maximum != null && value > maximum)) {
                    return "out of range";
                }
                return str(field, "type").equals("measurement") ? unitProblem(field, property) : null;
            }
            case "size":
                return !str(property, "value").matches("\\d+([.,]\\d+)?") ? "not a number" : unitProblem(field, property);
            case "money": {
                Double amount = number(property, "amount");
                if (amount == null || amount < 0) {
                    return "not an amount";
                }
                return !hasKey(arr(field, "currencies"), str(property, "currency")) ? "unknown currency" : unitProblem(field, property);
            }
            case "money_range": {
                Double floor = number(property, "floor");
                Double ceiling = number(property, "ceiling");
                if (floor == null || ceiling == null || floor > ceiling || (minimum != null && floor < minimum)
                        || (maximum != null && ceiling > maximum)) {
                    return "not a range";
                }
                return !hasKey(arr(field, "currencies"), str(property, "currency")) ? "unknown currency" : unitProblem(field, property);
            }
            case "enum":
            case "multi":
                for (String value : values(property)) {
                    if (!hasKey(arr(field, "values"), value)) {
                        return "unknown value " + value;
                    }
                }
                return null;
            case "tree": {
                String parent = str(object(property, "parent"), "value");
                JsonObject child = object(property, "child");
                if (!hasKey(arr(field, "values"), parent)) {
                    return "unknown value " + parent;
                }
                JsonArray children = object(field, "tree") == null || !object(field, "tree").has(parent) ? new JsonArray()
                        : object(field, "tree").getAsJsonArray(parent);
                if (child != null && str(child, "value") != null) {
                    return hasKey(children, str(child, "value")) ? null : "unknown value " + str(child, "value");
                }
                return children.size() > 0 && Boolean.TRUE.equals(bool(field, "required")) ? "choose a " + str(field, "child_label") : null;
            }
            case "date": {
                String value = str(property, "value");
                if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return "not a date";
                }
                String first = str(field, "minimum_date");
                String last = str(field, "maximum_date");
                return (first != null && value.compareTo(first) < 0) || (last != null && value.compareTo(last) > 0) ? "out of range" : null;
            }
            case "url":
                return str(property, "value").matches("(?i)https?://\\S+") ? null : "not a web address";
            case "location":
                return locations.containsKey(number(property, "value").intValue()) ? null : "no such location";
            default:
                return null;
        }
    }

    private static String unitProblem(JsonObject field, JsonObject property) {
        JsonArray units = arr(field, "units");
        return units.size() > 0 && str(property, "unit") != null && !hasKey(units, str(property, "unit")) ? "unknown unit" : null;
    }

    private static boolean isEmptyProperty(JsonObject property) {
        switch (String.valueOf(str(property, "type"))) {
            case "money":
                return number(property, "amount") == null;
            case "money_range":
                return number(property, "floor") == null && number(property, "ceiling") == null;
            case "tree":
                return str(object(property, "parent"), "value") == null;
            case "multi":
                return arr(property, "value").size() == 0;
            default:
                return property.get("value") == null || property.get("value").isJsonNull() || isBlank(str(property, "value"));
        }
    }

    private static List<String> values(JsonObject property) {
        List<String> values = new ArrayList<>();
        if ("multi".equals(str(property, "type"))) {
            for (JsonElement e : arr(property, "value")) {
                values.add(e.getAsString());
            }
        } else if ("tree".equals(str(property, "type"))) {
            values.add(str(object(property, "parent"), "value"));
        } else {
            values.add(str(property, "value"));
        }
        return values;
    }

    private static JsonObject propertyOf(Ad ad, String key) {
        return byKey(ad.properties).get(key);
    }

    private static Map<String, JsonObject> byKey(JsonArray properties) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : properties) {
            map.put(str(e.getAsJsonObject(), "key"), e.getAsJsonObject());
        }
        return map;
    }

    private static boolean hasKey(JsonArray options, String key) {
        for (JsonElement e : options) {
            if (str(e.getAsJsonObject(), "key").equals(key)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Job-seeker profile

    private void jobSeekerForms(Call c) {
        Account account = c.user();
        JsonObject form = data.getAsJsonObject("job_seeker_profile_form");
        JsonObject profile = account.jobProfile == null ? new JsonObject() : account.jobProfile;
        Map<String, JsonObject> properties = byKey(arr(profile, "properties"));
        JsonArray fields = new JsonArray();
        for (JsonObject source : fieldsOf(form)) {
            JsonObject field = source.deepCopy();
            String key = str(field, "key");
            JsonObject fieldData = properties.containsKey(key) ? dataOf(properties.get(key)) : new JsonObject();
            if (!properties.containsKey(key)) {
                // Until the profile says otherwise, the personal details are the account's own.
                fieldData.addProperty("value", key.equals("name") ? account.name : key.equals("email") ? account.email
                        : key.equals("phone_number") ? firstPhone(account) : null);
            }
            field.add("data", fieldData);
            fields.add(field);
        }
        JsonArray repeatable = new JsonArray();
        for (JsonElement e : arr(profile, "repeatable_properties")) {
            JsonArray sectionData = new JsonArray();
            for (JsonElement item : arr(e.getAsJsonObject(), "section_properties")) {
                JsonArray values = new JsonArray();
                for (JsonElement property : item.getAsJsonArray()) {
                    JsonObject p = property.getAsJsonObject();
                    values.add(obj("type", str(p, "type"), "key", str(p, "key"), "data", dataOf(p)));
                }
                sectionData.add(values);
            }
            repeatable.add(obj("section_key", str(e.getAsJsonObject(), "section_key"), "section_data", sectionData));
        }
        String image = str(profile, "image");
        c.headers.put("Version", versions.get("job_seeker_profile_form"));
        c.reply(200, obj("job_seeker_profile_form", obj("sections", form.get("sections"), "fields", fields,
                        "repeatable_sections_data", repeatable),
                "job_seeker_profile", obj("image", obj("id", image, "base_uri", baseUrl + "images"),
                        "resume", obj("id", str(profile, "resume")), "account", obj("id", account.id))));
    }

    private void updateJobSeekerProfile(Call c) {
        Account account = c.user();
        require(versions.get("job_seeker_profile_form").equals(c.header("Job-Seeker-Profile-Form-Version")), 409,
                "the profile form changed");
        JsonObject profile = object(c.json(), "job_seeker_profile");
        JsonObject form = data.getAsJsonObject("job_seeker_profile_form");
        Map<String, JsonObject> sections = new HashMap<>();
        for (JsonElement e : arr(form, "sections")) {
            sections.put(str(e.getAsJsonObject(), "key"), e.getAsJsonObject());
        }
        Map<String, String> errors = new LinkedHashMap<>();
        List<JsonObject> plainFields = new ArrayList<>();
        for (JsonElement e : arr(profile, "sections")) {
            JsonObject section = sections.get(e.getAsString());
            if (section == null) {
                errors.put("sections", "unknown section " + e.getAsString());
            } else if (!Boolean.TRUE.equals(bool(section, "repeatable"))) {
                plainFields.addAll(sectionFields(form, section));
            }
        }
        validate(plainFields, arr(profile, "properties"), errors);
        for (JsonElement e : arr(profile, "repeatable_properties")) {
            JsonObject section = sections.get(str(e.getAsJsonObject(), "section_key"));
            if (section == null || !Boolean.TRUE.equals(bool(section, "repeatable"))) {
                errors.put("repeatable_properties", "not a repeatable section");
                continue;
            }
            for (JsonElement item : arr(e.getAsJsonObject(), "section_properties")) {
                validate(sectionFields(form, section), item.getAsJsonArray(), errors);
            }
        }
        String image = str(profile, "image");
        String resume = str(profile, "resume");
        if (image != null && (!uploads.containsKey(image) || !uploads.get(image).image)) {
            errors.put("image", "unknown image");
        }
        if (resume != null && !uploads.containsKey(resume)) {
            errors.put("resume", "unknown file");
        }
        check(errors);
        account.jobProfile = profile.deepCopy();
        c.reply(204, null);
    }

    private static List<JsonObject> sectionFields(JsonObject form, JsonObject section) {
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement key : arr(section, "fields")) {
            for (JsonObject field : fieldsOf(form)) {
                if (str(field, "key").equals(key.getAsString())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String firstPhone(Account account) {
        if (account.phone != null) {
            return account.phone;
        }
        for (Map.Entry<String, Boolean> phone : account.phones.entrySet()) {
            if (phone.getValue()) {
                return phone.getKey();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Phones, Buy Now, leads

    /** GET /verifications/phone/verification?phone=: 201 when the account has the number verified, else a code (202). */
    private void checkPhone(Call c) {
        Account account = c.user();
        String phone = trim(c.qRaw("phone"));
        require(isPhone(phone), 422, "not a phone number");
        if (Boolean.TRUE.equals(phoneOf(account, phone))) {
            c.reply(201, null);
        } else {
            sendCode(phone);
            c.reply(202, null);
        }
    }

    private void resendCode(Call c) {
        String phone = str(c.json(), "phone");
        PhoneCheck check = phone == null ? null : phoneChecks.get(digits(phone));
        require(check != null, 404, "no verification under way for the number");
        require(System.currentTimeMillis() - check.sentAt >= resendDelayMillis, 412, "too soon for another code");
        sendCode(phone);
        c.reply(204, null);
    }

    private void verifyPhone(Call c) {
        JsonObject body = c.json();
        String phone = str(body, "phone");
        PhoneCheck check = phone == null ? null : phoneChecks.get(digits(phone));
        require(check != null && check.code.equals(trim(str(body, "verification_code"))), 400, "wrong code");
        phoneChecks.remove(digits(phone));
        verifiedPhones.add(digits(phone));
        for (JsonObject offer : received("offers")) {
            if ("awaiting_verification".equals(str(offer, "status")) && digits(phone).equals(digits(str(offer, "phone")))) {
                offer.addProperty("status", "placed");
            }
        }
        Account account = c.account();
        if (account == null) {
            c.reply(204, null);
        } else {
            String known = phoneKey(account, phone);
            account.phones.remove(known);
            account.phones.put(known != null ? known : phone, true);
            c.reply(200, obj("account", accountJson(account)));
        }
    }

    private void sendCode(String phone) {
        PhoneCheck check = phoneChecks.get(digits(phone));
        if (check == null) {
            check = new PhoneCheck();
            phoneChecks.put(digits(phone), check);
        }
        require(check.sends < MAX_CODES_PER_PHONE, 429, "too many codes for the number");
        check.sends++;
        check.sentAt = System.currentTimeMillis();
        check.code = digitsCode(4);
    }

    private void buyNow(Call c) {
        JsonObject body = c.json();
        JsonObject buyer = object(body, "buyer");
        Ad ad = ads.get(str(body, "ad_id"));
        require(ad != null && "published".equals(ad.status) && Boolean.TRUE.equals(ad.buyNowOptIn), 404, "no such Buy Now ad");
        String phone = trim(str(buyer, "phone"));
        require(isPhone(phone), 400, "not a phone number");
        require(!isBlank(str(buyer, "name")) && !isBlank(str(buyer, "address")), 422, "name and address required");
        Account account = c.account();
        require(account == null || !account.id.equals(ad.accountId), 422, "one's own ad");
        boolean verified = verifiedPhones.contains(digits(phone)) || (account != null && Boolean.TRUE.equals(phoneOf(account, phone)));
        if (!verified) {
            sendCode(phone);
        }
        JsonObject offer = obj("id", "o" + nextId++, "price", price(ad) == null ? 0 : price(ad).intValue());
        JsonObject entry = buyer.deepCopy();
        entry.addProperty("offer_id", str(offer, "id"));
        entry.addProperty("status", verified ? "placed" : "awaiting_verification");
        record("offers", entry, ad.id);
        ad.leads++;
        c.reply(verified ? 201 : 202, obj("offer", offer));
    }

    private void leadForm(Call c) {
        int category = c.segInt(1);
        for (JsonElement e : data.getAsJsonArray("lead_generation_forms")) {
            JsonObject form = e.getAsJsonObject();
            if (arr(form, "categories").contains(new JsonPrimitive(category))
                    && arr(form, "ad_types").contains(new JsonPrimitive(c.seg[2]))) {
                c.reply(200, obj("lead_generation_form", form.get("form")));
                return;
            }
        }
        throw new Fail(404, "no lead form for the category");
    }

    private void createLead(Call c) {
        JsonObject lead = c.json();
        Ad ad = ads.get(str(lead, "ad_id"));
        require(ad != null, 422, "no such ad");
        require(isPhone(str(lead, "phone_number")), 422, "not a phone number");
        boolean known = false;
        for (JsonElement e : data.getAsJsonArray("lead_generation_forms")) {
            known |= String.valueOf(str(lead, "lead_type")).equals(str(e.getAsJsonObject().getAsJsonObject("form"), "lead_type"));
        }
        require(known, 422, "unknown lead type");
        record("leads", lead, null);
        c.reply(201, null);
    }

    private Boolean phoneOf(Account account, String phone) {
        String key = phoneKey(account, phone);
        return key == null ? null : account.phones.get(key);
    }

    private static String phoneKey(Account account, String phone) {
        for (String number : account.phones.keySet()) {
            if (digits(number).equals(digits(phone))) {
                return number;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Shops, support, uploads, chat, payments

    private JsonObject shop(String idOrSlug) {
        for (JsonObject shop : shops.values()) {
            if (idOrSlug.equals(str(shop, "id")) || idOrSlug.equals(str(shop, "slug"))) {
                return shop;
            }
        }
        throw new Fail(404, "no such shop");
    }

    private JsonObject shopOf(Account account) {
        for (JsonObject shop : shops.values()) {
            if (account.id.equals(str(shop, "account"))) {
                return shop;
            }
        }
        return null;
    }

    private static JsonObject simpleShopJson(JsonObject shop) {
        return obj("id", shop.get("id"), "slug", shop.get("slug"), "name", shop.get("name"), "tagline", shop.get("tagline"),
                "logo", shop.get("logo"), "contact_card", shop.get("contact_card"), "job_page", shop.get("job_page"));
    }

    private static JsonObject shopJson(JsonObject shop) {
        JsonObject json = simpleShopJson(shop);
        for (String key : new String[]{"banner", "address", "description", "website", "business_hours"}) {
            if (shop.has(key)) {
                json.add(key, shop.get(key));
            }
        }
        return json;
    }

    private void contactShop(Call c) {
        JsonObject shop = shop(c.seg[1]);
        JsonObject message = object(c.json(), "message");
        Map<String, String> errors = new LinkedHashMap<>();
        contactErrors(message, errors);
        check(errors);
        JsonObject entry = message.deepCopy();
        entry.addProperty("shop_id", str(shop, "id"));
        entry.addProperty("to", str(shop, "email"));
        record("shop_messages", entry, null);
        c.reply(201, null);
    }

    private void supportRequest(Call c) {
        JsonObject request = object(c.json(), "support_request");
        require(!isBlank(str(request, "message")), 422, "message required");
        require(isEmail(str(request, "email")), 422, "not an e-mail address");
        record("support_requests", request, null);
        c.reply(201, null);
    }

    private void upload(Call c) {
        boolean image = c.seg[0].equals("images");
        String part = image ? "image[file]" : "file[file]";
        Upload upload = parseMultipart(c.header("Content-Type"), c.body, part);
        require(upload != null && upload.bytes.length > 0, 422, "no " + part + " part");
        require(!image || upload.contentType.startsWith("image/"), 422, "not an image");
        upload.image = image;
        if (image) {
            try {
                java.awt.image.BufferedImage picture = ImageIO.read(new java.io.ByteArrayInputStream(upload.bytes));
                if (picture != null) {
                    upload.width = picture.getWidth();
                    upload.height = picture.getHeight();
                }
            } catch (IOException e) {
                // The size stays unknown (0 x 0) for a format ImageIO can't read.
            }
        }
        String id = UUID.randomUUID().toString();
        uploads.put(id, upload);
        c.reply(201, obj(image ? "image" : "file", obj("id", id)));
    }

    private static Upload parseMultipart(String contentType, byte[] body, String partName) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + partName + "\"")) {
                Upload upload = new Upload();
                upload.bytes = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                upload.contentType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        upload.contentType = line.substring(13).trim();
                    }
                }
                return upload;
            }
            position = next;
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void createConversation(Call c) {
        Account account = c.user();
        Ad ad = ads.get(str(c.json(), "ad_id"));
        require(ad != null && "published".equals(ad.status), 404, "no such ad");
        require(!ad.accountId.equals(account.id), 422, "one's own ad");
        ChatHook hook = chatHook;
        require(hook != null, 503, "the chat service is not connected");
        Account seller = accounts.get(ad.accountId);
        JsonObject json = adJson(ad, account, false);
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("ad_id", ad.id);
        metadata.put("ad_title", str(json, "title"));
        metadata.put("ad_image_id", ad.images.isEmpty() ? null : ad.images.get(0));
        metadata.put("ad_image_base_url", ad.images.isEmpty() ? null : baseUrl + "images");
        metadata.put("ad_location_id", String.valueOf(ad.location));
        metadata.put("ad_category_id", String.valueOf(ad.category));
        metadata.put("initiator_account_id", account.id);
        metadata.put("initiator_account_name", account.name);
        metadata.put("ad_account_id", seller.id);
        metadata.put("ad_account_name", str(json.getAsJsonObject("contact_card"), "name"));
        metadata.values().removeIf(value -> value == null);
        String id = hook.createConversation(Arrays.asList(account.id, seller.id, ad.id), metadata);
        c.reply(201, obj("conversation_id", id));
    }

    /** The payment page behind an ad's payment_url: GET shows the fee, POST pays it. */
    private void payment(Call c) {
        Ad ad = ads.get(c.seg[1]);
        require(ad != null && !"deactivated".equals(ad.status), 404, "no such ad");
        JsonObject form = formFor(ad.category, ad.type);
        String page;
        if (c.method.equals("POST") && !ad.paid) {
            ad.paid = true;
            if ("pending_payment".equals(ad.status)) {
                ad.status = afterConfirmation(ad);
            }
        }
        if (ad.paid) {
            page = "<p>The listing fee for ad " + ad.id + " is paid.</p>";
        } else {
            page = "<form method=\"post\"><p>Listing fee for ad " + ad.id + ": USD " + str(form, "listing_fee")
                    + "</p><button type=\"submit\">Pay</button></form>";
        }
        c.contentType = "text/html; charset=utf-8";
        c.replyText(200, "<!DOCTYPE html><html><body>" + page + "</body></html>");
    }

    // ---------------------------------------------------------------------------------------------
    // Reference data helpers

    private JsonObject membership(String key) {
        for (JsonElement e : data.getAsJsonArray("memberships")) {
            if (key.equals(str(e.getAsJsonObject(), "key"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject membershipFor(int category) {
        for (JsonElement e : data.getAsJsonArray("memberships")) {
            for (JsonElement root : arr(e.getAsJsonObject(), "categories")) {
                if (isUnder(categoryParents, category, root.getAsInt())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private boolean activeLeafLocation(int id) {
        JsonObject location = locations.get(id);
        return location != null && !location.has("deactivated") && arr(location, "children").size() == 0;
    }

    private static boolean isUnder(Map<Integer, Integer> parents, Integer id, int ancestor) {
        for (Integer at = id; at != null; at = parents.get(at)) {
            if (at == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static int top(Map<Integer, Integer> parents, int id) {
        int at = id;
        while (parents.containsKey(at)) {
            at = parents.get(at);
        }
        return at;
    }

    /** A name given as text, or per language as {"en": ..., "sv": ...}. */
    private static String name(JsonObject item, String locale) {
        JsonElement name = item.get("name");
        if (name.isJsonObject()) {
            JsonObject names = name.getAsJsonObject();
            return names.has(locale) ? names.get(locale).getAsString() : names.get("en").getAsString();
        }
        return name.getAsString();
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value != null) {
                object.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
            }
        }
        return object;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Boolean bool(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsBoolean();
    }

    private static Double number(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null || value.isJsonNull() ? null : value.getAsDouble();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer integer(JsonObject object, String key) {
        Double value = number(object, key);
        return value == null ? null : value.intValue();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static void require(boolean condition, int code, String message) {
        if (!condition) {
            throw new Fail(code, message);
        }
    }

    private static void check(Map<String, String> errors) {
        if (!errors.isEmpty()) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> error : errors.entrySet()) {
                list.add(obj("key", error.getKey(), "message", error.getValue()));
            }
            Fail fail = new Fail(422, "invalid");
            fail.body = obj("errors", list);
            throw fail;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String trim(String text) {
        return text == null ? null : text.trim();
    }

    private static boolean isEmail(String text) {
        return text != null && text.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isPhone(String text) {
        return text != null && text.trim().matches("\\+?[0-9 ()-]{7,20}") && digits(text).length() >= 7
                && digits(text).length() <= 15;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private String digitsCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String time(Instant instant) {
        return TIME.format(instant.atOffset(ZoneOffset.UTC));
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Stored things

    private static final class Account {
        String id;
        String name;
        String email;
        String phone;
        String password;
        String facebookId;
        String pickUpCode;
        String verificationToken;
        Integer location;
        boolean verified = true;
        final Map<String, Boolean> phones = new LinkedHashMap<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final List<Subscription> subscriptions = new ArrayList<>();
        JsonObject jobProfile;
    }

    private static final class Subscription {
        String membership;
        String level;
        Instant start;
        Instant end;
    }

    private static final class Ad {
        String id;
        String accountId;
        String type;
        String status;
        String deleteReason;
        int category;
        int location;
        JsonArray properties = new JsonArray();
        final List<String> images = new ArrayList<>();
        final List<String> phones = new ArrayList<>();
        String email;
        Boolean buyNowOptIn;
        List<String> rejection = new ArrayList<>();
        Instant created;
        boolean hidePhones;
        boolean topAd;
        boolean bumpUp;
        boolean paid;
        int views;
        int leads;
    }

    private static final class Upload {
        byte[] bytes;
        String contentType;
        boolean image;
        int width;
        int height;
    }

    private static final class PhoneCheck {
        String code;
        long sentAt;
        int sends;
    }

    /** An answer other than success: the status code, a JSON body and any extra headers. */
    private static final class Fail extends RuntimeException {
        final int code;
        JsonElement body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Fail(int code, String message) {
            super(message);
            this.code = code;
            this.body = obj("error", message);
        }
    }

    /** One request and the answer being built for it. */
    private final class Call {
        final HttpExchange exchange;
        final String method;
        String[] seg = new String[0];
        final String rawQuery;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] out;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            rawQuery = exchange.getRequestURI().getRawQuery();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            body = bytes.toByteArray();
        }

        void parsePath() {
            String path = exchange.getRequestURI().getRawPath();
            require(path.startsWith(PREFIX), 404, "no such resource: " + path);
            List<String> segments = new ArrayList<>();
            for (String segment : path.substring(PREFIX.length()).split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment, false));
                }
            }
            seg = segments.toArray(new String[0]);
        }

        boolean is(String verb, String... pattern) {
            if (!method.equals(verb) || seg.length != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String locale() {
            String language = header("Accept-Language");
            return language != null && language.toLowerCase(Locale.ROOT).startsWith("sv") ? "sv" : "en";
        }

        /** A query parameter as a form encoder wrote it ('+' is a space). */
        String q(String name) {
            return param(name, true);
        }

        /** A query parameter the app put in the URL unencoded ('+' stays, as in phone numbers). */
        String qRaw(String name) {
            return param(name, false);
        }

        private String param(String name, boolean plusIsSpace) {
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && decode(pair.substring(0, equals), true).equals(name)) {
                    return decode(pair.substring(equals + 1), plusIsSpace);
                }
            }
            return null;
        }

        Integer qInteger(String name) {
            try {
                return q(name) == null || q(name).isEmpty() ? null : Integer.valueOf(q(name));
            } catch (NumberFormatException e) {
                throw new Fail(400, name + " is not a number");
            }
        }

        int qInt(String name, int fallback) {
            Integer value = qInteger(name);
            return value == null ? fallback : value;
        }

        int segInt(int index) {
            try {
                return Integer.parseInt(seg[index]);
            } catch (NumberFormatException e) {
                throw new Fail(404, "not an id: " + seg[index]);
            }
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            try {
                return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new Fail(400, "the body is no JSON object");
            }
        }

        String bearer() {
            String authorization = header("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        }

        /** The signed-in account, or null. */
        Account account() {
            String id = sessions.get(bearer());
            return id == null ? null : accounts.get(id);
        }

        /** The signed-in account; 401 without one. */
        Account user() {
            Account account = account();
            require(account != null, 401, "sign in first");
            return account;
        }

        void reply(int code, JsonElement json) {
            status = code;
            out = json == null ? null : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        }

        void replyText(int code, String text) {
            status = code;
            out = text.getBytes(StandardCharsets.UTF_8);
        }

        private String decode(String text, boolean plusIsSpace) {
            try {
                return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Fail(400, "bad escape in " + text);
            }
        }
    }
}
