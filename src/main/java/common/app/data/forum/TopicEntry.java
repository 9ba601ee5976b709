/*
 * Public mutable record of one board topic, filled field by field by ForumRepository's list
 * parsing and extended by ForumListItem for list rows; counts and flags the answer lacks stay 0
 * and false.
 */
package common.app.data.forum;

import java.util.Date;

public class TopicEntry {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public int likeCount;
    /**
     * Both dates are cast as the answer sends them, so they are null when the board leaves them
     * out.
     */
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canStick;
    public boolean canClose;
    public boolean canDelete;
    public boolean canMove;
    public boolean isApproved;
    public boolean canApprove;
    public boolean canRename;
    public boolean canSubscribe;
}
