package com.obvoza.pospay.client.telium.datadump;

import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.response.DataDumpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Writes terminal dumps under data.dir/terminaldump, one file per dump, named after what was
 * dumped and when, e.g. dump-log-20240131-142501.dat or properties-20240131-142501.txt.
 */
@Component("myntDataDumpWriter")
public class MyntDataDumpWriter implements TerminalDataDumpWriter {

    private static final Logger LOG = LoggerFactory.getLogger(MyntDataDumpWriter.class);

    @Value("${data.dir}")
    private String dataDir;

    /**
     * At most one file is open at a time. Every public method is synchronized, so opening, writing
     * and closing never interleave on out.
     */
    private OutputStream out;

    @Override
    public synchronized void openDataDumpFile(DataDumpType dataDumpType) throws IOException {
        // Lower-casing with Locale.ROOT gives the same name under any default locale, e.g. LOG
        // becomes dump-log-20240131-142501.dat.
        open("dump-" + dataDumpType.name().toLowerCase(Locale.ROOT) + "-" + timestamp() + ".dat");
    }

    @Override
    public synchronized void openPropertiesFile() throws IOException {
        open("properties-" + timestamp() + ".txt");
    }

    /**
     * Throws IOException when no file is open, so output never goes missing unnoticed.
     */
    @Override
    public synchronized void write(DataDumpResponse dataDumpResponse) throws IOException {
        if (out == null) {
            throw new IOException("No data dump file is open");
        }
        out.write(dataDumpResponse.getDataDump());
    }

    @Override
    public synchronized void close() throws IOException {
        if (out != null) {
            try {
                out.close();
            } finally {
                // out is cleared even when close throws, so a later write fails with IOException
                // and never reaches a closed stream.
                out = null;
            }
        }
    }

    private void open(String fileName) throws IOException {
        // A dump that never finished is closed first, so its file handle is not leaked.
        close();
        File dir = new File(dataDir, "terminaldump");
        // isDirectory is tested first because mkdirs returns false when the directory already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory " + dir);
        }
        File file = new File(dir, fileName);
        out = new FileOutputStream(file);
        LOG.info("Writing terminal dump to " + file);
    }

    private String timestamp() {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe. Names
        // have one-second resolution, so a second file of the same kind in the same second
        // replaces the first.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }
}
