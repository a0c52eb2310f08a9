/*
 * Drives each financial job through one ClientSession per test and checks both receipts with the
 * shared approved helper. That helper needs the run to print an approval and to end in an OK
 * outcome. Receipt lines are passed as regular expressions, so callers escape the decimal point
 * and use " +" for the padding between label and value.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 3, 4 and 9: purchase with cashback, return, late credit, late debit and withdrawal.
 */
class FinancialJobsTest {

    @TempDir
    Path dataDir;

    /** Runs the command and checks it was approved with both receipts, each holding the lines. */
    private static void approved(ClientSession client, String command, String... lines) throws Exception {
        String out = client.run(command);
        assertTrue(out.contains("TRANSACTION APPROVED") && out.endsWith(" OK 0"), out);
        // The customer receipt is the text from its header up to the merchant header. The customer
        // receipt must therefore come first, or substring throws.
        int merchant = out.indexOf("RECEIPT merchant");
        for (String receipt : new String[] {out.substring(out.indexOf("RECEIPT customer"), merchant), out.substring(merchant)}) {
            for (String line : lines) {
                // With DOTALL on, the newlines around the pattern make it match a whole receipt
                // line, not part of one.
                assertTrue(receipt.matches("(?s).*\n" + line + "\n.*"), line + " in " + receipt);
            }
        }
    }

    @Test
    void purchaseWithCashback() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            // Amount shows the total: 10000 plus 2000 cashback in minor units is 12000, printed as
            // 120.00.
            approved(client, "teliumPurchaseWithCashbackService amount=10000 cashback=2000 posRef=000000000001",
                    "Amount +120\\.00", "Cashback +20\\.00");
            // A code given by voice goes to the terminal, which approves with it.
            approved(client, "teliumPurchaseWithCashbackService amount=11000 cashback=1000 posRef=000000000002 authCode=654321",
                    "Auth code +654321");
        }
    }

    @Test
    void returnLateCreditAndLateDebit() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            // Return and late credit both print Refund as the authorisation, and late debit prints
            // Online.
            approved(client, "teliumReturnService amount=5000 posRef=000000000001", "Amount +50\\.00", "Authorised +Refund");
            approved(client, "teliumLateCreditService amount=3000 posRef=000000000002", "Amount +30\\.00", "Authorised +Refund");
            approved(client, "teliumLateDebitService amount=4000 posRef=000000000003", "Amount +40\\.00", "Authorised +Online");
        }
    }

    @Test
    void withdrawal() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            approved(client, "teliumWithdrawalService amount=20000 posRef=000000000001", "Type +Withdrawal", "Amount +200\\.00");
        }
    }
}
