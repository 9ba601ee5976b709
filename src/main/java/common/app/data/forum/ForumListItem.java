package common.app.data.forum;

/**
 * A row of ForumTopicFragment's list: a forum (forumId, forumName, hasNewPost) or a topic.
 */
public class ForumListItem extends TopicEntry {

    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
}
