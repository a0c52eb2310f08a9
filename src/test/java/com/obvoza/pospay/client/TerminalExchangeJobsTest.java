/*
 * Runs whole purchases through the client against separate terminal and payment server processes,
 * then checks both the server's logged 0200 request and the client's output. One case reads the
 * RRN the server sent in P48 and finds it on the receipt. Another asks for mileage keyed at the
 * terminal and checks both a valid and an invalid entry. A third starts the terminal with extra
 * arguments and expects event 1510.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 21 and 22: the additional data and card extensions of a purchase, and the terminal's events.
 */
class TerminalExchangeJobsTest {

    /**
     * Not static, so each test gets a fresh data directory.
     */
    @TempDir
    Path dataDir;

    @Test
    void additionalDataReachesTheServerAndComesBackParsed() throws Exception {
        // Resources close in reverse order: client first, then terminal, then server.
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumPurchaseService amount=10000 posRef=000000000001");
            // P48 sub-fields: 02 terminal id, 05 the ECR's reference, 16 the RRN.
            Matcher p48 = Pattern.compile("Merchant 10203040 terminal 1001: 0200 .* 48=\\d\\d020041001.*05012000000000001.*16012(\\d{12})")
                    .matcher(server.await("0200 "));
            // After 48= come two length digits; each sub-field is a two-digit id, a three-digit
            // length and the value, e.g. 02 004 1001. The 12 digits of sub-field 16 are captured
            // as the RRN.
            assertTrue(p48.find());
            // The captured RRN must appear on its own line after the RRN label.
            assertTrue(out.contains("\nRRN           " + p48.group(1) + "\n"), out);
        }
    }

    @Test
    void cardExtensionPromptIsCollectedAndValidated() throws Exception {
        // Written before the session is built, so the file is in place when the client starts.
        Files.writeString(dataDir.resolve("cardextensions.properties"), "1=VEHICLE_WITH_PIN_AND_PAYMENT\n");
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server, Map.of("cardExtensions.enabled", "true"))) {
            // The mileage the vehicle card asks for is keyed in at the terminal, checked and sent to the server.
            client.type("teliumPurchaseService amount=5000 posRef=000000000001");
            // Typing before PIN OK appears could reach the terminal before it asks for the
            // mileage.
            terminal.await("PIN OK");
            terminal.type("12345");
            client.await("TRANSACTION APPROVED");
            // P48 sub-field 21: the mileage.
            String request = server.await("0200 ");
            // Sub-field 21 with length 005 and value 12345, the digits typed at the terminal.
            assertTrue(Pattern.compile(" 48=\\d\\d.*2100512345").matcher(request).find(), request);
            client.type("teliumPurchaseService amount=3000 posRef=000000000002");
            terminal.await("PIN OK");
            // Input with a non-digit leads to event 1529 and then an OUTCOME line.
            terminal.type("12x");
            client.await("EVENT 1529");
            client.await("OUTCOME");
        }
    }

    @Test
    void unknownTerminalEventEndsTheExchange() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal("--unknown", "TRANSACTION");
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            // The extra arguments reach the terminal program after its port.
            assertTrue(client.run("teliumPurchaseService amount=10000 posRef=000000000001").contains("EVENT 1510 "));
        }
    }
}
