package com.obvoza.pospay.client.cardextensions.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Collects what the cardholder keys in at the terminal during a card-extension transaction (the
 * vehicle's mileage), in the order it arrives, for the card-extension handling that waits for it.
 */
@Component
public class AdditionalDataCollector {

    private static final Logger LOG = LoggerFactory.getLogger(AdditionalDataCollector.class);

    /**
     * The queue is unbounded and thread-safe, so inputs can be added while another thread waits in
     * poll.
     */
    private final BlockingQueue<String> inputs = new LinkedBlockingQueue<>();

    public void addTerminalDialogInput(String input) {
        LOG.debug("Terminal dialog input collected");
        inputs.add(input);
    }

    /**
     * Takes the oldest input, waiting for it at most the given time.
     *
     * @return the input, or null when none arrived in time
     */
    public String awaitTerminalDialogInput(long timeoutMillis) throws InterruptedException {
        // Each input is taken once, so a second waiter waits for new input. An interrupt ends the
        // wait with InterruptedException.
        return inputs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the inputs of an earlier transaction.
     */
    public void clear() {
        // This drops only what is queued now; input that arrives after the clear is kept for the
        // next wait.
        inputs.clear();
    }
}
