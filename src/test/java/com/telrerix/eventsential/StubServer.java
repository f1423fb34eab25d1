/*
 * Makes sure a server answers on PORT for a test class and gives its tests calls to that server's
 * testing paths. isServing is the one probe used both to decide whether to reuse a running server
 * and to wait for a started one. process stays null when a running server was reused, which is how
 * after() knows to stop only what before() started. reset, post and reports each open one
 * connection and treat any status other than the expected one as failure.
 */
package com.telrerix.eventsential;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Runs the stand-in for the app's server (stubs/server/server.py, see README) on 127.0.0.1:8917, the root
 * that R.string.API_ROOT names, for the tests that talk to it:
 * <pre>
 * &#64;ClassRule public static final StubServer server = new StubServer();
 * &#64;Before public void setUp() throws Exception { server.reset(); }
 * </pre>
 * If the port already answers, that server is used and left running; otherwise the rule starts
 * {@code python3 stubs/server/server.py --port 8917}, waits until it answers and stops it after the class.
 * The server's output goes to target/stub-server.log. While the rule is in force, the Twitter Kit stand-in's timelines
 * ask the server's tweet service (system property twitter.api.root).
 */
public class StubServer extends ExternalResource {

    public static final int PORT = 8917;
    /**
     * ROOT ends with a slash, so every path is appended to it without one.
     */
    public static final String ROOT = "http://127.0.0.1:" + PORT + "/";

    /**
     * With the 100 ms sleep between probes, the start is polled about 150 times before it counts
     * as failed.
     */
    private static final long START_TIMEOUT_MS = 15000;

    private Process process;

    @Override
    protected void before() throws Throwable {
        // This is set before the reuse check, so the property holds whether or not this rule
        // starts the server; after() clears it.
        System.setProperty("twitter.api.root", ROOT + "twitter/");
        if (isServing()) {
            return;
        }

        // The script path and the log are resolved against the basedir property, or against the
        // working directory when that property is unset.
        File baseDir = new File(System.getProperty("basedir", "."));
        File log = new File(baseDir, "target/stub-server.log");
        log.getParentFile().mkdirs();
        // Errors are merged into the output and both are appended to the log, so output from
        // earlier runs stays.
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .directory(baseDir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();

        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!isServing()) {
            // A process that has already exited will never answer, so the wait stops at once
            // instead of running out the deadline.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                // ExternalResource runs after() only when before() completed, so it is called here
                // to stop the process and clear the property.
                after();
                throw new IllegalStateException("The stand-in server did not start; see " + log);
            }
            Thread.sleep(100);
        }
    }

    @Override
    protected void after() {
        System.clearProperty("twitter.api.root");
        if (process != null) {
            process.destroy();
            try {
                // Waits for the process to end before the rule returns; an interrupt ends the wait
                // early and is passed on by restoring the flag.
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /**
     * Drops all of the server's state (accounts, tokens, posts, messages, agenda...) and reloads its data file.
     */
    public void reset() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + "__reset").openConnection();
        connection.setRequestMethod("POST");
        int status = connection.getResponseCode();
        connection.disconnect();
        // Any status other than 204, including other success codes, fails the reset.
        if (status != HttpURLConnection.HTTP_NO_CONTENT) {
            throw new IOException("Resetting the stand-in server failed: HTTP " + status);
        }
    }

    /**
     * Calls one of the server's testing paths with a JSON body: "__change-item" changes an event's item as its
     * organizers would, "__verify-email" verifies an address as the link in the confirmation mail would, "__fail"
     * makes a path answer a status, as a server that is down or refuses would.
     */
    public void post(String testingPath, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + testingPath).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The body is written as UTF-8 before getResponseCode sends the request and reads the
        // answer.
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status != HttpURLConnection.HTTP_NO_CONTENT) {
            throw new IOException("POST " + testingPath + " failed: HTTP " + status);
        }
    }

    /**
     * The content reports the server has received, as JSON: [{"postID" or "commentID", "by", "reason"}, ...].
     */
    public String reports() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + "__reports").openConnection();
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body at once; an error status makes
            // getInputStream throw an IOException instead.
            return body.useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any HTTP answer, even an error status, counts as serving; only a failure to connect or read
     * within the short timeouts returns false.
     */
    private static boolean isServing() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + "organizations").openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(2000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
