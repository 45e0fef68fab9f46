import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AccountingImpl;
import com.calvilin.radserver3.AccountingInfo;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.RADIUSServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The caller's part of a RADIUS server on 127.0.0.1: two logs on standard
 * output, an access handler that accepts one user, an accounting handler
 * that prints each record, one NAS, and the authentication, accounting
 * and DM/CoA listeners on free ports. Press Enter to stop.
 */
public class ExampleServer {
    /**
     * USER and PASSWORD are the only credentials Access accepts. SECRET is shared with the single
     * NAS at 127.0.0.1.
     */
    static final String USER = "alice";
    static final String PASSWORD = "wonderland";
    static final String SECRET = "testing123";

    /** A log that writes to standard output. */
    static class ConsoleLog extends LogImpl {
        private final String name;
        ConsoleLog(String name) { this.name = name; }
        public void open() { }
        /**
         * Synchronized so that calls on one instance run one at a time when several threads write.
         */
        public synchronized void write(String message) { System.out.println(name + ": " + message); }
        public void close() { }
    }

    /** Accepts USER with PASSWORD, rejects the rest. */
    static class Access extends AccessImpl {
        public void logs(LogImpl usr, LogImpl err) { }
        public void authenticate(AuthInfo info) throws AccessRejectException {
            byte[] decoded = info.getDecodedUserPassword();
            // A null decoded password becomes a null string, and PASSWORD.equals(null) is false,
            // so a request without a decodable password is refused.
            String password = decoded == null ? null
                : new String(info.trim(decoded), StandardCharsets.UTF_8);
            if (USER.equals(info.getUserName()) && PASSWORD.equals(password)) {
                info.setAccessAccept();
            } else {
                // Throwing is how this handler refuses a request: any user name other than USER,
                // or a wrong password, ends here.
                throw new AccessRejectException("wrong user name or password");
            }
        }
    }

    /** Prints each accounting record. */
    static class Accounting extends AccountingImpl {
        public void logs(LogImpl usr, LogImpl err) { }
        public void accounting(AccountingInfo info) {
            System.out.println("accounting record:\n" + info.getLivingstonEntry());
        }
    }

    public static void main(String[] args) {
        // Updated before each call below so the catch block can tell which stage failed.
        String step = "start";
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            // ports[0] is for authentication, ports[1] for accounting and ports[2] for DM/CoA.
            int[] ports = freePorts(local, 3);

            step = "new RADIUSServer()";
            RADIUSServer server = new RADIUSServer();
            step = "startSNMP";
            server.startSNMP();
            step = "logs";
            server.setServerLogImplFactory(() -> new ConsoleLog("server"));
            server.setDebugLogImplFactory(() -> new ConsoleLog("debug"));
            server.setServerLogAll();
            step = "handlers";
            server.setAccessImplFactory(Access::new);
            server.setAccountingImplFactory(Accounting::new);
            step = "setServerInfo";
            server.setServerInfo(local, "example", ports[0], ports[1]);
            step = "addNAS";
            server.addNAS(new NAS(local, SECRET));
            step = "startAuthenticationServer";
            server.startAuthenticationServer();
            step = "startAccountingServer";
            server.startAccountingServer();
            step = "startDMCOAServer";
            server.startDMCOAServer(ports[2]);

            System.out.println("listening on 127.0.0.1: authentication " + ports[0]
                + ", accounting " + ports[1] + ", DM/CoA " + ports[2]
                + "; NAS 127.0.0.1, secret " + SECRET + "; press Enter to stop");
            System.in.read();
            step = "stopServer";
            server.stopServer();
            // System.exit ends the process even if listener threads are still running.
            System.exit(0);
        } catch (Throwable e) {
            // The stack trace can be empty, hence the length check before where[0] is read.
            StackTraceElement[] where = e.getStackTrace();
            System.out.println("stopped at " + step + ": " + e
                + (where.length > 0 ? " (at " + where[0] + ")" : ""));
            System.exit(1);
        }
    }

    /** Ports free on the address right now. */
    static int[] freePorts(InetAddress address, int count) throws Exception {
        // Every socket stays open until all ports have been read, so the three ports differ. Once
        // they are closed, another process could take a port before the server binds it.
        DatagramSocket[] sockets = new DatagramSocket[count];
        int[] ports = new int[count];
        for (int i = 0; i < count; i++) {
            // Port 0 asks the system for any free port on the address.
            sockets[i] = new DatagramSocket(0, address);
            ports[i] = sockets[i].getLocalPort();
        }
        for (int i = 0; i < count; i++) {
            sockets[i].close();
        }
        return ports;
    }
}
