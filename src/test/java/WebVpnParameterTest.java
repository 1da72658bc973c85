/*
 * Checks how WebVpnParameter parses one service entry against the domain "corp", after
 * staticInit() has run before each test: which remote hosts share a local loopback address, and
 * which entries are read or flagged with badPorts().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** WebVpnParameter as start() uses it: staticInit, then one entry per service with the domain. */
public class WebVpnParameterTest {
    @Before
    public void setUp() {
	WebVpnParameter.staticInit();
    }

    static String address(String entry) {
	return new WebVpnParameter(entry, "corp").getLocalAddr();
    }

    @Test
    public void oneRemoteHostGetsOneLoopbackAddress() {
	// The pairs below share an address: "srv" gets the same address as "srv.corp", and "a.corp"
	// the same as "A", so the domain suffix and letter case do not tell hosts apart.
	String telnet = address("Telnet=23=srv-2.corp:23");
	String web = address("Web=80=srv:80");
	String mail = address("Mail=25=a.corp:25");
	assertEquals(telnet, address("Web2=8080=srv-2.corp:80"));
	assertEquals(web, address("Web3=81=srv.corp:81"));
	assertEquals(mail, address("Mail2=26=A:26"));
	assertNotEquals(telnet, web);
	assertNotEquals(telnet, mail);
	assertNotEquals(web, mail);
    }

    @Test
    public void entriesAreParsedOrRejected() {
	// A colon may also separate name and local port; the asserted port 43 and flags 1 fit 65579 =
	// 1 × 65536 + 43.
	WebVpnParameter p = new WebVpnParameter("Svc:4000=10.0.0.1=65579", "corp");
	assertEquals("Svc", p.getName());
	assertEquals("10.0.0.1", p.getRemoteAddr());
	assertEquals(4000, p.getLocalPort());
	assertEquals(43, p.getRemotePort());
	assertEquals(1, p.getRemoteFlags());
	assertFalse(p.badPorts());
	for (String bad : new String[] {"Svc=4000=host", "Svc=4000=host:80:1", "Svc=x=host:80", "Svc=4000=host:x"})
	    assertTrue(bad, new WebVpnParameter(bad, "corp").badPorts());
    }
}
