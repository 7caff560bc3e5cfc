/*
 * Exercises the file transcription channel through DartSide against NativeNui. The first test
 * follows one task through init, start, the three events NativeNui posts, a query and a cancel.
 * The second checks each refusal and error code the app returns: before init, for bad URL lists,
 * for unknown task ids and after release.
 */
package com.brivovio.sparknote.nuidemo;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.brivovio.sparknote.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileTranscriberChannelTest {
    private static final String CHANNEL = "dting/file_transcriber";

    @Test
    public void startedTaskReportsConnectedUploadedAndItsResultThenAnswersQueries() {
        DartSide dart = new DartSide();
        assertEquals("success true", dart.await(CHANNEL, "initFileTranscriber", Map.of("apiKey", "k")).toString());
        DartSide.Reply start = dart.await(CHANNEL, "startFileTranscriber",
                Map.of("fileUrls", List.of(" https://example.com/a.wav "), "model", "", "asyncRequest", true));
        String taskId = (String) start.value;
        // NativeNui makes task ids from a UUID with its hyphens removed, which gives 32
        // characters.
        assertEquals(32, taskId.length());
        // NativeNui posts connected, uploaded and result in that order on one executor thread, so
        // three recorded calls means all of them have arrived.
        dart.runUntil(() -> dart.callsTo(CHANNEL, "onFileTransEvent").size() == 3, 5000);

        List<String> events = new ArrayList<>();
        for (Object call : dart.callsTo(CHANNEL, "onFileTransEvent")) {
            Map<?, ?> event = (Map<?, ?>) call;
            events.add((String) event.get("event"));
            assertEquals(taskId, ((Map<?, ?>) event.get("data")).get("taskId"));
        }
        assertEquals(List.of("connected", "uploaded", "result"), events);
        // The result field holds the JSON array NativeNui built, with one object per URL carrying
        // its file_url.
        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) dart.callsTo(CHANNEL, "onFileTransEvent").get(2)).get("data");
        assertEquals("https://example.com/a.wav",
                JSON.parseArray((String) result.get("result")).getJSONObject(0).getString("file_url"));

        assertEquals("success true", dart.await(CHANNEL, "queryFileTranscriber", Map.of("taskId", taskId)).toString());
        // A query makes NativeNui post one more event, queryResult.
        dart.runUntil(() -> dart.callsTo(CHANNEL, "onFileTransEvent").size() == 4, 5000);
        assertEquals("queryResult", ((Map<?, ?>) dart.callsTo(CHANNEL, "onFileTransEvent").get(3)).get("event"));
        assertEquals("success true", dart.await(CHANNEL, "cancelFileTranscriber", Map.of("taskId", taskId)).toString());
    }

    @Test
    public void refusesCallsBeforeInitAndAnythingButHttpUrlsAndUnknownTasks() {
        DartSide dart = new DartSide();
        assertEquals("NOT_INITIALIZED", dart.await(CHANNEL, "startFileTranscriber", Map.of("fileUrls", List.of("https://a"))).code);
        dart.await(CHANNEL, "initFileTranscriber", Map.of());
        assertEquals("BAD_ARGS", dart.await(CHANNEL, "startFileTranscriber", Map.of("fileUrls", List.of())).code);
        assertEquals("BAD_PARAMS", dart.await(CHANNEL, "startFileTranscriber", Map.of("fileUrls", List.of("https://a", "oss://b"))).code);
        assertEquals("BAD_PARAMS", dart.await(CHANNEL, "startFileTranscriber", Map.of("fileUrls", List.of("file:///sdcard/a.wav"))).code);
        assertEquals("BAD_PARAMS", dart.await(CHANNEL, "startFileTranscriber", Map.of("fileUrls", List.of("  "))).code);
        // NativeNui answers unknown ids with its no-such-task code, which the app reports as
        // CANCEL_FAILED and QUERY_FAILED.
        assertEquals("CANCEL_FAILED", dart.await(CHANNEL, "cancelFileTranscriber", Map.of("taskId", "nope")).code);
        assertEquals("QUERY_FAILED", dart.await(CHANNEL, "queryFileTranscriber", Map.of("taskId", "nope")).code);

        dart.await(CHANNEL, "release", null);
        // The test idles 100 ms after release replies, then checks that the channel has gone back
        // to refusing calls.
        dart.idleFor(100);
        assertEquals("NOT_INITIALIZED", dart.await(CHANNEL, "queryFileTranscriber", Map.of("taskId", "nope")).code);
    }
}
