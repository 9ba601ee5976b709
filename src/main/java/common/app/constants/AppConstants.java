package common.app.constants;

public class AppConstants {

    /** Which topics ForumTopicFragment lists. */
    public enum ForumDisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** Screens reported to the screen tracker. */
    public enum UiEvent {
        FeedArticleView
    }
}
