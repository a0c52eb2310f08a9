package com.obvoza.pospay.client.dialog.generic;

import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestImpl;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestImpl.ResponseType;
import com.obvoza.pospay.client.dialog.generic.impl.GenericMessageHelper;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the ECR dialogs and is their answer channel: while a dialog waits, the ECR console's
 * next input line is handed in through {@link #answer(String)}.
 */
@Component
public class GenericInputRequestFactory {

    private static final Logger LOG = LoggerFactory.getLogger(GenericInputRequestFactory.class);

    /**
     * The input type's enum name is appended, for example
     * pospay.client.generics.input.CUSTOMER_ID.
     */
    private static final String QUESTION_KEY = "pospay.client.generics.input.";

    @Autowired
    private GenericMessageHelper messageHelper;

    /**
     * The dialogs waiting for an answer, oldest first; an answer goes to the one that asked first.
     */
    private final Deque<GenericInputRequestImpl> waiting = new ArrayDeque<>();

    public GenericInputRequest newRequest(XMLInputType inputType) {
        return newRequest(inputType, ResponseType.WITH_RESPONSE, null, null);
    }

    /**
     * The question is the input type's text from the message bundle, followed by the text parts
     * joined as they are.
     *
     * @param timeoutMillis how long the dialog waits for its answer; null waits until it is
     *            answered or interrupted
     */
    public GenericInputRequest newRequest(XMLInputType inputType, ResponseType responseType, Long timeoutMillis,
            String[] textParts) {
        String question = messageHelper.getMessage(QUESTION_KEY + inputType);
        if (textParts != null) {
            // A missing bundle text leaves only the joined parts, with no leading space. The
            // question "Amount?" with parts {"12", ".50"} gives "Amount? 12.50".
            question = (question == null ? "" : question + " ") + String.join("", textParts);
        }
        return new GenericInputRequestImpl(this, inputType, responseType, timeoutMillis, question);
    }

    /**
     * Every method is synchronized because the deque is shared by the thread that hands in answers
     * and the waiting dialog threads.
     */
    public synchronized boolean isWaitingForAnswer() {
        return !waiting.isEmpty();
    }

    /**
     * Gives the line to the dialog that has waited longest. A null line ends that dialog without
     * an answer.
     */
    public synchronized void answer(String line) {
        // poll gives null on an empty deque, so a line that arrives while no dialog waits is
        // logged and dropped.
        GenericInputRequestImpl request = waiting.poll();
        if (request == null) {
            LOG.warn("No dialog waits for the answer '{}'", line);
            return;
        }
        // The dialog leaves the deque before it is answered, so the next line goes to the next
        // dialog even if this one has not yet woken.
        request.answer(line);
    }

    /**
     * Called by a dialog before it asks its question, so that an answer typed at once finds it.
     */
    public synchronized void startWaiting(GenericInputRequestImpl request) {
        waiting.add(request);
    }

    /**
     * Called by a dialog when it stops waiting, whether answered, timed out or interrupted.
     */
    public synchronized void stopWaiting(GenericInputRequestImpl request) {
        // Removing does nothing when answer() already took the dialog off the deque.
        waiting.remove(request);
    }
}
