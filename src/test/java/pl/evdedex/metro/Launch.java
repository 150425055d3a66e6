package pl.evdedex.metro;

import android.content.Intent;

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
 * (commands split by ';'): tap:TEXT, type:HINT=VALUE, back, fling:TEXT (to the next page), drawer, wait:MILLIS, resume,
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
        System.out.println("Server: " + AppDriver.startServer());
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
                case "fling": app.fling(app.find(argument), -600, 0); break;
                case "drawer": app.drawer(); break;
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
}
