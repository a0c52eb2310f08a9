/*
 * Runs the card-token jobs in order: a recurring-payment purchase prints a card token on its
 * receipt, cardTokenService must hand that same token with the masked PAN to the ECR in event
 * 1902, and stopCardTokenService must stop the terminal's card reader.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardTokenJobsTest {

    @TempDir
    Path dataDir;

    @Test
    void cardTokenOnTheReceiptThenGivenToTheEcrThenTheCardReadStopped() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumRecurringPaymentCardTokenService amount=10000 posRef=000000000021");
            assertTrue(out.contains("OUTCOME teliumRecurringPaymentCardTokenService OK 0"), out);
            // The token is read from the receipt's "Card token" line so the later event can be
            // matched against it; group(1) is valid only after find() succeeded.
            Matcher token = Pattern.compile("Card token +(\\w+)").matcher(out);
            assertTrue(token.find(), out);

            out = client.run("cardTokenService");
            assertTrue(out.contains("OUTCOME cardTokenService OK 0"), out);
            // The state is ready again before the card data is given, so the event may follow the outcome.
            String event = out.contains("EVENT 1902") ? out : client.await("EVENT 1902");
            // The PAN in the event must be masked to its first six and last four digits,
            // 411111******1111.
            assertTrue(Pattern.compile("EVENT 1902 .*PAN:411111\\*{6}1111.*primaryCardToken:" + token.group(1))
                    .matcher(event).find(), event);

            assertTrue(client.run("stopCardTokenService").contains("OUTCOME stopCardTokenService OK 0"));
            terminal.await("Card reader stopped");
        }
    }
}
