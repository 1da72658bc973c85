/*
 * Stand-in for the browser's Java plug-in, which hosts the applet on the gateway's page. It hands
 * the applet its page (the document base, i.e. the gateway) and its parameters, shows it in a
 * window and calls init() and start(); closing the window calls stop() and destroy().
 *
 * Usage: java AppletHost PAGE-URL name=value ...   (server0=..., cookie=..., domain=..., webvpndebug=...)
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost implements AppletStub {
    private final URL page;
    private final Map<String, String> parameters = new HashMap<String, String>();
    final WebVpnPortForward applet = new WebVpnPortForward();
    final JFrame frame = new JFrame("WebVpnPortForward");

    public AppletHost(String[] args) throws MalformedURLException {
	page = new URL(args[0]);
	for (int i = 1; i < args.length; i++) {
	    int eq = args[i].indexOf('=');
	    parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
	}
	applet.setStub(this);
	frame.getContentPane().add(applet);
	frame.setSize(850, 250);
	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		// as a plug-in does, stop the applet off the event thread
		new Thread(() -> { close(); System.exit(0); }).start();
	    }
	});
	frame.setVisible(true);
	applet.init();
	applet.start();
	frame.validate();
    }

    public void close() {
	applet.stop();
	applet.destroy();
	frame.dispose();
    }

    public static void main(String[] args) throws MalformedURLException {
	new AppletHost(args);
    }

    public String getParameter(String name) {
	return(parameters.get(name));
    }

    public URL getDocumentBase() {
	return(page);
    }

    public URL getCodeBase() {
	return(page);
    }

    /**
     * Always true here, even after stop(); a real plug-in reports false once the applet is
     * stopped.
     */
    public boolean isActive() {
	return(true);
    }

    public AppletContext getAppletContext() {
	return(null);
    }

    public void appletResize(int width, int height) {
    }
}
