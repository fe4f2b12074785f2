/*
 * Robolectric tests of reporting a group-chat comment. The first drives the whole flow on screen
 * against StubServer: it signs in as the invited account, accepts the invitation and reports the
 * other member's message. It then checks that the service refuses a second report, and that
 * reopening the chat still shows the result. The second builds a CommentReport directly, with a
 * send callback that fails with prepared exceptions in turn. It checks which failures keep the
 * operation for a retry, which end it, and how often the remember callback runs.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Request counter that the Api built in Screens.server increments on every exchange. It is a
     * one-element array so that lambda can change it, and JUnit makes a new instance per test, so
     * it starts at zero.
     */
    private final int[] requests = new int[1];

    /**
     * Fills the reason field, presses send and confirms the alert. Each Screens click settles the
     * network executor and the main looper, so the outcome is on screen when this returns.
     */
    private static void report(MainActivity activity, String reason) throws Exception {
        Screens.type(activity, "Причина жалобы", reason);
        Screens.click(activity, "Отправить жалобу");
        Screens.confirm();
    }

    @Test public void reportsAnotherParticipantsMessageOnce() throws Exception {
        StubServer server = Screens.server(requests);
        Api boris = Screens.peer(server, "boris@example.org", "Борис");
        GroupChats.Summary chat = Screens.invite(boris, "Консилиум");
        MainActivity activity = Screens.signedIn();
        // StubServer adds invitees as invited, and it answers 404 for the messages and reports of
        // a chat where the caller is not active, so the invitation must be accepted first.
        GroupChats.membership(MainActivity.api, Api.DOMAIN, chat.id(), new GroupChats.MembershipOperation(
                UUID.randomUUID().toString(), GroupChats.Membership.ACCEPT));
        // The operation id must have the UUID shape, or StubServer refuses the write with
        // invalid_operation.
        GroupChats.send(boris, Api.DOMAIN, chat.id(), boris.session().id(),
                new GroupChats.TextOperation(UUID.randomUUID().toString(), "Спам"));
        Screens.click(activity, "Группы");
        Screens.click(activity, "Консилиум");
        Screens.click(activity, "Пожаловаться на комментарий");
        report(activity, "Реклама");
        assertTrue(Screens.texts(activity).contains("Жалоба отправлена модератору."));

        // Messages are listed newest first, and the chat holds only Boris's message, so item 0 is
        // it.
        String message = GroupChats.messages(boris, Api.DOMAIN, chat.id(), null).items().get(0).id();
        // A new operation id keeps StubServer from replaying the stored answer. It therefore finds
        // this account already among the message's reporters and answers 409 already_reported,
        // which surfaces here as Api.Failure.
        Api.Failure again = assertThrows(Api.Failure.class, () -> MainActivity.api.write("POST",
                "/api/group-chats/" + chat.id() + "/messages/" + message + "/reports?domain=human",
                new JSONObject().put("reason", "Снова").put("operationId", UUID.randomUUID().toString())));
        assertEquals("already_reported", again.code);
        // Leaving and reopening the chat rebuilds its screen, which checks that the reported state
        // outlives the view: the notice returns and the report button stays gone.
        activity.onBackPressed();
        Screens.settle();
        Screens.click(activity, "Консилиум");
        assertTrue(Screens.texts(activity).contains("Жалоба отправлена модератору."));
        assertNull(Screens.find(activity, "Пожаловаться на комментарий"));
    }

    @Test public void failuresFinishDropOrKeepTheOperation() throws Exception {
        Screens.server(requests);
        MainActivity activity = Screens.start();
        List<CommentReport.Operation> sent = new ArrayList<>();
        // One answer per send, taken in this order: 429, a connection reset, a 409 with an
        // unfamiliar code, and a 409 already_reported.
        List<Exception> answers = new ArrayList<>(List.of(new Api.Failure(429, "too_many"),
                new IOException("reset"), new Api.Failure(409, "conflict"),
                new Api.Failure(409, "already_reported")));
        LinearLayout parent = new Ui(activity).column();
        activity.setContentView(parent);
        // The send callback records each operation and fails it at once with the next prepared
        // answer, so no request is made; the empty runnable ignores remember calls in this part.
        new CommentReport(activity, new Ui(activity), parent, new CommentReport.State(), () -> {},
                (operation, done, failed) -> {
                    sent.add(operation);
                    failed.accept(answers.remove(0));
                });
        Screens.click(activity, "Пожаловаться на комментарий");
        report(activity, "Оскорбление");
        assertTrue(Screens.texts(activity).contains("Слишком много запросов"));
        Screens.click(activity, "Повторить отправку");
        assertEquals(sent.get(0), sent.get(1));
        Screens.click(activity, "Повторить отправку");
        assertEquals(sent.get(0), sent.get(2));
        assertTrue(Screens.texts(activity).contains("Жалоба не принята"));
        report(activity, "Оскорбление");
        // The 409 conflict finished the first report, so a new report carries a fresh operation
        // id; already_reported then ends it as reported and hides the button.
        assertNotEquals(sent.get(0).id(), sent.get(3).id());
        assertTrue(Screens.texts(activity).contains("Вы уже отправляли жалобу на этот комментарий."));
        assertNull(Screens.find(activity, "Пожаловаться на комментарий"));

        LinearLayout other = new Ui(activity).column();
        activity.setContentView(other);
        // One-element array so the remember lambda can count its runs.
        int[] remembered = new int[1];
        new CommentReport(activity, new Ui(activity), other, new CommentReport.State(),
                () -> remembered[0]++,
                (operation, done, failed) -> failed.accept(new Api.Failure(404, "not_found")));
        Screens.click(activity, "Пожаловаться на комментарий");
        report(activity, "Оскорбление");
        assertTrue(Screens.texts(activity).contains("Комментарий недоступен для жалобы."));
        assertEquals("the confirmed operation, then the result", 2, remembered[0]);
    }
}
