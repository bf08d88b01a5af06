package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.anoiptv.anoiptv_flutter.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Dart side and no more: starts MainActivity under Robolectric, runs steps (one a line) and prints
 * every reply, every method call that Android sends to Dart and every event-channel event.
 * <pre>
 *   view TYPE ID [JSON creation args]   create a platform view of a registered type
 *   dispose ID                          dispose that view
 *   call CHANNEL METHOD [JSON args]     call a method on a channel and print the reply
 *   listen CHANNEL                      listen on an event channel
 *   wait MS                             run the main looper for MS ms, in step with real time
 * </pre>
 * Run: mvn -B test -Dtest=DartSide -Dsteps=FILE -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    public MainActivity activity;
    public FlutterEngine engine;
    public final List<String> printed = new ArrayList<>();

    /** What a call answered: "success", "error" or "notImplemented", with the value or code and message. */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
        public String message;
    }

    @Test
    public void runSteps() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            step(line);
        }
    }

    public DartSide start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        engine.getDartExecutor().setDartReceiver((channel, message) -> {
            MethodCall call = (MethodCall) message;
            print("dart <- " + channel + " " + call.method + " " + json(call.arguments));
        });
        return this;
    }

    public void step(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 4);
        switch (parts[0]) {
            case "":
            case "#":
                return;
            case "view":
                view(parts[1], Integer.parseInt(parts[2]), parts.length > 3 ? parse(parts[3]) : null);
                return;
            case "dispose":
                dispose(Integer.parseInt(parts[1]));
                return;
            case "call":
                call(parts[1], parts[2], parts.length > 3 ? parse(parts[3]) : null);
                return;
            case "listen":
                listen(parts[1]);
                return;
            case "wait":
                waitMs(Long.parseLong(parts[1]));
                return;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
    }

    public PlatformView view(String type, int id, Object args) {
        PlatformView view = engine.getPlatformViewsController().createView(type, id, args);
        idle();
        print("view " + id + " created (" + type + ")");
        return view;
    }

    public void dispose(int id) {
        engine.getPlatformViewsController().disposeView(id);
        idle();
        print("view " + id + " disposed");
    }

    public Reply call(String channel, String method, Object args) {
        Reply reply = new Reply();
        engine.getDartExecutor().invokeMethod(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.kind = "success";
                reply.value = result;
                print(channel + " " + method + " -> " + json(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.kind = "error";
                reply.code = errorCode;
                reply.message = errorMessage;
                print(channel + " " + method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
                print(channel + " " + method + " -> notImplemented");
            }
        });
        idle();
        return reply;
    }

    public void listen(String channel) {
        engine.getDartExecutor().listen(channel, null, event -> print("event " + channel + " " + json(event)));
        print("listening " + channel);
    }

    /** Runs the main looper for ms of simulated time, 10 ms at a time with 10 ms real sleeps between. */
    public void waitMs(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
            Thread.sleep(10);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    public static Object parse(String json) throws Exception {
        return plain(new JSONTokener(json).nextValue());
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String json(Object value) {
        String text = new JSONArray().put(JSONObject.wrap(value)).toString();
        return text.substring(1, text.length() - 1);
    }
}
