// A stand-in forum board for the app's tests and its start command: a small XML-RPC server that
// follows the app's board protocol, with in-memory state seeded from board.tsv at every start.
// It is not the real forum board.
package forumboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ForumBoardStub {
    private static final int USER_LIST_MAX = 50;
    private static final Comparator<Topic> LATEST = Comparator.comparing((Topic t) -> t.lastReply).reversed();

    record User(String id, String name, String password, String avatar) {}

    record Forum(String id, String parentId, String name, String description, boolean subOnly, boolean isProtected) {}

    record Conversation(String id, String title, String content, Date last, String lastUserId, List<String> userIds) {}

    static final class Topic {
        String id, forumId, authorId, title, content;
        Date posted, lastReply;
        int views, likes;
        boolean sticky, announcement, closed, deleted;
        final List<String> replierIds = new ArrayList<>(); // one entry per reply
    }

    private final long startMillis = System.currentTimeMillis();
    private final Map<String, String> config = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Set<String> topicSubs = new HashSet<>();  // "userId/topicId"
    private final Set<String> forumSubs = new HashSet<>();  // "userId/forumId"
    private final Set<String> reads = new HashSet<>();      // "userId/topicId"
    private final Map<String, String> sessions = new HashMap<>(); // sid -> userId
    private final Path avatarDir;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };
    private HttpServer server;

    // Per-call state, set under the lock in rpcCall().
    private User caller;
    private boolean keyOk;
    private String host;
    private String newSid;

    private ForumBoardStub(Path seedFile) throws IOException {
        avatarDir = seedFile.toAbsolutePath().getParent().resolve("avatars");
        int lineNo = 0;
        for (String line : Files.readAllLines(seedFile, UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                seedLine(line.split("\t", -1));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(seedFile + ":" + lineNo + ": bad line (" + e.getMessage() + ")", e);
            }
        }
        rpc.setHandlerMapping(method -> request -> dispatch(method, request));
        rpc.setErrorLogger(new XmlRpcErrorLogger() { // faults are answers; only unexpected errors get a trace
            @Override
            public void log(String message, Throwable t) {
                if (!(t instanceof XmlRpcException)) {
                    t.printStackTrace();
                }
            }
        });
    }

    public static ForumBoardStub start(int port, Path seedFile) throws Exception {
        ForumBoardStub stub = new ForumBoardStub(seedFile);
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/forumboard/board.tsv");
        ForumBoardStub stub = start(port, seed);
        System.out.println("Stand-in forum board on port " + port + ", board key " + stub.config.get("api_key"));
        Thread.currentThread().join();
    }

    // ---- seed ----

    private void seedLine(String[] f) {
        switch (f[0]) {
            case "config" -> config.put(f[1], f[2]);
            case "user" -> users.put(f[1], new User(f[1], f[2], f[3], f[4].equals("-") ? "" : f[4]));
            case "forum" -> forums.put(f[1], new Forum(f[1], f[2], f[3], f[5],
                    f[4].contains("sub_only"), f[4].contains("protected")));
            case "topic" -> {
                Topic t = new Topic();
                t.id = f[1];
                t.forumId = known(forums, f[2]).id();
                t.authorId = seedUser(f[3]).id();
                t.posted = t.lastReply = ago(f[4]);
                t.views = Integer.parseInt(f[5]);
                t.likes = Integer.parseInt(f[6]);
                List<String> flags = Arrays.asList(f[7].split(","));
                t.sticky = flags.contains("sticky");
                t.announcement = flags.contains("announcement");
                t.closed = flags.contains("closed");
                t.deleted = flags.contains("deleted");
                t.title = f[8];
                t.content = f[9];
                topics.put(t.id, t);
            }
            case "reply" -> {
                Topic t = known(topics, f[1]);
                t.replierIds.add(seedUser(f[2]).id());
                Date when = ago(f[3]);
                if (when.after(t.lastReply)) {
                    t.lastReply = when;
                }
            }
            case "subscribe_topic" -> topicSubs.add(seedUser(f[1]).id() + "/" + known(topics, f[2]).id);
            case "subscribe_forum" -> forumSubs.add(seedUser(f[1]).id() + "/" + known(forums, f[2]).id());
            case "read" -> reads.add(seedUser(f[1]).id() + "/" + known(topics, f[2]).id);
            case "conversation" -> {
                List<String> ids = Arrays.stream(f[4].split(",")).map(n -> seedUser(n.trim()).id()).toList();
                conversations.add(new Conversation(f[1], f[5], f[6], ago(f[2]), seedUser(f[3]).id(), ids));
            }
            default -> throw new IllegalArgumentException("unknown line kind " + f[0]);
        }
    }

    private Date ago(String minutes) {
        return new Date(startMillis - Long.parseLong(minutes) * 60_000L);
    }

    private static <T> T known(Map<String, T> map, String id) {
        return Optional.ofNullable(map.get(id)).orElseThrow(() -> new IllegalArgumentException("unknown id " + id));
    }

    private User seedUser(String name) {
        return Optional.ofNullable(userNamed(name)).orElseThrow(() -> new IllegalArgumentException("no user " + name));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/avatars/")) {
                Path file = avatarDir.resolve(path.substring("/avatars/".length()));
                if (!"GET".equals(ex.getRequestMethod()) || !path.matches("/avatars/[A-Za-z0-9_-]+\\.png")
                        || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
                } else {
                    send(ex, 200, "image/png", Files.readAllBytes(file));
                }
            } else if ("POST".equals(ex.getRequestMethod())) {
                rpcCall(ex);
            } else {
                send(ex, 405, "text/plain", "POST XML-RPC calls here".getBytes(UTF_8));
            }
        }
    }

    private synchronized void rpcCall(HttpExchange ex) throws IOException {
        keyOk = config.getOrDefault("api_key", "").equals(ex.getRequestHeaders().getFirst("X-Board-Key"));
        caller = users.get(sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie"), "sid"))); // null: guest
        host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"),
                "localhost:" + server.getAddress().getPort());
        newSid = null;
        XmlRpcHttpRequestConfigImpl cfg = new XmlRpcHttpRequestConfigImpl();
        cfg.setEncoding("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        try {
            rpc.execute(cfg, new ServerStreamConnection() {
                public InputStream newInputStream() { return in; }
                public OutputStream newOutputStream() { return out; }
                public void close() { }
            });
        } catch (XmlRpcException e) {
            send(ex, 500, "text/plain", ("Server error: " + e.getMessage()).getBytes(UTF_8));
            return;
        }
        if (newSid != null) {
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + newSid + "; Path=/");
        }
        send(ex, 200, "text/xml; charset=UTF-8", out.toByteArray());
    }

    private static String cookie(String header, String name) {
        return header == null ? null : Arrays.stream(header.split(";")).map(String::trim)
                .filter(c -> c.startsWith(name + "=")).map(c -> c.substring(name.length() + 1))
                .findFirst().orElse(null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---- XML-RPC methods ----

    private Object dispatch(String method, XmlRpcRequest r) throws XmlRpcException {
        if (!keyOk) {
            throw new XmlRpcException(401, "Unknown board key");
        }
        return switch (method) {
            case "get_config" -> ok("guest_search", flag("guest_search"), "read_state", flag("read_state"));
            case "login" -> login(str(r, 0), str(r, 1));
            case "get_forums" -> ok("forums", forumStructs(forums.values()));
            case "get_topics" -> getTopics(str(r, 0), num(r, 1, 0), num(r, 2, 19), str(r, 3));
            case "get_subscribed_topics" -> caller == null ? signIn()
                    : topicPage(t -> topicSubs.contains(caller.id() + "/" + t.id), num(r, 0, 0), num(r, 1, 19));
            case "get_subscribed_forums" -> caller == null ? signIn() : ok("forums", forumStructs(
                    forums.values().stream().filter(f -> forumSubs.contains(caller.id() + "/" + f.id())).toList()));
            case "subscribe_topic" -> subscribe(str(r, 0), true);
            case "unsubscribe_topic" -> subscribe(str(r, 0), false);
            case "get_participated_topics" -> {
                User u = findUser(str(r, 0), str(r, 3));
                yield u == null ? fail("User not found") : topicPage(
                        t -> !t.deleted && (t.authorId.equals(u.id()) || t.replierIds.contains(u.id())),
                        num(r, 1, 0), num(r, 2, 19));
            }
            case "get_unread_topics" -> caller == null ? signIn()
                    : topicPage(t -> !t.deleted && !reads.contains(caller.id() + "/" + t.id),
                            num(r, 0, 0), num(r, 1, 19));
            case "get_latest_topics" -> topicPage(t -> !t.deleted, num(r, 0, 0), num(r, 1, 19));
            case "get_user_topics" -> userTopics(str(r, 0), str(r, 1), false);
            case "get_user_replies" -> userTopics(str(r, 0), str(r, 1), true);
            case "search_topics" -> search(str(r, 0), num(r, 1, 0), num(r, 2, 19));
            case "get_conversations" -> getConversations(num(r, 0, 0), num(r, 1, 19));
            case "new_topic" -> newTopic(str(r, 0), str(r, 1), str(r, 2));
            case "new_conversation" -> newConversation(r.getParameterCount() > 0 ? r.getParameter(0) : null,
                    str(r, 1), str(r, 2));
            default -> throw new XmlRpcNoSuchHandlerException("No such method: " + method);
        };
    }

    private Map<String, Object> login(String name, String password) {
        User u = userNamed(name);
        if (u == null || !u.password().equals(password)) {
            return fail("Wrong user name or password");
        }
        newSid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(newSid, u.id());
        return ok("user_id", u.id(), "username", b64(u.name()), "icon_url", iconUrl(u));
    }

    private Map<String, Object> getTopics(String forumId, int start, int end, String mode) {
        if (!forums.containsKey(forumId)) {
            return fail("Forum not found");
        }
        Predicate<Topic> kind = switch (mode) {
            case "TOP" -> t -> t.sticky && !t.announcement;
            case "ANN" -> t -> t.announcement;
            default -> t -> !t.sticky && !t.announcement;
        };
        return topicPage(kind.and(t -> t.forumId.equals(forumId)), start, end);
    }

    private Map<String, Object> subscribe(String topicId, boolean on) {
        if (caller == null) {
            return signIn();
        }
        if (!topics.containsKey(topicId)) {
            return fail("Topic not found");
        }
        String key = caller.id() + "/" + topicId;
        if (on) {
            topicSubs.add(key);
        } else {
            topicSubs.remove(key);
        }
        return ok("result_text", on ? "Subscribed" : "Unsubscribed");
    }

    private Map<String, Object> userTopics(String name, String id, boolean replied) {
        User u = findUser(name, id);
        if (u == null) {
            return fail("User not found");
        }
        Predicate<Topic> mine = t -> replied ? t.replierIds.contains(u.id()) : t.authorId.equals(u.id());
        return ok("topics", topicPage(mine.and(t -> !t.deleted), 0, USER_LIST_MAX - 1).get("topics"));
    }

    private Map<String, Object> search(String query, int start, int end) {
        if (caller == null && !flag("guest_search")) {
            return fail("Sign in to search");
        }
        String q = query.trim().toLowerCase();
        if (q.isEmpty()) {
            return fail("Nothing to search");
        }
        return topicPage(t -> !t.deleted && (t.title.toLowerCase().contains(q) || t.content.toLowerCase().contains(q)),
                start, end);
    }

    private Map<String, Object> getConversations(int start, int end) {
        if (caller == null) {
            return signIn();
        }
        List<Conversation> mine = conversations.stream().filter(c -> c.userIds().contains(caller.id()))
                .sorted(Comparator.comparing(Conversation::last).reversed()).toList();
        List<Object> structs = new ArrayList<>();
        for (Conversation c : slice(mine, start, end)) {
            Map<String, Object> participants = new LinkedHashMap<>();
            for (String uid : c.userIds()) {
                User u = users.get(uid);
                participants.put(uid, struct("username", b64(u.name()), "icon_url", iconUrl(u)));
            }
            structs.add(struct("conv_id", c.id(), "conv_title", c.title(), "last_conv_time", c.last(),
                    "last_user_id", c.lastUserId(), "short_content", c.content(), "participants", participants));
        }
        return ok("total", mine.size(), "conversations", structs.toArray());
    }

    private Map<String, Object> newTopic(String forumId, String subject, String text) {
        if (caller == null) {
            return signIn();
        }
        Forum forum = forums.get(forumId);
        if (forum == null) {
            return fail("Forum not found");
        }
        if (forum.subOnly()) {
            return fail("This forum takes no topics");
        }
        if (subject.isBlank()) {
            return fail("Subject is empty");
        }
        Topic t = new Topic();
        t.id = nextId(topics.keySet());
        t.forumId = forumId;
        t.authorId = caller.id();
        t.title = subject.trim();
        t.content = text;
        t.posted = t.lastReply = new Date();
        topics.put(t.id, t);
        reads.add(caller.id() + "/" + t.id);
        return ok("topic_id", t.id);
    }

    private Map<String, Object> newConversation(Object recipients, String title, String text) {
        if (caller == null) {
            return signIn();
        }
        List<String> names = recipients instanceof Object[] array
                ? Arrays.stream(array).map(o -> text(o).trim()).filter(n -> !n.isEmpty()).toList() : List.of();
        if (title.isBlank() || names.isEmpty()) {
            return fail("Recipient and title are needed");
        }
        Set<String> ids = new LinkedHashSet<>(List.of(caller.id()));
        for (String name : names) {
            User u = userNamed(name);
            if (u == null) {
                return fail("User not found: " + name);
            }
            ids.add(u.id());
        }
        String id = nextId(conversations.stream().map(Conversation::id).toList());
        Conversation c = new Conversation(id, title.trim(), text, new Date(), caller.id(), List.copyOf(ids));
        conversations.add(c);
        return ok("conv_id", c.id());
    }

    // ---- structs and helpers ----

    private Map<String, Object> topicPage(Predicate<Topic> filter, int start, int end) {
        List<Topic> list = topics.values().stream().filter(filter).sorted(LATEST).toList();
        return ok("total_topic_num", list.size(), "topics", topicStructs(slice(list, start, end)));
    }

    private Object[] topicStructs(List<Topic> list) {
        return list.stream().map(this::topicStruct).toArray();
    }

    private Map<String, Object> topicStruct(Topic t) {
        User a = users.get(t.authorId);
        boolean subscribed = caller != null && topicSubs.contains(caller.id() + "/" + t.id);
        return struct("forum_id", t.forumId, "topic_id", t.id, "topic_title", t.title,
                "topic_author_id", a.id(), "topic_author_name", b64(a.name()),
                "post_time", t.posted, "last_reply_time", t.lastReply, "reply_number", t.replierIds.size(),
                "view_number", t.views, "like_count", t.likes, "short_content", t.content, "icon_url", iconUrl(a),
                "is_subscribed", subscribed, "is_closed", t.closed, "is_deleted", t.deleted, "is_sticky", t.sticky,
                "is_announcement", t.announcement, "new_post", isNew(t), "can_subscribe", caller != null);
    }

    private Object[] forumStructs(Collection<Forum> list) {
        return list.stream().map(f -> struct("forum_id", f.id(), "forum_name", f.name(),
                "description", f.description(), "parent_id", f.parentId(), "sub_only", f.subOnly(),
                "is_protected", f.isProtected(),
                "new_post", topics.values().stream().anyMatch(t -> t.forumId.equals(f.id()) && !t.deleted && isNew(t)),
                "is_subscribed", caller != null && forumSubs.contains(caller.id() + "/" + f.id()))).toArray();
    }

    private boolean isNew(Topic t) {
        return caller != null && flag("read_state") && !reads.contains(caller.id() + "/" + t.id);
    }

    private String iconUrl(User u) {
        return u.avatar().isEmpty() ? "" : "http://" + host + "/avatars/" + u.avatar() + ".png";
    }

    private User userNamed(String name) {
        return users.values().stream().filter(u -> u.name().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    /** By user_id when it names a user, else by user name; null when neither does. */
    private User findUser(String name, String id) {
        return users.containsKey(id.trim()) ? users.get(id.trim()) : userNamed(name);
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(config.getOrDefault(key, "false"));
    }

    private static String nextId(Collection<String> ids) {
        return String.valueOf(ids.stream().mapToInt(ForumBoardStub::intOrZero).max().orElse(0) + 1);
    }

    private static int intOrZero(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
    }

    private static <T> List<T> slice(List<T> list, int start, int end) {
        int from = Math.max(0, start), to = Math.min(list.size(), end + 1);
        return from >= to ? List.of() : list.subList(from, to);
    }

    private static byte[] b64(String s) {
        return s.getBytes(UTF_8); // byte[] goes out as XML-RPC base64
    }

    private static String text(Object o) {
        return o == null ? "" : o instanceof byte[] b ? new String(b, UTF_8) : o.toString();
    }

    private static String str(XmlRpcRequest r, int i) {
        return i < r.getParameterCount() ? text(r.getParameter(i)) : "";
    }

    private static int num(XmlRpcRequest r, int i, int fallback) {
        if (i < r.getParameterCount() && r.getParameter(i) instanceof Number n) {
            return n.intValue();
        }
        String s = str(r, i).trim();
        return s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : fallback;
    }

    private static Map<String, Object> struct(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = struct("result", true);
        m.putAll(struct(keysAndValues));
        return m;
    }

    private static Map<String, Object> fail(String text) {
        return struct("result", false, "result_text", text);
    }

    private static Map<String, Object> signIn() {
        return fail("Please sign in");
    }
}
