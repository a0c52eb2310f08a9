package no.pospay.common.additionaldata.exceptions;

/**
 * Replacement of the shared P48 library's exception: a P48 additional-data field set that cannot
 * be built or read.
 */
public class AdditionalDataException extends Exception {

    public AdditionalDataException(String message) {
        super(message);
    }

    public AdditionalDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
