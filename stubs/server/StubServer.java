/*
 * Serves the app's HTTP API from memory on a loopback port. Each exchange is parsed into a Request
 * (decoded query pairs, a JSON body, or multipart parts for form-data). The path is matched
 * against the ApiEndpoints paths, and a Bearer token is required except on the login, credentials
 * and app-version paths. One handler then runs while the server object is locked. Its return value
 * becomes the response: byte arrays as octet-stream, strings as plain text, anything else as JSON.
 * Accounts, tokens, items with their accesses and fragments, and timestamps live only in this
 * object's fields. Accounts, items, accesses and stamps all take their ids from one shared
 * counter. The public methods outside HTTP create accounts directly and read back items, account
 * data, timestamps and fragments.
 */
package server;

import api.ApiEndpoints;
import authentication.AccountStore;
import crypto.CryptoUtils;
import crypto.KeyBundle;
import ui.dialogs.IdentityType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which is not available: a small in-memory HTTP server (the JDK's
 * com.sun.net.httpserver) that does the work of every endpoint the app calls. It knows an
 * endpoint by comparing the request path with the app's own api.ApiEndpoints constants (exact
 * match first, then the longest constant the path starts with), so no path is written here.
 * <p>
 * It holds accounts (keys made with the app's crypto classes, password check, settings, balance,
 * storage figures), OAuth password login with access tokens checked on every other request (401
 * when missing or wrong), items (tree, owner and accesses with wrapped passwords, opaque
 * meta_data, state), content fragments per item and position, shares, timestamps, the saved
 * search hash, the push token and the app version. It never decrypts: the app does.
 * <p>
 * Errors are sent as {"error": code} (or {"email": [rule]} / {"nickname": [rule]} for taken
 * values) with a 4xx status other than 401, which means only "log in again".
 */
public class StubServer {

    /** What the app version endpoint answers. */
    private static final String APP_VERSION = "9";

    /** While set, every request fails as when the server is down (503). */
    public volatile boolean unavailable;

    /** While set, the server dates everything with this time (yyyy-MM-dd HH:mm:ss), not the clock. */
    public volatile String fixedTime;

    private final HttpServer http;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Map<String, Handler> routes;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final TreeMap<Integer, Item> items = new TreeMap<>();
    private final List<Stamp> stamps = new ArrayList<>();
    private int nextId = 1;

    private interface Handler {
        Object handle(Account user, Request request) throws Exception;
    }

    private static class Account {
        int id;
        String uid, email, nickname, salt, passwordHash, rsaPublic, rsaPrivate, encPassword;
        String pushToken, searchHash, searchUpdatedAt;
        long balance;
        long diskSize = 1L << 30;
        JSONObject settings = new JSONObject();
    }

    private static class Item {
        int id;
        Integer parentId;
        String metaData, createdAt, updatedAt;
        int state;
        final List<Access> accesses = new ArrayList<>();
        final TreeMap<Integer, Fragment> fragments = new TreeMap<>();
    }

    private static class Access {
        int id, userId, sharedFromUserId, type, accessibleIdentity, sharedFromIdentity;
        boolean owner;
        String password, createdAt, updatedAt;
    }

    private static class Fragment {
        String keyId, keyToken;
        byte[] bytes;
    }

    private static class Stamp {
        int id, itemId, userId;
        long size;
        String name, hash, tx, createdAt;
    }

    private static class Request {
        String method;
        Map<String, String> query = new HashMap<>();
        JSONObject json = new JSONObject();
        Map<String, byte[]> parts = new HashMap<>();

        String param(String key) {
            return query.containsKey(key) ? query.get(key) : json.optString(key, null);
        }
    }

    private static class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private StubServer() throws IOException {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::exchange);
    }

    /**
     * Binds 127.0.0.1 on a free port and starts serving on daemon threads.
     */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        return server;
    }

    /**
     * The address the app's "server_address" setting is set to, with a trailing "/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Creates an account with fresh keys in the formats documented in crypto.KeyBundle: an account
     * key (the encryption password chosen at sign-up, which backups are made with: here the first
     * login password), an RSA key pair, rsa_private encrypted with the key and enc_password (the
     * key encrypted with the login password). Returns the account's numeric id.
     */
    public synchronized int createAccount(String email, String password, String nickname) throws Exception {
        if (findAccount(email, true) != null || findAccount(nickname, false) != null) {
            throw new IllegalArgumentException("taken: " + email + " / " + nickname);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = password;

        Account account = new Account();
        account.id = nextId++;
        account.uid = CryptoUtils.randomAlphanumeric(32);
        account.email = email;
        account.nickname = nickname;
        setPassword(account, password);
        account.rsaPublic = CryptoUtils.toBase64String(pair.getPublic().getEncoded());
        account.rsaPrivate = CryptoUtils.encryptToJson(
                CryptoUtils.toBase64String(pair.getPrivate().getEncoded()).getBytes(StandardCharsets.UTF_8), key).toString();
        account.encPassword = new KeyBundle(account.rsaPrivate, key).encrypt(password);
        account.settings.put("email_notifications", false);
        account.settings.put("file_order", 0);
        account.settings.put("file_order_direction", true);
        accounts.add(account);
        return account.id;
    }

    /**
     * Every item the account holds an access to, as the app receives them.
     */
    public synchronized JSONArray getItems(String email) throws JSONException {
        Account user = findAccount(email, true);
        JSONArray result = new JSONArray();
        for (Item item : items.values()) {
            if (accessOf(item, user) != null) {
                result.put(itemJson(item, user));
            }
        }
        return result;
    }

    /**
     * The account as the app receives it at login, plus settings, balance, storage figures, push
     * token and saved search hash.
     */
    public synchronized JSONObject getAccount(String email) throws JSONException {
        Account user = findAccount(email, true);
        JSONObject result = accountJson(user);
        result.put("settings", new JSONObject(user.settings.toString()));
        result.put("balance", user.balance);
        result.put("user_disk_used", diskUsed(user));
        result.put("user_disk_size", user.diskSize);
        result.put("push_token", user.pushToken);
        result.put("search_hash", user.searchHash);
        return result;
    }

    public synchronized JSONArray getTimestamps(String email) throws JSONException {
        return listStamps(findAccount(email, true));
    }

    /**
     * The stored (encrypted) content fragments of an item, in position order.
     */
    public synchronized List<byte[]> getFragments(int itemId) {
        List<byte[]> result = new ArrayList<>();
        for (Fragment fragment : items.get(itemId).fragments.values()) {
            result.add(fragment.bytes);
        }
        return result;
    }

    /* ---------------------------------------------------------------- HTTP */

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            if (unavailable) throw new Failure(503, error("unavailable"));
            body = dispatch(exchange);
        } catch (Failure failure) {
            status = failure.status;
            body = failure.body;
        } catch (JSONException | NumberFormatException e) {
            status = 422;
            body = error("invalid_request");
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error("server_error");
        }

        byte[] bytes;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain" : "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        byte[] input = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            request.parts = parseMultipart(input, contentType.substring(contentType.indexOf("boundary=") + 9));
        } else if (input.length > 0) {
            request.json = new JSONObject(new String(input, StandardCharsets.UTF_8));
        }

        synchronized (this) {
            String endpoint = route(exchange.getRequestURI().getRawPath());
            if (endpoint == null) {
                throw new Failure(404, error("not_found"));
            }
            Account user = null;
            if (!endpoint.equals(pathOf(ApiEndpoints.oauthAccessTokenPath))
                    && !endpoint.equals(pathOf(ApiEndpoints.oauthUserCredentialsPath))
                    && !endpoint.equals(pathOf(ApiEndpoints.assetsAppVersionPath))) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (user == null) {
                    throw new Failure(401, error("unauthenticated"));
                }
            }
            return routes.get(endpoint).handle(user, request);
        }
    }

    private static Map<String, byte[]> parseMultipart(byte[] input, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps every byte to one char and back, so binary content survives.
        String text = new String(input, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String pathOf(String endpoint) {
        try {
            return new URL(endpoint).getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The endpoint path the request path matches: the same, or else the longest one it starts with.
     */
    private String route(String path) {
        if (routes == null) {
            routes = new LinkedHashMap<>();
            routes.put(pathOf(ApiEndpoints.oauthAccessTokenPath), this::login);
            routes.put(pathOf(ApiEndpoints.oauthUserCredentialsPath), this::credentials);
            routes.put(pathOf(ApiEndpoints.assetsAppVersionPath), (user, request) -> APP_VERSION);
            routes.put(pathOf(ApiEndpoints.apiUserGetUserPath), (user, request) -> accountJson(user));
            routes.put(pathOf(ApiEndpoints.apiUserUpdatePath), this::updateNickname);
            routes.put(pathOf(ApiEndpoints.apiUserChangeEmailPath), this::changeEmail);
            routes.put(pathOf(ApiEndpoints.apiUserUpdatePasswordPath), this::updatePassword);
            routes.put(pathOf(ApiEndpoints.apiUserPublicKeysPath), this::publicKeys);
            routes.put(pathOf(ApiEndpoints.apiUserStorageStatsPath), (user, request) ->
                    new JSONObject().put("user_disk_used", diskUsed(user)).put("user_disk_size", user.diskSize));
            routes.put(pathOf(ApiEndpoints.apiUserGeecoinsBalancePath), (user, request) ->
                    new JSONObject().put("balance", user.balance));
            routes.put(pathOf(ApiEndpoints.apiSettingsPath), this::settings);
            routes.put(pathOf(ApiEndpoints.apiCloudMessagingAssignPath), (user, request) -> {
                user.pushToken = request.param("token");
                return new JSONObject().put("token", user.pushToken);
            });
            routes.put(pathOf(ApiEndpoints.apiItemListPath), this::listChildren);
            routes.put(pathOf(ApiEndpoints.apiItemPathPath), this::itemPath);
            routes.put(pathOf(ApiEndpoints.apiItemGetPath), this::itemInfo);
            routes.put(pathOf(ApiEndpoints.apiItemDescendantsPath), this::descendants);
            routes.put(pathOf(ApiEndpoints.apiItemAllPath), this::allItems);
            routes.put(pathOf(ApiEndpoints.apiItemCreatePath), this::createItems);
            routes.put(pathOf(ApiEndpoints.apiItemUpdatePath), this::updateItems);
            routes.put(pathOf(ApiEndpoints.apiItemDeletePath), this::deleteItems);
            routes.put(pathOf(ApiEndpoints.apiItemCopyPath), this::copyItems);
            routes.put(pathOf(ApiEndpoints.apiItemMovePath), this::moveItems);
            routes.put(pathOf(ApiEndpoints.apiItemSharePath), this::share);
            routes.put(pathOf(ApiEndpoints.apiItemRevokeAccessPath), this::revoke);
            routes.put(pathOf(ApiEndpoints.apiItemSharedForMePath), this::sharedForMe);
            routes.put(pathOf(ApiEndpoints.apiItemSharedByMePath), this::sharedByMe);
            routes.put(pathOf(ApiEndpoints.apiFragmentListPath), this::listFragments);
            routes.put(pathOf(ApiEndpoints.apiContentGetPath), this::getContent);
            routes.put(pathOf(ApiEndpoints.apiContentStorePath), this::storeContent);
            routes.put(pathOf(ApiEndpoints.apiItemTimestampCreatePath), this::createStamp);
            routes.put(pathOf(ApiEndpoints.apiItemTimestampListPath), (user, request) -> listStamps(user));
            routes.put(pathOf(ApiEndpoints.apiItemSearchSaveHashPath), (user, request) -> {
                user.searchHash = request.param("search_hash");
                user.searchUpdatedAt = now();
                return searchJson(user);
            });
            routes.put(pathOf(ApiEndpoints.apiItemSearchUpdatedAtPath), (user, request) -> searchJson(user));
        }
        if (routes.containsKey(path)) {
            return path;
        }
        String longest = null;
        for (String endpoint : routes.keySet()) {
            if (path.startsWith(endpoint) && (longest == null || endpoint.length() > longest.length())) {
                longest = endpoint;
            }
        }
        return longest;
    }

    /* ---------------------------------------------------------------- accounts */

    private Object login(Account nobody, Request request) throws Exception {
        if (!AccountStore.clientId.equals(request.param("client_id"))
                || !AccountStore.clientSecret.equals(request.param("client_secret"))) {
            throw new Failure(400, error("invalid_client"));
        }
        if (!"password".equals(request.param("grant_type"))) {
            throw new Failure(400, error("unsupported_grant_type"));
        }
        Account user = findAccount(request.param("username"), true);
        if (user == null || !checkPassword(user, request.param("password"))) {
            throw new Failure(400, error("invalid_username_or_password"));
        }
        String token = CryptoUtils.randomAlphanumeric(40);
        tokens.put(token, user);
        // Tokens here never expire, whatever expires_in says. The refresh token is random and
        // never stored, so a later refresh_token grant is refused as unsupported_grant_type. An
        // OAuth 2 server that issues a refresh token accepts it in a refresh_token grant to hand
        // out a new access token.
        return new JSONObject().put("token_type", "Bearer").put("expires_in", 31536000)
                .put("access_token", token).put("refresh_token", CryptoUtils.randomAlphanumeric(40));
    }

    /**
     * The account's own data for the access token in the body (the app sends it before it keeps
     * the token).
     */
    private Object credentials(Account nobody, Request request) throws Exception {
        Account user = tokens.get(request.param("access_token"));
        if (user == null) {
            throw new Failure(400, error("invalid_token"));
        }
        return accountJson(user);
    }

    private Object updateNickname(Account user, Request request) throws Exception {
        requirePassword(user, request);
        String nickname = request.param("nickname");
        Account other = findAccount(nickname, false);
        if (nickname == null || nickname.trim().isEmpty() || nickname.contains("@")) {
            throw new Failure(422, new JSONObject().put("nickname", new JSONArray().put("validation.required")));
        }
        if (other != null && other != user) {
            throw new Failure(422, new JSONObject().put("nickname", new JSONArray().put("validation.unique")));
        }
        user.nickname = nickname.trim();
        return accountJson(user);
    }

    private Object changeEmail(Account user, Request request) throws Exception {
        requirePassword(user, request);
        String email = request.param("email");
        Account other = findAccount(email, true);
        if (email == null || !email.contains("@")) {
            throw new Failure(422, new JSONObject().put("email", new JSONArray().put("validation.email")));
        }
        if (other != null && other != user) {
            throw new Failure(422, new JSONObject().put("email", new JSONArray().put("validation.iunique")));
        }
        user.email = email.trim();
        return accountJson(user);
    }

    private Object updatePassword(Account user, Request request) throws Exception {
        requirePassword(user, request);
        String password = request.param("password");
        if (password == null || password.isEmpty() || !password.equals(request.param("password_confirmation"))) {
            throw new Failure(422, error("password_confirmation"));
        }
        if (request.param("enc_password") == null) {
            throw new Failure(422, error("enc_password"));
        }
        setPassword(user, password);
        user.encPassword = request.param("enc_password");
        return accountJson(user);
    }

    /**
     * The public keys of the identities asked for, in the order asked.
     */
    private Object publicKeys(Account user, Request request) throws Exception {
        JSONArray identifiers = jsonArray(request.param("identifiers"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < identifiers.length(); i++) {
            Account account = identify(identifiers.getJSONObject(i));
            result.put(userJson(account));
        }
        return result;
    }

    private Object settings(Account user, Request request) throws Exception {
        if (request.method.equals("POST")) {
            for (String key : iterable(request.json.keys())) {
                user.settings.put(key, request.json.get(key));
            }
        }
        return user.settings;
    }

    /* ---------------------------------------------------------------- items */

    /**
     * One array per id: the children of that item, or for -1 the account's own top level.
     */
    private Object listChildren(Account user, Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (int id : ids(request)) {
            JSONArray children = new JSONArray();
            if (id == -1) {
                for (Item item : items.values()) {
                    if (item.parentId == null && owner(item).userId == user.id) {
                        children.put(itemJson(item, user));
                    }
                }
            } else {
                for (Item child : children(readable(id, user), user)) {
                    children.put(itemJson(child, user));
                }
            }
            result.put(children);
        }
        return result;
    }

    /**
     * One array per id: the item's ancestors the account can read, top first, then the item.
     */
    private Object itemPath(Account user, Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (int id : ids(request)) {
            List<Item> path = new ArrayList<>();
            for (Item item = readable(id, user); item != null && accessOf(item, user) != null;
                 item = item.parentId == null ? null : items.get(item.parentId)) {
                path.add(0, item);
            }
            JSONArray entries = new JSONArray();
            for (Item item : path) {
                entries.put(itemJson(item, user));
            }
            result.put(entries);
        }
        return result;
    }

    private Object itemInfo(Account user, Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (int id : ids(request)) {
            result.put(itemJson(readable(id, user), user));
        }
        return result;
    }

    /**
     * One array per id: the item, then every node below it the account can read, each parent
     * before its children.
     */
    private Object descendants(Account user, Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (int id : ids(request)) {
            JSONArray tree = new JSONArray();
            for (Item item : subtree(readable(id, user))) {
                if (accessOf(item, user) != null) {
                    tree.put(itemJson(item, user));
                }
            }
            result.put(tree);
        }
        return result;
    }

    private Object allItems(Account user, Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (Item item : items.values()) {
            if (accessOf(item, user) != null) {
                result.put(itemJson(item, user));
            }
        }
        return result;
    }

    /**
     * Each entry: parent_id (none for the top level), meta_data, state, owner {user {id},
     * password}, accesses [{user {id}, password, type, accessible_identity, shared_from_identity,
     * shared_from_user_id}].
     */
    private Object createItems(Account user, Request request) throws Exception {
        JSONArray entries = request.json.getJSONArray("items");
        JSONArray result = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Integer parentId = parentOf(entry);
            if (parentId != null) {
                readable(parentId, user);
            }
            Item item = newItem(parentId, entry.getString("meta_data"), entry.optInt("state"), entry, user);
            result.put(itemJson(item, user));
        }
        return result;
    }

    /**
     * Each entry: id, and meta_data and/or state. State 0 means new content follows, so the
     * stored fragments are dropped.
     */
    private Object updateItems(Account user, Request request) throws Exception {
        JSONArray entries = request.json.getJSONArray("items");
        JSONArray result = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Item item = readable(entry.getInt("id"), user);
            if (entry.has("meta_data")) {
                item.metaData = entry.getString("meta_data");
            }
            if (entry.has("state")) {
                item.state = entry.getInt("state");
                if (item.state == 0) {
                    item.fragments.clear();
                }
            }
            item.updatedAt = now();
            result.put(itemJson(item, user));
        }
        return result;
    }

    /**
     * Deletes each item with everything below it.
     */
    private Object deleteItems(Account user, Request request) throws Exception {
        JSONArray entries = request.json.getJSONArray("items");
        JSONArray deleted = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            Item item = items.get(entries.getJSONObject(i).getInt("id"));
            if (item == null) {
                continue;
            }
            if (accessOf(item, user) == null) {
                throw new Failure(403, error("forbidden"));
            }
            for (Item node : subtree(item)) {
                items.remove(node.id);
                deleted.put(node.id);
            }
        }
        return new JSONObject().put("deleted", deleted);
    }

    /**
     * Entries are the nodes of copied trees (as descendants sends them), each parent before its
     * children, with new meta_data, owner and accesses. A node whose parent_id is a copied node
     * goes under that node's copy; any other parent_id is the destination. Content is copied.
     */
    private Object copyItems(Account user, Request request) throws Exception {
        JSONArray entries = request.json.getJSONArray("items");
        Map<Integer, Integer> copies = new HashMap<>();
        JSONArray result = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Item source = readable(entry.getInt("id"), user);
            Integer parentId = parentOf(entry);
            if (parentId != null && copies.containsKey(parentId)) {
                parentId = copies.get(parentId);
            } else if (parentId != null) {
                readable(parentId, user);
            }
            Item copy = newItem(parentId, entry.getString("meta_data"), source.state, entry, user);
            for (Map.Entry<Integer, Fragment> fragment : source.fragments.entrySet()) {
                copy.fragments.put(fragment.getKey(), newFragment(fragment.getValue().bytes));
            }
            copies.put(source.id, copy.id);
            result.put(itemJson(copy, user));
        }
        return result;
    }

    /**
     * new_parent_id (none for the top level); "items" [{id}] are moved there; "shared_items" are
     * the nodes of moved trees with a new owner password (the account becomes the owner) and new
     * accesses, and those whose parent is not among them are moved there.
     */
    private Object moveItems(Account user, Request request) throws Exception {
        JSONObject data = request.json;
        Integer destination = data.isNull("new_parent_id") ? null : data.getInt("new_parent_id");
        if (destination != null && destination == -1) {
            destination = null;
        }
        if (destination != null) {
            readable(destination, user);
        }
        JSONArray moved = data.optJSONArray("items") == null ? new JSONArray() : data.getJSONArray("items");
        JSONArray shared = data.optJSONArray("shared_items") == null ? new JSONArray() : data.getJSONArray("shared_items");
        Set<Integer> sharedIds = new HashSet<>();
        for (int i = 0; i < shared.length(); i++) {
            sharedIds.add(shared.getJSONObject(i).getInt("id"));
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < moved.length(); i++) {
            Item item = readable(moved.getJSONObject(i).getInt("id"), user);
            reparent(item, destination);
            result.put(itemJson(item, user));
        }
        for (int i = 0; i < shared.length(); i++) {
            JSONObject entry = shared.getJSONObject(i);
            Item item = readable(entry.getInt("id"), user);
            Integer parentId = parentOf(entry);
            if (parentId == null || !sharedIds.contains(parentId)) {
                reparent(item, destination);
            }
            item.accesses.clear();
            JSONObject owner = entry.getJSONObject("owner");
            item.accesses.add(newAccess(item, user.id, owner.getString("password"), owner, true, user));
            addAccesses(item, entry.optJSONArray("accesses"), user);
            result.put(itemJson(item, user));
        }
        return result;
    }

    /**
     * items [{id, access {type, shared_from_identity}}]; identifiers (JSON text) [{email or
     * nickname, identity_type, passwords}], one password per item, in the order of items.
     */
    private Object share(Account user, Request request) throws Exception {
        JSONArray entries = request.json.getJSONArray("items");
        JSONArray targets = jsonArray(request.param("identifiers"));
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            Account account = identify(target);
            JSONArray passwords = target.getJSONArray("passwords");
            for (int j = 0; j < entries.length(); j++) {
                Item item = readable(entries.getJSONObject(j).getInt("id"), user);
                JSONObject access = entries.getJSONObject(j).getJSONObject("access");
                if (owner(item).userId == account.id) {
                    continue;
                }
                Access existing = accessOf(item, account);
                if (existing == null) {
                    existing = newAccess(item, account.id, null, access, false, user);
                    item.accesses.add(existing);
                }
                existing.password = passwords.getString(j);
                existing.type = access.optInt("type");
                existing.sharedFromIdentity = access.optInt("shared_from_identity");
                existing.accessibleIdentity = target.optInt("identity_type");
                existing.sharedFromUserId = user.id;
                existing.updatedAt = now();
            }
        }
        JSONArray result = new JSONArray();
        for (int j = 0; j < entries.length(); j++) {
            result.put(itemJson(items.get(entries.getJSONObject(j).getInt("id")), user));
        }
        return result;
    }

    /**
     * accesses [access id]: each is removed, with the same user's accesses below its item. The
     * item's owner, the user who shared it and the user who received it may do this.
     */
    private Object revoke(Account user, Request request) throws Exception {
        JSONArray ids = request.json.getJSONArray("accesses");
        for (int i = 0; i < ids.length(); i++) {
            Access access = null;
            Item item = null;
            for (Item candidate : items.values()) {
                for (Access a : candidate.accesses) {
                    if (a.id == ids.getInt(i)) {
                        access = a;
                        item = candidate;
                    }
                }
            }
            if (access == null) {
                throw new Failure(404, error("access_not_found"));
            }
            if (access.owner || (owner(item).userId != user.id && access.sharedFromUserId != user.id
                    && access.userId != user.id)) {
                throw new Failure(403, error("forbidden"));
            }
            for (Item node : subtree(item)) {
                Access held = accessOf(node, findAccount(access.userId));
                if (held != null && !held.owner) {
                    node.accesses.remove(held);
                }
            }
        }
        return new JSONObject().put("revoked", ids);
    }

    /**
     * Without Item[id]: the items shared to the account whose parent it cannot read. With it: the
     * children of that item the account can read.
     */
    private Object sharedForMe(Account user, Request request) throws Exception {
        String id = request.param("Item[id]");
        JSONArray result = new JSONArray();
        if (id != null) {
            for (Item child : children(readable(Integer.parseInt(id), user), user)) {
                result.put(itemJson(child, user));
            }
            return result;
        }
        for (Item item : items.values()) {
            Access access = accessOf(item, user);
            Item parent = item.parentId == null ? null : items.get(item.parentId);
            if (access != null && !access.owner && (parent == null || accessOf(parent, user) == null)) {
                result.put(itemJson(item, user));
            }
        }
        return result;
    }

    /**
     * Without Item[id]: the top items the account has shared (their parent is not shared by it).
     * With it: the children of that item it has shared.
     */
    private Object sharedByMe(Account user, Request request) throws Exception {
        String id = request.param("Item[id]");
        JSONArray result = new JSONArray();
        if (id != null) {
            for (Item child : children(readable(Integer.parseInt(id), user), user)) {
                if (sharedBy(child, user)) {
                    result.put(itemJson(child, user));
                }
            }
            return result;
        }
        for (Item item : items.values()) {
            Item parent = item.parentId == null ? null : items.get(item.parentId);
            if (sharedBy(item, user) && (parent == null || !sharedBy(parent, user))) {
                result.put(itemJson(item, user));
            }
        }
        return result;
    }

    /* ---------------------------------------------------------------- content */

    private Object listFragments(Account user, Request request) throws Exception {
        Item item = readable(Integer.parseInt(request.param("item_id")), user);
        JSONArray result = new JSONArray();
        for (Map.Entry<Integer, Fragment> entry : item.fragments.entrySet()) {
            result.put(new JSONObject().put("key_id", entry.getValue().keyId)
                    .put("key_token", entry.getValue().keyToken).put("position", entry.getKey())
                    .put("size", entry.getValue().bytes.length));
        }
        return result;
    }

    /**
     * The fragment's bytes, as stored.
     */
    private Object getContent(Account user, Request request) throws Exception {
        for (Item item : items.values()) {
            for (Fragment fragment : item.fragments.values()) {
                if (fragment.keyId.equals(request.param("key_id"))) {
                    if (!fragment.keyToken.equals(request.param("key_token")) || accessOf(item, user) == null) {
                        throw new Failure(403, error("forbidden"));
                    }
                    return fragment.bytes;
                }
            }
        }
        throw new Failure(404, error("content_not_found"));
    }

    /**
     * Multipart fields content, item_id and position; a fragment at the same position is replaced.
     */
    private Object storeContent(Account user, Request request) throws Exception {
        if (!request.parts.containsKey("content") || !request.parts.containsKey("item_id")
                || !request.parts.containsKey("position")) {
            throw new Failure(422, error("content_missing"));
        }
        Item item = readable(Integer.parseInt(new String(request.parts.get("item_id"), StandardCharsets.UTF_8).trim()), user);
        int position = Integer.parseInt(new String(request.parts.get("position"), StandardCharsets.UTF_8).trim());
        Fragment fragment = newFragment(request.parts.get("content"));
        item.fragments.put(position, fragment);
        item.updatedAt = now();
        return new JSONObject().put("key_id", fragment.keyId).put("position", position).put("size", fragment.bytes.length);
    }

    /* ---------------------------------------------------------------- timestamps */

    /**
     * item {id, time_stamp {name, hash}}: records the hash with the item's size; the transaction
     * id is the SHA-256 of the record.
     */
    private Object createStamp(Account user, Request request) throws Exception {
        JSONObject entry = request.json.getJSONObject("item");
        Item item = readable(entry.getInt("id"), user);
        JSONObject timeStamp = entry.getJSONObject("time_stamp");
        Stamp stamp = new Stamp();
        stamp.id = nextId++;
        stamp.itemId = item.id;
        stamp.userId = user.id;
        stamp.name = timeStamp.getString("name");
        stamp.hash = timeStamp.getString("hash");
        stamp.size = size(item);
        stamp.createdAt = now();
        stamp.tx = "0x" + CryptoUtils.sha256Hex((stamp.id + "|" + stamp.itemId + "|" + stamp.name + "|"
                + stamp.hash + "|" + stamp.size + "|" + stamp.createdAt).getBytes(StandardCharsets.UTF_8));
        stamps.add(stamp);
        return stampJson(stamp);
    }

    private JSONArray listStamps(Account user) throws JSONException {
        JSONArray result = new JSONArray();
        for (Stamp stamp : stamps) {
            if (stamp.userId == user.id) {
                result.put(stampJson(stamp));
            }
        }
        return result;
    }

    private static JSONObject stampJson(Stamp stamp) throws JSONException {
        return new JSONObject().put("id", stamp.id).put("item_id", stamp.itemId).put("name", stamp.name)
                .put("hash", stamp.hash).put("tx", stamp.tx).put("size", stamp.size)
                .put("created_at", stamp.createdAt).put("updated_at", stamp.createdAt);
    }

    private static JSONObject searchJson(Account user) throws JSONException {
        return new JSONObject().put("search_hash", user.searchHash == null ? "" : user.searchHash)
                .put("updated_at", user.searchUpdatedAt == null ? "" : user.searchUpdatedAt);
    }

    /* ---------------------------------------------------------------- helpers */

    private String now() {
        return fixedTime != null ? fixedTime : dateFormat.format(new Date());
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Iterable<String> iterable(java.util.Iterator<String> iterator) {
        return () -> iterator;
    }

    private static JSONArray jsonArray(String text) throws Exception {
        if (text == null) {
            throw new Failure(422, error("identifiers"));
        }
        return new JSONArray(text);
    }

    /**
     * item_ids, a JSON array in text ("[4,7]").
     */
    private static List<Integer> ids(Request request) throws Exception {
        String text = request.param("item_ids");
        if (text == null) {
            throw new Failure(422, error("item_ids"));
        }
        JSONArray array = new JSONArray(text);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getInt(i));
        }
        return ids;
    }

    private static Integer parentOf(JSONObject entry) {
        int parentId = entry.optInt("parent_id", -1);
        return parentId == -1 ? null : parentId;
    }

    private void setPassword(Account account, String password) {
        account.salt = CryptoUtils.randomAlphanumeric(16);
        account.passwordHash = CryptoUtils.sha256Hex((account.salt + password).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean checkPassword(Account account, String password) {
        return password != null && account.passwordHash.equals(
                CryptoUtils.sha256Hex((account.salt + password).getBytes(StandardCharsets.UTF_8)));
    }

    private static void requirePassword(Account user, Request request) throws Failure {
        if (!checkPassword(user, request.param("old_password"))) {
            throw new Failure(422, error("invalid_password"));
        }
    }

    private Account findAccount(String identity, boolean byEmail) {
        for (Account account : accounts) {
            if (identity != null && (byEmail ? identity.trim().equalsIgnoreCase(account.email)
                    : identity.trim().equals(account.nickname))) {
                return account;
            }
        }
        return null;
    }

    private Account findAccount(int id) {
        for (Account account : accounts) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /**
     * {email, identity_type} or {nickname, identity_type}: the account, or a 404.
     */
    private Account identify(JSONObject identifier) throws Failure {
        Account account = identifier.has("email") ? findAccount(identifier.optString("email"), true)
                : findAccount(identifier.optString("nickname"), false);
        if (account == null) {
            throw new Failure(404, error("user_not_found"));
        }
        return account;
    }

    private static String ident(Account account, int identity) {
        return identity == IdentityType.EMAIL ? account.email : account.nickname;
    }

    private Item readable(int id, Account user) throws Failure {
        Item item = items.get(id);
        if (item == null) {
            throw new Failure(404, error("item_not_found"));
        }
        if (accessOf(item, user) == null) {
            throw new Failure(403, error("forbidden"));
        }
        return item;
    }

    private static Access accessOf(Item item, Account user) {
        for (Access access : item.accesses) {
            if (user != null && access.userId == user.id) {
                return access;
            }
        }
        return null;
    }

    private static Access owner(Item item) {
        for (Access access : item.accesses) {
            if (access.owner) {
                return access;
            }
        }
        throw new IllegalStateException("item without owner: " + item.id);
    }

    private static boolean sharedBy(Item item, Account user) {
        for (Access access : item.accesses) {
            if (!access.owner && access.sharedFromUserId == user.id) {
                return true;
            }
        }
        return false;
    }

    private List<Item> children(Item parent, Account user) {
        List<Item> children = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.parentId != null && item.parentId == parent.id && accessOf(item, user) != null) {
                children.add(item);
            }
        }
        return children;
    }

    /**
     * The item and everything below it, each parent before its children.
     */
    private List<Item> subtree(Item root) {
        List<Item> result = new ArrayList<>();
        result.add(root);
        for (int i = 0; i < result.size(); i++) {
            for (Item item : items.values()) {
                if (item.parentId != null && item.parentId == result.get(i).id) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private void reparent(Item item, Integer parentId) throws Failure {
        for (Integer id = parentId; id != null; id = items.get(id).parentId) {
            if (id == item.id) {
                throw new Failure(422, error("move_into_itself"));
            }
        }
        item.parentId = parentId;
        item.updatedAt = now();
    }

    private static long size(Item item) {
        long size = 0;
        for (Fragment fragment : item.fragments.values()) {
            size += fragment.bytes.length;
        }
        return size;
    }

    private long diskUsed(Account user) {
        long used = 0;
        for (Item item : items.values()) {
            if (owner(item).userId == user.id) {
                used += size(item);
            }
        }
        return used;
    }

    private Fragment newFragment(byte[] bytes) {
        Fragment fragment = new Fragment();
        fragment.keyId = java.util.UUID.randomUUID().toString();
        fragment.keyToken = CryptoUtils.randomAlphanumeric(40);
        fragment.bytes = bytes;
        return fragment;
    }

    /**
     * A new item with the owner and accesses of entry (owner.user.id, default the account).
     */
    private Item newItem(Integer parentId, String metaData, int state, JSONObject entry, Account user) throws Exception {
        Item item = new Item();
        item.id = nextId++;
        item.parentId = parentId;
        item.metaData = metaData;
        item.state = state;
        item.createdAt = now();
        item.updatedAt = item.createdAt;
        JSONObject owner = entry.getJSONObject("owner");
        JSONObject ownerUser = owner.optJSONObject("user");
        int ownerId = ownerUser == null ? user.id : ownerUser.getInt("id");
        if (findAccount(ownerId) == null) {
            throw new Failure(404, error("user_not_found"));
        }
        item.accesses.add(newAccess(item, ownerId, owner.getString("password"), owner, true, user));
        addAccesses(item, entry.optJSONArray("accesses"), user);
        if (accessOf(item, user) == null) {
            throw new Failure(403, error("forbidden"));
        }
        items.put(item.id, item);
        return item;
    }

    private void addAccesses(Item item, JSONArray accesses, Account user) throws Exception {
        for (int i = 0; accesses != null && i < accesses.length(); i++) {
            JSONObject entry = accesses.getJSONObject(i);
            int userId = entry.getJSONObject("user").getInt("id");
            if (findAccount(userId) == null) {
                throw new Failure(404, error("user_not_found"));
            }
            if (accessOf(item, findAccount(userId)) == null) {
                item.accesses.add(newAccess(item, userId, entry.getString("password"), entry, false, user));
            }
        }
    }

    private Access newAccess(Item item, int userId, String password, JSONObject entry, boolean owner, Account user) {
        Access access = new Access();
        access.id = nextId++;
        access.userId = userId;
        access.password = password;
        access.owner = owner;
        access.type = entry.optInt("type");
        access.accessibleIdentity = entry.optInt("accessible_identity");
        access.sharedFromIdentity = entry.optInt("shared_from_identity");
        access.sharedFromUserId = owner ? userId : entry.optInt("shared_from_user_id", user.id);
        access.createdAt = now();
        access.updatedAt = access.createdAt;
        return access;
    }

    /* ---------------------------------------------------------------- JSON shapes */

    /**
     * What the account itself gets: id, uid, email, nickname, rsa_public, rsa_private,
     * enc_password.
     */
    private static JSONObject accountJson(Account user) throws JSONException {
        return new JSONObject().put("id", user.id).put("uid", user.uid).put("email", user.email)
                .put("nickname", user.nickname).put("rsa_public", user.rsaPublic)
                .put("rsa_private", user.rsaPrivate).put("enc_password", user.encPassword);
    }

    /**
     * What others get: id, nickname, rsa_public.
     */
    private static JSONObject userJson(Account user) throws JSONException {
        return new JSONObject().put("id", user.id).put("nickname", user.nickname).put("rsa_public", user.rsaPublic);
    }

    /**
     * An access; its wrapped password only for the user it belongs to.
     */
    private JSONObject accessJson(Item item, Access access, Account viewer) throws JSONException {
        Account user = findAccount(access.userId);
        JSONObject json = new JSONObject().put("id", access.id).put("item_id", item.id)
                .put("accessible_id", access.userId).put("accessible_type", "user")
                .put("shared_from_user_id", access.sharedFromUserId).put("type", access.type)
                .put("accessible_identity", access.accessibleIdentity)
                .put("shared_from_identity", access.sharedFromIdentity)
                .put("user_ident", ident(user, access.accessibleIdentity)).put("user", userJson(user))
                .put("created_at", access.createdAt).put("updated_at", access.updatedAt);
        if (access.userId == viewer.id) {
            json.put("password", access.password);
        }
        return json;
    }

    /**
     * An item as the viewer sees it: id, parent_id (null at the top level), meta_data, state,
     * size, children, created_at, updated_at, access (the viewer's own, with its wrapped
     * password), owner and accesses (the other holders); shared_accesses (the holders the viewer
     * owns or shared to) and received_accesses ([{id, user_ident, shared_from_identity}] of the
     * viewer's received access) only when not empty.
     */
    private JSONObject itemJson(Item item, Account viewer) throws JSONException {
        JSONObject json = new JSONObject().put("id", item.id)
                .put("parent_id", item.parentId == null ? JSONObject.NULL : item.parentId)
                .put("meta_data", item.metaData).put("state", item.state).put("size", size(item))
                .put("children", children(item, viewer).size())
                .put("created_at", item.createdAt).put("updated_at", item.updatedAt);
        Access mine = accessOf(item, viewer);
        Access owner = owner(item);
        if (mine != null) {
            json.put("access", accessJson(item, mine, viewer));
        }
        json.put("owner", accessJson(item, owner, viewer));
        JSONArray accesses = new JSONArray();
        JSONArray shared = new JSONArray();
        for (Access access : item.accesses) {
            if (!access.owner) {
                accesses.put(accessJson(item, access, viewer));
                if (owner.userId == viewer.id || access.sharedFromUserId == viewer.id) {
                    shared.put(accessJson(item, access, viewer));
                }
            }
        }
        json.put("accesses", accesses);
        if (shared.length() > 0) {
            json.put("shared_accesses", shared);
        }
        if (mine != null && !mine.owner) {
            Account from = findAccount(mine.sharedFromUserId);
            json.put("received_accesses", new JSONArray().put(new JSONObject().put("id", mine.id)
                    .put("user_ident", from == null ? "" : ident(from, mine.sharedFromIdentity))
                    .put("shared_from_identity", mine.sharedFromIdentity)
                    .put("shared_from_user_id", mine.sharedFromUserId)));
        }
        return json;
    }
}
