package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that asks the terminal for one data dump of the given type.
 */
public class StartDataDumpAction implements ProcessQueueAction {

    private DataDumpType dataDumpType;

    public StartDataDumpAction(DataDumpType dataDumpType) {
        this.dataDumpType = dataDumpType;
    }

    @Override
    public void execute(RequestService requestService) {
        // One action asks for one dump; each piece then comes back as its own DataDumpReceived
        // action.
        requestService.startDataDump(dataDumpType);
    }
}
