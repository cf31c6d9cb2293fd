/*
 * Runs the main method of standin.AppCanHost in a child JVM on a script file, so a second host
 * process runs beside the test's own. A daemon thread collects its merged stdout and stderr line
 * by line into a shared list. callbacks() and output() read that list while it is still growing,
 * and end() destroys the process.
 */
package com.mivato;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: another phone on the LAN, a second run of the AppCan host in a process of its own
 * (LedoBleSDK and the native library are one per process), running a script.
 */
final class SecondPhone {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    SecondPhone(String... script) throws IOException {
        // Each script entry becomes one line of a temporary file that is deleted when the JVM
        // exits.
        File file = File.createTempFile("phone2", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), List.of(script), StandardCharsets.UTF_8);
        // Uses the surefire test class path when that property is set, else the current one. The
        // child also gets the same native library path and has Robolectric's preinstrumented jars
        // turned off.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", classPath, "standin.AppCanHost", file.getPath())
                .redirectErrorStream(true).start();
        // Draining the merged output keeps the child from stalling on a full pipe. The loop ends
        // when the stream closes.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Every access locks on lines, since this thread appends while test code
                    // reads.
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // the phone went away
            }
        });
        // As a daemon, the reader does not keep the test JVM alive if the child lingers.
        reader.setDaemon(true);
        reader.start();
    }

    boolean running() {
        return process.isAlive();
    }

    /** The callbacks its page got so far that contain text, with the page escapes undone. */
    List<String> callbacks(String text) {
        List<String> out = new ArrayList<>();
        synchronized (lines) {
            for (String l : lines) {
                // Only lines starting with the five-character mark "  <- " count as callbacks. The
                // mark is cut off before the escapes are undone.
                if (l.startsWith("  <- ") && l.contains(text)) {
                    out.add(Phone.text(l.substring(5)));
                }
            }
        }
        return out;
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    void end() {
        // destroy asks the process to end, so running() may still be true just after.
        process.destroy();
    }
}
