/*
 * Turns the app's forum requests into XML-RPC calls on one shared client and maps each answer
 * struct onto the app's data types. Every request goes through call, which yields the answer map
 * or null; succeeded then checks the struct's result flag, and the to-converters or page build the
 * caller's value from it. Per module it keeps state: the forums, config and session are written
 * onto the ForumModule, and subscribed topics are cached by page until a subscription change
 * clears them. initialize must run before any call can succeed.
 */
package common.app.repository;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.app.data.forum.ForumEntry;
import common.app.data.forum.ForumModule;
import common.app.data.forum.TopicEntry;
import common.app.util.ErrorLogger;
import core.common.model.forum.ConversationResult;
import core.common.model.forum.ForumConversation;
import de.timroes.axmlrpc.XMLRPCClient;

/**
 * The forum board client. Speaks XML-RPC to the board named by the module's settings; the session
 * cookie that sign-in sets is kept by the client between calls. A failed call (the board says no,
 * or cannot be reached) gives the caller's failure shape: null, or success false with a message.
 */
public class ForumRepository {

    /** One page of a list, or the answer to a post; errorMessage is the board's when it refused. */
    public static class ForumPage<T> {
        /**
         * True only when the board answered with result true.
         */
        public boolean success;
        public T result;
        /**
         * The answer's result_text, on success too; null when the board could not be reached.
         */
        public String errorMessage;
    }

    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    /**
     * Modules by id; every method taking a module id expects one that was given to the
     * constructor.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * Per module, then per page number, the topics of that page of get_subscribed_topics; only
     * successful pages are stored.
     */
    private final Map<Long, Map<Integer, List<TopicEntry>>> subscribedTopics = new HashMap<>();
    /**
     * Per module, the last synced forum list, which is null after a failed sync.
     */
    private final Map<Long, List<ForumEntry>> subscribedForums = new HashMap<>();
    /**
     * Null until initialize builds it, and still null if building it there fails.
     */
    private XMLRPCClient client;

    /**
     * A later module with the same id replaces an earlier one.
     */
    public ForumRepository(ForumModule... modules) {
        for (ForumModule module : modules) {
            this.modules.put(module.id, module);
        }
    }

    public ForumModule getModule(long moduleId) {
        return modules.get(moduleId);
    }

    public boolean isInitialized() {
        return client != null;
    }

    public void initialize(String xmlUrl, String apiKey) {
        try {
            // With cookies on, the board's session survives between calls; the string default
            // makes untyped values arrive as strings.
            client = new XMLRPCClient(new URL(xmlUrl),
                    XMLRPCClient.FLAGS_ENABLE_COOKIES | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
            // The key goes out as a header on each request the client makes.
            client.setCustomHttpHeader("X-Board-Key", apiKey);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Opens a guest session; sign-in fills it with the user. */
    public void openSession(long moduleId) {
        // Replaces any signed-in session with an empty one, so isSignedIn turns false.
        getModule(moduleId).session = new HashMap<>();
    }

    public void loadConfig(long moduleId) {
        // On failure the previous config stays in place.
        Map<String, Object> answer = call("get_config");
        if (succeeded(answer)) {
            getModule(moduleId).config = answer;
        }
    }

    /** All forums of the board, kept on the module; null when they could not be loaded. */
    public List<ForumEntry> getForums(long moduleId) {
        List<ForumEntry> forums = toForums(call("get_forums"));
        // A failed load leaves the previously kept list in place.
        if (forums != null) {
            getModule(moduleId).forums = forums;
        }
        return forums;
    }

    public ForumEntry getForum(long moduleId, String forumId) {
        // Loads the board's forums only when none are kept yet; later lookups search the kept list
        // without asking the board again.
        List<ForumEntry> forums = getModule(moduleId).forums;
        if (forums == null) {
            forums = getForums(moduleId);
        }
        if (forums != null) {
            for (ForumEntry forum : forums) {
                // Linear scan by id; an unknown id or a failed load gives null.
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** mode "TOP": sticky topics, "ANN": announcements, "": the forum's other topics. */
    public List<TopicEntry> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        // The mode string is passed through as the last parameter; a failure gives null.
        return toTopics(call("get_topics", forumId, first(page, pageSize), last(page, pageSize), mode));
    }

    public List<TopicEntry> getSubscribedTopics(long moduleId, int page, int pageSize) {
        Map<Integer, List<TopicEntry>> cache = subscribedTopics.get(moduleId);
        if (cache == null) {
            cache = new HashMap<>();
            subscribedTopics.put(moduleId, cache);
        }
        // Each page is fetched once and then served from the cache until clearSubscribedCache
        // runs. A failed fetch is not stored, so the next call asks again.
        if (!cache.containsKey(page)) {
            List<TopicEntry> topics = toTopics(call("get_subscribed_topics", first(page, pageSize), last(page, pageSize)));
            if (topics == null) {
                return null;
            }
            cache.put(page, topics);
        }
        // Hands out a copy, so a caller changing its list leaves the cached page intact.
        return new ArrayList<>(cache.get(page));
    }

    public void clearSubscribedCache(long moduleId) {
        // Drops every cached page of the module, so the next read fetches again.
        subscribedTopics.remove(moduleId);
    }

    public void syncSubscribedForums(long moduleId) {
        // Stores null when the call fails, so getSubscribedForums then gives null, as it does
        // before the first sync.
        subscribedForums.put(moduleId, toForums(call("get_subscribed_forums")));
    }

    public List<ForumEntry> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    public List<TopicEntry> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        // The board takes the name first and the id last, both through text, so a null goes out as
        // an empty string.
        return toTopics(call("get_participated_topics", text(userName), first(page, pageSize), last(page, pageSize), text(userId)));
    }

    public List<TopicEntry> getUnreadTopics(long moduleId, int page, int pageSize) {
        return toTopics(call("get_unread_topics", first(page, pageSize), last(page, pageSize)));
    }

    public List<TopicEntry> getLatestTopics(long moduleId, int page, int pageSize) {
        return toTopics(call("get_latest_topics", first(page, pageSize), last(page, pageSize)));
    }

    public List<TopicEntry> searchTopics(long moduleId, int page, int pageSize, String query) {
        return toTopics(call("search_topics", text(query), first(page, pageSize), last(page, pageSize)));
    }

    public ForumPage<List<TopicEntry>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        // These lists take no page range; the page carries both the success flag and the topics,
        // which are null on failure.
        return topicPage(call("get_user_topics", text(userName), text(userId)));
    }

    public ForumPage<List<TopicEntry>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return topicPage(call("get_user_replies", text(userName), text(userId)));
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "subscribe_topic", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "unsubscribe_topic", topicId);
    }

    public ForumPage<ConversationResult> getConversations(long moduleId, int page, int pageSize) {
        Map<String, Object> answer = call("get_conversations", first(page, pageSize), last(page, pageSize));
        // page reads success and result_text; the conversations are built only on success.
        ForumPage<ConversationResult> result = page(answer);
        if (result.success) {
            result.result = new ConversationResult();
            result.result.conversations = new ArrayList<>();
            for (Object item : (Object[]) answer.get("conversations")) {
                Map<String, Object> c = (Map<String, Object>) item;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) c.get("conv_id");
                conversation.title = (String) c.get("conv_title");
                conversation.date = (Date) c.get("last_conv_time");
                conversation.author = (String) c.get("last_user_id");
                // The participants are copied into a new map held by the conversation.
                conversation.userInfo = new HashMap<>((Map<String, Object>) c.get("participants"));
                result.result.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Signs in; on success the module's session holds the user's id and name. */
    public ForumPage<String> signIn(long moduleId, String userName, String password) {
        Map<String, Object> answer = call("login", userName, password);
        ForumPage<String> result = page(answer);
        if (result.success) {
            Map<String, Object> session = new HashMap<>();
            // The new session holds only these two keys; on failure the old session stays.
            session.put("user_id", answer.get("user_id"));
            // The name may arrive as bytes, so it goes through text.
            session.put("username", text(answer.get("username")));
            getModule(moduleId).session = session;
            result.result = (String) answer.get("user_id");
        }
        return result;
    }

    public ForumPage<String> newTopic(long moduleId, String forumId, String subject, String text) {
        Map<String, Object> answer = call("new_topic", forumId, subject, text);
        ForumPage<String> result = page(answer);
        if (result.success) {
            result.result = (String) answer.get("topic_id");
        }
        return result;
    }

    public ForumPage<String> newConversation(long moduleId, String recipient, String title, String text) {
        // The recipient goes out as a one-element array, which the client sends as an XML-RPC
        // array.
        Map<String, Object> answer = call("new_conversation", new Object[]{recipient}, title, text);
        ForumPage<String> result = page(answer);
        if (result.success) {
            result.result = (String) answer.get("conv_id");
        }
        return result;
    }

    /** The topic's page on the board's web site; an announcement belongs to no forum. */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId,
                                       boolean isAnnouncement) {
        // Topic 25 in forum 3 gives boardUrl followed by /viewtopic.php?f=3&t=25; as an
        // announcement the forum part is left out, giving /viewtopic.php?t=25.
        return module.boardUrl + "/viewtopic.php?" + (isAnnouncement ? "" : "f=" + forumId + "&") + "t=" + topicId;
    }

    /** The board's answer struct, or null when the call failed on the way. */
    private synchronized Map<String, Object> call(String method, Object... params) {
        try {
            return (Map<String, Object>) client.call(method, params);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    private static boolean succeeded(Map<String, Object> answer) {
        // Only a Boolean true counts; a missing result key or a null answer is failure.
        return answer != null && Boolean.TRUE.equals(answer.get("result"));
    }

    private static <T> ForumPage<T> page(Map<String, Object> answer) {
        ForumPage<T> page = new ForumPage<>();
        page.success = succeeded(answer);
        if (answer != null) {
            page.errorMessage = text(answer.get("result_text"));
        }
        return page;
    }

    private ForumPage<List<TopicEntry>> topicPage(Map<String, Object> answer) {
        ForumPage<List<TopicEntry>> page = page(answer);
        page.result = toTopics(answer);
        return page;
    }

    private SubscribeResult subscription(long moduleId, String method, String topicId) {
        Map<String, Object> answer = call(method, topicId);
        SubscribeResult result = new SubscribeResult();
        result.success = succeeded(answer);
        if (answer != null) {
            result.message = text(answer.get("result_text"));
        }
        // Only a successful change drops the module's subscribed-topic cache.
        if (result.success) {
            clearSubscribedCache(moduleId);
        }
        return result;
    }

    /**
     * Zero-based index of a page's first item: page 2 of 20 gives 40.
     */
    private static int first(int page, int pageSize) {
        return page * pageSize;
    }

    /**
     * Inclusive last index: page 2 of 20 gives 59, so each range spans pageSize items.
     */
    private static int last(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }

    /** Text as the board sends it: a string, or UTF-8 bytes (base64); null stays null, and is sent as "". */
    private static String text(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? "" : value.toString();
    }

    private static boolean flag(Map<String, Object> struct, String key) {
        return Boolean.TRUE.equals(struct.get(key));
    }

    /**
     * Missing or non-number values give 0; numbers of any type are truncated to int.
     */
    private static int number(Map<String, Object> struct, String key) {
        Object value = struct.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static List<ForumEntry> toForums(Map<String, Object> answer) {
        if (!succeeded(answer)) {
            return null;
        }
        List<ForumEntry> forums = new ArrayList<>();
        // Each element of the forums array is a struct; string fields are cast as sent, and flags
        // default to false.
        for (Object item : (Object[]) answer.get("forums")) {
            Map<String, Object> f = (Map<String, Object>) item;
            ForumEntry forum = new ForumEntry();
            forum.id = (String) f.get("forum_id");
            forum.name = (String) f.get("forum_name");
            forum.description = (String) f.get("description");
            forum.parentId = (String) f.get("parent_id");
            forum.isSubOnly = flag(f, "sub_only");
            forum.hasNewPost = flag(f, "new_post");
            forum.isProtected = flag(f, "is_protected");
            forums.add(forum);
        }
        return forums;
    }

    private static List<TopicEntry> toTopics(Map<String, Object> answer) {
        if (!succeeded(answer)) {
            return null;
        }
        List<TopicEntry> topics = new ArrayList<>();
        for (Object item : (Object[]) answer.get("topics")) {
            Map<String, Object> t = (Map<String, Object>) item;
            TopicEntry topic = new TopicEntry();
            topic.forumId = (String) t.get("forum_id");
            topic.topicId = (String) t.get("topic_id");
            topic.title = (String) t.get("topic_title");
            // Only the author name may come as bytes, so it goes through text; a missing name
            // becomes an empty string.
            topic.authorName = text(t.get("topic_author_name"));
            topic.postTime = (Date) t.get("post_time");
            topic.lastReplyTime = (Date) t.get("last_reply_time");
            topic.replyCount = number(t, "reply_number");
            topic.viewCount = number(t, "view_number");
            topic.likeCount = number(t, "like_count");
            topic.shortContent = (String) t.get("short_content");
            topic.iconUrl = (String) t.get("icon_url");
            topic.isSubscribed = flag(t, "is_subscribed");
            topic.isClosed = flag(t, "is_closed");
            topic.isDeleted = flag(t, "is_deleted");
            topic.isSticky = flag(t, "is_sticky");
            topic.isAnnouncement = flag(t, "is_announcement");
            topic.hasNewPost = flag(t, "new_post");
            topic.canSubscribe = flag(t, "can_subscribe");
            topics.add(topic);
        }
        return topics;
    }
}
