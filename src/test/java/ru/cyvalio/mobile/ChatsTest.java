/*
 * Drives the group chat screens of MainActivity under Robolectric against the stub server from
 * Screens. A second signed-in user, boris, uses his own Api to create chats, send invitations and
 * post messages. Each test mixes direct GroupChats calls, through MainActivity.api or boris, with
 * taps by label. It then checks the screen text, the server as seen through boris's Api, or the
 * state kept in MainActivity.SESSION.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    /**
     * Handed to Screens.server; its only element is compared before and after a refused send to
     * show that no request went out.
     */
    private final int[] requests = new int[1];
    private StubServer server;
    private Api boris;

    @Before public void seed() throws Exception {
        server = Screens.server(requests);
        boris = Screens.peer(server, "boris@example.org", "Борис");
    }

    /** Signs in, accepts an invitation to a chat that Boris created and opens it. */
    private MainActivity openActiveChat(String title) throws Exception {
        GroupChats.Summary chat = Screens.invite(boris, title);
        MainActivity activity = Screens.signedIn();
        // Accepting through the API before the list is opened makes the chat appear as active
        // rather than as an invitation.
        GroupChats.membership(MainActivity.api, Api.DOMAIN, chat.id(), new GroupChats.MembershipOperation(
                UUID.randomUUID().toString(), GroupChats.Membership.ACCEPT));
        Screens.click(activity, "Группы");
        Screens.click(activity, title);
        return activity;
    }

    @Test public void listsChatsPageByPageWithInvitationsMarked() throws Exception {
        // With fifty-one invitations the newest is on the first page and the oldest appears only
        // after loading more, after which the button is gone. The newline after Группа 1 keeps it
        // from matching Группа 10 to 19.
        for (int i = 1; i <= 51; i++) Screens.invite(boris, "Группа " + i);
        MainActivity activity = Screens.signedIn();
        Screens.click(activity, "Группы");
        assertTrue(Screens.texts(activity).contains("Группа 51\nПриглашение"));
        assertFalse(Screens.texts(activity).contains("Группа 1\n"));
        Screens.click(activity, "Загрузить ещё");
        assertTrue(Screens.texts(activity).contains("Группа 1\nПриглашение"));
        assertNull(Screens.find(activity, "Загрузить ещё"));
    }

    @Test public void opensAChatWithItsParticipantsAndMessages() throws Exception {
        GroupChats.Summary chat = Screens.invite(boris, "Консилиум");
        MainActivity activity = openActiveChat("Соседний");
        // The second chat is accepted and messaged while another chat is open; going back and
        // settling reloads the list before it is opened.
        GroupChats.membership(MainActivity.api, Api.DOMAIN, chat.id(), new GroupChats.MembershipOperation(
                UUID.randomUUID().toString(), GroupChats.Membership.ACCEPT));
        GroupChats.send(boris, Api.DOMAIN, chat.id(), boris.session().id(),
                new GroupChats.TextOperation(UUID.randomUUID().toString(), "Добрый день"));
        activity.onBackPressed();
        Screens.settle();
        Screens.click(activity, "Консилиум");
        String screen = Screens.texts(activity);
        // The opened chat lists both participants and boris's message.
        assertTrue(screen, screen.contains("Участники: Борис, Анна Петрова") && screen.contains("Добрый день"));
    }

    @Test public void sendsAMessageAndRetriesTheSameOperation() throws Exception {
        MainActivity activity = openActiveChat("Консилиум");
        // Only one thread has been opened, so the first key in SESSION.threads is this chat's id.
        String chat = MainActivity.SESSION.threads.keySet().iterator().next();
        int before = requests[0];
        // Whitespace-only text is refused on the device: the hint appears and the request count
        // does not change.
        Screens.type(activity, "Сообщение", " \n ");
        Screens.click(activity, "Отправить");
        assertTrue(Screens.texts(activity).contains("Проверьте текст."));
        assertEquals(before, requests[0]);

        Screens.type(activity, "Сообщение", "Привет всем ");
        // With Screens.lose set to 1 the field stays disabled after sending, until the retry
        // button sends again.
        Screens.lose = 1;
        Screens.click(activity, "Отправить");
        assertFalse(Screens.field(activity, "Сообщение").isEnabled());
        Screens.click(activity, "Повторить отправку");
        assertTrue(Screens.texts(activity).contains("Привет всем"));
        // The server holds exactly one message, with the trailing space trimmed, and the thread
        // keeps no pending operation.
        GroupChats.Page<GroupChats.Message> stored = GroupChats.messages(boris, Api.DOMAIN, chat, null);
        assertEquals(1, stored.items().size());
        assertEquals("Привет всем", stored.items().get(0).body());
        assertNull(MainActivity.SESSION.threads.get(chat).pending);
    }

    @Test public void acceptsDeclinesAndLeaves() throws Exception {
        Screens.invite(boris, "Первая");
        Screens.invite(boris, "Вторая");
        MainActivity activity = Screens.signedIn();
        Screens.click(activity, "Группы");
        Screens.click(activity, "Вторая");
        assertTrue(Screens.texts(activity).contains("Вас пригласили в эту группу."));
        // Declining removes that chat from the list. Accepting the other chat shows its
        // participants, and leaving it empties both the list and SESSION.memberships.
        Screens.click(activity, "Отклонить приглашение");
        assertFalse(Screens.texts(activity).contains("Вторая"));
        Screens.click(activity, "Первая");
        Screens.click(activity, "Принять приглашение");
        assertTrue(Screens.texts(activity).contains("Участники: Борис, Анна Петрова"));
        Screens.click(activity, "Выйти из группы");
        assertTrue(Screens.texts(activity).contains("Групп пока нет."));
        assertTrue(MainActivity.SESSION.memberships.isEmpty());
    }

    @Test public void createsAChatWithPickedContacts() throws Exception {
        Api vera = Screens.peer(server, "vera@example.org", "Вера");
        MainActivity activity = Screens.signedIn();
        Screens.click(activity, "Группы");
        Screens.click(activity, "Создать группу");
        Screens.type(activity, "Название группы", "Разбор случая");
        // Contacts are picked by tapping their names. The creator's screen lists only the creator
        // as a participant, while each picked peer finds the chat first in its list, marked as an
        // invitation.
        Screens.click(activity, "Борис");
        Screens.click(activity, "Вера");
        Screens.click(activity, "Создать группу");
        assertTrue(Screens.texts(activity).contains("Разбор случая\nУчастники: Анна Петрова"));
        for (Api peer : new Api[] {boris, vera}) {
            GroupChats.Summary invitation = GroupChats.list(peer, Api.DOMAIN, null).items().get(0);
            assertEquals("Разбор случая", invitation.title());
            assertTrue(invitation.invited());
        }
    }
}
