import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * The gateway: the page that loaded the applet. getSocket asks it for a tunnel to a server behind
 * it, handing on the session cookie and the service's flags.
 */
public class WebVpnBaseUrl {
    private WebVpnPortForward parent;
    private URL url;

    public WebVpnBaseUrl(WebVpnPortForward p) {
	parent = p;
	url = p.getDocumentBase();
    }

    /**
     * Returns a socket that reaches raddr:rport through the gateway, or null.
     */
    public Socket getSocket(String raddr, int rport, int rflags) {
	Socket s = null;
	String reason;

	try {
	    // URL.getPort gives -1 when the page URL names no port; getDefaultPort then gives 443 for
	    // https or 80 for http.
	    int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
	    if (url.getProtocol().equalsIgnoreCase("https"))
		s = SSLSocketFactory.getDefault().createSocket(url.getHost(), port);
	    else
		s = new Socket(url.getHost(), port);
	    OutputStream os = s.getOutputStream();
	    os.write(("CONNECT " + raddr + ":" + rport + " HTTP/1.0\r\n" +
		      "Cookie: " + parent.getCookie() + "\r\n" +
		      "Flags: " + rflags + "\r\n\r\n").getBytes("ISO-8859-1"));
	    os.flush();

	    InputStream is = s.getInputStream();
	    // The status line, such as "HTTP/1.0 200 Connection established", whose second word is the
	    // code.
	    reason = readLine(is);
	    // The headers must be read up to the blank line, so the caller's first read gets tunnelled
	    // bytes.
	    while (readLine(is).length() > 0)
		;
	    String[] status = reason.split(" ");
	    if (status.length > 1 && status[1].equals("200"))
		return(s);
	    if (status.length > 1 && status[1].equals("403"))
		parent.timeout();
	} catch (IOException e) {
	    reason = e.toString();
	}
	if (WebVpnPortForward.getDebug() >= 1)
	    System.out.println("WebVpnBaseUrl: no tunnel to " + raddr + ":" + rport + ": " + reason);
	// Every failure closes the half-open socket before null is returned.
	try {
	    if (s != null)
		s.close();
	} catch (IOException e) {
	}
	return(null);
    }

    /**
     * Reads one header line, a byte at a time so that no tunnelled byte is taken.
     */
    static String readLine(InputStream is) throws IOException {
	StringBuilder line = new StringBuilder();
	int c;

	while ((c = is.read()) != '\n') {
	    if (c < 0)
		throw new EOFException("connection closed");
	    // Dropping '\r' lets both CRLF and a bare LF end a line. End of stream before '\n' throws
	    // instead of returning a partial line.
	    if (c != '\r')
		line.append((char) c);
	}
	return(line.toString());
    }
}
