/*
 * Listens on one UDP port. run() binds the socket, either to every address or to the server's
 * target address, and reports the outcome through the shared SignalValue that the starting thread
 * waits on. It then hands each received datagram to a worker checked out of the SessionManager.
 * stop(), called from another thread, ends the loop by setting a flag and closing the socket that
 * run() blocks on.
 */
package com.calvilin.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The UDP listener of one server port. It binds the port, tells the
 * starting thread through the SignalValue whether that worked, then hands
 * each datagram to a worker from the SessionManager until stop().
 */
final class PacketQueue implements Runnable {
    private final ServerConfig config;
    private final int port;
    private final SignalValue signal;
    /**
     * Both fields are shared between the listener thread and the thread that calls stop(), hence
     * volatile.
     */
    private volatile DatagramSocket socket;
    private volatile boolean stopped;

    PacketQueue(ServerConfig config, int port, boolean singleSession, SignalValue signal) {
        this.config = config;
        this.port = port;
        this.signal = signal;
    }

    public void run() {
        boolean bound = false;
        try {
            // all addresses, or only the server's own address
            InetAddress address = config.multihomedAll ? null : config.serverInfo.targetAddr;
            socket = new DatagramSocket(port, address);
            bound = true;
        } catch (IOException e) {
            signal.setMessage(e.toString());
        } finally {
            // The notify runs in finally, so the waiting starter is woken even when an unchecked
            // exception leaves bvalue false.
            synchronized (signal) {
                signal.bvalue = bound;
                signal.notify();
            }
        }
        if (!bound) {
            return;
        }

        // It starts empty so the first pass allocates, and it is allocated again whenever
        // maxPacketSize changes.
        byte[] buffer = new byte[0];
        DatagramPacket received = new DatagramPacket(buffer, 0);
        while (!stopped) {
            if (buffer.length != config.maxPacketSize + 1) {
                // one byte more than the maximum, so an oversize packet shows
                buffer = new byte[config.maxPacketSize + 1];
            }
            // setData also resets the length to the whole buffer, which the previous receive
            // shrank to that datagram's size.
            received.setData(buffer);
            try {
                socket.receive(received);
            } catch (IOException e) {
                continue; // closed by stop(), or a failed receive
            }
            RADIUSSession session = config.sessionMgr.checkOut(true);
            if (session == null) {
                break; // the session manager is closed
            }
            session.ensurePacketBuffer();
            DatagramPacket packet = session.packet;
            // The worker's own buffer may be shorter, so the copy is cut to its size.
            int length = Math.min(received.getLength(), packet.getData().length);
            System.arraycopy(buffer, 0, packet.getData(), 0, length);
            packet.setLength(length);
            packet.setAddress(received.getAddress());
            packet.setPort(received.getPort());
            session.attach(socket, port);
            session.go();
        }
    }

    /** Closes the socket and ends the listener. */
    void stop() {
        // The flag is set before the close, so the loop ends on the IOException that the close
        // causes.
        stopped = true;
        socket.close();
    }
}
