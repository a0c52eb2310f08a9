/*
 * Opens pre-authorisations and changes them by the id printed on the approval receipt: one is
 * adjusted and then closed, the other is deleted, and a delete without arn= is rejected. preAuth
 * pulls the id out with a regex. approved needs the last output line to be exactly the OK outcome
 * for the command's first word.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreAuthJobsTest {

    @TempDir
    Path dataDir;

    @Test
    void preAuthIsAdjustedClosedOrDeletedByItsId() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String id = preAuth(client, "000000000001");
            // Adjust and close reuse the same posRef, ARN and id as the pre-auth they change.
            String ids = " posRef=000000000001 arn=1234 preAuthId=" + id;
            approved(client, "teliumPreauthAdjustService" + ids + " amount=25000");
            approved(client, "teliumClosePreAuthService" + ids + " amount=25000");

            id = preAuth(client, "000000000002");
            approved(client, "teliumDeletePreAuthService posRef=000000000002 arn=1234 preAuthId=" + id + " amount=20000");

            // The same delete without arn= is refused before any outcome line.
            String out = client.run("teliumDeletePreAuthService posRef=000000000002 preAuthId=" + id + " amount=20000");
            assertTrue(out.endsWith("TransactionRejectedException ARN is not specified"), out);
        }
    }

    private static String preAuth(ClientSession client, String posRef) throws Exception {
        String out = approved(client, "teliumPreAuthorizationService amount=20000 posRef=" + posRef);
        Matcher id = Pattern.compile("Pre-auth id +(\\S+)").matcher(out);
        assertTrue(id.find(), out);
        return id.group(1);
    }

    private static String approved(ClientSession client, String command) throws Exception {
        String out = client.run(command);
        assertTrue(out.contains("TRANSACTION APPROVED"), out);
        // The last line is everything after the final newline, and the service name is the first
        // space-separated word of the command.
        assertEquals("OUTCOME " + command.split(" ")[0] + " OK 0", out.substring(out.lastIndexOf('\n') + 1), out);
        return out;
    }
}
