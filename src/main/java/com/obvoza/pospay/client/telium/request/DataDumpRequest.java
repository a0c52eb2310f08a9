package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the terminal to dump its data of one type. The payload is TLV: DUMP_FILE (the type, 1
 * byte), and TCP_HOST and TCP_PORT, the ECR address given for the dump (the host only when known).
 * The files come back as status 2063 messages (see TerminalFileResponse).
 */
public class DataDumpRequest implements OutgoingRequest {

    private static final Logger LOG = LoggerFactory.getLogger(DataDumpRequest.class);

    private final DataDumpType dataDumpType;
    private final String tcpAddress;
    private final int tcpPort;

    /**
     * tcpAddress may be null and then TCP_HOST is left out, while tcpPort is always sent.
     */
    public DataDumpRequest(DataDumpType dataDumpType, String tcpAddress, int tcpPort) {
        this.dataDumpType = dataDumpType;
        this.tcpAddress = tcpAddress;
        this.tcpPort = tcpPort;
    }

    @Override
    public byte[] getTLVPack() {
        TLVHelper tlvHelper = new TLVHelper();
        TLVList tlv = new TLVList();
        // DUMP_FILE holds the dump type as its one-byte value.
        tlvHelper.append(tlv, TLVTag.DUMP_FILE, dataDumpType.getValue());
        // The host address cannot be resolved on every machine; the terminal then gets none. It
        // goes out at its own length, as TLVHelper would refuse a 15-character IPv4 address.
        if (tcpAddress != null) {
            tlv.append(TLVTag.TCP_HOST.getId(), new ByteHelper().getByteArray(tcpAddress, tcpAddress.length()));
        }
        // The port goes out even when the host is missing, so the terminal always gets TCP_PORT.
        tlvHelper.append(tlv, TLVTag.TCP_PORT, tcpPort);
        // The whole list is logged at info level before packing, host and port included.
        LOG.info(TLVTag.printableTlvList(tlv));
        return tlv.pack();
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_DATA_DUMP;
    }
}
