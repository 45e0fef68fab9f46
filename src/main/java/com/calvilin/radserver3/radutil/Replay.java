/*
 * Sends a captured RADIUS packet to a server again, either from the command line or through an
 * instance that wraps a RADIUSClient. main reads the packet bytes from a dump file with DumpPacket
 * and takes the server, an optional port and the secret from the arguments. It then authenticates
 * with debug on and prints the reply type's name and the client's error string. The instance
 * methods only forward to the client made in the constructor.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.PacketType;
import com.calvilin.radserver3.RADIUSClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.SocketException;

public class Replay {
    
    RADIUSClient client;
    
    public static void main(String[] args) {
        // Accepts file, server, secret, or file, server, port, secret.
        if (args.length < 3 || args.length > 4) {
            System.err.println(StringDecoder.toString(""));
            System.exit(1);
        }
        try {
            byte[] packet = (new DumpPacket()).toByteArray(
                    new BufferedReader(new FileReader(args[0])));
            String server = args[1];
            String secret;
            int port = 0;
            if (args.length == 4) {
                secret = args[3];
                try {
                    // A non-numeric port prints a message and exits with status 1.
                    port = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    System.err.println(StringDecoder.toString("") + args[2] + "");
                    System.exit(1);
                }
            } else {
                secret = args[2];
            }
            RADIUSClient client = new RADIUSClient(server, port, secret, 1000);
            client.setDebug(true);
            // The returned packet type code is turned into a readable name by PacketType.
            int type = client.authenticate(packet);
            System.out.println(StringDecoder.toString("") + 
                    (new PacketType()).getName(type) + StringDecoder.toString("") + client.getErrorString());
        } catch (Exception e) {
            // Any failure, including an unreadable dump file, prints a stack trace and exits with
            // status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    
    public Replay(InetAddress host, int port, String secret, int timeout)
            throws SocketException {
        client = new RADIUSClient(host, port, secret, timeout);
    }
    
    public int send(byte[] packet)
            throws ClientSendException, ClientReceiveException {
                
                // Sends the bytes as given, without rebuilding the packet, and returns whatever
                // sendRawPacket returns.
                return client.sendRawPacket(packet);
            }
            
            public void reset() throws SocketException {
                client.reset();
            }
            
            public int getError() throws SocketException {
                return client.getError();
            }
            
            public String getErrorString() throws SocketException {
                return client.getErrorString();
            }
            
            public void setDebug(boolean debug) {
                client.setDebug(debug);
            }
        }
