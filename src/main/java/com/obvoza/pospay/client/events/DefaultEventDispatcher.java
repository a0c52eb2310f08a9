package com.obvoza.pospay.client.events;

import com.obvoza.pospay.client.dialog.generic.impl.GenericMessageHelper;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Prints each event on the ECR console as one line {@code EVENT <id> <text>}. Where the code gives
 * no text, the text is the event's entry in the message bundle (none for an event without one).
 */
@Component
public class DefaultEventDispatcher implements EventDispatcher {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultEventDispatcher.class);

    /**
     * The event id is appended, so event 1051 reads pospay.client.events.1051.
     */
    private static final String TEXT_KEY = "pospay.client.events.";

    @Autowired
    private GenericMessageHelper messageHelper;

    @Override
    public void fireEvent(int id) {
        print(id, messageHelper.getMessage(TEXT_KEY + id));
    }

    @Override
    public void fireEvent(int id, String text) {
        print(id, text);
    }

    /**
     * The bundle text is a MessageFormat pattern over the arguments; without one, the arguments
     * themselves are the text.
     */
    @Override
    public void fireEvent(int id, Object[] args) {
        String pattern = messageHelper.getMessage(TEXT_KEY + id);
        // The pattern "Balance {0}" with {"12.50"} gives "Balance 12.50". With no pattern, {"A",
        // 7} gives "A 7".
        print(id, pattern == null ? StringUtils.join(args, ' ') : MessageFormat.format(pattern, args));
    }

    /**
     * On this console nobody blocks on the final event: a run ends when its service returns. So
     * releasing it is only recorded.
     */
    @Override
    public void releaseFinalEvent() {
        LOG.debug("Final event released");
    }

    private void print(int id, String text) {
        // Multi-line texts (such as card data) are joined, so that every event stays one line.
        String line = text == null ? "" : text.trim().replaceAll("\\s*\\R\\s*", " ");
        LOG.info("Event {} {}", id, line);
        // An empty text gives just "EVENT <id>", with no trailing space.
        System.out.println(line.isEmpty() ? "EVENT " + id : "EVENT " + id + " " + line);
    }
}
