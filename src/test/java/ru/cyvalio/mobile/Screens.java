package ru.cyvalio.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: start MainActivity over a stand-in, let its calls finish, read and press its views. */
final class Screens {
    static final String EMAIL = "anna@example.org";
    static final String PASSWORD = "correct horse";

    /** The signed-in account's id. */
    static String self;
    /** How many of the next answers are lost after the stand-in has applied their request. */
    static int lose;

    /** A fresh stand-in with one account behind MainActivity's Api; requests are counted in counter. */
    static StubServer server(int[] counter) {
        StubServer server = new StubServer();
        self = server.addAccount(EMAIL, PASSWORD, "Анна Петрова", "verified");
        lose = 0;
        MainActivity.api = new Api(request -> {
            counter[0]++;
            Api.Response response = server.exchange(request);
            if (lose > 0 && !request.method().equals("GET")) {
                lose--;
                throw new java.io.IOException("connection reset");
            }
            return response;
        });
        MainActivity.SESSION.clear();
        MainActivity.REPORTS.clear();
        return server;
    }

    /** Another account, a contact of the signed-in one, signed in through its own Api. */
    static Api peer(StubServer server, String email, String label) throws Exception {
        server.addContact(self, server.addAccount(email, "peer-password", label, "none"));
        Api api = new Api(server);
        api.login(email, "peer-password");
        return api;
    }

    /** A chat that peer creates with the signed-in account invited. */
    static GroupChats.Summary invite(Api peer, String title) throws Exception {
        return GroupChats.create(peer, Api.DOMAIN, new GroupChats.CreateOperation(
                java.util.UUID.randomUUID().toString(), title, List.of(self)));
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity signedIn() throws Exception {
        MainActivity activity = start();
        type(activity, "Электронная почта", EMAIL);
        type(activity, "Пароль", PASSWORD);
        click(activity, "Войти");
        return activity;
    }

    /** Runs the network executor and the main looper until neither has work left. */
    static void settle() throws Exception {
        for (int round = 0; round < 8; round++) {
            MainActivity.NETWORK.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The views of the activity's window, in screen order. */
    static List<View> views(Activity activity) {
        return views(activity.getWindow().getDecorView());
    }

    static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<View> result) {
        result.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), result);
        }
    }

    /** The texts of the visible text views, in screen order, one a line; an input shows its [hint]. */
    static String texts(Activity activity) {
        StringBuilder result = new StringBuilder();
        for (View view : views(activity)) {
            if (!(view instanceof TextView text) || !view.isShown()) continue;
            if (view instanceof EditText) {
                if (text.getHint() != null) result.append('[').append(text.getHint()).append("]\n");
            } else if (text.length() > 0) {
                result.append(text.getText()).append('\n');
            }
        }
        return result.toString();
    }

    /** The first shown view whose text or description is label. */
    static View find(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    static View find(View root, String label) {
        for (View view : views(root)) {
            if (view.isShown() && (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                    || view instanceof TextView text && !(view instanceof EditText)
                    && label.contentEquals(text.getText()))) return view;
        }
        return null;
    }

    static void click(Activity activity, String label) throws Exception {
        View view = find(activity, label);
        assertNotNull(label + " in\n" + texts(activity), view);
        click(view);
    }

    /** Presses the option label of the dialog on show. */
    static void choose(String label) throws Exception {
        View view = find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull(label, view);
        click(view);
    }

    /** Presses the positive button of the alert on show. */
    static void confirm() throws Exception {
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void click(View view) throws Exception {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static EditText field(Activity activity, String description) {
        for (View view : views(activity)) {
            if (view instanceof EditText field && view.isShown()
                    && description.contentEquals(view.getContentDescription())) return field;
        }
        throw new AssertionError(description);
    }

    static void type(Activity activity, String description, String text) {
        field(activity, description).setText(text);
    }

    private Screens() {}
}
