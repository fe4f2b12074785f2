/*
 * Drives the calendar screens of MainActivity under Robolectric against the stub server from
 * Screens, signing in before each test. Entries are saved straight through CalendarAgenda with
 * MainActivity.api. The test then taps through the screen by label and reads Screens.texts, and
 * some results are checked again through the API. Every date falls in the current month of the
 * system zone.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * A one-element array handed to Screens.server; these tests never read it.
     */
    private final int[] requests = new int[1];
    private final ZoneId zone = ZoneId.systemDefault();
    private final YearMonth now = YearMonth.now(zone);
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        Screens.server(requests);
        activity = Screens.signedIn();
    }

    /**
     * Saves a one-hour entry at version 0 under a fresh random id, converting local times in the
     * system zone, and returns what the server saved.
     */
    private CalendarAgenda.Entry entry(String title, String kind, LocalDateTime start) throws Exception {
        return CalendarAgenda.save(MainActivity.api, Api.DOMAIN, CalendarAgenda.Mutation.fromDraft(
                UUID.randomUUID().toString(), 0, title, "", kind, "scheduled",
                start.atZone(zone).toInstant(), start.plusHours(1).atZone(zone).toInstant()));
    }

    /**
     * Opens the calendar, taps the entry with this title and returns the screen's text.
     */
    private String open(String title) throws Exception {
        Screens.click(activity, "Календарь");
        Screens.click(activity, title);
        return Screens.texts(activity);
    }

    @Test public void showsTheMonthByDayPageByPageAndMovesBetweenMonths() throws Exception {
        // Fifty events from 08:00 to 08:49 on day 2 fill the first page, so the task on day 3
        // appears only after loading more.
        for (int i = 0; i < 50; i++) entry("Обход " + i, "event", now.atDay(2).atTime(8, i));
        entry("Отчёт", "task", now.atDay(3).atTime(9, 0));
        entry("Конференция", "event", now.plusMonths(1).atDay(5).atTime(10, 0));
        Screens.click(activity, "Календарь");
        String month = new CalendarAgenda.Window(now, zone).title();
        assertTrue(Screens.texts(activity).startsWith(month + "\n"));
        // Each entry is shown under its day label with its start and end times, its kind and its
        // status.
        assertTrue(Screens.texts(activity).contains(CalendarAgenda.dayLabel(now.atDay(2))
                + "\nОбход 0\n08:00 — 09:00 · Событие · В плане"));
        assertFalse(Screens.texts(activity).contains("Отчёт"));
        Screens.click(activity, "Загрузить ещё");
        assertTrue(Screens.texts(activity).contains(CalendarAgenda.dayLabel(now.atDay(3))
                + "\nОтчёт\n09:00 — 10:00 · Задача · В плане"));
        // The next month shows its own entry, and going back restores this month's title without
        // it.
        Screens.click(activity, "Следующий");
        assertTrue(Screens.texts(activity).contains("Конференция"));
        Screens.click(activity, "Предыдущий");
        assertTrue(Screens.texts(activity).startsWith(month + "\n"));
        assertFalse(Screens.texts(activity).contains("Конференция"));
    }

    @Test public void savesANewEntry() throws Exception {
        Screens.click(activity, "Календарь");
        Screens.click(activity, "Новая запись");
        // The start date field is found by its content description; DatePickerDialog counts months
        // from 0, hence the minus one.
        for (View view : Screens.views(activity)) {
            if (String.valueOf(view.getContentDescription()).startsWith("Дата начала")) view.performClick();
        }
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(now.getYear(), now.getMonthValue() - 1, 15);
        Screens.confirm();
        Screens.type(activity, "Название записи", "Планёрка");
        Screens.click(activity, "Сохранить запись");
        assertTrue(Screens.texts(activity).contains("Планёрка\n"));
        // Read back through the API, the month page holds exactly one item.
        assertEquals(1, CalendarAgenda.readPage(MainActivity.api.get(new CalendarAgenda.Window(now, zone)
                .path(Api.DOMAIN, null)), Api.DOMAIN, new CalendarAgenda.Window(now, zone), null).items().size());
    }

    @Test public void changesTheStatusOfATask() throws Exception {
        entry("Отчёт", "task", now.atDay(3).atTime(9, 0));
        open("Отчёт");
        // Tapping the status opens a chooser; after saving, the task's line shows the chosen
        // status.
        Screens.click(activity, "Статус: В плане");
        Screens.choose("Выполнено");
        Screens.click(activity, "Сохранить запись");
        assertTrue(Screens.texts(activity).contains("Отчёт\n09:00 — 10:00 · Задача · Выполнено"));
    }

    @Test public void deletesAnEntry() throws Exception {
        CalendarAgenda.Entry entry = entry("Семинар", "event", now.atDay(4).atTime(9, 0));
        open("Семинар");
        Screens.click(activity, "Удалить запись");
        Screens.confirm();
        assertTrue(Screens.texts(activity).contains("Записей в этом месяце нет."));
        // After the delete, the entry can still be read by its detail path, with status deleted.
        assertEquals("deleted", CalendarAgenda.readDetail(MainActivity.api.get(
                CalendarAgenda.detailPath(Api.DOMAIN, entry.id())), Api.DOMAIN, entry.id()).status());
    }

    @Test public void aConflictLoadsTheServerVersionBeforeSavingAgain() throws Exception {
        CalendarAgenda.Entry entry = entry("Отчёт", "task", now.atDay(3).atTime(9, 0));
        open("Отчёт");
        // Saving version 1 directly puts the server ahead of the copy the screen opened, so the
        // screen's own save reports a conflict.
        CalendarAgenda.save(MainActivity.api, Api.DOMAIN, CalendarAgenda.Mutation.fromDraft(entry.id(), 1,
                "Отчёт для главврача", "", "task", "scheduled", entry.start(), entry.end()));
        Screens.type(activity, "Название записи", "Отчёт за квартал");
        Screens.click(activity, "Сохранить запись");
        assertTrue(Screens.texts(activity).contains("Запись изменилась."));
        // Checking the version shows the server's title and status; saving again then succeeds
        // with the typed title.
        Screens.click(activity, "Проверить версию записи");
        assertTrue(Screens.texts(activity).contains("Сейчас на сервере: «Отчёт для главврача», В плане."));
        Screens.click(activity, "Сохранить запись");
        assertTrue(Screens.texts(activity).contains("Отчёт за квартал\n"));
    }
}
