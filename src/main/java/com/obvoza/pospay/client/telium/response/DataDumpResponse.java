package com.obvoza.pospay.client.telium.response;

/**
 * Terminal output that is written to a dump file (a dump file piece, or the properties text).
 */
public interface DataDumpResponse {

    /**
     * The bytes that are written to the dump file.
     */
    byte[] getDataDump();
}
