/*
 * Stand-in for the gateway. For a request "CONNECT host:port" whose Cookie line carries the session
 * cookie it accepts, it opens the real connection to host:port, answers 200 and relays bytes both
 * ways until either side closes; another or no cookie gets 403, a target it cannot reach 502.
 * It listens on a loopback port; with javax.net.ssl.keyStore (and its password) set it serves TLS.
 *
 * Usage: java GatewayServer PORT COOKIE
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class GatewayServer extends Thread {
    final ServerSocket server;
    private final String cookie;

    public GatewayServer(int port, String cookie) throws IOException {
	ServerSocketFactory factory = System.getProperty("javax.net.ssl.keyStore") != null ?
	    SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
	server = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
	this.cookie = cookie;
	setDaemon(true);
	start();
    }

    public static void main(String[] args) throws Exception {
	GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]), args[1]);
	System.out.println("Gateway listening on " + gateway.server.getLocalSocketAddress());
	gateway.join();
    }

    public void run() {
	while (!server.isClosed()) {
	    try {
		Socket client = server.accept();
		new Thread(() -> serve(client)).start();
	    } catch (IOException e) {
	    }
	}
    }

    private void serve(Socket client) {
	try {
	    InputStream is = client.getInputStream();
	    String[] request = WebVpnBaseUrl.readLine(is).split(" ");
	    boolean accepted = false;
	    String line;
	    while ((line = WebVpnBaseUrl.readLine(is)).length() > 0)
		accepted |= line.equals("Cookie: " + cookie);
	    OutputStream os = client.getOutputStream();
	    if (!accepted || !request[0].equals("CONNECT")) {
		os.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
		client.close();
		return;
	    }
	    int colon = request[1].lastIndexOf(':');
	    Socket target;
	    try {
		target = new Socket(request[1].substring(0, colon),
				    Integer.parseInt(request[1].substring(colon + 1)));
	    } catch (IOException | RuntimeException e) {
		os.write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
		client.close();
		return;
	    }
	    os.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
	    os.flush();
	    new Thread(() -> relay(target, client)).start();
	    relay(client, target);
	} catch (IOException e) {
	    close(client);
	}
    }

    private static void relay(Socket from, Socket to) {
	try {
	    from.getInputStream().transferTo(to.getOutputStream());
	} catch (IOException e) {
	}
	close(from);
	close(to);
    }

    private static void close(Socket s) {
	try {
	    s.close();
	} catch (IOException e) {
	}
    }
}
