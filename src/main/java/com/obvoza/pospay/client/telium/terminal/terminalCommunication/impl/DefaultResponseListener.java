/*
 * Routes each response from the terminal to a handler chosen by its status code. Spring creates it
 * eagerly and wires one ResponseInvoker per qualifier; the constructor registers the listener with
 * the terminal and fills a code-to-invoker table, and responseReceived looks the code up and runs
 * the matching invoker. The table is static, so it is shared by every instance, and a status with
 * no entry makes responseReceived throw.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.impl;

import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.terminal.ResponseListener;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy(false)
public class DefaultResponseListener implements ResponseListener {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultResponseListener.class);

    /**
     * Static and filled by each constructor call: a second instance would re-put the same keys and
     * replace the first instance's invokers.
     */
    private static HashMap<Integer, ResponseInvoker> incomingResponseInvokers = new HashMap<>();
    private MyntTerminal terminal;


    @Autowired
    public DefaultResponseListener(MyntTerminal terminal,
                                   @Qualifier("waitForECRInvoker")
                                   ResponseInvoker waitForECRInvoker,
                                   @Qualifier("transactionCommandResponseInvoker")
                                   ResponseInvoker transactionCommandResponseInvoker,
                                   @Qualifier("carddataInvoker")
                                   ResponseInvoker carddataInvoker,
                                   @Qualifier("eventInvoker")
                                   ResponseInvoker eventInvoker,
                                   @Qualifier("pingResponseInvoker")
                                   ResponseInvoker pingResponseInvoker,
                                   @Qualifier("dataDumpResponseInvoker")
                                   ResponseInvoker dataDumpResponseInvoker,
                                   @Qualifier("completeResponseInvoker")
                                   ResponseInvoker completeResponseInvoker,
                                   @Qualifier("propertiesResponseInvoker")
                                   ResponseInvoker propertiesResponseInvoker,
                                   @Qualifier("dialogInputResponseInvoker")
                                   ResponseInvoker dialogInputResponseInvoker,
                                   @Qualifier("cancelResponseInvoker")
                                   ResponseInvoker cancelResponseIvoker,
                                   @Qualifier("callForAuthCodeInvoker")
                                   ResponseInvoker callForAuthCodeInvoker) {

        setTerminal(terminal);

        incomingResponseInvokers.put(ManisonConstants.MANCMD_RESPONSE_CODE_WAITING_FOR_ECR.getValue(), waitForECRInvoker);
        // Status codes 0 and 1, like WAIT_CONFIRM below, go to the complete invoker; because
        // HashMap.put replaces, if any named constant below equals one of these literal keys, its
        // later entry wins.
        incomingResponseInvokers.put(0, completeResponseInvoker);
        incomingResponseInvokers.put(1, completeResponseInvoker);

        // -1 and -2 go to the transaction-command invoker and -3 to the cancel invoker.
        incomingResponseInvokers.put(-1,transactionCommandResponseInvoker);
        incomingResponseInvokers.put(-2,transactionCommandResponseInvoker);
        incomingResponseInvokers.put(-3,cancelResponseIvoker);

        incomingResponseInvokers.put(ManisonConstants.MANCMD_RESPONSE_WAIT_CONFIRM.getValue(), completeResponseInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_RESPONSE_CARDDATA.getValue(), carddataInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_TERMINAL_EVENTS.getValue(), eventInvoker);
        // OK and not-OK ping replies share one invoker; the response it receives still carries the
        // status code that distinguishes them.
        incomingResponseInvokers.put(ManisonConstants.MANCMD_RESPONSE_PING_OK.getValue(), pingResponseInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_RESPONSE_PING_NOK.getValue(), pingResponseInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_RESPONSE_DATA_DUMP.getValue(), dataDumpResponseInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_PROPERTIES_REESPONSE.getValue(), propertiesResponseInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_DIALOG_INPUT.getValue(), dialogInputResponseInvoker);
        incomingResponseInvokers.put(ManisonConstants.MANCMD_CALL_FOR_AUTH_CODE.getValue(), callForAuthCodeInvoker);
    }

    @Override
    public void responseReceived(Response response) {

        LOG.debug("Response received");

        // The status code is narrowed to int and boxed for the lookup; for example status -3
        // selects the cancel invoker, while a status with no entry yields null.
        ResponseInvoker invoker = incomingResponseInvokers.get((int) response.getStatusCode());
        if (invoker == null) {
            throw new IllegalArgumentException("No response invoker found for " + response.getStatusCode());
        }
        invoker.execute(response);
    }

    /**
     * Stores the terminal and subscribes this listener to it; each call registers again with the
     * given terminal, and the constructor relies on it to start receiving responses.
     */
    public void setTerminal(MyntTerminal terminal) {
        this.terminal = terminal;
        terminal.addResponseListener(this);
    }

}
