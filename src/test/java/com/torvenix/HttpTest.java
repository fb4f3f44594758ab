/*
 * Tests HttpUtil against a tiny loopback server that runs on a background thread, reads each
 * request's line and headers, and writes back a fixed raw response. One test checks that GET
 * parameters with reserved and non-ASCII characters survive encoding. The other cuts a chunked
 * body short and expects both the text callback and the file callback to fail without leaving a
 * file. TestDevice.until waits for the asynchronous callbacks.
 */
package com.torvenix;

import com.torvenix.sdk.http.HttpUtil;
import com.torvenix.sdk.http.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.torvenix.TestDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The SDK's HTTP layer that the update check and the plug-in download rest on. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /** Answers each of the next requests with the raw response and returns the URL; requestLine[0] gets the last request's line. */
    private static String answer(String response, int requests, String[] requestLine) throws Exception {
        // Port 0 picks a free port, and binding only to loopback keeps the server local to the
        // test.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // try-with-resources closes the server after the given number of requests, so any
            // further request is refused.
            try (ServerSocket listening = server) {
                for (int i = 0; i < requests; i++) {
                    try (Socket socket = listening.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        // The caller reads this only after its callback fires, which the client
                        // gets only after this line was read and the response sent.
                        requestLine[0] = in.readLine();
                        // Headers end at the blank line; if the client closes early, readLine
                        // returns null, and the resulting exception ends this thread.
                        while (!in.readLine().isEmpty()) {
                            // the headers
                        }
                        OutputStream out = socket.getOutputStream();
                        // The response goes out raw, so each test controls the status, framing and
                        // truncation exactly.
                        out.write(response.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // Thrown on the server thread, not the test thread, so it does not by itself fail
                // the test.
                throw new AssertionError(e);
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/check";
    }

    /**
     * Keeps the callback's outcome as a string; volatile, so the polling test thread sees the
     * write made on HttpUtil's thread.
     */
    private static final class Result extends ResultCallback.StringCallback {
        volatile String outcome;

        @Override
        public void onSuccess(Object data) {
            outcome = "success:" + data;
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            outcome = "failure";
        }
    }

    @Test
    public void getParametersArriveAsTheyWereGiven() throws Exception {
        String[] requestLine = new String[1];
        // Content-Length 2 with Connection: close makes ok a complete body; the expected outcome
        // below still ends with a newline, which the string callback adds.
        String url = answer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok", 1, requestLine);
        Map<String, String> params = new LinkedHashMap<>();
        // A space, an ampersand and an equals sign would split or break the query if they were
        // sent unencoded.
        params.put("name", "a b&c=d");
        // Non-ASCII text checks that encoding uses UTF-8, the charset the decoder below expects.
        params.put("city", "北京");
        Result result = new Result();
        HttpUtil.get(url, params, result);
        until(() -> result.outcome != null);

        assertEquals("success:ok\n", result.outcome);
        Map<String, String> received = new LinkedHashMap<>();
        // Takes the target from the line GET /check?... HTTP/1.1, then the query after the
        // question mark, then each pair; decoding both parts must give back the original map.
        for (String pair : requestLine[0].split(" ")[1].split("\\?")[1].split("&")) {
            // A limit of 2 keeps any equals sign inside a value, although encoded values contain
            // none.
            String[] kv = pair.split("=", 2);
            received.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        // Map equality ignores order, so only the keys and values are compared.
        assertEquals(params, received);
    }

    @Test
    public void aConnectionDroppedInTheBodyIsAFailureAndLeavesNoFile() throws Exception {
        // One 5-byte chunk, then the connection closes without the final zero-size chunk, so the
        // body never completes; two requests serve the two checks below.
        String url = answer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n", 2, new String[1]);
        Result text = new Result();
        HttpUtil.get(url, null, text);
        until(() -> text.outcome != null);
        assertEquals("failure", text.outcome);

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String[] file = new String[1];
        // A FileCallback that downloads into the app's files dir under the plug-in's name.
        HttpUtil.get(url, null, new ResultCallback.FileCallback(dir.getPath(), "BmPlugin.apk") {
            @Override
            public void onSuccess(Object data) {
                file[0] = "success:" + data;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                file[0] = "failure";
            }
        });
        until(() -> file[0] != null);
        assertEquals("failure", file[0]);
        // A partial download must not remain under the final name, or it could later be taken for
        // a whole plug-in.
        assertFalse(new File(dir, "BmPlugin.apk").exists());
    }
}
