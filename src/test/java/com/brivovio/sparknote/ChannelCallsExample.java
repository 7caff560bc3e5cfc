/*
 * Runs a script of channel calls against the real app under Robolectric and prints a transcript.
 * Each script line is either a control step (wait, grant, wifi or key) applied to the emulated
 * device, or a channel, a method and optional JSON arguments. Those arguments are converted to
 * codec-style values, sent through DartSide and awaited for up to 10 s. Output lines starting "->"
 * are calls sent, "<-" their replies, and "=>" calls the app makes back to Dart.
 */
package com.brivovio.sparknote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.nveasy.ble.NvEasyBleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The example that does the Dart side's part (see README): starts MainActivity under Robolectric,
 * sends the channel calls of the file named by -Dcalls, and prints each reply and each call the
 * app makes back to Dart. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelCallsExample {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("calls");
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("name the calls file: -Dcalls=path");
        }
        String recorders = System.getProperty(NvEasyBleManager.RECORDERS_SETTING);
        if (recorders != null) {
            // The recorders are played from a copy, so that deletes and recordings leave the given folder as it is.
            Path from = Paths.get(recorders);
            Path copy = Files.createTempDirectory("recorders");
            try (Stream<Path> paths = Files.walk(from)) {
                // Files.walk yields the root first and every folder before its contents, so each
                // directory exists before its files are copied in. The root relativizes to an
                // empty path and resolves to the copy itself.
                for (Path file : (Iterable<Path>) paths::iterator) {
                    Files.copy(file, copy.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The property is repointed before DartSide is built below, so the app starts on the
            // copy.
            System.setProperty(NvEasyBleManager.RECORDERS_SETTING, copy.toString());
        }
        DartSide dart = new DartSide((channel, call) ->
                System.out.println("=> " + channel + " " + call.method + " " + json(call.arguments)));
        for (String raw : Files.readAllLines(Paths.get(path))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splitting into at most three parts keeps the spaces inside the JSON arguments. For
            // example, a line with a channel, downloadFiles and {"sns": [1]} yields the channel,
            // the method and the whole JSON text.
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "wait":
                    // The wait value is in milliseconds of idle looper time.
                    dart.idleFor(Long.parseLong(parts[1]));
                    break;
                case "grant":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(parts[1]);
                    break;
                case "wifi":
                    ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                            .setWifiEnabled(parts[1].equals("on"));
                    break;
                case "key":
                    // Key lines read "key down|up <keyCode> <scanCode>"; the second number becomes
                    // the event's scan code, and repeat count, meta state and device id are left
                    // at 0.
                    String[] key = parts[2].split("\\s+");
                    int action = parts[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
                    dart.controller.get().dispatchKeyEvent(
                            new KeyEvent(0, 0, action, Integer.parseInt(key[0]), 0, 0, 0, Integer.parseInt(key[1])));
                    break;
                default:
                    // Arguments are optional; when given, the rest of the line is parsed as one
                    // JSON value.
                    Object arguments = parts.length > 2 ? toDart(new JSONTokener(parts[2]).nextValue()) : null;
                    System.out.println("-> " + parts[0] + " " + parts[1] + " " + json(arguments));
                    // call returns at once and the reply is filled in as the looper runs, so the
                    // loop below runs until its kind is set.
                    DartSide.Reply reply = dart.call(parts[0], parts[1], arguments);
                    try {
                        dart.runUntil(() -> reply.kind != null, 10000);
                    } catch (AssertionError timedOut) {
                        // described below as no reply
                    }
                    System.out.println("<- " + parts[0] + " " + parts[1] + " " + describe(reply));
            }
        }
        // A final idle lets any calls back to Dart made after the last reply still be printed.
        dart.idleFor(100);
    }

    /**
     * Error replies show their code and message, success shows its value as JSON, a missing reply
     * is reported as a timeout, and any other kind, such as notImplemented, prints as it is.
     */
    private static String describe(DartSide.Reply reply) {
        if ("error".equals(reply.kind)) {
            return "error " + reply.code + ": " + reply.message;
        }
        if (reply.kind == null) {
            return "no reply within 10 s";
        }
        return "success".equals(reply.kind) ? "success " + json(reply.value) : reply.kind;
    }

    /** A value as JSON, map keys written as strings. */
    private static String json(Object value) {
        String json = value instanceof String ? JSONObject.quote((String) value) : toJson(value).toString();
        // JSONObject escapes slashes as \/; undoing that keeps file paths readable in the
        // transcript.
        return json.replace("\\/", "/");
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (org.json.JSONException e) {
                    // put fails only on values JSON can't hold, such as NaN, and that failure is
                    // rethrown unchecked.
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Other values go through JSONObject.wrap, and null becomes JSON null.
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    /** JSON as the standard codec hands Dart values to Java: maps, lists, Integer or Long, Double. */
    private static Object toDart(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toDart(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; strings, booleans and numbers pass through as the tokener
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
