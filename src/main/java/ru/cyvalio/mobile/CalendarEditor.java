/*
 * Builds and drives a form that creates or edits one calendar entry, and sends the result through
 * a Remote that reads and saves entries asynchronously. The constructor lays out the widgets and
 * seeds kind, status and times from the given entry, or from defaults when it is null. Picker and
 * chooser callbacks write into the mutable kind, status, start and end fields, and every change
 * ends in refreshControls, which derives labels and enabled states from busy, pending, conflict
 * and deleted. A built Mutation stays in pending until the server gives a definite rejection, so a
 * retry resends the same request; a 409 blocks saving until refresh loads the server's current
 * version.
 */
package ru.cyvalio.mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

final class CalendarEditor {
    /**
     * Locale.ROOT keeps the digits and separators the same whatever the device locale is.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    /**
     * Both callbacks of each method reach show, which changes views, so they have to run on the
     * Android UI thread.
     */
    interface Remote {
        void read(String id, Consumer<CalendarAgenda.Entry> onLoaded, Consumer<Exception> onFailed);
        void save(CalendarAgenda.Mutation mutation, Consumer<CalendarAgenda.Entry> onSaved, Consumer<Exception> onFailed);
    }
    private final MainActivity activity; private final Ui ui; private final Remote remote; private final Consumer<CalendarAgenda.Entry> saved; private final ZoneId zone;
    /**
     * base is the version that mutations are built against, and refresh replaces it; pending holds
     * the built mutation until a definite failure, and while it is set the form is locked and
     * submit resends it.
     */
    private final String id; private final CalendarAgenda.Entry original; private CalendarAgenda.Entry base; private CalendarAgenda.Mutation pending;
    /**
     * The initial values are a snapshot that changed() compares against; they never change after
     * construction.
     */
    private final String initialKind, initialStatus; private final LocalDateTime initialStart, initialEnd; private String kind, status;
    /**
     * busy means a request is in flight, conflict means the last save got a 409, and deleted means
     * the entry was reported as missing or deleted.
     */
    private LocalDateTime start, end; private boolean busy, conflict, deleted;
    private final EditText title, notes; private final Button kindButton, statusButton, startDate, startTime, endDate, endTime;
    private final TextView feedback; private final Button submit, refresh, delete;

    CalendarEditor(MainActivity activity, Ui ui, LinearLayout content, CalendarAgenda.Window window, CalendarAgenda.Entry original, Remote remote, Consumer<CalendarAgenda.Entry> saved) {
        this.activity = activity; this.ui = ui; this.remote = remote; this.saved = saved; zone = window.zone();
        // A new entry gets a random id here, once, so every retry of the same draft targets the
        // same id.
        this.original = original; base = original; id = original == null ? UUID.randomUUID().toString() : original.id();
        kind = initialKind = original == null ? "event" : original.kind();
        status = initialStatus = original == null ? "scheduled" : original.status();
        // If the window shows the current month, the default start is the next whole hour, so
        // 14:37 becomes 15:00. Otherwise it is 09:00 on the first day of the window's month. The
        // default end is one hour after the default start.
        var now = LocalDateTime.now(zone); var defaultStart = window.month().equals(YearMonth.from(now))
                ? now.withMinute(0).withSecond(0).withNano(0).plusHours(1) : window.month().atDay(1).atTime(9, 0);
        // Stored instants are turned into wall-clock times in the window's zone, because the
        // pickers work on local date and time.
        start = initialStart = original == null ? defaultStart : original.start().atZone(zone).toLocalDateTime();
        end = initialEnd = original == null ? defaultStart.plusHours(1) : original.end().atZone(zone).toLocalDateTime();
        var fields = ui.card();
        title = field(fields, "Название записи", original == null ? "" : original.title(), 400, false, 0);
        notes = field(fields, "Заметка", original == null ? "" : original.notes(), 2000, true, 12); notes.setHint("По желанию");
        kindButton = ui.button("", false, null, Ui.Icon.DOWN, this::chooseKind); ui.add(fields, kindButton, 11);
        statusButton = ui.button("", false, null, Ui.Icon.DOWN, this::chooseStatus);
        if (original != null) { ui.add(fields, statusButton, 8); } // Status is only shown for existing entries.
        startDate = ui.button("", false, () -> pickDate(true)); startTime = ui.button("", false, () -> pickTime(true));
        endDate = ui.button("", false, () -> pickDate(false)); endTime = ui.button("", false, () -> pickTime(false));
        timeFields(fields, "Начало", startDate, startTime); timeFields(fields, "Окончание", endDate, endTime);
        ui.add(fields, ui.text("Время указано по часовому поясу устройства.", 13, Ui.MUTED, false), 9);
        ui.add(content, fields, 15);
        // A polite live region makes screen readers announce each status message without
        // interrupting.
        feedback = ui.text("", 14, Ui.ALERT, false); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(content, feedback, 10);
        submit = ui.button("Сохранить запись", true, this::submit); ui.add(content, submit, 10);
        refresh = ui.button("Проверить версию записи", false, this::refresh); ui.add(content, refresh, 8);
        // The delete button is always created so refreshControls can update it, but it is only
        // attached for existing entries.
        delete = ui.button("Удалить запись", false, this::confirmDelete); if (original != null) ui.add(content, delete, 8);
        // An empty message hides the feedback line, and the call also runs refreshControls for the
        // first time, which fills in all the button labels.
        show("", false);
    }

    private EditText field(LinearLayout parent, String label, String value, int max, boolean multiline, int gap) {
        // The caption is hidden from accessibility and linked through setLabelFor, so the label is
        // read once, together with the field.
        var caption = ui.text(label, 14, Ui.INK, true); caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ui.add(parent, caption, gap);
        var field = ui.input(label, (multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES), max, multiline);
        field.setId(View.generateViewId()); caption.setLabelFor(field.getId()); field.setText(value); ui.add(parent, field, 5);
        return field;
    }
    private void timeFields(LinearLayout parent, String label, Button date, Button time) {
        ui.add(parent, ui.text(label, 14, Ui.INK, true), 13);
        // With zero widths the row is split by weight, so the date button gets 1.35 parts and the
        // time button 1.
        var row = ui.row(); row.addView(date, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.35f));
        var clock = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); clock.leftMargin = ui.dp(8); row.addView(time, clock);
        ui.add(parent, row, 5);
    }
    private void chooseKind() {
        ui.choose("Тип записи", new String[]{"Событие", "Задача"}, new Ui.Icon[]{Ui.Icon.CALENDAR, Ui.Icon.CHECK}, kind.equals("task") ? 1 : 0, index -> {
            kind = index == 1 ? "task" : "event"; if (kind.equals("event") && status.equals("done")) status = "scheduled"; // Events offer no "done" status.
            refreshControls();
        });
    }
    private void chooseStatus() {
        // Only tasks can be done. If the current status is not in the list, the chooser preselects
        // the first item.
        var values = kind.equals("task") ? new String[]{"scheduled", "done", "cancelled"} : new String[]{"scheduled", "cancelled"};
        var labels = new String[values.length]; var selected = 0;
        for (var index = 0; index < values.length; ++index) {
            labels[index] = CalendarAgenda.statusLabel(values[index]);
            if (values[index].equals(status)) selected = index;
        }
        ui.choose("Статус записи", labels, null, selected, index -> { status = values[index]; refreshControls(); });
    }
    /**
     * DatePickerDialog uses zero-based months, hence the -1 going in and the +1 coming back. The
     * time of day is kept from the current value.
     */
    private void pickDate(boolean start) { var current = start ? this.start : end; var dialog = new DatePickerDialog(activity, (picker, year, month, day) -> changeTime(start, LocalDateTime.of(LocalDate.of(year, month + 1, day), current.toLocalTime())), current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()); dialog.setTitle(start ? "Дата начала" : "Дата окончания"); dialog.show(); }
    private void pickTime(boolean start) { var current = start ? this.start : end; var dialog = new TimePickerDialog(activity, (picker, hour, minute) -> changeTime(start, LocalDateTime.of(current.toLocalDate(), LocalTime.of(hour, minute))), current.getHour(), current.getMinute(), true); dialog.setTitle(start ? "Время начала" : "Время окончания"); dialog.show(); }
    /**
     * For example, with a 10:00–11:00 entry, moving the start to 12:00 pushes the end to 13:00.
     * Changing only the end leaves the start untouched.
     */
    private void changeTime(boolean startChanged, LocalDateTime value) { if (startChanged) { if (!end.isAfter(value)) end = value.plusHours(1); // Keep the end after the new start.
        start = value; } else end = value; refreshControls(); }

    private void submit() {
        if (busy || conflict || deleted) return;
        // The mutation is built once. Later calls reuse pending, so a retry sends the same version
        // and values even if the form could have changed. A new entry uses version 0. A validation
        // error is shown and leaves pending null, so the form stays editable.
        if (pending == null) try { pending = CalendarAgenda.Mutation.fromDraft(id, base == null ? 0 : base.version(), title.getText().toString(), notes.getText().toString(), kind, status, CalendarAgenda.resolve(start, zone, original == null ? null : original.start()), CalendarAgenda.resolve(end, zone, original == null ? null : original.end())); } catch (IllegalArgumentException error) { show(error.getMessage(), true); return; }
        send();
    }
    private void confirmDelete() {
        // Deletion needs a loaded base version and an idle, unlocked form with no unresolved
        // conflict.
        if (busy || conflict || deleted || pending != null || base == null) return;
        new AlertDialog.Builder(activity).setTitle("Удалить запись?").setMessage("Запись исчезнет из личного календаря.").setNegativeButton("Оставить", null)
                .setPositiveButton("Удалить", (dialog, buttonId) -> {
                    // The delete request sends base's stored values with status "deleted", not the
                    // form's edits, at base's version.
                    try { pending = CalendarAgenda.Mutation.fromDraft(id, base.version(), base.title(), base.notes(), base.kind(), "deleted", base.start(), base.end()); } catch (IllegalArgumentException error) { show(error.getMessage(), true); return; }
                    send();
                }).show();
    }
    private void send() {
        // On success the saved consumer gets the returned entry directly, and this editor does not
        // reset its own state.
        busy = true; show("Сохраняем запись…", false);
        remote.save(pending, saved, error -> {
            // Errors that are not Api.Failure get status 0 and fall to the last branch, which
            // keeps pending so the user can resend the identical mutation. The specific codes
            // clear pending and unlock the form.
            busy = false; var status = error instanceof Api.Failure failure ? failure.status : 0;
            if (status == 400) { pending = null; show("Сервер отклонил запись. Проверьте поля и время.", true); }
            else if (status == 409) { pending = null; conflict = true; show("Запись изменилась. Проверьте версию перед сохранением. Ваш текст сохранён в форме.", true); }
            else if (status == 404) { pending = null; deleted = true; show("Запись больше недоступна. Текст остаётся в форме.", true); }
            else if (status == 429 || status == 403) { pending = null; show(status == 429 ? "Слишком много запросов. Попробуйте позже." : "Доступ к сохранению временно недоступен. Попробуйте позже.", true); }
            else show("Результат сохранения неизвестен. Повторите тот же запрос. Введённые данные сохранены в форме.", true);
        });
    }
    private void refresh() {
        // Refresh only runs after a conflict. On success the server's entry becomes base, so the
        // next submit is built against its version while the draft text stays in the form.
        if (busy || !conflict) return; busy = true; show("Проверяем текущую запись…", false);
        remote.read(id, current -> { busy = false; conflict = false; base = current; deleted = current.status().equals("deleted");
            show(deleted ? "Запись удалена. Текст остаётся в форме." : "Сейчас на сервере: «" + current.title() + "», " + current.statusLabel() + ". Сравните данные перед сохранением. Ваш черновик сохранён.", deleted); }, error -> {
            // A 404 while reading ends the conflict but marks the entry deleted, which keeps
            // submit disabled.
            busy = false; if (error instanceof Api.Failure failure && failure.status == 404) { conflict = false; deleted = true; show("Запись больше недоступна. Текст остаётся в форме.", true); }
            else show("Не удалось получить текущую версию. Повторите проверку. Ваш текст сохранён в форме.", true); });
    }
    void leave(Runnable close) {
        // Closing is refused while a request is in flight, so its callbacks never arrive after the
        // form is gone.
        if (busy) { show("Дождитесь ответа о сохранении записи.", false); return; }
        if (pending != null || changed()) new AlertDialog.Builder(activity).setTitle("Закрыть запись?")
                .setMessage(pending != null ? "Результат сохранения ещё не подтверждён. Вы можете повторить запрос." : "Изменения в этом черновике будут потеряны.").setNegativeButton("Остаться", null).setPositiveButton("Закрыть", (dialog, buttonId) -> close.run()).show();
        else close.run();
    }
    private boolean changed() {
        // For a new entry the baseline is empty text plus the constructor defaults, so an
        // untouched new form counts as unchanged.
        return !title.getText().toString().equals(original == null ? "" : original.title()) || !notes.getText().toString().equals(original == null ? "" : original.notes())
                || !kind.equals(initialKind) || !status.equals(initialStatus) || !start.equals(initialStart) || !end.equals(initialEnd);
    }
    private void show(String message, boolean error) { feedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); feedback.setTextColor(error ? Ui.ALERT : Ui.MUTED); feedback.setText(message); refreshControls(); }
    private void refreshControls() {
        // Fields stay locked while a mutation is pending, so the form keeps showing the values
        // that a retry will resend.
        var editable = !busy && pending == null;
        for (var control : new Button[]{kindButton, statusButton, startDate, startTime, endDate, endTime}) control.setEnabled(editable);
        title.setEnabled(editable); notes.setEnabled(editable); kindButton.setText("Тип: " + (kind.equals("task") ? "Задача" : "Событие"));
        statusButton.setText("Статус: " + CalendarAgenda.statusLabel(status));
        setDateButton(startDate, start.format(DAY), "Дата начала"); setDateButton(startTime, start.format(TIME), "Время начала");
        setDateButton(endDate, end.format(DAY), "Дата окончания"); setDateButton(endTime, end.format(TIME), "Время окончания");
        // Submit stays enabled while a mutation is pending so the same request can be retried. It
        // is disabled while busy and after a conflict or deletion.
        submit.setText(pending != null && !busy ? "Повторить сохранение" : "Сохранить запись"); submit.setEnabled(!busy && !conflict && !deleted);
        refresh.setVisibility(conflict ? View.VISIBLE : View.GONE); refresh.setEnabled(!busy); delete.setEnabled(editable && !conflict && !deleted);
    } private static void setDateButton(Button button, String value, String label) { button.setText(value); button.setContentDescription(label + ": " + value); }
}
