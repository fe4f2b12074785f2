/*
 * The app's start and its one activity: every screen is built in code with Ui and swapped in with
 * setContentView under a header whose back button does what the system back does. The process's
 * Api and the group-chat drafts live in static fields, so a signed-in session survives recreation
 * of the activity. Network calls run on one background executor and report back with
 * runOnUiThread; a 401 from any of them ends the session and returns to the sign-in screen.
 */
package ru.cyvalio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

public class MainActivity extends Activity implements CalendarEditor.Remote {
    /** The process's client; the start example and the tests put one over the server stand-in here. */
    static Api api = new Api();
    /** Drafts and pending operations of the signed-in session, cleared with it. */
    static final GroupChats.SessionState SESSION = new GroupChats.SessionState();
    /** The state of each comment report, by message id; it goes with the session. */
    static final Map<String, CommentReport.State> REPORTS = new HashMap<>();
    /** The one executor that every network call runs on. */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Layout size shorthands passed to LinearLayout.LayoutParams when screens are built.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * The two password input types differ only in their visibility variation; the show/hide toggle
     * in showSignIn compares the field's current type against PASSWORD_SHOWN to decide which one
     * to switch to.
     */
    private static final int PASSWORD_HIDDEN =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int PASSWORD_SHOWN =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    /**
     * Request code for the document picker; onActivityResult ignores any result that does not
     * carry it.
     */
    private static final int PICK_DOCUMENT = 1;
    /**
     * Formats a message time as day, abbreviated Russian month, then 24-hour time, converted into
     * the device's current zone.
     */
    private static final DateTimeFormatter MESSAGE_TIME = DateTimeFormatter
            .ofPattern("d MMM, HH:mm", Locale.forLanguageTag("ru")).withZone(ZoneId.systemDefault());

    /**
     * Builds every view; created in onCreate, so no screen method may run before it.
     */
    private Ui ui;
    /** What the header's back button and the system back do on the current screen; null leaves the app. */
    private Runnable back;
    /** The current screen's feedback line. */
    private TextView feedback;
    /**
     * True only while the sign-in screen is up; call() reads it so that a 401 from a failed login
     * reaches that screen's own handler instead of ending a session that does not exist.
     */
    private boolean signInShown;
    /** Chats with a send or membership call in flight. */
    private final Set<String> busy = new HashSet<>();
    /**
     * Guards submitCreate against a second create while one is in flight; endSession resets it so
     * a lost session does not leave the form blocked.
     */
    private boolean creating;
    /** The calendar month on show, the current one in the device's zone at first. */
    private CalendarAgenda.Window month;
    /**
     * The editor shown by showEditor; the header's back button calls its leave, so it must be
     * assigned before back can run.
     */
    private CalendarEditor editor;
    /** The upload chosen on the claim screen, waiting for the system picker's result. */
    private ClaimDocuments.Pick pick;

    /**
     * A unit of blocking work for call(); it may throw, and whatever it throws goes to the failure
     * path.
     */
    interface Work<T> { T run() throws Exception; }

    /**
     * Reads one page of a paged list, starting after cursor (null for the first page).
     */
    interface Pager<T> { T read(String cursor) throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new Ui(this);
        // Because api is static, a session signed in before the activity was recreated goes
        // straight to the home screen.
        if (api.session() == null) showSignIn(""); else showHome();
    }

    @Override public void onBackPressed() {
        // Each screen sets back through screen(); the sign-in and home screens pass null, so back
        // there falls through to the system and leaves the activity.
        if (back != null) back.run(); else super.onBackPressed();
    }

    /**
     * Runs work off the UI thread and hands its result or failure back on it. A 401 outside the
     * sign-in screen ends the session instead of reaching failed.
     */
    <T> void call(Work<T> work, Consumer<T> done, Consumer<Exception> failed) {
        // The executor has a single thread, so network calls run one at a time in the order they
        // were queued.
        NETWORK.execute(() -> {
            try {
                T value = work.run();
                runOnUiThread(() -> {
                    // A result arriving after this activity instance is destroyed is dropped
                    // rather than written into views that are no longer shown.
                    if (!isDestroyed()) done.accept(value);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // A 401 while signInShown is true is a rejected login, so it goes to failed
                    // and the screen can show a wrong-credentials message.
                    if (error instanceof Api.Failure failure && failure.status == 401 && !signInShown) {
                        endSession("Сессия завершилась. Войдите снова.");
                    } else {
                        failed.accept(error);
                    }
                });
            }
        });
    }

    /** The Russian message for a failure that a screen shows in its feedback line. */
    static String errorText(Exception error) {
        // Anything other than Api.Failure, such as an I/O or parse error, gets the generic
        // connection message.
        if (!(error instanceof Api.Failure failure)) {
            return "Нет связи с сервером или его ответ не удалось прочитать. Повторите позже.";
        }
        // Only 403, 404, 409 and 429 get their own text; every other status, 5xx included, falls
        // to the default.
        return switch (failure.status) {
            case 403 -> "Доступ запрещён. Повторите позже.";
            case 404 -> "Данные не найдены или больше недоступны.";
            case 409 -> "Данные изменились. Обновите экран и повторите.";
            case 429 -> "Слишком много запросов. Подождите и повторите.";
            default -> "Сервер не выполнил запрос. Повторите позже.";
        };
    }

    /**
     * Swaps in a screen: a header with the title, and a back button when back is set, above a
     * scrolling column whose first child is the feedback line. Returns that column.
     */
    private LinearLayout screen(String title, Runnable back) {
        // Storing back replaces the previous screen's handler, so the system back always follows
        // the screen currently on show.
        this.back = back;
        LinearLayout root = ui.column();
        root.setBackgroundColor(ui.canvas());
        LinearLayout header = ui.row();
        ui.pad(header, 8, 6, 16, 6);
        if (back != null) header.addView(ui.iconButton(Ui.Icon.BACK, "Назад", back));
        TextView heading = ui.text(title, 20, Ui.INK, true);
        heading.setTypeface(ui.bold());
        heading.setAccessibilityHeading(true);
        ui.pad(heading, 10, 0, 0, 0);
        // Weight 1 with zero width lets the title take the space left after the back button.
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(header);
        ui.rule(root);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = ui.contentColumn(640);
        ui.pad(content, ui.gutter(), 4, ui.gutter(), 24);
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll view fill everything below the header and
        // rule.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        feedback = ui.text("", 14, Ui.MUTED, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The line starts hidden; show() reveals it only for a non-empty message.
        feedback.setVisibility(View.GONE);
        // Added first so that screens adding content later keep the feedback line at the top.
        ui.add(content, feedback, 8);
        setContentView(root);
        return content;
    }

    /** Shows message in the current screen's feedback line, in the alert colour for an error. */
    private void say(String message, boolean error) {
        show(feedback, message, error);
    }

    private static void show(TextView view, String message, boolean error) {
        view.setText(message);
        view.setTextColor(error ? Ui.ALERT : Ui.MUTED);
        // An empty message hides the line, which is how callers clear it with say("", false).
        view.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A failure after which the server is known not to have applied an operation. */
    private static boolean definite(Exception error) {
        // Any 4xx except 429 counts as definite. For example, 409 drops the pending operation,
        // while 503, 429 or a lost connection keep it, because the server may have applied it and
        // a retry must reuse the same operation id.
        return error instanceof Api.Failure failure && failure.status >= 400
                && failure.status < 500 && failure.status != 429;
    }

    /**
     * Recurses into every descendant, because disabling a ViewGroup does not by itself stop its
     * children from taking input.
     */
    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), enabled);
        }
    }

    /**
     * Reports only the final text after each edit; callers attach it after their own setText, so
     * restoring a field does not write back into the draft.
     */
    private static void watch(EditText field, Consumer<String> changed) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable value) { changed.accept(value.toString()); }
        });
    }

    /**
     * Reads the page after cursor and lets show put its items into list; show answers the next
     * cursor, and while there is one a "load more" button below the items reads the next page.
     * The button that asked for a page goes once that page is read, and stays for a retry if not.
     */
    private <T> void loadPage(LinearLayout list, String cursor, Pager<T> read,
            Function<T, String> show, Button asked) {
        // A first page is loaded with asked null, so there is no button to remove or re-enable.
        say("Загружаем…", false);
        call(() -> read.read(cursor), page -> {
            say("", false);
            // The button is removed before the new items are appended, so items keep their order
            // where the button used to be. For example, page one returns cursor c2; tapping "load
            // more" disables it, reads c2, removes it, appends the items and adds a new button
            // only if show returns a further cursor.
            list.removeView(asked);
            String next = show.apply(page);
            if (next == null) return;
            // A one-element array lets the button's own click handler refer to the button once it
            // has been created.
            Button[] more = new Button[1];
            more[0] = ui.button("Загрузить ещё", false, () -> {
                more[0].setEnabled(false);
                loadPage(list, next, read, show, more[0]);
            });
            ui.add(list, more[0], 10);
        }, error -> {
            if (asked != null) asked.setEnabled(true);
            say(errorText(error), true);
        });
    }

    private void showSignIn(String message) {
        // Set before building the screen so that any call already in flight that fails with 401 is
        // treated as a login failure from here on.
        signInShown = true;
        LinearLayout content = screen("Вход", null);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.cyvalio_mark);
        mark.setContentDescription(getString(R.string.app_name));
        LinearLayout.LayoutParams markSize = new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64));
        markSize.gravity = Gravity.CENTER_HORIZONTAL;
        markSize.topMargin = ui.dp(16);
        content.addView(mark, markSize);
        EditText email = ui.input("Электронная почта",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254, false);
        email.setHint("Электронная почта");
        ui.add(content, email, 16);
        LinearLayout secret = ui.row();
        EditText password = ui.input("Пароль", PASSWORD_HIDDEN, 256, false);
        password.setHint("Пароль");
        // Changing the input type can reset the typeface, so the original is kept and put back
        // after each toggle.
        Typeface face = password.getTypeface();
        secret.addView(password, new LinearLayout.LayoutParams(0, WRAP, 1));
        ImageButton[] toggle = new ImageButton[1];
        toggle[0] = ui.iconButton(Ui.Icon.EYE_OPEN, "Показать пароль", () -> {
            boolean shown = password.getInputType() == PASSWORD_SHOWN;
            password.setInputType(shown ? PASSWORD_HIDDEN : PASSWORD_SHOWN);
            password.setTypeface(face);
            // Moves the cursor back to the end, because switching the input type moves it.
            password.setSelection(password.length());
            // The icon shows the action the next tap performs: the open eye while the password is
            // hidden, the crossed eye while it is shown.
            toggle[0].setImageResource(shown ? R.drawable.cyvalio_eye_show : R.drawable.cyvalio_eye_hide);
            toggle[0].setContentDescription(shown ? "Показать пароль" : "Скрыть пароль");
        });
        toggle[0].setImageResource(R.drawable.cyvalio_eye_show);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(WRAP, WRAP);
        gap.leftMargin = ui.dp(8);
        secret.addView(toggle[0], gap);
        ui.add(content, secret, 10);
        Button[] submit = new Button[1];
        submit[0] = ui.button("Войти", true, () -> {
            // Only the address is trimmed; spaces in the password are kept as typed.
            String address = email.getText().toString().trim();
            String word = password.getText().toString();
            if (address.isEmpty() || word.isEmpty()) {
                say("Введите электронную почту и пароль.", true);
                return;
            }
            // Disabled until the login call returns, so repeated taps cannot queue several logins
            // on the executor.
            submit[0].setEnabled(false);
            say("Входим…", false);
            call(() -> api.login(address, word), session -> showHome(), error -> {
                submit[0].setEnabled(true);
                // A 401 here means bad credentials, because signInShown keeps call() from ending
                // the session.
                say(error instanceof Api.Failure failure && failure.status == 401
                        ? "Неверная электронная почта или пароль." : errorText(error), true);
            });
        });
        ui.add(content, submit[0], 16);
        // Shows the reason passed by endSession as an error; an empty message leaves the line
        // hidden.
        say(message, true);
    }

    private void showHome() {
        // Cleared here, so a 401 from any later call ends the session.
        signInShown = false;
        Api.Session session = api.session();
        LinearLayout content = screen(getString(R.string.app_name), null);
        LinearLayout account = ui.card();
        ui.add(account, ui.text(session.email(), 17, Ui.INK, true), 0);
        ui.add(account, ui.text("Статус проверки: " + session.verificationStatus(), 14, Ui.MUTED,
                false), 6);
        ui.add(content, account, 8);
        ui.add(content, ui.button("Группы", false, Ui.Icon.CHATS, null, this::showChats), 16);
        ui.add(content, ui.button("Календарь", false, Ui.Icon.CALENDAR, null, this::showCalendar), 8);
        ui.add(content, ui.button("Проверка специальности", false, Ui.Icon.FILE, null,
                () -> showClaim("")), 8);
        ui.add(content, ui.text("Открыть в веб-кабинете", 15, Ui.INK, true), 24);
        // One cabinet button for each destination, opened without a resource id.
        for (VideoConsultAccess.Destination destination : VideoConsultAccess.Destination.values()) {
            ui.add(content, ui.button(destination.title, false, Ui.Icon.GLOBE, null,
                    () -> openCabinet(destination, null)), 8);
        }
        ui.add(content, ui.button("Выйти", false, () -> {
            say("Выходим…", false);
            call(() -> {
                api.logout();
                return null;
            }, done -> endSession(""), error -> endSession(
                    "Сервер не подтвердил выход, но на этом устройстве сессия завершена."));
        }), 24);
    }

    /** Asks the server for a one-time grant to destination and opens the cabinet with it. */
    private void openCabinet(VideoConsultAccess.Destination destination, String resourceId) {
        say("Открываем веб-кабинет…", false);
        // resourceId is null for the home-screen destinations and the chat id when opened from a
        // chat.
        call(() -> api.prepareWebWorkspace(Api.DOMAIN, destination, resourceId), grant -> {
            say("", false);
            VideoConsultActivity.open(this, grant);
        }, error -> say(errorText(error), true));
    }

    /** Drops the session's drafts and returns to the sign-in screen with message. */
    private void endSession(String message) {
        // Clears drafts, pending operations, report states and busy markers, so nothing from one
        // account carries over to the next sign-in.
        SESSION.clear();
        REPORTS.clear();
        busy.clear();
        creating = false;
        showSignIn(message);
    }

    private void showChats() {
        LinearLayout content = screen("Группы", this::showHome);
        ui.add(content, ui.button("Создать группу", true, this::showCreate), 8);
        LinearLayout list = ui.column();
        ui.add(content, list, 4);
        loadPage(list, null, cursor -> GroupChats.list(api, Api.DOMAIN, cursor), page -> {
            for (GroupChats.Summary chat : page.items()) {
                LinearLayout row = ui.card();
                ui.add(row, ui.text(chat.title(), 16, Ui.INK, true), 0);
                ui.add(row, ui.text(chat.invited() ? "Приглашение"
                        : "Участников: " + chat.participantCount(), 13,
                        chat.invited() ? Ui.BLUE : Ui.MUTED, chat.invited()), 4);
                ui.clickable(row, () -> openChat(chat));
                ui.add(list, row, 10);
            }
            // The empty text appears only if the first page has no items; list already holds rows
            // from earlier pages, so a later empty page adds nothing.
            if (page.items().isEmpty() && list.getChildCount() == 0) {
                ui.add(list, ui.text("Групп пока нет.", 14, Ui.MUTED, false), 10);
            }
            return page.cursor();
        }, null);
    }

    /** An invitation offers accept and decline; an active chat is read and shown. */
    void openChat(GroupChats.Summary chat) {
        LinearLayout content = screen(chat.title(), this::showChats);
        if (chat.invited()) {
            ui.add(content, ui.text("Вас пригласили в эту группу.", 15, Ui.INK, false), 8);
            // Accept and decline share one busy marker for the chat, so refresh disables both
            // while either call is in flight.
            Button[] buttons = new Button[2];
            Runnable refresh = () -> {
                for (Button button : buttons) button.setEnabled(!busy.contains(chat.id()));
            };
            buttons[0] = ui.button(GroupChats.Membership.ACCEPT.title, true,
                    () -> changeMembership(chat, GroupChats.Membership.ACCEPT, refresh));
            buttons[1] = ui.button(GroupChats.Membership.DECLINE.title, false,
                    () -> changeMembership(chat, GroupChats.Membership.DECLINE, refresh));
            for (Button button : buttons) ui.add(content, button, 12);
            // Run once right away so a membership call still in flight from an earlier visit shows
            // disabled buttons.
            refresh.run();
            return;
        }
        // The signed-in user's id is passed to detail together with the chat id.
        String self = api.session().id();
        say("Загружаем…", false);
        call(() -> GroupChats.detail(api, Api.DOMAIN, chat.id(), self),
                detail -> showChat(content, detail), error -> say(errorText(error), true));
    }

    private void showChat(LinearLayout content, GroupChats.Detail detail) {
        say("", false);
        GroupChats.Summary chat = detail.chat();
        String id = chat.id();
        String self = api.session().id();
        List<String> names = new ArrayList<>();
        for (GroupChats.Person person : detail.participants()) names.add(person.label());
        ui.add(content, ui.text("Участники: " + String.join(", ", names), 13, Ui.MUTED, false), 8);
        ui.add(content, ui.button("Открыть в веб-кабинете", false, Ui.Icon.GLOBE, null,
                () -> openCabinet(VideoConsultAccess.Destination.GROUPS, id)), 10);
        // The draft is kept per chat id in SESSION, so typed text survives leaving and reopening
        // the chat until the session ends.
        GroupChats.ThreadDraft draft = SESSION.threads.computeIfAbsent(id,
                key -> new GroupChats.ThreadDraft());
        LinearLayout composer = ui.column();
        EditText text = ui.input("Сообщение", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                2000, true);
        text.setHint("Сообщение");
        // While an operation is pending, its text is shown instead of the live draft, so the field
        // matches what a retry will send.
        text.setText(draft.pending != null ? draft.pending.text() : draft.text);
        // Attached after setText, so restoring the text does not overwrite draft.text with the
        // pending operation's text.
        watch(text, value -> draft.text = value);
        composer.addView(text);
        ui.add(content, composer, 12);
        Button[] buttons = new Button[2];
        ButtonStateRunnable refresh = new ButtonStateRunnable(this, buttons, Api.DOMAIN, id,
                composer);
        buttons[0] = ui.button("Отправить", true, new ThreadSendRunnable(this, draft, feedback,
                text, buttons, Api.DOMAIN, chat, id, refresh));
        buttons[1] = ui.button(GroupChats.Membership.LEAVE.title, false,
                () -> changeMembership(chat, GroupChats.Membership.LEAVE, refresh));
        ui.add(content, buttons[0], 8);
        // Sets the initial button labels and enabled state from any pending send or membership
        // operation left from an earlier visit.
        refresh.run();
        LinearLayout messages = ui.column();
        ui.add(content, messages, 8);
        // Added after the messages column, so the leave button stays below every loaded page.
        ui.add(content, buttons[1], 20);
        loadPage(messages, null, cursor -> GroupChats.messages(api, Api.DOMAIN, id, cursor),
                page -> {
                    for (GroupChats.Message message : page.items()) {
                        LinearLayout card = ui.card();
                        ui.add(card, ui.text(message.authorLabel() + " · "
                                + MESSAGE_TIME.format(message.createdAt()), 13, Ui.MUTED, true), 0);
                        ui.add(card, ui.text(message.body(), 15, Ui.INK, false), 6);
                        // The current user's own messages get no report control.
                        if (!message.authorId().equals(self)) report(card, id, message.id());
                        ui.add(messages, card, 10);
                    }
                    return page.cursor();
                }, null);
    }

    /** A CommentReport under a message, its state kept in REPORTS and its report posted to the server. */
    private void report(LinearLayout card, String chatId, String messageId) {
        // A fresh state is not stored up front; it enters REPORTS only when the callback passed to
        // CommentReport runs.
        CommentReport.State state = REPORTS.getOrDefault(messageId, new CommentReport.State());
        // The report operation's id goes in the body as operationId, alongside its reason.
        new CommentReport(this, ui, card, state, () -> REPORTS.put(messageId, state),
                (operation, done, failed) -> call(() -> api.write("POST", GroupChats.path(Api.DOMAIN,
                        "/" + chatId + "/messages/" + messageId + "/reports", null),
                        new JSONObject().put("reason", operation.reason())
                                .put("operationId", operation.id())), reply -> done.run(), failed));
    }

    /**
     * Sends action for chat; the operation stays in SESSION.memberships until the server
     * confirms it or rejects it for good, so a retry resends the same operation.
     */
    private void changeMembership(GroupChats.Summary chat, GroupChats.Membership action,
            Runnable refresh) {
        // add returns false when the chat is already busy, so a second tap during a call does
        // nothing.
        if (!busy.add(chat.id())) return;
        GroupChats.MembershipOperation pending = SESSION.memberships.get(chat.id());
        // A pending operation is reused only for the same action; choosing a different action
        // replaces it with a new operation id.
        if (pending == null || pending.action() != action) {
            pending = new GroupChats.MembershipOperation(UUID.randomUUID().toString(), action);
            SESSION.memberships.put(chat.id(), pending);
        }
        GroupChats.MembershipOperation operation = pending;
        refresh.run();
        say("Отправляем…", false);
        call(() -> {
            GroupChats.membership(api, Api.DOMAIN, chat.id(), operation);
            return null;
        }, done -> {
            busy.remove(chat.id());
            SESSION.memberships.remove(chat.id());
            if (action == GroupChats.Membership.ACCEPT) {
                // After accepting, the chat reopens as active with a participant count one higher
                // than in the invitation's summary, without reading the summary again.
                openChat(new GroupChats.Summary(chat.id(), chat.title(), false,
                        chat.participantCount() + 1));
            } else {
                showChats();
            }
        }, error -> {
            busy.remove(chat.id());
            // A non-definite failure keeps the operation, so a retry resends it with the same id
            // and updateButtonState labels it as a retry.
            if (definite(error)) SESSION.memberships.remove(chat.id());
            refresh.run();
            say(errorText(error), true);
        });
    }

    private void showCreate() {
        LinearLayout content = screen("Новая группа", this::showChats);
        // The create draft is keyed by domain, so there is one new-group draft per domain for the
        // session.
        GroupChats.CreateDraft draft = SESSION.creates.computeIfAbsent(Api.DOMAIN,
                key -> new GroupChats.CreateDraft());
        LinearLayout form = ui.column();
        EditText title = ui.input("Название группы",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 100, false);
        title.setHint("Название группы");
        title.setText(draft.pending != null ? draft.pending.title() : draft.title);
        watch(title, value -> draft.title = value);
        ui.add(form, title, 0);
        ui.add(form, ui.text("Участники из ваших контактов", 14, Ui.INK, true), 14);
        LinearLayout contacts = ui.column();
        ui.add(form, contacts, 0);
        ui.add(content, form, 8);
        // The picked contacts are copied at tap time, so later checkbox changes do not alter the
        // list passed to this submit.
        ui.add(content, ui.button("Создать группу", true, () -> new CreateSubmitRunnable(this,
                draft, feedback, form, title, Api.DOMAIN, List.copyOf(draft.contacts)).run()), 16);
        // The form stays locked while a create operation is pending, so the retried request
        // matches what is shown.
        enable(form, draft.pending == null);
        String self = api.session().id();
        loadPage(contacts, null, cursor -> GroupChats.contacts(api, Api.DOMAIN, cursor, self),
                page -> {
                    for (GroupChats.Person person : page.items()) {
                        CheckBox box = new CheckBox(this);
                        box.setText(person.label());
                        box.setTextColor(Ui.INK);
                        box.setMinHeight(ui.dp(Ui.TOUCH));
                        // With a pending operation the boxes reflect its peers rather than the
                        // editable selection.
                        box.setChecked(draft.pending != null
                                ? draft.pending.peerIds().contains(person.id())
                                : draft.contacts.contains(person.id()));
                        box.setOnCheckedChangeListener((view, checked) -> {
                            if (checked) draft.contacts.add(person.id());
                            else draft.contacts.remove(person.id());
                        });
                        box.setEnabled(draft.pending == null);
                        ui.add(contacts, box, 4);
                    }
                    return page.cursor();
                }, null);
    }

    private void showCalendar() {
        ZoneId zone = ZoneId.systemDefault();
        // The month is chosen once per activity instance and kept across calendar visits; the
        // shift buttons replace it.
        if (month == null) month = new CalendarAgenda.Window(YearMonth.now(zone), zone);
        CalendarAgenda.Window window = month;
        LinearLayout content = screen(window.title(), this::showHome);
        LinearLayout shift = ui.row();
        for (int step : new int[] {-1, 1}) {
            Button button = ui.button(step < 0 ? "Предыдущий" : "Следующий", false,
                    step < 0 ? Ui.Icon.BACK : null, step < 0 ? null : Ui.Icon.FORWARD, () -> {
                        month = window.shift(step);
                        showCalendar();
                    });
            // A shift button is disabled when the neighbouring month is not supported.
            button.setEnabled(window.shift(step).supported());
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, WRAP, 1);
            if (step > 0) half.leftMargin = ui.dp(8);
            shift.addView(button, half);
        }
        ui.add(content, shift, 8);
        ui.add(content, ui.button("Новая запись", true, () -> showEditor(window, null)), 10);
        LinearLayout list = ui.column();
        ui.add(content, list, 4);
        // The last day heading is shared across pages, so a day continuing onto the next page is
        // not headed twice.
        LocalDate[] day = new LocalDate[1];
        loadPage(list, null, cursor -> CalendarAgenda.readPage(api.get(window.path(Api.DOMAIN,
                cursor)), Api.DOMAIN, window, cursor), page -> {
            for (CalendarAgenda.Entry entry : page.items()) {
                if (!entry.day(window).equals(day[0])) {
                    day[0] = entry.day(window);
                    ui.add(list, ui.text(CalendarAgenda.dayLabel(day[0]), 15, Ui.INK, true), 16);
                }
                LinearLayout row = ui.card();
                ui.add(row, ui.text(entry.title(), 16, Ui.INK, true), 0);
                ui.add(row, ui.text(entry.time(window.zone()) + " · " + entry.kindLabel() + " · "
                        + entry.statusLabel(), 13, Ui.MUTED, false), 4);
                ui.clickable(row, () -> showEditor(window, entry));
                ui.add(list, row, 8);
            }
            // day[0] stays null only while no page read so far had entries, so the empty text
            // appears at most once and never below entries.
            if (day[0] == null) ui.add(list, ui.text("Записей в этом месяце нет.", 14, Ui.MUTED, false), 12);
            return page.nextCursor();
        }, null);
    }

    /** Hosts a CalendarEditor for entry, or for a new one; back goes through its leave. */
    private void showEditor(CalendarAgenda.Window window, CalendarAgenda.Entry entry) {
        // The back handler reads editor only when run, which is after the next line has assigned
        // it.
        LinearLayout content = screen(entry == null ? "Новая запись" : "Запись",
                () -> editor.leave(this::showCalendar));
        // A successful save returns to the calendar list, which reloads the month.
        editor = new CalendarEditor(this, ui, content, window, entry, this, saved -> showCalendar());
    }

    @Override public void read(String id, Consumer<CalendarAgenda.Entry> onLoaded,
            Consumer<Exception> onFailed) {
        // Routed through call(), so the editor's reads and saves run on the network thread and a
        // 401 ends the session like any other call.
        call(() -> CalendarAgenda.readDetail(api.get(CalendarAgenda.detailPath(Api.DOMAIN, id)),
                Api.DOMAIN, id), onLoaded, onFailed);
    }

    @Override public void save(CalendarAgenda.Mutation mutation,
            Consumer<CalendarAgenda.Entry> onSaved, Consumer<Exception> onFailed) {
        call(() -> CalendarAgenda.save(api, Api.DOMAIN, mutation), onSaved, onFailed);
    }

    /** Reads the account's claim and offers one upload per kind while it is editable. */
    private void showClaim(String message) {
        LinearLayout content = screen("Проверка специальности", this::showHome);
        say("Загружаем…", false);
        // A null claim means the account has none; the message passed in is shown only once the
        // claim has been read.
        call(() -> ClaimDocuments.ownClaim(api, Api.DOMAIN), claim -> {
            say(message, false);
            if (claim == null) {
                ui.add(content, ui.text("Заявка на проверку специальности не найдена. Создайте её "
                        + "в веб-кабинете.", 15, Ui.INK, false), 8);
                return;
            }
            ui.add(content, ui.text("Статус заявки: " + claim.status(), 16, Ui.INK, true), 8);
            if (!claim.editable()) {
                ui.add(content, ui.text("Документы можно добавить, пока заявка в черновике или "
                        + "возвращена на доработку.", 14, Ui.MUTED, false), 8);
                return;
            }
            ui.add(content, ui.text("PDF, JPEG или PNG до 2 МБ.", 14, Ui.MUTED, false), 8);
            for (ClaimDocuments.Kind kind : ClaimDocuments.Kind.values()) {
                ui.add(content, ui.button(kind.label, false, Ui.Icon.FILE, null, () -> {
                    // The claim, kind and session are kept so that onActivityResult knows which
                    // upload the picked file belongs to.
                    pick = new ClaimDocuments.Pick(claim, kind, api.session());
                    // Any type is allowed, then EXTRA_MIME_TYPES narrows the picker to
                    // ClaimDocuments.MEDIA_TYPES.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, ClaimDocuments.MEDIA_TYPES), PICK_DOCUMENT);
                }), 10);
            }
        }, error -> say(errorText(error), true));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ClaimDocuments.Pick chosen = pick;
        // Cleared before the checks, so a cancelled or unrelated result never leaves a stale pick
        // for the next one.
        pick = null;
        if (requestCode != PICK_DOCUMENT || chosen == null || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        say("Загружаем документ…", false);
        call(() -> {
            ClaimDocuments.Selected selected;
            // The file is opened and read on the network thread, and try-with-resources closes the
            // stream before the upload starts.
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                selected = ClaimDocuments.read(input, displayName(uri), chosen.kind());
            }
            api.writeClaimDocument(chosen, selected);
            return selected;
        }, selected -> showClaim("Документ «" + selected.name() + "» сохранён: "
                + chosen.kind().label + "."), error -> {
            // Status 0 stands for a failure that was not an Api.Failure, so it falls through to
            // errorText.
            int status = error instanceof Api.Failure failure ? failure.status : 0;
            // 413, 415 and 409 get upload-specific messages; any other failure uses the shared
            // text.
            say(status == 413 ? "Файл больше 2 МБ. Выберите файл поменьше."
                    : status == 415 ? "Подходят только PDF, JPEG и PNG."
                    : status == 409 ? "Заявка изменилась. Откройте раздел заново и повторите загрузку."
                    : errorText(error), true);
        });
    }

    /**
     * Returns the document's display name, or null when the provider gives no cursor or no row.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Sets a chat's buttons and composer from its draft, membership operation and busy state. */
    static void updateButtonState(MainActivity activity, Button[] buttons, String domain,
            String chatId, LinearLayout composer) {
        // A static helper, so it reads busy through the activity passed in.
        boolean busy = activity.busy.contains(chatId);
        GroupChats.ThreadDraft draft = SESSION.threads.get(chatId);
        boolean pending = draft != null && draft.pending != null;
        // The composer is locked while a send is in flight or an operation is pending, so the text
        // cannot drift from what a retry resends.
        enable(composer, !busy && !pending);
        buttons[0].setText(pending ? "Повторить отправку" : "Отправить");
        GroupChats.MembershipOperation membership = SESSION.memberships.get(chatId);
        // A pending membership operation relabels the leave button as a retry of that operation's
        // action.
        buttons[1].setText(membership == null ? GroupChats.Membership.LEAVE.title
                : "Повторить: " + membership.action().title);
        // Both buttons are disabled together while the chat is busy, whatever their labels.
        for (Button button : buttons) button.setEnabled(!busy);
    }

    /**
     * Sends the chat's draft as a TextOperation kept in draft.pending until the server confirms
     * it or rejects it for good; a retry resends the same operation. refresh updates the
     * chat's buttons.
     */
    static void sendThreadText(MainActivity activity, GroupChats.ThreadDraft draft, TextView feedback,
            EditText text, Button[] buttons, String domain, GroupChats.Summary summary,
            String chatId, Runnable refresh) {
        // Ignores a send while any send or membership call for this chat is in flight.
        if (activity.busy.contains(chatId)) return;
        // A new operation id is made only when nothing is pending; a pending operation is resent
        // unchanged.
        if (draft.pending == null) {
            try {
                // GroupChats.text throws IllegalArgumentException for text it rejects, and its
                // message is shown as is.
                draft.pending = new GroupChats.TextOperation(UUID.randomUUID().toString(),
                        GroupChats.text(text.getText().toString(), 2000, true));
            } catch (IllegalArgumentException error) {
                show(feedback, error.getMessage(), true);
                return;
            }
        }
        GroupChats.TextOperation operation = draft.pending;
        String self = api.session().id();
        // Marked busy before refresh so the buttons and composer lock before the call is queued.
        activity.busy.add(chatId);
        refresh.run();
        show(feedback, "Отправляем…", false);
        activity.call(() -> {
            GroupChats.send(api, domain, chatId, self, operation);
            return null;
        }, done -> {
            activity.busy.remove(chatId);
            draft.pending = null;
            draft.text = "";
            // Reopens the chat, which reads it again with the sent message and rebuilds the
            // composer from the cleared draft.
            activity.openChat(summary);
        }, error -> {
            activity.busy.remove(chatId);
            if (definite(error)) draft.pending = null;
            refresh.run();
            show(feedback, errorText(error), true);
        });
    }

    /**
     * Creates a chat with the title and the picked peerIds as a CreateOperation kept in
     * draft.pending until confirmed; the form stays locked meanwhile. The new chat opens.
     */
    static void submitCreate(MainActivity activity, GroupChats.CreateDraft draft, TextView feedback,
            LinearLayout form, EditText title, String domain, List<String> peerIds) {
        // Ignores a submit while a create call is in flight.
        if (activity.creating) return;
        if (draft.pending == null) {
            try {
                draft.pending = new GroupChats.CreateOperation(UUID.randomUUID().toString(),
                        GroupChats.text(title.getText().toString(), 100, false), List.copyOf(peerIds));
            } catch (IllegalArgumentException error) {
                show(feedback, error.getMessage(), true);
                return;
            }
        }
        GroupChats.CreateOperation operation = draft.pending;
        activity.creating = true;
        enable(form, false);
        show(feedback, "Создаём группу…", false);
        activity.call(() -> GroupChats.create(api, domain, operation), chat -> {
            activity.creating = false;
            // On success the domain's create draft is removed, so the next new-group form starts
            // empty.
            SESSION.creates.remove(domain);
            activity.openChat(chat);
        }, error -> {
            activity.creating = false;
            if (definite(error)) draft.pending = null;
            // After a non-definite failure the form stays locked, so a retry resends the same
            // title and peers under the same operation id.
            enable(form, draft.pending == null);
            show(feedback, errorText(error), true);
        });
    }
}
