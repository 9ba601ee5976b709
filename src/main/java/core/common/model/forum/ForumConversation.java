package core.common.model.forum;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    public String id;
    /** The user id of the last sender: a key of userInfo. */
    public String author;
    /** Each participant's user id to a map with "icon_url" (String) and "username" (byte[]). */
    public HashMap<String, Object> userInfo;
    public Date date;
    public String title;
}
