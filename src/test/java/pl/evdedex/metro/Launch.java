package pl.evdedex.metro;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.stubs.server.MetroServer;

/**
 * The start: runs the stand-in server on 127.0.0.1, points the app's settings at it and starts the
 * app under Robolectric, its host (MainApplication, then the manifest's launcher activity). It prints
 * what the screen shows after the start and after each command of the system property "launch"
 * (commands split by ';'): tap:TEXT, type:HINT=VALUE, back, drawer, wait:MILLIS, resume,
 * publish:ENTITY, sideload:FOLDER, picture:FILE.png. Settings are system properties metro.KEY,
 * e.g. -Dmetro.Preflight=true for preview mode; -Dlaunch.log=true prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        System.out.println("Server: " + MetroServer.start());
        MetroServer.applySettings();
        AppDriver app = AppDriver.launch();
        System.out.println(app.screen());
        for (String command : System.getProperty("launch", "").split(";")) {
            if (command.isEmpty())
                continue;
            String argument = command.contains(":") ? command.substring(command.indexOf(':') + 1) : "";
            switch (command.contains(":") ? command.substring(0, command.indexOf(':')) : command) {
                case "tap": app.tap(argument); break;
                case "type": app.type(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1)); break;
                case "back": app.back(); break;
                case "drawer": openDrawer(app.current().getWindow().getDecorView()); app.settle(); break;
                case "wait": app.settle(Integer.parseInt(argument)); break;
                case "resume": app.resume(); break;
                case "publish": System.out.println("Published " + MetroServer.publish(argument)); break;
                case "sideload":
                    app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)
                            .putExtra("sideload_dir", argument));
                    break;
                case "picture": app.savePicture(new File(argument)); System.out.println("Saved " + argument); break;
                default: throw new IllegalArgumentException("Unknown command " + command);
            }
            System.out.println("> " + command + "\n" + app.screen());
        }
        MetroServer.stop();
    }

    static boolean openDrawer(View view) {
        if (view instanceof DrawerLayout) {
            ((DrawerLayout) view).openDrawer(GravityCompat.START, false);
            return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (openDrawer(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }
}
