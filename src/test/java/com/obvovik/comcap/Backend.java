/*
 * Runs the backend server script as a child python3 process on the port of the comcap.server URL,
 * fed from a JSON data file. Construction blocks until the process prints its first line, then a
 * daemon thread copies every further output line into a shared log that tests search with logged.
 * start writes the given data to a temporary file before launching; stop ends the process and
 * waits for it.
 */
package com.obvovik.comcap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Runs the backend stand-in (stubs/backend/server.py) on this machine and keeps its log lines. */
public class Backend {
    public static final File BASEDIR = new File(System.getProperty("project.basedir", "."));
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Process process;

    private Backend(File dataFile) throws Exception {
        // Only the port is taken from the URL; the default gives 8808, and a URL without an
        // explicit port gives -1.
        String port = String.valueOf(new java.net.URL(System.getProperty("comcap.server", "http://localhost:8808/")).getPort());
        process = new ProcessBuilder("python3", "stubs/backend/server.py", dataFile.getAbsolutePath(), "--port", port)
                .directory(BASEDIR).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        // The first line must start with "listening"; a process that exits first gives null, and
        // both cases fail here rather than in a test.
        if (first == null || !first.startsWith("listening")) {
            throw new IllegalStateException("backend did not start: " + first);
        }
        // Keeps draining the output so the log fills as the server prints; it stops quietly at end
        // of stream or on a read error.
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        log.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread does not hold the JVM open after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    /** The shipped data file, as the start command uses it. */
    public static JSONObject shippedData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(BASEDIR, "stubs/backend/data.json").toPath()), StandardCharsets.UTF_8));
    }

    public static Backend start(JSONObject data) throws Exception {
        File file = File.createTempFile("backend", ".json");
        // The file is removed when the JVM exits, not when the server stops.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Backend(file);
    }

    public boolean logged(String text) {
        // Iterating a synchronized list needs its lock held, or the reader thread could add a line
        // during the loop.
        synchronized (log) {
            for (String line : log) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
