package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvoza.pospay.client.telium.voiceauth.MyntVoiceAuthorizationHandler;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 19 and 20: voice authorisation, and signature verification with PIN bypass.
 */
class VerificationJobsTest {

    @TempDir
    Path dataDir;

    /**
     * Job 19: the server refers a purchase over 500 000; the code typed into the client's dialog
     * completes it. Also: with the handler waiting for the code (voiceAuthHandlerEnabled) and
     * abortOnInvalidVoiceAuthorizationCode, a code not matching authCodeRegExp fires 1523 and
     * cancels.
     */
    @Test
    void voiceAuthorization() throws Exception {
        // One server and one terminal process serve both sessions. Each ClientSession is closed
        // before the next one opens.
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal()) {
            try (ClientSession client = new ClientSession(dataDir, terminal, server)) {
                // 600 000 is over the 500 000 at which the server refers the purchase.
                client.type("teliumPurchaseService amount=600000 posRef=000000000191");
                client.await("INPUT Voice authorisation");
                String out = client.run("A1B2C3");
                assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("Auth code     A1B2C3"), out);
            }
            try (ClientSession client = new ClientSession(dataDir, terminal, server, Map.of(
                    "voiceAuthHandlerEnabled", "true", "abortOnInvalidVoiceAuthorizationCode", "true"))) {
                client.type("teliumPurchaseService amount=700000 posRef=000000000192");
                client.await("EVENT 2001 ");
                MyntVoiceAuthorizationHandler handler = client.context().getBean(MyntVoiceAuthorizationHandler.class);
                // The code is typed only once the handler reports it is waiting. This loop has no
                // time limit of its own.
                while (!handler.isWaiting()) {
                    Thread.sleep(10);
                }
                // "12-34" does not match authCodeRegExp, so with abort set the client fires 1523
                // and cancels at the terminal.
                String out = client.run("12-34");
                terminal.await("Cancel from the ECR accepted");
                assertTrue(out.contains("EVENT 1523 ") && out.contains("TRANSACTION DECLINED"), out);
            }
        }
    }

    /**
     * Job 20: with pinBypass.enabled the force-signature dialog opens on the terminal's PIN entry;
     * the answer that forces signature reaches the terminal, and the terminal's own PIN bypass
     * closes the dialog (4003). The operator is then asked for the signature: yes approves, no
     * declines.
     */
    @Test
    void signatureVerificationAndPinBypass() throws Exception {
        Map<String, String> pinBypass = Map.of("pinBypass.enabled", "true");
        // The server is shared, but each case gets a new terminal because the second one starts
        // with "--cvm bypass".
        try (StandIn server = StandIn.server()) {
            try (StandIn terminal = StandIn.terminal();
                 ClientSession client = new ClientSession(dataDir, terminal, server, pinBypass)) {
                client.type("teliumPurchaseService amount=10000 posRef=000000000201");
                client.await("INPUT PIN bypass");
                // 0 is the answer that forces signature.
                client.type("0");
                client.await("INPUT Is the cardholder's signature OK");
                String out = client.run("yes");
                assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("Verification  Signature"), out);
            }
            try (StandIn terminal = StandIn.terminal("--cvm", "bypass");
                 ClientSession client = new ClientSession(dataDir, terminal, server, pinBypass)) {
                client.type("teliumPurchaseService amount=20000 posRef=000000000202");
                client.await("INPUT PIN bypass");
                // The terminal's own bypass closes the dialog with event 4003 before the signature
                // question comes up.
                client.await("EVENT 4003 ");
                client.await("INPUT Is the cardholder's signature OK");
                String out = client.run("no");
                assertTrue(out.contains("TRANSACTION DECLINED"), out);
            }
        }
    }
}
