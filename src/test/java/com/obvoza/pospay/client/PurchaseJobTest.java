/*
 * Runs purchases against the server and terminal StandIns: one approved with both receipts
 * checked, one whose card fails the Luhn check, and two with a loyalty card. The terminal StandIn
 * reads its default card unless --pan gives another.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PurchaseJobTest {

    @TempDir
    Path dataDir;

    @Test
    void purchaseIsApprovedWithBothReceipts() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumPurchaseService amount=10000 posRef=000000000001");
            // The terminal's events 11, 9 and 16, mapped to the PosPay events (job 22).
            assertTrue(out.matches("(?s).*EVENT 1 Insert.*EVENT 3 Enter PIN.*EVENT 11 Remove.*"), out);
            assertTrue(out.contains("TRANSACTION APPROVED"), out);
            int merchant = out.indexOf("RECEIPT merchant");
            // The customer receipt runs from its header to the merchant header, and the merchant
            // receipt runs to the end. Each must show, in order, the masked PAN, 100.00 for
            // amount=10000, and a six-digit auth code.
            for (String receipt : new String[] {out.substring(out.indexOf("RECEIPT customer"), merchant), out.substring(merchant)}) {
                assertTrue(receipt.matches("(?s).*PAN +411111\\*{6}1111\n.*Amount +100\\.00\n.*Auth code +\\d{6}\n.*"), receipt);
            }
            assertTrue(out.contains("OUTCOME teliumPurchaseService OK 0"), out);
            // A six-character posRef such as ABC123 is refused for its length, while the
            // twelve-digit ones pass.
            assertTrue(client.run("teliumPurchaseService amount=10000 posRef=ABC123").endsWith(
                    "TransactionRejectedException Pos reference is not of minimum length."));
        }
    }

    @Test
    void cardFailingLuhnIsDeclinedWithTheServersCode() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal("--pan", "4111111111111112");
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumPurchaseService amount=10000 posRef=000000000001");
            // The declined receipt carries the server's response code, 14 here.
            assertTrue(out.contains("TRANSACTION DECLINED") && out.contains("Response      14 "), out);
        }
    }

    @Test
    void purchaseWithLoyaltyCard() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumPurchaseService amount=10000 posRef=000000000001 loyaltyPan=7080000000000008");
            assertTrue(out.matches("(?s).*EVENT 17 .*TRANSACTION APPROVED.*OUTCOME teliumPurchaseService OK 0"), out);
            // The loyalty card goes to the server in P48: sub-field 10, the PAN.
            assertTrue(server.await("0200 ").contains("100167080000000000008"));
            out = client.run("teliumPurchaseService amount=10000 posRef=000000000002 loyaltyPan=1234567812345670");
            // A loyalty PAN the client cannot match to an issuer fails the purchase with event
            // 706.
            assertTrue(out.endsWith("TransactionFailedException Failed to locate card issuer (event 706)"), out);
        }
    }
}
