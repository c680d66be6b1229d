// Stands in for the app's server: its HTTP API, kept in memory, on the JDK's own HTTP server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat app's server: users, presence, favourites, recent chats, profiles with photos and push
 * requests, all in memory. Started by main() on the port of the system property chat.server.port
 * (default 8085), or by tests with start(port) and stop(). The version it reports is the system
 * property chat.server.version, read on each request (default the app's own "1.21").
 * The paths are those of src/main/res/values/urls.xml; answers are JSON, uploaded photos are
 * served under /photos/.
 */
public class ApiServer implements HttpHandler {

    static final int PAGE_SIZE = 20;
    static final Charset UTF_8 = Charset.forName("UTF-8");
    static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    /** A registered user; the fields are named as the JSON keys they are answered under. */
    static class User {
        String user_id, nickname, firebasekey, gcm_id, gender, last_time;
        String user_pic = "", user_status = "", status = "0";
    }

    /** One part of a multipart body: its file name (null for a plain field), charset and bytes. */
    static class Part {
        String fileName, charset;
        byte[] data;

        String text() {
            return new String(data, charset == null ? UTF_8 : Charset.forName(charset));
        }
    }

    private final HttpServer server;
    /** By user_id; ids are handed out in rising order, so this is also the paging order. */
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, LinkedHashSet<String>> favourites = new HashMap<String, LinkedHashSet<String>>();
    /** Each user's chat partners, the latest last. */
    private final Map<String, LinkedHashSet<String>> recents = new HashMap<String, LinkedHashSet<String>>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    /** Push requests by the token they are addressed to. */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The push requests recorded for a device token, oldest first. */
    public synchronized List<Map<String, String>> pushesFor(String token) {
        List<Map<String, String>> list = pushes.get(token);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("chat.server.port", 8085);
        start(port);
        System.out.println("Chat server stand-in listening on http://localhost:" + port);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/photos/")) {
            byte[] photo = photos.get(path.substring("/photos/".length()));
            String type = URLConnection.guessContentTypeFromName(path);
            send(ex, photo == null ? 404 : 200, type == null ? "application/octet-stream" : type,
                    photo == null ? new byte[0] : photo);
            return;
        }
        int code = 200;
        String answer;
        try {
            answer = answer(path, query(ex.getRequestURI().getRawQuery()), ex);
            if (answer == null) {
                code = 404;
                answer = obj("ResponseCode", "0");
            }
        } catch (RuntimeException e) {
            code = 500;
            answer = obj("ResponseCode", "0", "error", String.valueOf(e));
        }
        send(ex, code, "application/json; charset=utf-8", answer.getBytes(UTF_8));
    }

    private String answer(String path, Map<String, String> q, HttpExchange ex) throws IOException {
        String me = q.get("user_id");
        User user = me == null ? null : users.get(me);
        if (path.equals("/appversion")) {
            return obj("version", System.getProperty("chat.server.version", "1.21"));
        } else if (path.equals("/login")) {
            return login(q);
        } else if (path.equals("/status") || path.equals("/networkstatus")) {
            // networkstatus reports a device that lost its connection: offline
            if (user == null)
                return obj("ResponseCode", "0");
            user.status = path.equals("/status") ? q.get("status") : "0";
            user.last_time = String.valueOf(System.currentTimeMillis());
            return obj("ResponseCode", "1");
        } else if (path.equals("/users") || path.equals("/search")) {
            // in the paged forms user_id is the last user of the page before
            return userPage(q.get("page"), q.get("gender"), q.get("name"), q.get("user_id"));
        } else if (path.equals("/fav/toggle")) {
            LinkedHashSet<String> favs = set(favourites, me);
            if (!favs.remove(q.get("fav_id")))
                favs.add(q.get("fav_id"));
            return obj("ResponseCode", favs.contains(q.get("fav_id")) ? "2" : "3");
        } else if (path.equals("/fav/get")) {
            return obj("ResponseCode", set(favourites, me).contains(q.get("fav_id")) ? "2" : "3");
        } else if (path.equals("/fav/remove")) {
            set(favourites, me).remove(q.get("fav_id"));
            return obj("ResponseCode", "3");
        } else if (path.equals("/fav/list")) {
            return userList("recetusers", new ArrayList<String>(set(favourites, me)));
        } else if (path.equals("/recent/add")) {
            // both users now have chatted with each other; a repeated pair moves to the end
            String from = q.get("from_user_id"), to = q.get("to_user_id");
            set(recents, from).remove(to);
            set(recents, from).add(to);
            set(recents, to).remove(from);
            set(recents, to).add(from);
            return obj("ResponseCode", "1");
        } else if (path.equals("/recent/list")) {
            List<String> ids = new ArrayList<String>(set(recents, me));
            Collections.reverse(ids);
            return userList("recetusers", ids);
        } else if (path.equals("/profile")) {
            if (user == null)
                return obj("ResponseCode", "0");
            return "{\"ResponseCode\":\"1\",\"User\":" + userJson(user) + "}";
        } else if (path.equals("/profile/update")) {
            return updateProfile(ex);
        } else if (path.equals("/push")) {
            List<Map<String, String>> list = pushes.get(q.get("to"));
            if (list == null)
                pushes.put(q.get("to"), list = new ArrayList<Map<String, String>>());
            list.add(q);
            List<String> recorded = new ArrayList<String>();
            for (Map.Entry<String, String> e : q.entrySet()) {
                recorded.add(e.getKey());
                recorded.add(e.getValue());
            }
            return "{\"ResponseCode\":\"1\",\"recorded\":" + obj(recorded.toArray(new String[0])) + "}";
        }
        return null;
    }

    /** Registers the user, or updates the one with this firebase key; a nickname held by another is refused. */
    private String login(Map<String, String> q) {
        User user = null;
        for (User u : users.values())
            if (u.firebasekey.equals(q.get("firebasekey")))
                user = u;
        for (User u : users.values())
            if (u != user && u.nickname.equalsIgnoreCase(q.get("nickname")))
                return obj("ResponseCode", "2", "user_id", "");
        if (user == null) {
            user = new User();
            user.user_id = String.valueOf(users.size() + 1);
            user.firebasekey = q.get("firebasekey");
            users.put(user.user_id, user);
        }
        user.nickname = q.get("nickname");
        user.gcm_id = q.get("gcm_id");
        user.last_time = q.get("last_time");
        user.gender = q.get("gender");
        return obj("ResponseCode", "1", "user_id", user.user_id);
    }

    /**
     * Page "1" lists the online users, page "0" the others, at most PAGE_SIZE after the given last
     * user_id (none: from the first), optionally of one gender or with the name in their nickname.
     */
    private String userPage(String page, String gender, String name, String lastId) {
        long last = lastId == null ? 0 : Long.parseLong(lastId);
        List<String> ids = new ArrayList<String>();
        for (User u : users.values()) {
            if (ids.size() == PAGE_SIZE)
                break;
            if (u.status.equals("1") == "1".equals(page) && Long.parseLong(u.user_id) > last
                    && (gender == null || gender.equals(u.gender))
                    && (name == null || u.nickname.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))))
                ids.add(u.user_id);
        }
        return userList("Users", ids);
    }

    /** ResponseCode "1" and the known users among the ids, or "0" when there are none. */
    private String userList(String key, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (users.containsKey(id))
                sb.append(sb.length() == 0 ? "" : ",").append(userJson(users.get(id)));
        }
        return "{\"ResponseCode\":" + str(sb.length() == 0 ? "0" : "1") + "," + str(key) + ":[" + sb + "]}";
    }

    /** A user's entry; uniq_id repeats user_id, which the search compares with the app's own id. */
    private static String userJson(User u) {
        return obj("user_id", u.user_id, "uniq_id", u.user_id, "nickname", u.nickname, "firebasekey", u.firebasekey,
                "gcm_id", u.gcm_id, "user_pic", u.user_pic, "user_status", u.user_status, "status", u.status,
                "last_time", u.last_time, "gender", u.gender);
    }

    /** The multipart profile update: nickname, status, gender and, when sent, the photo "image". */
    private String updateProfile(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        User user = parts.containsKey("user_id") ? users.get(parts.get("user_id").text()) : null;
        if (user == null)
            return obj("responsecode", "0", "photopath", "");
        if (parts.containsKey("nickname"))
            user.nickname = parts.get("nickname").text();
        if (parts.containsKey("status"))
            user.user_status = parts.get("status").text();
        if (parts.containsKey("gender"))
            user.gender = parts.get("gender").text();
        Part image = parts.get("image");
        if (image != null && image.data.length > 0) {
            String file = image.fileName == null ? "" : image.fileName;
            String name = user.user_id + "_" + (photos.size() + 1)
                    + (file.lastIndexOf('.') >= 0 ? file.substring(file.lastIndexOf('.')) : ".jpg");
            photos.put(name, image.data);
            String host = ex.getRequestHeaders().getFirst("Host");
            user.user_pic = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort())
                    + "/photos/" + name;
        }
        return obj("responsecode", "1", "photopath", user.user_pic);
    }

    private static LinkedHashSet<String> set(Map<String, LinkedHashSet<String>> map, String key) {
        LinkedHashSet<String> set = map.get(key);
        if (set == null)
            map.put(key, set = new LinkedHashSet<String>());
        return set;
    }

    /** The query's fields, decoded as a form ("+" a space, %XX UTF-8 bytes). */
    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (raw == null)
            return fields;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0)
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /** The parts of a multipart/form-data request body, by name. */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary="))
            return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(LATIN_1);
        // the first delimiter may open the body without the line break before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            pos += delimiter.length - 2;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
                break; // the closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN_1), pos);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (end < 0)
                break;
            String headers = new String(body, pos, headersEnd - pos, UTF_8);
            Part part = new Part();
            part.fileName = match(headers, "filename=\"([^\"]*)\"");
            part.charset = match(headers, "charset=([^;\\s]+)");
            part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.put(match(headers, "[;\\s]name=\"([^\"]*)\""), part);
            pos = end + 2;
        }
        return parts;
    }

    private static String match(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A JSON object of the given keys and string values, in order. */
    static String obj(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2)
            sb.append(i == 0 ? "" : ",").append(str(keysAndValues[i])).append(':').append(str(keysAndValues[i + 1]));
        return sb.append('}').toString();
    }

    /** A JSON string; a missing value is answered as "". */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
