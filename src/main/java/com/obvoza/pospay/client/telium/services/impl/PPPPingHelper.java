/*
 * Pings the server on behalf of a merchant and, after a successful ping, makes sure an
 * installation marker file exists. ping calls serverAccess.prepare, fires event 119, sends the
 * PingRequest through serverAccess.ping, and calls createStatusFile while isStatusFileCreated is
 * false. serverAccess.finish is called last. A TransactionException from the ping is logged and
 * rethrown, so neither the marker step nor finish runs in that case.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.PingRequest;
import com.obvoza.pospay.client.data.model.ServerResponse;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.servercommunication.ServerAccess;
import com.obvoza.pospay.client.util.SystemUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PPPPingHelper {

	private static final Logger LOG = LoggerFactory.getLogger(PPPPingHelper.class);

	@Autowired
	private ServerAccess serverAccess;
	@Autowired
	public EventDispatcher eventDispatcher;
	@Value("${address}")
	private String serverAddress;
	private boolean isStatusFileCreated;

	public void ping(PingRequest pingRequest, int merchantId) throws TransactionException {

		serverAccess.prepare();
		ServerResponse response = null;
		eventDispatcher.fireEvent(119, "Ping PosPay Server PPP");
		LOG.info("Pinging server...");
		try {
			response = serverAccess.ping(pingRequest, merchantId);
			if (!isStatusFileCreated) {
				createStatusFile();	
			}
		} catch (TransactionException e) {
			LOG.error("Ping tx server failed:: " + e.getMessage());
			throw e;
		}
		// A pending request in the response is only logged here; nothing else in this method acts
		// on it.
		if (response.getPendingRequest() != null) {
			LOG.info("Received a pending request");
		}
		LOG.info("Successfully PPP pinged server");
		serverAccess.finish();
	}

	// Marks the installation by creating ".installed" in the configured core directory
	private void createStatusFile() {
		// If the external core property is absent, the Optional is empty and no file is made. An
		// existing marker is left as it is, and an IOException is only logged, so ping still
		// succeeds.
		Optional<String> coreProperty = SystemUtils.readExternalProperty("core");
		coreProperty.map(s -> Paths.get(s).resolve(".installed")).ifPresent(statusFile -> {
			if (!Files.exists(statusFile)) {
				try {
					Files.createFile(statusFile);
				} catch (IOException e) {
					LOG.error("Unable to create file: {}", statusFile, e);
				}
			}
		});
	}

}
