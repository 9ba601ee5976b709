/*
 * Calls ForumRepository, the app's forumManager, directly against the stub board without any
 * activity, pinning what each call returns on success, on refusal and with the board down. Calls
 * returning ForumPage or SubscribeResult report failure through success and a message, while
 * getForums, getTopics and getSubscribedTopics give null. The sign-in session is kept in the
 * module the repository holds and goes with later calls.
 */
package common.app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellaren.ForumTestBase;

import java.util.List;

import org.junit.Test;

import common.app.data.forum.ForumModule;
import common.app.data.forum.TopicEntry;

/** The forum client against the forum board stand-in, through the app's own ForumRepository. */
public class ForumRepositoryTest extends ForumTestBase {

    private ForumRepository repository() {
        return app.forumManager;
    }

    private long moduleId() {
        return app.moduleManager.activeModuleId;
    }

    @Test
    public void signInIsRefusedOnAWrongPasswordAndKeepsTheSessionOnSuccess() {
        // A refused sign-in leaves the module signed out and passes the board's message through
        // errorMessage.
        ForumRepository.ForumPage<String> refused = repository().signIn(moduleId(), "alice", "wrong");
        assertFalse(refused.success);
        assertEquals("Wrong user name or password", refused.errorMessage);
        assertFalse(repository().getModule(moduleId()).isSignedIn());

        assertTrue(repository().signIn(moduleId(), "alice", "alice123").success);
        ForumModule module = repository().getModule(moduleId());
        assertTrue(module.isSignedIn());
        assertEquals("alice", module.session.get("username"));
        // The session cookie goes with later calls: the inbox needs it.
        assertTrue(repository().getConversations(moduleId(), 0, 20).success);
    }

    @Test
    public void aCallThatNeedsSignInFailsForAGuest() {
        // For a guest, subscribed topics come back null, while the inbox and subscribe results
        // carry the board's refusal text.
        assertNull(repository().getSubscribedTopics(moduleId(), 0, 20));
        ForumRepository.ForumPage<?> inbox = repository().getConversations(moduleId(), 0, 20);
        assertFalse(inbox.success);
        assertEquals("Please sign in", inbox.errorMessage);
        ForumRepository.SubscribeResult subscribe = repository().subscribeTopic(moduleId(), "3");
        assertFalse(subscribe.success);
        assertEquals("Please sign in", subscribe.message);
    }

    @Test
    public void aBoardThatIsDownGivesTheFailureShapes() {
        // With the stub stopped nothing connects: list calls give null, the rest a result with
        // success false, sign-in included.
        board.stop();
        assertNull(repository().getForums(moduleId()));
        assertNull(repository().getTopics(moduleId(), "2", 0, 20, ""));
        assertFalse(repository().getTopicsStartedBy(moduleId(), "alice", "1").success);
        assertFalse(repository().subscribeTopic(moduleId(), "3").success);
        assertFalse(repository().signIn(moduleId(), "alice", "alice123").success);
    }

    @Test
    public void topicsComeByModeAndPage() {
        // Pages count from zero, 20 per page: this forum holds 24 topics, so page 1 gets the last
        // 4.
        List<TopicEntry> first = repository().getTopics(moduleId(), "2", 0, 20, "");
        List<TopicEntry> second = repository().getTopics(moduleId(), "2", 1, 20, "");
        assertEquals(20, first.size());
        assertEquals(4, second.size());
        // The first page runs from the newest last reply down.
        assertTrue(first.get(0).lastReplyTime.after(first.get(19).lastReplyTime));
        // The mode argument selects sticky (TOP) or announcement (ANN) topics; an unknown forum id
        // gives null.
        assertTrue(repository().getTopics(moduleId(), "2", 0, 20, "TOP").get(0).isSticky);
        assertTrue(repository().getTopics(moduleId(), "2", 0, 20, "ANN").get(0).isAnnouncement);
        assertNull(repository().getTopics(moduleId(), "99", 0, 20, ""));
    }

    @Test
    public void subscribedTopicsStayCachedUntilTheCacheIsClearedOrASubscriptionChanges() {
        repository().signIn(moduleId(), "alice", "alice123");
        // The first read fills the cache, so after the board stops the same count still comes
        // back; once the cache is cleared, the next read must fetch and gives null.
        int before = repository().getSubscribedTopics(moduleId(), 0, 20).size();
        board.stop();
        assertEquals(before, repository().getSubscribedTopics(moduleId(), 0, 20).size());
        repository().clearSubscribedCache(moduleId());
        assertNull(repository().getSubscribedTopics(moduleId(), 0, 20));
    }

    @Test
    public void subscribingATopicShowsItUnderSubscribed() {
        repository().signIn(moduleId(), "alice", "alice123");
        int before = repository().getSubscribedTopics(moduleId(), 0, 20).size();
        // A successful subscribe changes the subscriptions, so the next read holds one topic more
        // than before.
        ForumRepository.SubscribeResult result = repository().subscribeTopic(moduleId(), "3");
        assertTrue(result.success);
        assertEquals("Subscribed", result.message);
        assertEquals(before + 1, repository().getSubscribedTopics(moduleId(), 0, 20).size());
    }
}
