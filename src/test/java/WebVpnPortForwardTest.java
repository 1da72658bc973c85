/*
 * Runs the applet through AppletHost, whose page URL points at a GatewayServer on loopback that
 * accepts only the cookie "session", then drives the forwarded ports with plain sockets. Results
 * are read from the applet's table model, content pane and thread group, with polling because
 * listener and relay threads update them asynchronously. Each test records the host, gateway and
 * echo server it opens in fields so tearDown closes them even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** What the applet does, started through the host stand-in with the gateway stand-in on loopback. */
public class WebVpnPortForwardTest {
    /**
     * Every socket here binds or connects to loopback, so each test stays on the local machine.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    ServerSocket echo;
    GatewayServer gateway;
    AppletHost host;

    /** A test that hangs (a thread that stop() waits for forever) fails instead. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @After
    public void tearDown() throws IOException {
	// Window.getWindows() spans the whole JVM, so a warning dialog left open by one test would
	// still be found by a later test's closeWarning.
	for (Window w : Window.getWindows())
	    if (w instanceof JDialog)
		w.dispose();
	if (host != null)
	    host.close();
	if (gateway != null)
	    gateway.server.close();
	if (echo != null)
	    echo.close();
	// debug is static; a level set through webvpndebug=3 would otherwise carry into the following
	// tests.
	WebVpnPortForward.debug = 0;
    }

    /** An echo server on loopback: port 0 for any free port. */
    ServerSocket echoServer(int port) throws IOException {
	ServerSocket server = new ServerSocket(port, 50, LOOPBACK);
	new Thread(() -> {
	    try {
		while (true) {
		    Socket s = server.accept();
		    new Thread(() -> {
			try {
			    // Copies until the client ends its output, then closes, so the client reads -1
			    // after its echoed bytes.
			    s.getInputStream().transferTo(s.getOutputStream());
			    s.close();
			} catch (IOException e) {
			}
		    }).start();
		}
	    } catch (IOException e) {
	    }
	}).start();
	return server;
    }

    /**
     * The port is released when the try block ends, leaving it free for the applet's listener to
     * bind.
     */
    static int freePort() throws IOException {
	try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
	    return s.getLocalPort();
	}
    }

    /**
     * args[0] becomes the document base, which WebVpnBaseUrl dials as the gateway; an "http" URL
     * there means a plain socket rather than TLS. A cookie other than "session" gets 403 from the
     * gateway.
     */
    AppletHost start(String cookie, String... parameters) throws Exception {
	gateway = new GatewayServer(0, "session");
	String[] args = new String[parameters.length + 2];
	args[0] = "http://127.0.0.1:" + gateway.server.getLocalPort() + "/";
	args[1] = "cookie=" + cookie;
	System.arraycopy(parameters, 0, args, 2, parameters.length);
	return host = new AppletHost(args);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a condition that
     * never holds fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
	for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
	    Thread.sleep(100);
	assertTrue(condition.getAsBoolean());
    }

    /**
     * The listener binds on its own thread after start(), so connections are retried up to 50
     * times at 100 ms before the last error is thrown. The 10 s read timeout turns a stalled read
     * into a failure.
     */
    static Socket connect(int port) throws Exception {
	for (int i = 0; ; i++) {
	    try {
		Socket s = new Socket(LOOPBACK, port);
		s.setSoTimeout(10000);
		return s;
	    } catch (IOException e) {
		if (i == 50)
		    throw e;
		Thread.sleep(100);
	    }
	}
    }

    static String echoed(Socket s, String text) throws IOException {
	s.getOutputStream().write(text.getBytes());
	// readNBytes blocks until all the bytes arrive or the stream ends; text.length() equals the
	// byte count only for the ASCII text used here.
	return new String(s.getInputStream().readNBytes(text.length()));
    }

    static boolean bindable(int port) {
	try (ServerSocket s = new ServerSocket(port, 1, LOOPBACK)) {
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /** Waits for the listener's warning dialog and closes it, as a user would. */
    void closeWarning() throws InterruptedException {
	// a modal dialog shown off the event thread misses a close that comes before its wait begins
	waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getThreadGroup() == host.applet.getThreadGroup()
		&& t.getValue().length > 0 && t.getValue()[0].getMethodName().equals("wait")
		&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"))));
	// A one-element array lets the lambda hand the dialog it finds back to this method.
	JDialog[] found = new JDialog[1];
	waitFor(() -> {
	    for (Window w : Window.getWindows())
		if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals("Cannot open port."))
		    found[0] = (JDialog) w;
	    return found[0] != null;
	});
	found[0].dispose();
    }

    /**
     * Columns 0 to 5 are Name, Local, Remote, Bytes Out, Bytes In and Sockets, as the first test
     * asserts.
     */
    Object cell(int row, int column) {
	return host.applet.getTableModel().getValueAt(row, column);
    }

    Object[] row(int row) {
	Object[] values = new Object[6];
	for (int i = 0; i < 6; i++)
	    values[i] = cell(row, i);
	return values;
    }

    @Test
    public void startShowsEveryServiceAndMarksABadEntry() throws Exception {
	int p1 = freePort(), p2 = freePort();
	// server3 is absent, so server4 never becomes a row, giving 3 rows; the Bad entry still gets
	// one.
	start("session", "server0=Web=" + p1 + "=127.0.0.1:7", "server1=Mail:" + p2 + ":mailhost:25",
	      "server2=Bad=notaport=host:80", "server4=Unread=1=host:1");
	// The warning must be closed before the table is read, since the dialog is modal.
	closeWarning();
	assertEquals(3, host.applet.getTableModel().getRowCount());
	String[] names = new String[6];
	for (int i = 0; i < 6; i++)
	    names[i] = host.applet.getTableModel().getColumnName(i);
	assertArrayEquals(new String[] {"Name", "Local", "Remote", "Bytes Out", "Bytes In", "Sockets"}, names);
	assertArrayEquals(new Object[] {"Web", "127.0.0.1:" + p1, "127.0.0.1:7", 0L, 0L, 0L}, row(0));
	assertArrayEquals(new Object[] {"Mail", "127.0.0.1:" + p2, "mailhost:25", 0L, 0L, 0L}, row(1));
	// A rejected entry shows UNAVAILABLE as its local address and nothing as its remote one.
	assertEquals("UNAVAILABLE", cell(2, 1));
	assertEquals("", cell(2, 2));
    }

    @Test
    public void forwardsClientsOfSeveralServicesAndCountsThem() throws Exception {
	echo = echoServer(0);
	int p1 = freePort(), p2 = freePort();
	start("session", "server0=A=" + p1 + "=127.0.0.1:" + echo.getLocalPort(),
	      "server1=B=" + p2 + "=localhost:" + echo.getLocalPort());
	// Two clients on A and one on B: A carries 5 + 6 = 11 bytes each way over 2 sockets, B carries
	// 5 bytes over 1.
	try (Socket c1 = connect(p1); Socket c2 = connect(p1); Socket c3 = connect(p2)) {
	    assertEquals("hello", echoed(c1, "hello"));
	    assertEquals("world!", echoed(c2, "world!"));
	    assertEquals("other", echoed(c3, "other"));
	    waitFor(() -> cell(0, 5).equals(2L) && cell(1, 5).equals(1L));
	    assertArrayEquals(new Object[] {11L, 11L, 2L}, new Object[] {cell(0, 3), cell(0, 4), cell(0, 5)});
	    assertArrayEquals(new Object[] {5L, 5L}, new Object[] {cell(1, 3), cell(1, 4)});
	}
	// The Sockets column counts open connections, so closing the clients takes both rows back to
	// 0.
	waitFor(() -> cell(0, 5).equals(0L) && cell(1, 5).equals(0L));
    }

    @Test
    public void aTargetTheGatewayCannotReachClosesOnlyThatClient() throws Exception {
	// Nothing listens on target, so the gateway answers 502 and the applet closes only that
	// client, which reads -1; once an echo server takes the port, the same listener serves again.
	int target = freePort(), p1 = freePort();
	start("session", "server0=A=" + p1 + "=127.0.0.1:" + target);
	try (Socket c = connect(p1)) {
	    assertEquals(-1, c.getInputStream().read());
	}
	echo = echoServer(target);
	try (Socket c = connect(p1)) {
	    assertEquals("again", echoed(c, "again"));
	}
    }

    @Test
    public void aLocalPortInUseMakesItsServiceUnavailable() throws Exception {
	// Holding the port makes the bind fail; the listener thread then ends, which leaves the
	// applet's thread group empty.
	try (ServerSocket taken = new ServerSocket(0, 1, LOOPBACK)) {
	    start("session", "server0=A=" + taken.getLocalPort() + "=127.0.0.1:7");
	    closeWarning();
	    assertEquals("UNAVAILABLE", cell(0, 1));
	    waitFor(() -> host.applet.getThreadGroup().activeCount() == 0);
	}
    }

    @Test
    public void aRefusedSessionTerminatesAndClosesThePorts() throws Exception {
	echo = echoServer(0);
	int p1 = freePort();
	// The gateway refuses the "expired" cookie with 403, which makes getSocket call timeout(); the
	// applet then replaces its content with a "Session Terminated" label, ends its threads and
	// frees p1.
	start("expired", "server0=A=" + p1 + "=127.0.0.1:" + echo.getLocalPort());
	try (Socket c = connect(p1)) {
	    assertEquals(-1, c.getInputStream().read());
	}
	waitFor(() -> {
	    Component[] shown = host.applet.getContentPane().getComponents();
	    return shown.length == 1 && shown[0] instanceof JLabel
		&& ((JLabel) shown[0]).getText().equals("Session Terminated");
	});
	waitFor(() -> host.applet.getThreadGroup().activeCount() == 0 && bindable(p1));
    }

    @Test
    public void stopEndsEveryThreadAndFreesThePorts() throws Exception {
	echo = echoServer(0);
	int p1 = freePort();
	start("session", "server0=A=" + p1 + "=127.0.0.1:" + echo.getLocalPort());
	try (Socket c = connect(p1)) {
	    assertEquals("hi", echoed(c, "hi"));
	    // No polling here: close() runs stop() and destroy() on this thread, so every applet
	    // thread must already be finished and p1 unbound when it returns.
	    host.close();
	    assertEquals(0, host.applet.getThreadGroup().activeCount());
	    assertTrue(bindable(p1));
	}
    }

    /** Exchange: the listener start() makes for an exchange server, fed RPC_CONNECT lines. */
    @Test
    public void anExchangeListenerClosesABadConnectLineAndServesTheNext() throws Exception {
	echo = echoServer(0);
	int p1 = freePort();
	start("session");
	WebVpnPortForward applet = host.applet;
	// The listener is built by hand from the three-argument WebVpnParameter with no domain, rather
	// than from applet parameters.
	applet.params = new WebVpnParameter[] {new WebVpnParameter("127.0.0.1=" + p1 + "=127.0.0.1:135", null, true)};
	applet.listeners = new WebVpnListener[] {new WebVpnListener(applet, 0)};
	applet.listeners[0].start();
	try (Socket c = connect(p1)) {
	    // "mailhost" has no port, and the listener closes the connection without a reply.
	    c.getOutputStream().write("RPC_CONNECT mailhost HTTP/1.1\r\n\r\n".getBytes());
	    assertEquals(-1, c.getInputStream().read());
	}
	try (Socket c = connect(p1)) {
	    // The listener must send exactly this header before any tunnelled byte, or the echoed text
	    // would not follow directly.
	    String ok = "HTTP/1.1 200 OK\r\nServer: Microsoft-IIS/5.0\r\n\r\n";
	    c.getOutputStream().write(("RPC_CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
	    assertEquals(ok, new String(c.getInputStream().readNBytes(ok.length())));
	    assertEquals("hello", echoed(c, "hello"));
	}
    }

    @Test
    public void debugLevelThreeDumpsEveryChunk() throws Exception {
	echo = echoServer(0);
	int p1 = freePort();
	PrintStream out = System.out;
	ByteArrayOutputStream traces = new ByteArrayOutputStream();
	System.setOut(new PrintStream(traces, true));
	try {
	    start("session", "server0=A=" + p1 + "=127.0.0.1:" + echo.getLocalPort(), "webvpndebug=3");
	    try (Socket c = connect(p1)) {
		assertEquals("hello", echoed(c, "hello"));
	    }
	    // both directions dump "hello"; their two threads may interleave lines
	    String dump = "68 65 6C 6C 6F " + " ".repeat(14) + "hello";
	    // Splitting with limit -1 keeps trailing empty parts, so two dumps give 3 parts; polling
	    // covers the second direction printing after echoed() returns.
	    waitFor(() -> traces.toString().split(dump, -1).length == 3);
	} finally {
	    // System.out is restored in finally so a failed wait does not leave later output captured.
	    System.setOut(out);
	}
	// Each direction prints a header carrying its byte count, 5 for "hello".
	assertTrue(traces.toString().contains("Transmitted Data: (5)"));
	assertTrue(traces.toString().contains("Received Data: (5)"));
    }
}
