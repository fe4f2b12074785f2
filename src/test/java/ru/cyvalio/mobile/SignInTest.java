/*
 * Robolectric tests of the sign-in screen against StubServer. They cover refusing an empty
 * password without any request, refusing a wrong password without keeping a session, signing in
 * and signing out. They also cover returning to sign-in when the session ends outside the screen.
 * A draft is put into MainActivity.SESSION.threads to check that both ways of losing the session
 * clear it.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final int[] requests = new int[1];

    @Test public void signsInAfterRefusingAnEmptyFieldAndAWrongPassword() throws Exception {
        Screens.server(requests);
        MainActivity activity = Screens.start();
        assertTrue(Screens.field(activity, "Пароль").getTransformationMethod()
                instanceof PasswordTransformationMethod);
        Screens.type(activity, "Электронная почта", Screens.EMAIL);
        Screens.click(activity, "Войти");
        assertTrue(Screens.texts(activity).contains("Введите электронную почту и пароль."));
        // The empty password is refused before any exchange, since the counter Screens.server
        // wires into the Api stays at zero.
        assertEquals(0, requests[0]);

        Screens.type(activity, "Пароль", "wrong");
        Screens.click(activity, "Войти");
        // StubServer answers 401 invalid_credentials, and the Api must hold no session afterwards.
        assertTrue(Screens.texts(activity).contains("Неверная электронная почта или пароль."));
        assertNull(MainActivity.api.session());

        Screens.type(activity, "Пароль", Screens.PASSWORD);
        Screens.click(activity, "Войти");
        String home = Screens.texts(activity);
        assertTrue(home, home.contains(Screens.EMAIL) && home.contains("Статус проверки: verified"));
    }

    @Test public void signOutEndsTheSessionAndDropsDrafts() throws Exception {
        Screens.server(requests);
        MainActivity activity = Screens.signedIn();
        MainActivity.SESSION.threads.put("chat", new GroupChats.ThreadDraft());
        Screens.click(activity, "Выйти");
        assertNull(MainActivity.api.session());
        assertTrue(MainActivity.SESSION.threads.isEmpty());
        assertTrue(Screens.texts(activity).contains("Вход"));
    }

    @Test public void aLostSessionReturnsToSignIn() throws Exception {
        Screens.server(requests);
        MainActivity activity = Screens.signedIn();
        MainActivity.SESSION.threads.put("chat", new GroupChats.ThreadDraft());
        // Ends the session through the Api, outside the screen, so StubServer drops it and the
        // screen learns of this only when its next request is refused with 401.
        MainActivity.api.logout();
        Screens.click(activity, "Группы");
        assertTrue(Screens.texts(activity).contains("Сессия завершилась. Войдите снова."));
        assertTrue(MainActivity.SESSION.threads.isEmpty());
    }
}
