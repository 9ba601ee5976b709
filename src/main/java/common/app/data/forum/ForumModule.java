package common.app.data.forum;

import java.util.List;
import java.util.Map;

/**
 * One forum board the app reads: its forums, the board's configuration and the session.
 */
public class ForumModule {
    public long id;
    public String name;
    /** The board's web address, for links to its topics. */
    public String boardUrl;
    /** Every forum of the board, each with its parent id; null until loaded. */
    public List<ForumEntry> forums;
    /** The board's get_config answer; null until loaded. */
    public Map<String, Object> config;
    /** Opened for guests empty; holds "user_id" and "username" once signed in. */
    public Map<String, Object> session;

    public boolean isSignedIn() {
        return session != null && session.get("user_id") != null;
    }

    public boolean canSearchAsGuest() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean isReadStateEnabled() {
        return config != null && Boolean.TRUE.equals(config.get("read_state"));
    }
}
