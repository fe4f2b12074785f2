/*
 * Shows a collapsible form for reporting a comment to a moderator: it validates the reason, asks
 * for confirmation, then sends it through Sender. State is passed in from outside and saved
 * through remember, so a rebuilt view restores a pending send or a finished result. operation
 * non-null means a confirmed report whose outcome is unknown, and result non-null means the flow
 * is finished. update derives every visibility, label and enabled flag from expanded, sending and
 * state.
 */
package ru.cyvalio.mobile;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class CommentReport {
    /**
     * id is created once per confirmed report and kept across retries, so every resend carries the
     * same id.
     */
    record Operation(String id, String reason) {}

    static final class State {
        private Operation operation;
        private String result;
    }

    interface Sender {
        void send(Operation operation, Runnable done, Consumer<Exception> failed);
    }

    private static final String OPEN = "Пожаловаться на комментарий";
    private static final String SEND = "Отправить жалобу";
    private static final Pattern TRIM = Pattern.compile(
        "^[\\p{Z}\\s\\uFEFF]+|[\\p{Z}\\s\\uFEFF]+$");
    /**
     * Matches C0 controls other than tab, LF and CR, plus DEL and the C1 range; newlines therefore
     * pass.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f-\\x9f]");
    private final MainActivity activity;
    private final State state;
    private final Runnable remember;
    private final Sender sender;
    private final Button disclosure;
    private final LinearLayout form;
    private final EditText reason;
    private final Button submit;
    private final TextView feedback;
    private boolean expanded;
    private boolean sending;

    CommentReport(MainActivity activity, Ui ui, LinearLayout parent, State state,
        Runnable remember, Sender sender) {
        this.activity = activity;
        this.state = state;
        this.remember = remember;
        this.sender = sender;
        disclosure = ui.button(OPEN, false, () -> {
            expanded = !expanded;
            update();
        });
        ui.add(parent, disclosure, 12);
        form = ui.column();
        TextView label = ui.text("Причина жалобы", 14, Ui.INK, true);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        reason = ui.input("Причина жалобы", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            2000, true);
        reason.setHint("Опишите, что нужно проверить");
        reason.setId(View.generateViewId());
        label.setLabelFor(reason.getId());
        // Restores the text of a pending report, which stays read-only until the report is sent or
        // dropped.
        if (state.operation != null) reason.setText(state.operation.reason());
        ui.add(form, label, 0);
        ui.add(form, reason, 5);
        submit = ui.button(SEND, true, this::request);
        ui.add(form, submit, 9);
        ui.add(parent, form, 11);
        feedback = ui.text("", 14, Ui.MUTED, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(parent, feedback, 8);
        // A pending report opens the form so the retry button is reachable; a stored result takes
        // priority for the message.
        expanded = state.operation != null;
        show(state.result != null ? state.result : expanded
            ? "Можно повторить ранее начатую отправку." : "", false);
    }

    private void request() {
        // A tap while sending, or after a result, only refreshes the view.
        if (sending || state.result != null) {
            update();
            return;
        }
        // A pending report is resent as is, with no new validation or dialog, so the id stays the
        // same.
        if (state.operation != null) {
            send();
            return;
        }
        // CRLF and lone CR become LF before trimming, so one line break counts as one code point.
        String text = TRIM.matcher(reason.getText().toString()
                .replace("\r\n", "\n").replace('\r', '\n')).replaceAll("");
        // The length limit counts code points, so 1000 emoji pass while 1001 letters fail.
        // canEncode fails on lone surrogates.
        if (text.isEmpty() || text.codePointCount(0, text.length()) > 1000
                || CONTROL.matcher(text).find()
                || !StandardCharsets.UTF_8.newEncoder().canEncode(text)) {
            show("Введите причину жалобы до 1000 символов.", true);
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle("Отправить жалобу модератору?")
            .setMessage("Модератор получит этот комментарий и указанную причину.")
            .setNegativeButton("Вернуться", null)
            .setPositiveButton("Подтвердить отправку", (dialog, which) -> {
                // A second dialog confirmed later neither replaces nor resends the report.
                if (state.operation != null || state.result != null) return;
                // The operation exists only after confirmation, and it is saved before sending so
                // an interrupted send can be retried.
                state.operation = new Operation(UUID.randomUUID().toString(), text);
                remember.run();
                send();
            }).show();
    }

    private void send() {
        sending = true;
        show("Отправляем жалобу…", false);
        sender.send(state.operation,
            () -> complete("Жалоба отправлена модератору."),
            error -> {
                sending = false;
                // A report that was already made, or a missing comment, ends the flow just like
                // success.
                if (error instanceof Api.Failure failure && "already_reported".equals(failure.code)) {
                    complete("Вы уже отправляли жалобу на этот комментарий.");
                } else if (error instanceof Api.Failure failure && failure.status == 404) {
                    complete("Комментарий недоступен для жалобы.");
                } else if (error instanceof Api.Failure failure
                        && (failure.status == 400 || failure.status == 413 || failure.status == 409)) {
                    // These statuses drop the operation, so the text becomes editable again and
                    // the next tap validates again and creates a new id.
                    state.operation = null;
                    remember.run();
                    show("Жалоба не принята. Проверьте причину и попробуйте снова.", true);
                } else if (error instanceof Api.Failure failure && failure.status == 429) {
                    // Both 429 and unknown errors keep the operation, so the next tap resends the
                    // same id.
                    show("Слишком много запросов. Подождите и повторите отправку.", true);
                } else {
                    show("Отправка не подтверждена. Повторите ту же жалобу.", true);
                }
            });
    }

    /**
     * Clears the pending operation and stores the message as the final result, which hides the
     * disclosure and form for good.
     */
    private void complete(String message) {
        sending = false;
        state.operation = null;
        state.result = message;
        remember.run();
        reason.setText("");
        show(message, false);
    }

    private void show(String message, boolean error) {
        feedback.setText(message);
        feedback.setTextColor(error ? Ui.ALERT : Ui.MUTED);
        update();
    }

    private void update() {
        boolean done = state.result != null;
        disclosure.setVisibility(done ? View.GONE : View.VISIBLE);
        disclosure.setText(expanded ? "Скрыть форму жалобы" : OPEN);
        form.setVisibility(expanded && !done ? View.VISIBLE : View.GONE);
        // The reason can be edited only when nothing is pending; the submit label switches to
        // retry while an operation is held.
        reason.setEnabled(!sending && state.operation == null);
        submit.setText(state.operation == null ? SEND : "Повторить отправку");
        submit.setEnabled(!sending);
        if (done) feedback.setText(state.result);
        // Feedback shows only when it has text and the form is open or the flow is finished, so a
        // collapsed form hides errors.
        feedback.setVisibility(feedback.length() > 0 && (expanded || done)
            ? View.VISIBLE : View.GONE);
    }
}
