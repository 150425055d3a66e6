package pl.evdedex.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.stubs.server.MetroServer;

/**
 * The start: runs the stand-in server on 127.0.0.1, points the app's settings at it and starts the
 * app under Robolectric, its host (MainApplication, then the manifest's launcher activity). It prints
 * what the screen shows after the start and after each command of the system property "launch"
 * (commands split by ';'): tap:TEXT, type:HINT=VALUE, back, swipe:up, swipe:down, next, previous, fling:TEXT (to the
 * next page), page, drawer, wait:MILLIS, resume, launch, publish:ENTITY, withdraw:PUBLICATION, sideload:FOLDER,
 * picture:FILE.png, then the toast shown since the last command, the intents sent to other apps and the notifications
 * posted (the texts of their content views). Settings are
 * system properties metro.KEY, e.g. -Dmetro.Preflight=true for preview mode; -Dlaunch.log=true prints the app's log.
 * The screen is a tablet's, on which the cards' middles lie outside CollectionDrawerLayout's edge for drawer swipes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
public class Launch {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("launch.log"))
            ShadowLog.stream = System.out;
        System.out.println("Server: " + AppDriver.startServer());
        AppDriver app = AppDriver.launch();
        System.out.println(app.screen());
        int toasts = 0, sent = 0;
        Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String command : System.getProperty("launch", "").split(";")) {
            if (command.isEmpty())
                continue;
            View screen = app.top();
            int width = screen.getWidth(), height = screen.getHeight();
            String argument = command.contains(":") ? command.substring(command.indexOf(':') + 1) : "";
            switch (command.contains(":") ? command.substring(0, command.indexOf(':')) : command) {
                case "tap": app.tap(argument); break;
                case "type": app.type(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1)); break;
                case "back": app.back(); break;
                // Swipes over the middle of the screen: a slow one by half its height, a quick one by half its width.
                case "swipe": int dy = (argument.equals("up") ? -1 : 1) * height / 2; app.swipe(screen, width / 2f, (height - dy) / 2f, 0, dy); break;
                case "next": app.fling(screen, width * 3 / 4f, height / 2f, -width / 2, 0); break;
                case "previous": app.fling(screen, width / 4f, height / 2f, width / 2, 0); break;
                case "fling": app.fling(app.find(argument), -width / 2, 0); break;
                case "page": app.tap(screen, width / 2f, statusBar(screen) + 8); break;
                case "drawer": app.drawer(); break;
                case "wait": app.settle(Integer.parseInt(argument)); break;
                case "resume": app.resume(); break;
                case "launch": app = app.relaunch(); sent = 0; break;
                case "publish": System.out.println("Published " + MetroServer.publish(argument)); break;
                case "withdraw": MetroServer.withdraw(argument); System.out.println("Withdrawn " + argument); break;
                case "sideload":
                    app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)
                            .putExtra("sideload_dir", argument));
                    sent = 0;
                    break;
                case "picture": app.savePicture(new File(argument)); System.out.println("Saved " + argument); break;
                default: throw new IllegalArgumentException("Unknown command " + command);
            }
            System.out.println("> " + command + "\n" + app.screen());
            if (ShadowToast.shownToastCount() > toasts)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            for (; sent < app.outside.size(); sent++)
                System.out.println("Sent: " + app.outside.get(sent).getAction() + " " + app.outside.get(sent).getDataString());
            for (Notification notification : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                if (notified.add(notification)) {
                    List<String> texts = new ArrayList<>();
                    AppDriver.collect(notification.contentView.apply(RuntimeEnvironment.getApplication(), null), texts);
                    texts.removeIf(text -> text.startsWith("(")); // its buttons' descriptions
                    System.out.println("Notification: " + String.join(" ", texts));
                }
        }
        MetroServer.stop();
    }

    /** The height of the status bar over the top window. */
    private static int statusBar(View screen) {
        Rect frame = new Rect();
        screen.getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }
}
