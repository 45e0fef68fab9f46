/*
 * Builds a session whose request holds a user name, an address, a status, a tagged integer and raw
 * octets. It then checks the two accounting log lines that AccountingInfo renders from them.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import com.calvilin.radserver3.dictionary.DefaultDictionary;

import java.net.InetAddress;

import org.junit.Test;

public class AccountingInfoTest {

    @Test
    public void livingstonThenMSNTEntryOverOneList() throws Exception {
        // The default dictionary is registered before any attributes are added.
        AV.addDictionary(new DefaultDictionary());
        ServerConfig config = new ServerConfig();
        config.serverInfo = new ProxyTarget();
        // The target name of the server info is what appears as "srv" in the comma-separated
        // entry.
        config.serverInfo.targetName = "srv";
        RADIUSSession session = new RADIUSSession(config);
        session.userName = "bob";
        session.requestAttributes = new AttributeList();
        session.requestAttributes.addAttribute(1, "bob");
        session.requestAttributes.addAttribute(4, InetAddress.getByName("127.0.0.1"));
        session.requestAttributes.addAttribute(40, 1);
        // The first byte is the tag. The Livingston entry prints it as "2 3", while the MSNT entry
        // prints "2 000003", the tag followed by the three value octets in hex.
        session.requestAttributes.addAttribute(64, new byte[] {2, 0, 0, 3}); // tagged integer, as received
        session.requestAttributes.addAttribute(25, new byte[] {0, 1});        // octets
        AccountingInfo info = new AccountingInfo(session, config);

        // names, separators and time formats are hidden strings, empty at run time
        assertEquals("\n\tbob\n\t127.0.0.1\n\t1\n\t2 3\n\t0001\n\n", info.getLivingstonEntry());
        // The expected MSNT line starts with the NAS address, the user, two empty fields and the
        // target name, followed by type,value pairs.
        assertEquals("127.0.0.1,bob,,,srv,40,1,64,2 000003,25,0001\n", info.getMSNTEntry());
    }
}
