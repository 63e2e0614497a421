// Stand-in for the shop's web API (the server that app/reqs talks to). It runs in-process on
// 127.0.0.1 and keeps all its state in memory; see the control methods for what happens outside
// software (printing and shipping, a card processor's CVV check, coupons, promo codes, accounts).
package com.pellavan.mosaic.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shop's web API. {@code ApiStandIn server = ApiStandIn.start();} then point the
 * app's "api_host" setting at {@link #hostAndPort()}; {@link #stop()} when done.
 */
public class ApiStandIn {

    // The card processor's private key for DEVELOPMENT, STAGING and QA (PKCS#8, base64). Its
    // public half is in the app's EncryptedString.
    private static final String PROCESSOR_PRIVATE_KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDpVJZmqXMG8oxWO0wCCuxjRrglihA/cFOu4+DMgZzR"
            + "NMI4fYDzxZDXHtx8BRK+9bucc1zUG+PYwSjuT8cbI6DM4vVuUy3M3Bj1oJbOGaLc8ydU1sVPmF5ZrtJud06CFC2nmZL2"
            + "7ucFlIkvdqWHMnZwF2IPZbnE+njsuylBmMR48XTrzGKA9YAUGRgpD/5XmTOE0IH6gEqDrPDKsmFqBMRd06/m37hWscVf"
            + "K2675XbWYqhfiU9X1cVKH8Tmen5gpy/C8aD0H5qw2Wk89XTOHUeUzbiGy4qAcH/lYPhXzoi851COLkrLzeGSFnymCCp0"
            + "T7ZzP+dWL86JUvqbiUaiId9/AgMBAAECggEAVk/fDvzxuwkwFpn6xOqrhRHc/q3y0rTHj/Nl7eCoVM9SZTkv4X0c1ibp"
            + "YssxowgdrYMTPLdQcpcJgBZszcJBMmlmZrhIQfbNGNed0YG0OE2OKBkGhioUBNLhrtFdbkrulIf/0G6RcQQAN1mJY9ir"
            + "7U0JDi8QKCiLYO7fFQ/g5eee6WTykEs9+sunkuGww01tNUnHzhsvWfoEnwQ1Nkx+2yTGDUxXf3E0NbmSh4mMH+3PSlYb"
            + "jk/uh2I01TWQ1LufGuYHf4DtSOt/SUmwEn/VN5KcQ7xP1+5UrYpnqSb+TFH+95Iqsqh9lCyCVPFvzadxFA4I8MVD8vZo"
            + "YoliKD0D4QKBgQD9yaOU3bF/ThvO4iQy3o7cIk/Gl4Rqoy/zOQdNCLcZa1/BmIxgdiacnMdH3VlGqBUfYxExxpMKUhYy"
            + "xlH39s1tRRQIAIrSlVOwYTAIGHSLGVHWvHWDMUcqnXAwIu70S0iAm9N2qBwQtMT1inJd8OGk2gAJvDp3NUsstGVXPfbS"
            + "MQKBgQDrXUuj7Jg20VsFb3/YpBHCa+FKEjkYWUb+AGkBPY/NRSO88u1A9vnEBSRF8gz3yWpsnFGIBAzwz0pEokANP21l"
            + "tU2JhKAanMla6SEp+FLmKEvIt8bHiU01byXlPW4vPGK0AprWyrHt9c47qgR6cStoame9QkoF0KyLFNW46C8wrwKBgQDT"
            + "MdvJZHvzXwLRNWu+UWs9UehlcW2meErM8yZaOuh0ZOB48QPQukIDjoxgB5nlrLZ3Oi/y5jczHYCPnG5WFbJ6PkQfLKRZ"
            + "/h5450fbVM6XeuiZ9JcuJ/H7Sq0zwb5s2cFqFULyuY8xb92AIEhwWKbOUwQ5FcTpsxXuC+lRoqUl4QKBgCa9VWzmzWsA"
            + "bI3pe06KOs4YeZ16gGFMmI3IPYBRxLCRt78q8PgnbpbgDcdhftbuFRFJbXYIzKR6Sgwf9JD5pqT+AYQoCz42HkJTav0A"
            + "fYyah1bDQPmo1Md9wuwHf3JQ6yIb56aA+GZldguGAXSx2eY21VpmZc6tOSkvRbpIpTPLAoGBAKqawN/Y0EzTUtFv7Ftj"
            + "G13G+6qyVmOK5Eq/2+YiVSh8e5t8wZj01KUVjIsU42o3DNuCjqjBUQpRHUEksUUUvKPKLs/txg7k3/jKGcFCaaFMdes3"
            + "SxG8Si+8Je/iDvPMxoRwgQ4HyEyalscGUEueuJzcXkiSim5YxAeNgCAhVSZu";

    // The price table: cents, tax as a rate; keys are country codes, "default" for the others.
    private static final Map<String, Double> BOOK_PRICE = table("default", 3999, "US", 2999, "CA", 3499);
    private static final Map<String, Double> SHIPPING = table("default", 1999, "US", 599, "CA", 999);
    private static final Map<String, Double> ADDITIONAL_SHIPPING = table("default", 500, "US", 200, "CA", 300);
    private static final Map<String, Double> TAX = table("default", 0, "US", 0.0875);
    // Days from today until a book ordered today arrives.
    private static final Map<String, Double> DELIVERY_DAYS = table("default", 14, "US", 7, "CA", 10);
    private static final List<String> COUNTRIES = Arrays.asList("US", "CA", "GB", "AU", "DE", "FR");
    private static final List<String> ORDER_STATUSES = Arrays.asList(
            "cancelled", "problem", "printing", "received", "shipping", "delivering", "delivered");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private static final class User {
        long id, created, updated, credit;
        String token, email, customerId;
        Session session;
        final Set<String> redeemed = new HashSet<String>();
    }

    private static final class Session {
        String token, device;
    }

    private static final class Project {
        long id, created, updated;
        User user;
        String color = "white", appVersion, deviceVersion;
        List<String> pageOrder = new ArrayList<String>(), patternOrder = new ArrayList<String>();
        final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
    }

    private static final class Photo {
        String uuid, contentType, remoteUrl;
        byte[] data;
    }

    private static final class Card {
        User user;
        String token, last4, type, cvv;
        boolean cvvCheck;
    }

    private static final class Address {
        long id;
        User user;
        String country, state, city, name, zip;
        List<String> lines;
    }

    private static final class Order {
        long id, orderId, created, updated, lastStatus, estimatedDelivery, bookPrice, shipping,
                balanceUsed, total;
        int quantity;
        double taxRate;
        String status = "received", cardToken, sourceDescription;
        User user;
        Project project;
        Address address;
    }

    private static final class Coupon {
        String message;
        int percentOff;
    }

    private static final class Reauth {
        User user;
        String device;
    }

    // An answer other than 200, or a redirect.
    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1;
    private long mNextOrderNumber = 10001;
    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<Long, Project> mProjects = new HashMap<Long, Project>();
    private final Map<String, Card> mCards = new LinkedHashMap<String, Card>();
    private final List<Address> mAddresses = new ArrayList<Address>();
    private final Map<Long, Order> mOrders = new LinkedHashMap<Long, Order>();
    private final Map<String, Order> mOrdersByNonce = new HashMap<String, Order>();
    private final Map<String, Coupon> mCoupons = new HashMap<String, Coupon>();
    private final Map<String, Long> mPromoCodes = new HashMap<String, Long>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, String> mDevicesByAgent = new HashMap<String, String>();
    private final Map<String, Reauth> mReauthCodes = new HashMap<String, Reauth>();
    private final Map<String, String> mReauthLinks = new HashMap<String, String>();
    private JSONObject mForceUpdate;
    private String mUploadRefusal;

    private ApiStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
    }

    public static ApiStandIn start() throws IOException {
        ApiStandIn server = new ApiStandIn();
        server.mServer.start();
        return server;
    }

    public String hostAndPort() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- Control: what happens outside software ----

    /** The print shop and the carrier move an order (by its "id") on to one of ORDER_STATUSES. */
    public synchronized void setOrderStatus(long id, String status) {
        Order order = mOrders.get(id);
        if (order == null || !ORDER_STATUSES.contains(status)) {
            throw new IllegalArgumentException(id + " " + status);
        }
        order.status = status;
        order.updated = order.lastStatus = System.currentTimeMillis();
    }

    /** The card processor wants the CVV of this stored card before it charges it again. */
    public synchronized void requireCvvCheck(String cardToken) {
        mCards.get(cardToken).cvvCheck = true;
    }

    /** Marketing creates a coupon: a percentage off the books' price. */
    public synchronized void addCoupon(String code, int percentOff, String message) {
        Coupon coupon = new Coupon();
        coupon.percentOff = percentOff;
        coupon.message = message;
        mCoupons.put(code.toUpperCase(), coupon);
    }

    /** Marketing creates a promo code worth this many cents of credit, once per account. */
    public synchronized void addPromoCode(String code, long cents) {
        mPromoCodes.put(code.toUpperCase(), cents);
    }

    /** An account made elsewhere (another install) under this e-mail address. */
    public synchronized void addAccount(String email) {
        newUser().email = email;
    }

    /** The shop requires an update of the app: project answers carry force_update from now on. */
    public synchronized void forceUpdate(String url, String title, String message, String buttonTitle) {
        try {
            mForceUpdate = obj("url", url, "title", title, "message", message, "button_title", buttonTitle);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The photo storage is out of service: photo uploads are refused with this message from now on. */
    public synchronized void refuseUploads(String message) {
        mUploadRefusal = message;
    }

    /** The link in the last reauth e-mail sent to this address, or null. */
    public synchronized String lastReauthLink(String email) {
        return mReauthLinks.get(email.toLowerCase());
    }

    // ---- HTTP ----

    private final class Call {
        final HttpExchange exchange;
        final boolean post;
        final String path, agent;
        final Map<String, String> query = new HashMap<String, String>();
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, Photo> files = new HashMap<String, Photo>();
        User user;
        Session session;

        Call(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            post = "POST".equals(exchange.getRequestMethod());
            path = exchange.getRequestURI().getPath();
            agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            params.putAll(query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/json") && body.length > 0) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (String key : keys(json)) {
                    if (!json.isNull(key)) {
                        params.put(key, json.getString(key));
                    }
                }
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/form-data")) {
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (boundary.find()) {
                    parseMultipart(body, boundary.group(1));
                }
            }
            String token = param("access_token") != null ? param("access_token") : param("accessToken");
            if (token != null) {
                user = mUsers.get(token);
                if (user == null) {
                    throw new Reply(401, error("Unknown access token"));
                }
            }
        }

        // A GET sends a null as the text "null"; both it and "" count as absent.
        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() || value.equals("null") ? null : value;
        }

        String require(String name) throws Reply {
            String value = param(name);
            if (value == null) {
                throw new Reply(400, error("Missing parameter " + name));
            }
            return value;
        }

        User requireUser() throws Reply {
            if (user == null) {
                throw new Reply(401, error("Sign in first"));
            }
            return user;
        }

        String baseUrl() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : hostAndPort());
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                int next = indexOf(body, delimiter, start);
                if (next < 0 || body[start] == '-') {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)Content-Type: *([^\\r\\n]+)").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        Photo file = new Photo();
                        file.data = data;
                        file.contentType = type.find() ? type.group(1).trim() : "application/octet-stream";
                        files.put(name.group(1), file);
                    } else {
                        params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                at = next;
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Call call = null;
        int status = 200;
        Object body;
        try {
            call = new Call(exchange);
            checkCsrf(call);
            body = route(call);
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = e instanceof JSONException ? 400 : 500;
            body = error(String.valueOf(e));
        }
        if (call != null) {
            sendCsrfToken(call);
        }
        byte[] data;
        if (body instanceof Photo) {
            data = ((Photo) body).data;
            exchange.getResponseHeaders().set("Content-Type", ((Photo) body).contentType);
        } else {
            data = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    // A POST carries the token that the server has sent, as authenticity_token, once it has one.
    // A bad token is refused with a fresh one, so the app can try again.
    private void checkCsrf(Call call) throws Reply {
        if (!call.post) {
            return;
        }
        String given = call.query.get("authenticity_token");
        if (given != null) {
            call.session = mSessions.get(given);
            if (call.session == null) {
                call.session = newSession();
                throw new Reply(422, error("Invalid authenticity token"));
            }
        } else if (call.user != null && call.user.session != null) {
            throw new Reply(422, error("Missing authenticity token"));
        }
    }

    // Tokens are handed out on answers that reach the app's HTTP stack: GETs of a user and POSTs
    // without one. An account's token follows whichever session presented it last.
    private void sendCsrfToken(Call call) {
        if (call.session == null && call.user != null) {
            call.session = call.user.session;
        }
        if (call.session == null && (call.user != null ? !call.post : call.post)) {
            call.session = newSession();
        }
        if (call.session != null) {
            if (call.user != null) {
                call.user.session = call.session;
            }
            call.exchange.getResponseHeaders().set("X-Csrf-Token", call.session.token);
        }
    }

    private Object route(Call c) throws Exception {
        String p = c.path.replaceAll("/+", "/");
        Matcher m;
        if (!c.post && p.equals("/users/new.json")) {
            c.user = newUser();
            return obj("user", userJson(c.user));
        } else if (!c.post && p.equals("/users/get.json")) {
            return obj("user", userJson(c.requireUser()));
        } else if (!c.post && p.equals("/projects/new.json")) {
            return newProject(c);
        } else if (!c.post && p.equals("/projects/shipping_estimates")) {
            return estimates();
        } else if (!c.post && p.equals("/projects/repurchase_info")) {
            return obj("price_info", priceInfo(c.requireUser()), "countries", new JSONArray(COUNTRIES));
        } else if (!c.post && (m = match("/projects/(\\d+)\\.json", p)) != null) {
            return obj("project", obj("project", projectJson(c, project(c, m.group(1)))));
        } else if (!c.post && p.equals("/credits/balance")) {
            return redeemPromoCodes(c);
        } else if (!c.post && p.equals("/users/email")) {
            return sendReauthEmail(c);
        } else if (!c.post && p.equals("/users/retrieve_stored_data.json")) {
            return storedData(c);
        } else if (!c.post && p.equals("/users/retrieve_order_status")) {
            User user = c.requireUser();
            return obj("orders", ordersJson(user), "addresses", addressesJson(user),
                    "email", user.email != null ? user.email : "");
        } else if (!c.post && p.equals("/coupon/status")) {
            String problem = couponProblem(c.param("coupon_code"), c.user);
            return obj("error", problem != null, "message",
                    problem != null ? problem : coupon(c.param("coupon_code")).message);
        } else if (!c.post && p.equals("/coupon/price")) {
            return couponPrice(c);
        } else if (c.post && p.equals("/payments/validate_card")) {
            return validateCard(c);
        } else if (c.post && (m = match("/projects/(\\d+)/(pay_with_stored|verify_card_cvv|pay_with_single_use_card)\\.json", p)) != null) {
            Project project = project(c, m.group(1));
            Order past = "true".equals(c.param("repurchase")) ? order(c, c.require("order_id")) : null;
            if (past != null && past.project != project) {
                throw new Reply(404, error("Not found"));
            }
            return purchase(c, project, past, m.group(2));
        } else if (c.post && (m = match("/orders/(\\d+)/repurchase\\.json", p)) != null) {
            Order past = order(c, m.group(1));
            return purchase(c, past.project, past, "pay_with_stored");
        } else if (c.post && (m = match("/projects/(\\d+)/photos\\.json", p)) != null) {
            return upload(c, project(c, m.group(1)));
        } else if (!c.post && (m = match("/projects/(\\d+)/photos\\.json", p)) != null) {
            Project project = project(c, m.group(1));
            JSONArray photos = new JSONArray();
            for (Photo photo : project.photos.values()) {
                photos.put(obj("photo", photoJson(c, project, photo)));
            }
            return photos;
        } else if (!c.post && (m = match("/projects/(\\d+)/photos/([^/]+)/preview\\.json", p)) != null) {
            return preview(c, m.group(1), m.group(2));
        } else if (c.post && p.equals("/users/store_user_who_didnt_purchase")) {
            c.require("email");
            return obj("status", "OK");
        } else if (c.post && p.equals("/system_info")) {
            // The device reports its install id; a reauth link is made for that id.
            if (c.session == null) {
                c.session = newSession();
            }
            c.session.device = c.require("uuid");
            mDevicesByAgent.put(c.agent, c.session.device);
            return obj("status", "OK");
        }
        throw new Reply(404, error("No route for " + c.exchange.getRequestMethod() + " " + p));
    }

    // ---- Users, projects, photos ----

    private User newUser() {
        User user = new User();
        user.id = mNextId++;
        user.created = user.updated = System.currentTimeMillis();
        user.token = random(16);
        mUsers.put(user.token, user);
        return user;
    }

    private Object newProject(Call c) throws Exception {
        if (c.user == null) {
            c.user = newUser();
        }
        Project project = new Project();
        project.id = mNextId++;
        project.user = c.user;
        project.created = project.updated = System.currentTimeMillis();
        project.appVersion = String.valueOf(c.exchange.getRequestHeaders().getFirst("X-Mosaic-Version"));
        project.deviceVersion = c.agent;
        mProjects.put(project.id, project);
        JSONObject answer = obj("project", obj("project", projectJson(c, project)),
                "price_info", priceInfo(c.user),
                "intl_estimated_delivery_at", estimates(),
                "user", obj("user", userJson(c.user)),
                "countries", new JSONArray(COUNTRIES));
        if (mForceUpdate != null) {
            answer.put("force_update", true);
            answer.put("force_update_info", mForceUpdate);
        }
        return answer;
    }

    private Project project(Call c, String id) throws Reply {
        Project project = mProjects.get(Long.parseLong(id));
        if (project == null || project.user != c.requireUser()) {
            throw new Reply(404, error("No such project"));
        }
        return project;
    }

    private Object upload(Call c, Project project) throws Exception {
        if (mUploadRefusal != null) {
            throw new Reply(422, error(mUploadRefusal));
        }
        Photo photo = c.files.get("image");
        if (photo == null) {
            photo = new Photo();
            photo.remoteUrl = c.param("photo[remote_image_url]");
            if (photo.remoteUrl == null) {
                throw new Reply(422, error("No image"));
            }
        }
        photo.uuid = uuid(c.require("photo_uuid"));
        project.photos.put(photo.uuid, photo);
        project.updated = System.currentTimeMillis();
        return obj("photo", photoJson(c, project, photo));
    }

    // The stored image, or a redirect to a linked one.
    private Object preview(Call c, String projectId, String uuid) throws Reply {
        Project project = mProjects.get(Long.parseLong(projectId));
        Photo photo = project != null ? project.photos.get(uuid(uuid)) : null;
        if (photo == null) {
            throw new Reply(404, error("No such photo"));
        }
        if (photo.data == null) {
            c.exchange.getResponseHeaders().set("Location", photo.remoteUrl);
            throw new Reply(302, new JSONObject());
        }
        return photo;
    }

    private String previewUrl(Call c, Project project, String uuid) {
        return c.baseUrl() + "/projects/" + project.id + "/photos/" + uuid + "/preview.json";
    }

    // ---- Prices ----

    // {books, shipping, tax, total} in cents, the way the app's order summary adds them up.
    private static long[] price(String country, int quantity, Coupon coupon) {
        long books = Math.round(lookup(BOOK_PRICE, country)) * quantity;
        if (coupon != null) {
            books -= Math.round(books * coupon.percentOff / 100.0);
        }
        long shipping = Math.round(lookup(SHIPPING, country))
                + (quantity - 1) * Math.round(lookup(ADDITIONAL_SHIPPING, country));
        double rate = lookup(TAX, country);
        long tax = rate > 0 ? Math.round((books + shipping) * rate) : 0;
        return new long[] {books, shipping, tax, books + shipping + tax};
    }

    private JSONObject priceInfo(User user) throws JSONException {
        return obj("currency", "USD", "balance", user.credit,
                "intl_book_price", new JSONObject(BOOK_PRICE),
                "intl_tax", new JSONObject(TAX),
                "intl_shipping_prices", new JSONObject(SHIPPING),
                "intl_additional_shipping_price", new JSONObject(ADDITIONAL_SHIPPING),
                "price_configuration", "default");
    }

    // When a book ordered today arrives, by country.
    private static JSONObject estimates() throws JSONException {
        JSONObject dates = new JSONObject();
        for (Map.Entry<String, Double> days : DELIVERY_DAYS.entrySet()) {
            dates.put(days.getKey(), date(deliveryFrom(System.currentTimeMillis(), days.getKey())));
        }
        return dates;
    }

    private static long deliveryFrom(long millis, String country) {
        LocalDate day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate();
        return day.plusDays(Math.round(lookup(DELIVERY_DAYS, country)))
                .atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private Coupon coupon(String code) {
        return code == null ? null : mCoupons.get(code.toUpperCase());
    }

    private String couponProblem(String code, User user) {
        if (coupon(code) == null) {
            return "This coupon code is not valid.";
        } else if (user != null && user.redeemed.contains("coupon:" + code.toUpperCase())) {
            return "This coupon has already been used.";
        }
        return null;
    }

    private Object couponPrice(Call c) throws Exception {
        String code = c.param("coupon_code");
        String problem = couponProblem(code, c.user);
        long[] price = price(c.require("country"), Integer.parseInt(c.require("quantity")),
                problem == null ? coupon(code) : null);
        return obj("error", problem != null, "message", problem != null ? problem : coupon(code).message,
                "books_price", price[0], "shipping_price", price[1], "sales_tax_amount", price[2],
                "total_price", price[3]);
    }

    private Object redeemPromoCodes(Call c) throws Exception {
        User user = c.requireUser();
        long existing = user.credit;
        String codes = c.param("codes");
        for (String code : codes == null ? new String[0] : codes.toUpperCase().split(",")) {
            Long cents = mPromoCodes.get(code.trim());
            if (cents != null && user.redeemed.add("promo:" + code.trim())) {
                user.credit += cents;
            }
        }
        return obj("new_balance", user.credit - existing, "existing_balance", existing, "balance", user.credit);
    }

    // ---- Cards and orders ----

    private Object validateCard(Call c) throws Exception {
        User user = c.requireUser();
        String number = decrypt(c.require("cc_number"));
        String cvv = decrypt(c.require("cc_cvv"));
        String problem = cardProblem(number, decrypt(c.require("cc_expiration")), cvv);
        if (problem != null) {
            return failure(problem);
        }
        if (c.param("customer_id") != null && !c.param("customer_id").equals(user.customerId)) {
            return failure("Unknown customer.");
        }
        if (user.customerId == null) {
            user.customerId = "cus_" + random(8);
        }
        Card card = new Card();
        card.user = user;
        card.token = "card_" + random(8);
        card.last4 = number.substring(number.length() - 4);
        card.type = cardType(number);
        card.cvv = cvv;
        mCards.put(card.token, card);
        if (c.param("email") != null) {
            user.email = c.param("email");
        }
        user.updated = System.currentTimeMillis();
        return obj("customer_id", user.customerId, "token", card.token);
    }

    // By the order's "id", which the app keeps as the album's original order.
    private Order order(Call c, String id) throws Reply {
        Order order = mOrders.get(Long.parseLong(id));
        if (order == null || order.user != c.requireUser()) {
            throw new Reply(404, error("No such order"));
        }
        return order;
    }

    private Object purchase(Call c, Project project, Order past, String kind) throws Exception {
        User user = c.requireUser();
        // The same order sent again (a retry) is answered with the order it already made.
        Order made = mOrdersByNonce.get(c.require("client_nonce"));
        if (made != null && made.user == user) {
            return obj("user", obj("user", userJson(user)), "order", obj("order", orderJson(made)));
        }
        String country = c.require("country");
        int quantity = Integer.parseInt(c.require("quantity"));
        if (!COUNTRIES.contains(country) || quantity < 1) {
            return failure("This order cannot be shipped.");
        }
        Card card = null;
        if (kind.equals("pay_with_single_use_card")) {
            String problem = cardProblem(decrypt(c.require("cc_number")),
                    decrypt(c.require("cc_expiration")), decrypt(c.require("cc_cvv")));
            if (problem != null) {
                return failure(problem);
            }
        } else {
            card = mCards.get(c.param("credit_card_token"));
            if (card == null || card.user != user) {
                return failure("This card is not on file.");
            } else if (kind.equals("verify_card_cvv")) {
                if (!card.cvv.equals(c.param("cvv"))) {
                    return failure("The security code does not match this card.");
                }
                card.cvvCheck = false;
            } else if (card.cvvCheck) {
                return obj("dirty_card", card.token, "message", "Please confirm the security code of this card.");
            }
        }
        String code = c.param("coupon_code");
        Coupon coupon = couponProblem(code, user) == null ? coupon(code) : null;
        long[] price = price(country, quantity, coupon);
        if (c.param("expected_price") == null || Long.parseLong(c.param("expected_price")) != price[3]) {
            return failure("The price of this order has changed. Please check it and try again.");
        }
        if (past == null) {
            List<String> pages = uuids(c.param("book_page_order_uuids"));
            if (pages.isEmpty() || !project.photos.keySet().containsAll(pages)) {
                return failure("Some photos of this book have not been uploaded.");
            }
            project.pageOrder = pages;
            project.patternOrder = uuids(c.param("book_pattern_order_uuids"));
            project.color = c.param("book_color") != null ? c.param("book_color") : "white";
            project.updated = System.currentTimeMillis();
        }
        if (coupon != null) {
            user.redeemed.add("coupon:" + code.toUpperCase());
        }
        if (c.param("email") != null) {
            user.email = c.param("email");
        }
        Order order = new Order();
        order.id = mNextId++;
        order.orderId = mNextOrderNumber++;
        order.user = user;
        order.project = project;
        order.address = address(c, user);
        order.quantity = quantity;
        order.taxRate = lookup(TAX, country);
        // What each book was sold for, after the coupon: the receipt has no coupon field.
        order.bookPrice = Math.round(price[0] / (double) quantity);
        order.shipping = price[1];
        order.total = price[3];
        order.balanceUsed = Math.min(user.credit, price[3]);
        user.credit -= order.balanceUsed;
        order.cardToken = card != null ? card.token : null;
        order.sourceDescription = card != null ? null : c.param("card_source_description");
        order.created = order.updated = order.lastStatus = user.updated = System.currentTimeMillis();
        order.estimatedDelivery = deliveryFrom(order.created, country);
        mOrders.put(order.id, order);
        mOrdersByNonce.put(c.require("client_nonce"), order);
        return obj("user", obj("user", userJson(user)), "order", obj("order", orderJson(order)));
    }

    // The user's address with these fields, or a new one.
    private Address address(Call c, User user) {
        Address address = new Address();
        address.user = user;
        address.country = c.param("country");
        address.state = c.param("state");
        address.city = c.param("city");
        address.name = c.param("name");
        address.zip = c.param("zip");
        address.lines = new ArrayList<String>();
        for (int i = 1; c.param(i == 1 ? "address" : "address" + i) != null; i++) {
            address.lines.add(c.param(i == 1 ? "address" : "address" + i));
        }
        for (Address known : mAddresses) {
            if (known.user == user && Arrays.asList(known.country, known.state, known.city, known.name, known.zip, known.lines)
                    .equals(Arrays.asList(address.country, address.state, address.city, address.name, address.zip, address.lines))) {
                return known;
            }
        }
        address.id = mNextId++;
        mAddresses.add(address);
        return address;
    }

    // ---- Reauth ----

    // Mails the account's owner a link that opens the app on the asking device.
    private Object sendReauthEmail(Call c) throws Exception {
        String email = c.require("email");
        User owner = null;
        for (User user : mUsers.values()) {
            if (email.equalsIgnoreCase(user.email) && (owner == null || user.updated > owner.updated)) {
                owner = user;
            }
        }
        // The app reads a non-200 answer with an "error" as its own refusal (a MosaicWebError).
        if (owner == null) {
            throw new Reply(404, error("No account uses this e-mail address"));
        }
        String device = c.user != null && c.user.session != null ? c.user.session.device : null;
        if (device == null) {
            device = mDevicesByAgent.get(c.agent);
        }
        if (device == null) {
            throw new Reply(422, error("This device has not reported itself yet"));
        }
        Reauth reauth = new Reauth();
        reauth.user = owner;
        reauth.device = device;
        String code = random(16);
        mReauthCodes.put(code, reauth);
        mReauthLinks.put(email.toLowerCase(), "frost://email_reset/" + device + "/" + code);
        return new JSONObject();
    }

    private Object storedData(Call c) throws Exception {
        Reauth reauth = mReauthCodes.get(c.require("code"));
        if (reauth == null || !reauth.device.equals(c.require("uuid"))) {
            throw new Reply(404, error("This link is not valid"));
        }
        mReauthCodes.remove(c.require("code"));
        JSONArray cards = new JSONArray();
        for (Card card : mCards.values()) {
            if (card.user == reauth.user) {
                cards.put(obj("credit_card", obj("last4", card.last4, "token", card.token, "card_type", card.type)));
            }
        }
        return obj("user", obj("user", userJson(reauth.user)), "credit_cards", cards,
                "addresses", addressesJson(reauth.user), "orders", ordersJson(reauth.user));
    }

    // ---- JSON shapes (see app/parsers) ----

    private static JSONObject userJson(User user) throws JSONException {
        return obj("id", user.id, "created_at", date(user.created), "updated_at", date(user.updated),
                "email", user.email, "access_token", user.token, "customer_id", user.customerId,
                "branch_id", null);
    }

    private JSONObject projectJson(Call c, Project project) throws JSONException {
        JSONObject json = obj("id", project.id, "pattern_order", "", "page_order", "",
                "device_version", project.deviceVersion, "device_type", "android",
                "app_version", project.appVersion, "output", "", "user_id", String.valueOf(project.user.id),
                "color", project.color, "created_at", date(project.created), "updated_at", date(project.updated),
                "book_pattern_order_uuids", String.join(",", project.patternOrder),
                "book_page_order_uuids", String.join(",", project.pageOrder));
        // The cover is shown with the first photo of its pattern.
        if (!project.patternOrder.isEmpty()) {
            String cover = previewUrl(c, project, project.patternOrder.get(0));
            json.put("book_mosaic_image_url", cover);
            json.put("large_book_mosaic_image_url", cover);
        }
        return json;
    }

    private JSONObject photoJson(Call c, Project project, Photo photo) throws JSONException {
        return obj("uuid", photo.uuid, "image", obj("url", previewUrl(c, project, photo.uuid)));
    }

    private JSONArray ordersJson(User user) throws JSONException {
        JSONArray orders = new JSONArray();
        for (Order order : mOrders.values()) {
            if (order.user == user) {
                orders.put(obj("order", orderJson(order)));
            }
        }
        return orders;
    }

    private static JSONObject orderJson(Order order) throws JSONException {
        JSONObject json = obj("id", order.id, "order_id", order.orderId, "currency", "USD",
                "created_at", date(order.created), "updated_at", date(order.updated),
                "last_status_at", date(order.lastStatus), "estimated_delivery_at", date(order.estimatedDelivery),
                "order_status_value", order.status, "ship_method", "standard", "tax_rate", order.taxRate,
                "quantity", order.quantity, "book_price", order.bookPrice, "balance_used", order.balanceUsed,
                "shipping_price", order.shipping, "address_id", order.address.id, "project_id", order.project.id,
                "credit_card_token", order.cardToken, "made_via_google_wallet", order.cardToken == null,
                "total_price", order.total);
        if (order.sourceDescription != null) {
            json.put("card_source_description", order.sourceDescription);
        }
        return json;
    }

    private JSONArray addressesJson(User user) throws JSONException {
        JSONArray addresses = new JSONArray();
        for (Address address : mAddresses) {
            if (address.user == user) {
                JSONObject json = obj("id", address.id, "country", address.country, "state", address.state,
                        "city", address.city, "name", address.name, "zip", address.zip);
                for (int i = 0; i < address.lines.size(); i++) {
                    json.put(i == 0 ? "street" : "street" + (i + 1), address.lines.get(i));
                }
                addresses.put(obj("address", json));
            }
        }
        return addresses;
    }

    // A business failure: 200, which the app reads as a refusal.
    private static JSONObject failure(String message) throws JSONException {
        return obj("error", true, "message", message);
    }

    private static JSONObject error(String message) {
        try {
            return obj("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Helpers ----

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        }
        return json;
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<String>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static Map<String, Double> table(Object... keysAndValues) {
        Map<String, Double> table = new LinkedHashMap<String, Double>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            table.put((String) keysAndValues[i], ((Number) keysAndValues[i + 1]).doubleValue());
        }
        return table;
    }

    private static double lookup(Map<String, Double> table, String country) {
        Double value = table.get(country);
        return value != null ? value : table.get("default");
    }

    private static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    // The dashed form of a photo uuid (the app may send it without dashes).
    private static String uuid(String value) {
        if (value.matches("[0-9a-fA-F]{32}")) {
            value = value.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
        }
        return value.toLowerCase();
    }

    private static List<String> uuids(String list) {
        List<String> uuids = new ArrayList<String>();
        for (String value : list == null ? new String[0] : list.split(",")) {
            if (!value.trim().isEmpty()) {
                uuids.add(uuid(value.trim()));
            }
        }
        return uuids;
    }

    private String random(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Session newSession() {
        Session session = new Session();
        session.token = random(20);
        mSessions.put(session.token, session);
        return session;
    }

    private static String decrypt(String base64) throws Reply {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PROCESSOR_PRIVATE_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Reply(400, error("Card data that cannot be read"));
        }
    }

    // What the processor finds wrong with a card, or null.
    private static String cardProblem(String number, String expiry, String cvv) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) {
            return "The card number is not valid.";
        }
        Matcher date = Pattern.compile("(\\d{1,2})/(\\d{2}|\\d{4})").matcher(expiry);
        if (!date.matches() || Integer.parseInt(date.group(1)) < 1 || Integer.parseInt(date.group(1)) > 12) {
            return "The expiration date is not valid.";
        }
        int year = Integer.parseInt(date.group(2));
        if (YearMonth.of(year < 100 ? 2000 + year : year, Integer.parseInt(date.group(1)))
                .isBefore(YearMonth.now(ZoneOffset.UTC))) {
            return "This card has expired.";
        }
        if (!cvv.matches("\\d{3,4}")) {
            return "The security code is not valid.";
        }
        return null;
    }

    private static String cardType(String number) {
        if (number.startsWith("4")) {
            return "visa";
        } else if (number.matches("5[1-5].*")) {
            return "mastercard";
        } else if (number.matches("3[47].*")) {
            return "amex";
        } else if (number.matches("6(011|5).*")) {
            return "discover";
        }
        return "unknown";
    }
}
