/*
 * Feeds RADIUSSession a one-byte datagram through a decryption hook and checks how processRequest
 * handles a packet too short to hold an identifier. NoLog and the inline snoop and encrypt
 * handlers replace the config's logging and packet hooks, so the test needs no files. The snoop
 * handler counts its calls.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

public class RADIUSSessionTest {

    /**
     * A log that drops every message; it serves as both the server log and the debug log.
     */
    private static class NoLog extends LogImpl {
        public void open() { }
        public void write(String message) { }
        public void close() { }
    }

    @Test
    public void oneByteEncryptedDatagramIsSnoopedOnceAndGivesNoIdentifier() throws Exception {
        ServerConfig config = new ServerConfig();
        config.serverInfo = new ProxyTarget();
        config.snmpstats = new SNMPStats();
        config.stats = new RADIUSStats();
        config.clientNASList = new NASList();
        config.proxyNASList = new NASList();
        config.svrLog = new NoLog();
        config.dbgLog = new NoLog();
        final int[] snooped = {0};
        config.snoopHandler = new SnoopImpl() {
            public void logs(LogImpl usr, LogImpl err) { }
            public void packet(int code, DatagramPacket packet) { snooped[0]++; }
        };
        config.encryptHandler = new EncryptImpl() {
            // Returns only the first byte, so the decrypted packet is one octet long whatever the
            // datagram held.
            public byte[] decrypt(byte[] buffer) { return new byte[] {buffer[0]}; }
            public byte[] encrypt(byte[] packet, boolean hasProxyState) { return packet; }
        };
        RADIUSSession session = new RADIUSSession(config);
        // The only byte holds code 1, and setLength(1) makes the datagram itself one octet long.
        session.packet.getData()[0] = 1;
        session.packet.setLength(1);
        session.packet.setAddress(InetAddress.getByName("127.0.0.1"));
        session.packet.setPort(1024);
        // attach gets no socket, only the configured authentication port.
        session.attach(null, config.serverInfo.authPort);

        session.processRequest();
        // The packet is snooped exactly once even though processing fails.
        assertEquals(1, snooped[0]);
        assertEquals(1, session.packetCode);
        // The identifier keeps its default of 0, and the stats count the failure once.
        assertEquals(0, session.identifier);
        assertEquals(1, config.stats.totalFailed);
    }
}
