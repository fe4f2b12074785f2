/*
 * The start example, not part of the app: it does the host's part and no more. It seeds the server
 * stand-in with a demo account, two of its contacts, an invitation from one of them and a draft
 * professional claim, puts an Api over that stand-in into MainActivity, launches the
 * activity under Robolectric, prints the demo account and the texts of the first screen, and
 * writes a screenshot to target/start-screen.png.
 */
package ru.cyvalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    static final String EMAIL = "demo@example.org";
    static final String PASSWORD = "demo-password";

    @Test public void start() throws Exception {
        StubServer server = new StubServer();
        String demo = server.addAccount(EMAIL, PASSWORD, "Демо Пользователь", "pending");
        server.addContact(demo, server.addAccount("boris@example.org", "boris-password",
                "Борис Иванов", "verified"));
        server.addContact(demo, server.addAccount("vera@example.org", "vera-password",
                "Вера Смирнова", "verified"));
        server.addClaim(demo, "draft");
        Api boris = new Api(server);
        boris.login("boris@example.org", "boris-password");
        GroupChats.Summary chat = GroupChats.create(boris, Api.DOMAIN, new GroupChats.CreateOperation(
                UUID.randomUUID().toString(), "Клинический разбор", List.of(demo)));
        GroupChats.send(boris, Api.DOMAIN, chat.id(), boris.session().id(), new GroupChats.TextOperation(
                UUID.randomUUID().toString(), "Коллеги, посмотрите, пожалуйста, снимки до пятницы."));
        MainActivity.api = new Api(server);
        System.out.println("Demo account: " + EMAIL + " / " + PASSWORD);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("First screen:\n" + Screens.texts(activity));
        View screen = activity.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(image));
        try (FileOutputStream output = new FileOutputStream("target/start-screen.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
