/*
 * The app's start and its one activity: every screen is built in code with Ui and swapped in with
 * setContentView under a header whose back button does what the system back does. The process's
 * Api and the group-chat drafts live in static fields, so a signed-in session survives recreation
 * of the activity. Network calls run on one background executor and report back with
 * runOnUiThread; a 401 from any of them ends the session and returns to the sign-in screen.
 */
package ru.cyvalio.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class MainActivity extends Activity {
    /** The process's client; the start example and the tests put one over the server stand-in here. */
    static Api api = new Api();
    /** Drafts and pending operations of the signed-in session, cleared with it. */
    static final GroupChats.SessionState SESSION = new GroupChats.SessionState();
    /** The one executor that every network call runs on. */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int PASSWORD_HIDDEN =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int PASSWORD_SHOWN =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    private Ui ui;
    /** What the header's back button and the system back do on the current screen; null leaves the app. */
    private Runnable back;
    /** The current screen's feedback line. */
    private TextView feedback;
    private boolean signInShown;

    interface Work<T> { T run() throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new Ui(this);
        if (api.session() == null) showSignIn(""); else showHome();
    }

    @Override public void onBackPressed() {
        if (back != null) back.run(); else super.onBackPressed();
    }

    /**
     * Runs work off the UI thread and hands its result or failure back on it. A 401 outside the
     * sign-in screen ends the session instead of reaching failed.
     */
    <T> void call(Work<T> work, Consumer<T> done, Consumer<Exception> failed) {
        NETWORK.execute(() -> {
            try {
                T value = work.run();
                runOnUiThread(() -> {
                    if (!isDestroyed()) done.accept(value);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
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
        if (error instanceof IllegalArgumentException) return error.getMessage();
        if (!(error instanceof Api.Failure failure)) {
            return "Нет связи с сервером или его ответ не удалось прочитать. Повторите позже.";
        }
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
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(header);
        ui.rule(root);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = ui.contentColumn(640);
        ui.pad(content, ui.gutter(), 4, ui.gutter(), 24);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        feedback = ui.text("", 14, Ui.MUTED, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE);
        ui.add(content, feedback, 8);
        setContentView(root);
        return content;
    }

    /** Shows message in the current screen's feedback line, in the alert colour for an error. */
    private void say(String message, boolean error) {
        feedback.setText(message);
        feedback.setTextColor(error ? Ui.ALERT : Ui.MUTED);
        feedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showSignIn(String message) {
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
        Typeface face = password.getTypeface();
        secret.addView(password, new LinearLayout.LayoutParams(0, WRAP, 1));
        ImageButton[] toggle = new ImageButton[1];
        toggle[0] = ui.iconButton(Ui.Icon.EYE_OPEN, "Показать пароль", () -> {
            boolean shown = password.getInputType() == PASSWORD_SHOWN;
            password.setInputType(shown ? PASSWORD_HIDDEN : PASSWORD_SHOWN);
            password.setTypeface(face);
            password.setSelection(password.length());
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
            String address = email.getText().toString().trim();
            String word = password.getText().toString();
            if (address.isEmpty() || word.isEmpty()) {
                say("Введите электронную почту и пароль.", true);
                return;
            }
            submit[0].setEnabled(false);
            say("Входим…", false);
            call(() -> api.login(address, word), session -> showHome(), error -> {
                submit[0].setEnabled(true);
                say(error instanceof Api.Failure failure && failure.status == 401
                        ? "Неверная электронная почта или пароль." : errorText(error), true);
            });
        });
        ui.add(content, submit[0], 16);
        say(message, true);
    }

    private void showHome() {
        signInShown = false;
        Api.Session session = api.session();
        LinearLayout content = screen(getString(R.string.app_name), null);
        LinearLayout account = ui.card();
        ui.add(account, ui.text(session.email(), 17, Ui.INK, true), 0);
        ui.add(account, ui.text("Статус проверки: " + session.verificationStatus(), 14, Ui.MUTED,
                false), 6);
        ui.add(content, account, 8);
        ui.add(content, ui.button("Выйти", false, () -> {
            say("Выходим…", false);
            call(() -> {
                api.logout();
                return null;
            }, done -> endSession(""), error -> endSession(
                    "Сервер не подтвердил выход, но на этом устройстве сессия завершена."));
        }), 24);
    }

    /** Drops the session's drafts and returns to the sign-in screen with message. */
    private void endSession(String message) {
        SESSION.clear();
        showSignIn(message);
    }

    static void updateButtonState(MainActivity activity, Button[] buttons, String domain,
            String chatId, LinearLayout layout) {
    }

    static void sendThreadText(MainActivity activity, GroupChats.ThreadDraft draft, TextView view,
            EditText text, Button[] buttons, String domain, GroupChats.Summary summary,
            String chatId, Runnable runnable) {
    }

    static void submitCreate(MainActivity activity, GroupChats.CreateDraft draft, TextView view,
            LinearLayout layout, EditText text, String domain, List peerIds) {
    }
}
