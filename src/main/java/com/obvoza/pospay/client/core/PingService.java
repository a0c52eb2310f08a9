package com.obvoza.pospay.client.core;

/**
 * A service that pings the payment server. The ping type and the acquirer are set before the
 * service is started.
 */
public interface PingService extends PospayService {

    /**
     * Ping type and acquirer are passed this way because start takes only the ECR's request.
     */
    void setPingType(int pingType);

    void setAcquirerId(int acquirerId);
}
