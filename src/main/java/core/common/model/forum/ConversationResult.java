/*
 * Holder for one page of conversations, as getConversations fills it.
 */
package core.common.model.forum;

import java.util.List;

public class ConversationResult {
    public List<ForumConversation> conversations;
}
