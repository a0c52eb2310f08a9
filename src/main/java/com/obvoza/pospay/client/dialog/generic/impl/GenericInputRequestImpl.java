package com.obvoza.pospay.client.dialog.generic.impl;

import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequest;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;

import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ECR dialog on the console: it prints {@code INPUT <question>} and waits for the answer that
 * the factory hands in from the console's next input line.
 */
public class GenericInputRequestImpl implements GenericInputRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GenericInputRequestImpl.class);

    /**
     * What the dialog expects back from the ECR.
     */
    public enum ResponseType {
        /** The ECR answers with a text, which execute() returns. */
        WITH_RESPONSE
    }

    private final GenericInputRequestFactory factory;
    private final XMLInputType inputType;
    private final ResponseType responseType;
    private final Long timeoutMillis;
    private final String question;

    /**
     * Holds the answer once it arrives; an empty Optional stands for a dialog ended without one.
     */
    private final BlockingQueue<Optional<String>> answers = new ArrayBlockingQueue<>(1);

    public GenericInputRequestImpl(GenericInputRequestFactory factory, XMLInputType inputType,
            ResponseType responseType, Long timeoutMillis, String question) {
        this.factory = factory;
        this.inputType = inputType;
        this.responseType = responseType;
        this.timeoutMillis = timeoutMillis;
        this.question = question;
    }

    /**
     * Returns the answer, or null when the time ran out or the dialog was ended without one. An
     * interrupt (the dialog is cancelled) ends the wait with GenericInputRequestException.
     */
    @Override
    public Object execute() throws GenericInputRequestException {
        // The dialog registers before printing, or an answer typed at once would find no dialog
        // and be dropped.
        factory.startWaiting(this);
        try {
            LOG.debug("Dialog {} ({}) asks: {}", inputType, responseType, question);
            System.out.println("INPUT " + question);
            // take waits without limit. poll returns null when the time runs out, which is kept
            // apart from an empty Optional, an answer of nothing.
            Optional<String> answer = timeoutMillis == null ? answers.take()
                    : answers.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (answer == null) {
                LOG.info("No answer to dialog {} within {} ms", inputType, timeoutMillis);
                return null;
            }
            // An empty Optional means the factory was handed a null line.
            return answer.orElse(null);
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller's thread, which is being cancelled.
            Thread.currentThread().interrupt();
            throw new GenericInputRequestException("Dialog " + inputType + " was cancelled", e);
        } finally {
            // This runs on every exit, so a timed-out or cancelled dialog never stays queued to
            // swallow a later answer.
            factory.stopWaiting(this);
        }
    }

    /**
     * Called by the factory with the ECR's answer (null for none).
     */
    public void answer(String line) {
        // offer does not block. With room for one answer, a second answer to the same dialog is
        // dropped.
        answers.offer(Optional.ofNullable(line));
    }
}
