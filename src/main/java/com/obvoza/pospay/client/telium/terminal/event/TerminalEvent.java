/*
 * Parses one raw terminal event message: the first four bytes become the integer event code
 * through ByteHelper, and any bytes after them become the event text. All parsing happens in the
 * constructor, so a TerminalEvent is either fully populated or not created at all. Input shorter
 * than four bytes throws IllegalArgumentException, and a null array fails on its length check.
 */
package com.obvoza.pospay.client.telium.terminal.event;

import com.obvoza.pospay.client.telium.util.ByteHelper;

public class TerminalEvent {

    private int eventCode;
    private String eventText;
    private ByteHelper byteHelper = new ByteHelper();

    public TerminalEvent(byte[] eventData) {
        parseEventData(eventData);
    }

    public int getEventCode() {
        return eventCode;
    }

    public String getEventText() {
        return eventText;
    }

    private void parseEventData(byte[] eventData) {
        validateEventData(eventData);
        setEventCode(eventData);
        setEventText(eventData);
    }

    private void validateEventData(byte[] eventData) {
        if (eventData.length < 4) {
            throw new IllegalArgumentException("Event data is not in the correct format. Event data: " + ByteHelper.getBytesAsHexString(eventData));
        }
    }

    private void setEventCode(byte[] eventData) {
        byte[] eventCode = new byte[4];
        System.arraycopy(eventData, 0, eventCode, 0, eventCode.length);
        this.eventCode = byteHelper.getIntFromBytes(eventCode);
    }

    private void setEventText(byte[] eventData) {
        int length = eventData.length;
        // Exactly four bytes means a code with no text, which is stored as an empty string rather
        // than null.
        if (length == 4) {
            eventText = "";
            return;
        }
        byte[] eventText = new byte[length - 4];
        System.arraycopy(eventData, 4, eventText, 0, eventText.length);
        // Only one trailing zero byte is dropped from the text. Example: 7 bytes with the last one
        // 0 leave 3 text bytes, and length 2 is passed, so only the first 2 are converted.
        if (eventText[eventText.length - 1] == 0) {
            this.eventText = byteHelper.getCharsetString(eventText, eventText.length - 1);
        } else {
            this.eventText = byteHelper.getCharsetString(eventText, eventText.length);
        }
    }
}
