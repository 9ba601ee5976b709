package common.app.data.forum;

public class ForumEntry {
    public String id;
    public String name;
    public String description;
    /** "-1" for a forum at the top level. */
    public String parentId;
    /** A forum that holds sub-forums only and takes no topics. */
    public boolean isSubOnly;
    public boolean hasNewPost;
    public boolean isProtected;
}
