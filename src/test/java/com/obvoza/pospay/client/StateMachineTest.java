/*
 * Tests the request state machine inside a real client context whose terminal port is a server
 * socket that never answers. States come from the client's StateFactory, or are built here with a
 * separate StateProcessingQueue whose only RequestService is a proxy that records method names.
 * Each test passes the StateTransition to, which appends target states to moves. moved checks
 * those states and awaitCall checks the recorded queue call. Events are checked by waiting for
 * EVENT lines in the client's output. Each check clears what it saw, so checks must follow the
 * order of the steps that caused them.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.RequestService.State;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.request.CancelRequest;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.response.impl.DelegatingResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.state.impl.AdditionalDataAddedState;
import com.obvoza.pospay.client.telium.state.impl.CancelRequestState;
import com.obvoza.pospay.client.telium.state.impl.DataDumpRequestedState;
import com.obvoza.pospay.client.telium.state.impl.StateFactory;
import com.obvoza.pospay.client.telium.state.impl.TMSConnectionRunningState;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.MessageType;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jpos.tlv.TLVList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The request state machine: the processing queue, the states written for it and the routing of
 * complete responses. The states come from the client's own factory and report through its event
 * dispatcher; what they queue runs on a queue of its own, whose request service records the calls.
 */
class StateMachineTest {

    /**
     * Static, so one data directory serves the whole class, matching the single ClientSession
     * built in start.
     */
    @TempDir
    static Path dataDir;
    /**
     * Accepts connections at the socket level but never reads or writes, so the client has a
     * terminal port with nothing answering on it.
     */
    static ServerSocket silentTerminal;
    static ClientSession client;
    static StateFactory factory;
    static EventDispatcher events;
    static TerminalCancelHandler cancelHandler;
    static MyntTerminal terminal;
    static AnnotationConfigApplicationContext queueContext;
    static StateProcessingQueue queue;
    /**
     * Written by the queue's thread and read by the test thread, hence a CopyOnWriteArrayList.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * An instance field, so under JUnit's default per-method lifecycle each test starts with an
     * empty list.
     */
    final List<RequestState> moves = new ArrayList<>();
    /**
     * Records every state handed to the transition, in order.
     */
    final StateTransition to = moves::add;

    @BeforeAll
    static void start() throws IOException {
        silentTerminal = new ServerSocket(0);
        // Overrides terminal.port with the silent socket's port.
        client = new ClientSession(dataDir, null, null, Map.of("terminal.port", "" + silentTerminal.getLocalPort()));
        factory = client.context().getBean(StateFactory.class);
        events = client.context().getBean(EventDispatcher.class);
        cancelHandler = client.context().getBean(TerminalCancelHandler.class);
        terminal = client.context().getBean(MyntTerminal.class);
        // Every proxied call adds its method name and returns null whatever add answers; a
        // RequestService method with a primitive return type would fail on that null.
        RequestService recorder = (RequestService) Proxy.newProxyInstance(RequestService.class.getClassLoader(),
                new Class<?>[]{RequestService.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        queueContext = new AnnotationConfigApplicationContext();
        // The recorder is the only RequestService bean in this second context, so the queue built
        // here works on it and not on the client's service.
        queueContext.registerBean("defaultRequestService", RequestService.class, () -> recorder);
        queueContext.register(StateProcessingQueue.class);
        queueContext.refresh();
        queue = queueContext.getBean(StateProcessingQueue.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The queue context closes before the client, and the silent socket closes last.
        queueContext.close();
        client.close();
        silentTerminal.close();
    }

    @Test
    void theQueueRunsActionsInOrderOnItsOwnThreadAndGoesOnAfterOneFails() throws InterruptedException {
        List<String> done = new CopyOnWriteArrayList<>();
        // Queues a follow-up from inside an action and records the running thread's name, which
        // must be StateProcessingQueue.
        queue.putProcessQueueAction(rs -> {
            queue.putProcessQueueAction(later -> done.add("queued by the first"));
            done.add("first on " + Thread.currentThread().getName());
        });
        // A throwing action must not stop the queue; the reset after it still has to run.
        queue.putProcessQueueAction(rs -> {
            throw new IllegalStateException("not supported in this state");
        });
        queue.putProcessQueueAction(RequestService::reset);
        // Fails unless reset is the only recorded call.
        awaitCall("reset");
        // The follow-up may run after reset is recorded, so this waits up to 100 × 50 ms = 5 s for
        // both entries.
        for (int i = 0; i < 100 && done.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("first on StateProcessingQueue", "queued by the first"), done);
    }

    @Test
    void aCancelRequestStateEndsOrGivesBackWhatItCancelled() {
        // Reused below as the cancelled state. On status -1 its cancel moves to a new
        // WAIT_FOR_RESPONSE state, not back to this instance.
        RequestState waiting = factory.createWaitForResponseState(null);
        cancel(waiting).handleResponse(status(-1), null, to);
        assertNotSame(waiting, moves.get(0));
        moved(State.WAIT_FOR_RESPONSE);
        // Cancelling an open-PED state ends in READY with event 560; the card-data state ends in
        // READY as well.
        cancel(factory.createOpenPEDState()).handleResponse(status(-1), null, to);
        event(560);
        moved(State.READY);
        cancel(factory.createWaitingForCardDataState(null)).handleResponse(status(-1), null, to);
        moved(State.READY);

        // Refused: the kept state takes over again and handles the refusal itself.
        cancel(waiting).handleResponse(status(-2), null, to);
        // Status -2 hands back the very same instance that was cancelled.
        assertSame(waiting, moves.get(0));
        moved(State.WAIT_FOR_RESPONSE);
        event(23);
        CancelRequestState held = cancel(waiting);
        // After moveAlong, a refused cancel answer returns to the kept instance; the pair leaves
        // exactly one moveAlong call on the queue.
        held.moveAlong(to, null, null);
        held.handleCancelResponse(cancelAnswer(false), null, to);
        assertSame(waiting, moves.get(0));
        moved(State.WAIT_FOR_RESPONSE);
        awaitCall("moveAlong");
        held = cancel(waiting);
        held.moveAlong(to, null, null);
        // An approved answer records two moves to WAIT_FOR_RESPONSE and no queue call; the next
        // awaitCall sees only handleCompleteResponse.
        held.handleCancelResponse(cancelAnswer(true), null, to);
        moved(State.WAIT_FOR_RESPONSE, State.WAIT_FOR_RESPONSE);
        // A status of 7 raises IllegalArgumentException instead of moving.
        assertThrows(IllegalArgumentException.class, () -> cancel(waiting).handleResponse(status(7), null, to));

        // A complete response during a cancel moves to WAIT_FOR_RESPONSE and queues
        // handleCompleteResponse.
        cancel(factory.createOpenPEDState()).handleCompleteResponse(status(0), null, to);
        moved(State.WAIT_FOR_RESPONSE);
        awaitCall("handleCompleteResponse");
        // A lost link ends the service with event 1561 and READY.
        cancel(waiting).cancelAndEndService(to, new IOException("lost"));
        event(1561);
        moved(State.READY);
    }

    @Test
    void additionalDataAddedStateHandsTheNextStepToTheWaitingState() {
        AdditionalDataAddedState added = new AdditionalDataAddedState(factory, queue, events, null, cancelHandler);
        // Status -2 moves to TERMINAL_WAITING_FOR_ECR and queues cancel; an explicit cancel does
        // the same.
        added.handleResponse(status(-2), null, to);
        moved(State.TERMINAL_WAITING_FOR_ECR);
        awaitCall("cancel");
        added.cancel(null, events, to);
        moved(State.TERMINAL_WAITING_FOR_ECR);
        awaitCall("cancel");
        // waitForECR stays in TERMINAL_WAITING_FOR_ECR and queues moveAlong; a refused cancel
        // answer then adds event 23 and another moveAlong.
        added.waitForECR(to);
        moved(State.TERMINAL_WAITING_FOR_ECR);
        awaitCall("moveAlong");
        added.handleCancelResponse(cancelAnswer(false), null, to);
        event(23);
        moved(State.TERMINAL_WAITING_FOR_ECR);
        awaitCall("moveAlong");
        // An approved cancel answer moves to WAIT_FOR_RESPONSE without a queue call, and a
        // complete response then queues handleCompleteResponse.
        added.handleCancelResponse(cancelAnswer(true), null, to);
        moved(State.WAIT_FOR_RESPONSE);
        added.handleCompleteResponse(status(1), null, to);
        moved(State.WAIT_FOR_RESPONSE);
        awaitCall("handleCompleteResponse");
        assertThrows(IllegalArgumentException.class, () -> added.handleResponse(status(7), null, to));
        added.cancelAndEndService(to, new IOException("lost"));
        event(1561);
        moved(State.READY);
    }

    @Test
    void tmsAndDataDumpStatesEndOnEveryAnswerOfTheTerminal() {
        // Both status -2 and a complete response end in READY.
        TMSConnectionRunningState tms = factory.createTMSConnectionRunningState();
        tms.handleResponse(status(-2), null, to);
        moved(State.READY);
        tms.handleCompleteResponse(status(0), null, to);
        moved(State.READY);
        // cancel fires event 23 but moves nowhere; the single READY checked next comes from
        // cancelAndEndService.
        tms.cancel(null, events, to);
        event(23);
        tms.cancelAndEndService(to, new IOException("restarted"));
        event(1561);
        moved(State.READY);

        DataDumpRequestedState dump = factory.createDataDumpRequestedState();
        // After cancel and a first -2, event 23 arrives and nothing moves; a second -2 fires 3021
        // and moves to READY.
        dump.cancel(new CancelRequest(), events, to);
        dump.handleResponse(status(-2), null, to);
        event(23);
        moved();
        dump.handleResponse(status(-2), null, to);
        event(3021);
        moved(State.READY);
        // A refused cancel answer fires 23 and stays put; an approved one moves to READY.
        dump.handleCancelResponse(cancelAnswer(false), null, to);
        event(23);
        moved();
        dump.handleCancelResponse(cancelAnswer(true), null, to);
        moved(State.READY);
        assertThrows(IllegalArgumentException.class, () -> dump.handleResponse(status(7), null, to));
        dump.cancelAndEndService(to, new IOException("lost"));
        event(1561);
        moved(State.READY);
    }

    @Test
    void completeResponsesAreRoutedByTheirEchoData() {
        // Worked case: echo 5 reaches its handler; a null echo reaches the handler under 0; the
        // second registration for 6 replaces the first; 9 has no handler and is dropped without
        // error.
        DelegatingResponseHandler router = new DelegatingResponseHandler();
        List<String> handled = new ArrayList<>();
        router.register(5L, (response, data) -> handled.add("server request 5"));
        router.register(0L, (response, data) -> handled.add("no server request"));
        ResponseHandler replaced = (response, data) -> handled.add("replaced");
        router.register(6L, replaced);
        router.register(6L, (response, data) -> handled.add("server request 6"));
        for (Long echo : new Long[]{5L, null, 6L, 9L}) {
            CompleteResponse response = new CompleteResponse();
            response.setEchoData(echo);
            router.handleResponse(response, null);
        }
        assertEquals(List.of("server request 5", "no server request", "server request 6"), handled);
    }

    private CancelRequestState cancel(RequestState cancelled) {
        // Built with the test's own queue, so its queued actions reach the recorder.
        return new CancelRequestState(factory, cancelled, events, queue, cancelHandler);
    }

    /**
     * The states moved to since the last check, in order.
     */
    private void moved(State... states) {
        // With no arguments this asserts that nothing moved since the last check.
        assertEquals(List.of(states), moves.stream().map(RequestState::getState).collect(Collectors.toList()));
        moves.clear();
    }

    private static void event(int id) {
        // The trailing space keeps event(23) from matching a line such as "EVENT 2301 ".
        client.await("EVENT " + id + " ");
    }

    /**
     * Waits until the queued action has made its call, and checks it was the only one.
     */
    private static void awaitCall(String name) {
        // Waits up to 100 × 50 ms = 5 s, but only for the first call; a later extra call shows up
        // in the next check.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Compares a snapshot, because the queue thread may still be adding.
        assertEquals(List.of(name), List.copyOf(calls));
        calls.clear();
    }

    private static CompleteResponse status(long code) {
        // Status code only, with an empty payload.
        return new CompleteResponse(new Response(code, new byte[0], MessageType.RESPONSE));
    }

    private static CompleteResponse cancelAnswer(boolean approved) {
        TLVList tlv = new TLVList();
        // The cancel-response value is an 8-byte big-endian long, 0 for approved and 1 for
        // refused, sent under status -3.
        tlv.append(TLVTag.CANCEL_RESPONSE.getId(), ByteBuffer.allocate(8).putLong(approved ? 0 : 1).array());
        return new CompleteResponse(new Response(-3, tlv.pack(), MessageType.RESPONSE));
    }
}
