/*
 * Runs a PacketQueue listener thread through its startup handshake. start() waits on a SignalValue
 * that the queue notifies, then reads bvalue and the message to learn whether the bind worked. The
 * test first holds the port with its own socket, so startup fails and the thread ends. It then
 * binds for real, shows that the port is busy, stops the queue and starts again on the same port.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class PacketQueueTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Starts a listener the way RADIUSServer does and returns the signal. */
    private static SignalValue start(ServerConfig config, int port, PacketQueue[] queue, Thread[] thread)
            throws InterruptedException {
        SignalValue signal = new SignalValue();
        // bvalue is set to true first, so false after the wait can only be the queue reporting a
        // failure.
        signal.bvalue = true;
        // The signal's monitor is held across start() and wait(), so a notify sent under that
        // monitor cannot arrive before the wait and be lost.
        synchronized (signal) {
            queue[0] = new PacketQueue(config, port, false, signal);
            thread[0] = new Thread(queue[0]);
            thread[0].start();
            // Waits at most five seconds; on a timeout the signal comes back as it was set.
            signal.wait(5000);
        }
        return signal;
    }

    @Test(timeout = 10000)
    public void signalsReadyOnAFreePortFailureOnATakenOneAndStopFreesThePort() throws Exception {
        ServerConfig config = new ServerConfig();
        config.multihomedAll = false;
        config.serverInfo = new ProxyTarget();
        config.serverInfo.targetAddr = LOOPBACK;
        PacketQueue[] queue = new PacketQueue[1];
        Thread[] thread = new Thread[1];

        // Port 0 lets the system pick a free port, which the test reuses for every start.
        DatagramSocket taken = new DatagramSocket(0, LOOPBACK);
        int port = taken.getLocalPort();
        try {
            SignalValue failed = start(config, port, queue, thread);
            assertFalse(failed.bvalue);
            assertNotNull(failed.getMessage());
            // A listener that failed to bind must let its thread finish.
            thread[0].join(5000);
            assertFalse(thread[0].isAlive());
        } finally {
            taken.close();
        }

        SignalValue ready = start(config, port, queue, thread);
        assertTrue(ready.bvalue);
        // the port is held by the listener now
        try {
            new DatagramSocket(port, LOOPBACK).close();
            fail("port not bound");
        } catch (java.net.SocketException expected) {
        }
        // Stopping has to release the socket, or the restart below could not bind the same port.
        queue[0].stop();
        thread[0].join(5000);
        assertFalse(thread[0].isAlive());
        assertTrue(start(config, port, queue, thread).bvalue); // restart on the same port
        queue[0].stop();
        thread[0].join(5000);
    }
}
