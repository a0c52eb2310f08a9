package com.obvoza.pospay.client.telium.datadump;

import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.response.DataDumpResponse;

import java.io.IOException;

/**
 * Writes what the terminal returns for a data dump or a properties request to a file. A file is
 * opened before the request goes to the terminal, filled with write and finished with close.
 */
public interface TerminalDataDumpWriter {

    /**
     * Opens a new file for a dump of the given type, closing any file still open.
     */
    void openDataDumpFile(DataDumpType dataDumpType) throws IOException;

    /**
     * Opens a new file for the terminal properties, closing any file still open.
     */
    void openPropertiesFile() throws IOException;

    /**
     * Appends the response's bytes to the open file.
     */
    void write(DataDumpResponse dataDumpResponse) throws IOException;

    /**
     * Closes the open file; does nothing when none is open.
     */
    void close() throws IOException;
}
