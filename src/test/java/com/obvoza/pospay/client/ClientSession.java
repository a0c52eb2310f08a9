/*
 * Runs PosPayClient's input loop on its own thread, fed through a pipe, while System.out is
 * captured line by line into a shared list. Tests type commands, then await a line by prefix or
 * run a command up to its OUTCOME line. A read cursor makes each await start after the lines
 * earlier calls consumed. close sends quit and restores the console.
 */
package com.obvoza.pospay.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * The client as the ECR uses it: PosPayClient's own input loop, fed line by line, with its
 * console output collected. Settings are given as system properties, as -D on the java command
 * line would.
 */
class ClientSession implements AutoCloseable {

    /**
     * The real console, kept so captured output is still echoed and can be restored on close.
     */
    private static final PrintStream CONSOLE = System.out;

    private final List<String> output = new ArrayList<>();
    private final PosPayClient client;
    private final PipedWriter input = new PipedWriter();
    private final Thread loop;
    /**
     * Index of the first output line no await has looked at yet; read and written only under this
     * object's monitor, like output.
     */
    private int read;

    ClientSession(Path dataDir, StandIn terminal, StandIn server, Map<String, String> settings) throws IOException {
        System.setProperty("data.dir", dataDir.toString());
        System.setProperty("terminal.port", String.valueOf(terminal == null ? StandIn.freePort() : terminal.port));
        System.setProperty("server.url", "http://localhost:" + (server == null ? StandIn.freePort() : server.port) + "/sdi");
        settings.forEach(System::setProperty);
        // Output is redirected before the client is built, so everything it prints from the start
        // is captured.
        System.setOut(new PrintStream(new LineCollector(), true));
        try {
            client = new PosPayClient();
        } finally {
            // Only the extra settings are cleared, so they don't carry into the next session;
            // data.dir and the two addresses stay set until a later session overwrites them.
            settings.keySet().forEach(System::clearProperty);
        }
        BufferedReader reader = new BufferedReader(new PipedReader(input));
        loop = new Thread(() -> {
            try {
                client.run(reader);
            } catch (IOException e) {
                // the session was closed
            }
        });
        loop.start();
    }

    ClientSession(Path dataDir, StandIn terminal, StandIn server) throws IOException {
        this(dataDir, terminal, server, Map.of());
    }

    ApplicationContext context() {
        return client.context;
    }

    void type(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    /**
     * Waits for the next console line, after those already read, that starts with the prefix, and
     * returns it.
     */
    String await(String prefix) {
        return await(prefix, 30_000);
    }

    /**
     * Consumes unread lines, matching or not, until one starts with the prefix; otherwise waits on
     * the monitor until LineCollector adds a line or the deadline passes, then fails listing all
     * output.
     */
    synchronized String await(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                while (read < output.size()) {
                    String line = output.get(read++);
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No line starting with '" + prefix + "' in:\n" + String.join("\n", output));
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Types a command and waits for its outcome line; returns every line printed up to it,
     * receipts included.
     */
    String run(String command) throws IOException {
        // The cursor before typing marks the start, so the result runs from the first unread line
        // through the OUTCOME line.
        int from = read;
        type(command);
        await("OUTCOME", 60_000);
        synchronized (this) {
            return String.join("\n", output.subList(from, read));
        }
    }

    @Override
    public void close() throws IOException, InterruptedException {
        type("quit");
        loop.join(10_000);
        System.setOut(CONSOLE);
    }

    private class LineCollector extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            CONSOLE.write(b);
            // A line is stored without its '\n' and waiters are woken; bytes are decoded with the
            // default charset, and a '\r' before the '\n' stays in the line.
            if (b != '\n') {
                line.write(b);
                return;
            }
            synchronized (ClientSession.this) {
                output.add(line.toString());
                ClientSession.this.notifyAll();
            }
            line.reset();
        }
    }
}
