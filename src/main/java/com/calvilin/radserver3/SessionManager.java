/*
 * All state is guarded by the instance lock. busy counts checked-out workers, threads maps each
 * live worker to its thread, and idle holds started workers not in use. checkOut and checkIn move
 * workers between idle and busy and retire any beyond max(maximum, minimum). wait and notifyAll
 * let a listener block until a worker frees up or a limit changes.
 */
package com.calvilin.radserver3;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The pool of RADIUSSession workers, each on its own thread. At least the
 * minimum number of workers is kept, and at most the maximum number is busy
 * at once. A listener takes a worker for each datagram; the worker checks
 * itself back in when it is done.
 */
public final class SessionManager {
    private final ServerConfig config;
    private int minimum;
    private int maximum;
    private final LinkedList idle = new LinkedList();
    private final Map threads = new HashMap();  // worker -> its thread
    private int busy;
    private boolean closed;

    SessionManager(ServerConfig config, int min, int max) {
        this.config = config;
        maximum = max;
        // maximum is set first; setMinimumPackets then starts the minimum number of idle workers
        // at once.
        setMinimumPackets(min);
    }

    public synchronized void setMaximumPackets(int max) {
        maximum = max;
        // Only idle workers are retired here; busy ones over the limit go when they check in.
        while (threads.size() > Math.max(maximum, minimum) && !idle.isEmpty()) {
            retire((RADIUSSession) idle.removeFirst());
        }
        notifyAll();
    }

    public synchronized void setMinimumPackets(int min) {
        minimum = min;
        while (!closed && threads.size() < minimum) {
            idle.add(create());
        }
    }

    /** The number of packets being processed. */
    public synchronized int getPacketCount() {
        return busy;
    }

    private RADIUSSession create() {
        RADIUSSession session = new RADIUSSession(config);
        Thread thread = new Thread(session);
        threads.put(session, thread);
        thread.start();
        return session;
    }

    private void retire(RADIUSSession session) {
        // The worker is removed from the map before the interrupt, so it no longer counts towards
        // the limits.
        Thread thread = (Thread) threads.remove(session);
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Takes a worker; waits while the maximum is busy if <code>wait</code>
     * is true, else returns null. Returns null once closed.
     */
    synchronized RADIUSSession checkOut(boolean wait) {
        while (!closed && busy >= maximum) {
            if (!wait) {
                return null;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupted wait also returns null, which ends PacketQueue's receive loop.
                return null;
            }
        }
        if (closed) {
            return null;
        }
        busy++;
        if (busy > config.stats.highWaterPackets) {
            config.stats.highWaterPackets = busy;
        }
        // A new worker is started when none is idle, so the thread count grows with the peak load.
        return idle.isEmpty() ? create() : (RADIUSSession) idle.removeFirst();
    }

    /** Returns a worker after its request; called by the worker itself. */
    public synchronized void checkIn(RADIUSSession session) {
        busy--;
        if (closed || threads.size() > Math.max(maximum, minimum)) {
            retire(session);
        } else {
            // addFirst paired with removeFirst reuses the most recently returned worker first.
            idle.addFirst(session);
        }
        notifyAll();
    }

    /** Lends a worker without starting it, or returns null if none is free. */
    public RADIUSSession getSessionThread(int localPort) {
        // This call does not wait, but it raises busy, so releaseSessionThread must follow.
        return checkOut(false);
    }

    /** Takes back a worker lent by getSessionThread. */
    public void releaseSessionThread(RADIUSSession session) {
        checkIn(session);
    }

    /** Ends every worker. */
    public synchronized void close() {
        closed = true;
        // Workers still busy are retired by checkIn once they finish, through the closed test.
        idle.clear();
        Object[] all = threads.values().toArray();
        threads.clear();
        for (int i = 0; i < all.length; i++) {
            ((Thread) all[i]).interrupt();
        }
        notifyAll();
    }
}
