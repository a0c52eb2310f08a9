package com.obvoza.pospay.client.telium.stateprocessing;

import com.obvoza.pospay.client.telium.RequestService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Serializes all work on the request service. Producers on any thread (the terminal reader,
 * service threads, ECR dialogs, the states themselves) add actions; one worker thread of this
 * bean runs them strictly in the order they were added, one at a time.
 */
@Component("stateProcessingQueue")
public class StateProcessingQueue {

    private static final Logger LOG = LoggerFactory.getLogger(StateProcessingQueue.class);

    /**
     * Unbounded, so adding never blocks the producer.
     */
    private final BlockingQueue<ProcessQueueAction> actions = new LinkedBlockingQueue<>();

    /**
     * Resolved on first use: the request service needs the state factory, which needs this queue,
     * so an eager injection would be a cycle.
     */
    @Autowired
    @Lazy
    @Qualifier("defaultRequestService")
    private RequestService requestService;

    /**
     * Set once by start; stop interrupts this same thread.
     */
    private Thread worker;

    @PostConstruct
    public void start() {
        worker = new Thread(this::processActions, "StateProcessingQueue");
        // Daemon, so the worker never keeps the JVM running on its own.
        worker.setDaemon(true);
        worker.start();
    }

    @PreDestroy
    public void stop() {
        // Wakes a worker blocked in take(). A running action finishes first, and actions still
        // waiting are never run.
        worker.interrupt();
    }

    /**
     * Adds the action behind those already waiting. It is never run on the caller's thread, so a
     * state may queue work for the state it has just switched to.
     */
    public void putProcessQueueAction(ProcessQueueAction action) {
        LOG.debug("Queueing " + action.getClass().getSimpleName());
        actions.add(action);
    }

    private void processActions() {
        // Checked after every action, so an interrupt that arrives during an action ends the loop
        // once that action returns.
        while (!Thread.currentThread().isInterrupted()) {
            ProcessQueueAction action;
            try {
                action = actions.take();
            } catch (InterruptedException e) {
                // The context is closing.
                return;
            }
            try {
                LOG.debug("Executing " + action.getClass().getSimpleName());
                // requestService is a lazy proxy, so the first call made here resolves the real
                // bean.
                action.execute(requestService);
            } catch (RuntimeException e) {
                // Nothing above catches these (an operation the current state does not support,
                // bad terminal data, ...). One failed action must not stop the ones behind it.
                LOG.error("Queue action " + action.getClass().getSimpleName() + " failed: " + e.getMessage(), e);
            }
        }
    }
}
