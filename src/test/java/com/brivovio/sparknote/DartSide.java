/*
 * Drives MainActivity from the Dart end of its method channels inside a Robolectric test. The
 * constructor clears leftover singletons and download id 0 before building the activity. It then
 * hooks the engine's DartExecutor so each call the app sends out is stored in fromApp and passed
 * to the callback. call sends a MethodCall into a channel and returns a Reply that fills in
 * whenever the app answers. await, runUntil and idleFor advance the main looper so that work the
 * app posts there can run.
 */
package com.brivovio.sparknote;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Plays the Dart side for the tests and the example: starts MainActivity under Robolectric, calls
 * its channels, and keeps every call the app makes back.
 */
public final class DartSide {
    public final ActivityController<MainActivity> controller;
    public final DartExecutor dart;
    /** Each call the app made to the Dart side, as {channel, MethodCall}. */
    public final List<Object[]> fromApp = Collections.synchronizedList(new ArrayList<>());

    /**
     * The no-argument form does nothing extra with the app's calls beyond recording them in
     * fromApp.
     */
    public DartSide() {
        this((channel, call) -> {
        });
    }

    public DartSide(BiConsumer<String, MethodCall> onAppCall) {
        // Order matters: singletons and the download id are reset before the activity is built, so
        // its setup starts from a fresh state rather than one left by an earlier test.
        resetSingletons();
        skipDownloadIdZero();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        // Each outgoing call is recorded before the callback runs, so the callback can already
        // find it through callsTo.
        dart.setDartListener((channel, call) -> {
            fromApp.add(new Object[]{channel, call});
            onAppCall.accept(channel, call);
        });
    }

    /**
     * Returns at once; the Reply's kind stays null until the app answers, which may happen during
     * this call or only after the looper is run.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.callFromDart(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Calls and waits up to five seconds for the reply. */
    public Reply await(String channel, String method, Object arguments) {
        Reply reply = call(channel, method, arguments);
        // Reply.kind is volatile and written last, so once it is non-null the other fields are
        // visible; runUntil throws AssertionError if 5000 ms of real time pass first.
        runUntil(() -> reply.kind != null, 5000);
        return reply;
    }

    /** The arguments of the app's calls on a channel with that method, in order. */
    public List<Object> callsTo(String channel, String method) {
        List<Object> found = new ArrayList<>();
        // The list is a synchronized list because the listener may add to it from any thread the
        // app calls from, so iterating it needs its lock held or a concurrent add could break the
        // loop.
        synchronized (fromApp) {
            for (Object[] entry : fromApp) {
                MethodCall call = (MethodCall) entry[1];
                // Channel and method must match exactly; arguments come back as the app sent them,
                // so callers cast them.
                if (entry[0].equals(channel) && call.method.equals(method)) {
                    found.add(call.arguments);
                }
            }
        }
        return found;
    }

    /**
     * Runs the main looper, letting background threads work, until done or the timeout. The
     * looper's clock runs ten times as fast as the real one, so delayed posts come soon.
     */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        // The timeout counts real time, not looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round moves the looper clock 50 ms and runs whatever falls due, then sleeps 5
            // ms of real time, which gives the tenfold speed-up; a 5000 ms timeout allows at most
            // about a thousand rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // done is checked only after idling, so even a condition that is already true costs
            // one 50 ms step.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for that long while background threads work. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The extra second of timeout keeps the real-time condition from racing the timeout; for
        // ms = 100 the looper clock moves about 1000 ms.
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Robolectric numbers downloads from 0, which the app, like the system, never sees. */
    public static void skipDownloadIdZero() {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueuing one request and removing it again uses up id 0, so the app's first download
        // gets a nonzero id.
        dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/"))));
    }

    /** Robolectric gives each test a new Application, but statics live on. */
    public static void resetSingletons() {
        for (String className : new String[]{"com.brivovio.sparknote.nuidemo.SpeechRecognitionManager",
                "com.brivovio.sparknote.nuidemo.FileTranscriberManager", "app.ble.BleController",
                "com.nveasy.ble.NvEasyBleManager"}) {
            try {
                // Each listed class must have a static field named instance; a missing class or
                // field fails the test with AssertionError rather than being skipped.
                Field field = Class.forName(className).getDeclaredField("instance");
                field.setAccessible(true);
                // Field.set takes a null target for a static field.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A reply from the app: kind is success, error or notImplemented, and null until it comes. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Written last in each callback, so a thread that sees kind non-null also sees value, code
         * and message.
         */
        public volatile String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            // For an error, value holds the error details rather than a result.
            value = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            // Tests compare against this text, such as "success true" or "error NOT_INITIALIZED:
            // ..."; a reply that has not arrived prints "null null".
            return "error".equals(kind) ? "error " + code + ": " + message : kind + " " + value;
        }
    }
}
