/*
 * Runs a helper Java program as a child process on a free port and lets a test drive it through
 * its console. The constructor picks the port, starts a JVM with the test's class path, and has a
 * daemon thread copy every output line into a queue. It then blocks in await until the program's
 * start line appears, so a caller only gets the object once the program is up. Tests read later
 * lines with await, write to its standard input with type, and end it with close.
 */
package com.obvoza.pospay.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in program (terminal or payment server) started as its own process on a free loopback
 * port, the way the README starts it.
 */
class StandIn implements AutoCloseable {

    /**
     * Chosen by freePort and passed to the child as its first argument.
     */
    final int port;
    private final Process process;
    /**
     * Filled by the reader thread and drained by await; a line that await skips is consumed and
     * can't be matched by a later call.
     */
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    private StandIn(String mainClass, String startLine, String... args) throws IOException {
        port = freePort();
        // The child uses the same java executable and class path as the test; the port comes
        // first, then the caller's extra arguments.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.obvoza.pospay.client.standin." + mainClass,
                String.valueOf(port)));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so one reader sees both and await can
        // match error lines too.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        // A daemon thread doesn't keep the test JVM alive after the child ends or hangs.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the start line arrives, or fails with AssertionError.
        await(startLine);
    }

    static StandIn terminal(String... args) throws IOException {
        return new StandIn("TerminalStandIn", "Terminal stand-in on port", args);
    }

    static StandIn server(String... args) throws IOException {
        return new StandIn("PaymentServerStandIn", "listening", args);
    }

    /**
     * Waits for an output line of the stand-in that contains the text, and returns it.
     */
    String await(String text) {
        try {
            // Each poll waits up to 20 seconds and the wait restarts after every line, so a child
            // that keeps printing other lines keeps the wait going.
            for (String line = lines.poll(20, TimeUnit.SECONDS); line != null; line = lines.poll(20, TimeUnit.SECONDS)) {
                if (line.contains(text)) {
                    return line;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to the failure below.
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("The stand-in never printed " + text);
    }

    /**
     * Types a line on the stand-in's own console.
     */
    void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes());
        // Without the flush the line could stay buffered and never reach the child.
        in.flush();
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port; the socket closes at once so the child can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // waitFor returns false rather than throwing if the process is still alive after ten
        // seconds.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
