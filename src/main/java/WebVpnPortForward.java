/*
 * Turns an applet into a local port forwarder on Windows. On start it loads a native registry
 * helper library (extracting it from the jar if absent), finds the hosts file, and optionally
 * reads two server names from the user's default messaging profile to add as extra forwards. It
 * then backs up the hosts file and rewrites it so forwarded names resolve to local listener
 * addresses, and starts one listener thread per entry. The params and listeners arrays are indexed
 * in parallel and read live by the table model for per-row statistics. stop() puts the hosts file
 * and the changed registry value back, then waits for every listener thread to exit.
 */
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class WebVpnPortForward extends JApplet {
    /**
     * Set by getHostFileName during getWebVpnDll; reset to null when the hosts rewrite fails or
     * the user chooses "Do nothing", which keeps restoreHostsFile from touching the file.
     */
    File host_file = null;
    /**
     * Points at the ".webvpn" copy only while checkBackup has found one on disk; otherwise null.
     */
    File backup = null;
    /**
     * Parallel to params: slot i forwards params[i] and supplies row i's byte and socket counts.
     * It keeps its original length even when params is cut back in start, so it may be longer than
     * params.
     */
    WebVpnListener[] listeners;
    WebVpnParameter[] params;
    JScrollPane pane;
    JTable table;
    ThreadGroup threads;
    WebVpnBaseUrl base_url;
    WebVpnTableModel model;
    String cookie;
    boolean exchange = false;
    /**
     * Static, so the level read in start applies to every instance and to the static getDebug.
     */
    static int debug = 0;
    /**
     * Guards timeout so one termination thread runs per start; start resets it to false.
     */
    static boolean done = false;
    /**
     * Original Rpc_Binding_Order text saved by updateRegistry; restoreRegistry writes it back only
     * when it is non-null.
     */
    String registry_value;
    String dll_name = "WebVpnRegKey";
    String dll_name_version = null;
    String domain;
    String the_exchange_server = null;
    String the_catalog_server = null;
    String system_dir = null;
    String windows_dir = null;
    File dll_file = null;

    /**
     * Result codes of getWebVpnDll; start treats only DLL_LOADED as permission to touch the
     * registry or check for a stale backup.
     */
    static final int DLL_LOADED = 0;
    static final int DLL_BAD_VERSION = 1;
    static final int DLL_NOT_LOADED = 2;

    public static int getDebug() {
        return(debug);
    }

    /**
     * Tries the newer profiles key first and falls back to the older one only when the first finds
     * neither server.
     */
    public boolean getExchangeServer() {
	if (getExchangeServerInternal("Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem\\Profiles"))
	    return(true);
	return(getExchangeServerInternal("Software\\Microsoft\\Windows Messaging Subsystem\\Profiles"));
    }

    /**
     * Reads the default profile name under the given key, then reads the same value from two fixed
     * subkeys of that profile, filling the_exchange_server and then the_catalog_server. Returns
     * true if either was found. A registry error on the first subkey returns at once, so the
     * second subkey is not tried.
     */
    public boolean getExchangeServerInternal(String start_key) {
	WebVpnRegKey r;
	Object o = null;
	String profile;
	boolean return_value = false;
	try {
            // HKEY_CURRENT_USER
            r = new WebVpnRegKey(-2147483647, start_key);
	    o = r.getValue("DefaultProfile");
	} catch(WebVpnRegKeyException e) {
	    if (getDebug() >= 1)
		System.out.println("Registry error: "+e.getMessage());
	    return(false);
	}
	if (!(o instanceof String))
	    return(false);
	profile = (String)o;
	if (getDebug() >= 1)
	    System.out.println("Default Exchange Profile: "+profile);
	start_key = start_key + "\\" + profile + "\\13dbb0c8aa05101a9bb000aa002fc45a";

	if (getDebug() >= 1)
	    System.out.println("Looking for exchange server in: "+start_key);
	try {
            r = new WebVpnRegKey(-2147483647, start_key);
	    o = r.getValue("001e6602");
	} catch(WebVpnRegKeyException e) {
	    if (getDebug() >= 1)
		System.out.println("Registry error: "+e.getMessage());
	    return(return_value);
	}
	if (o instanceof String) {
	    the_exchange_server = (String)o;
	    return_value = true;
	    if (getDebug() >= 1)
		System.out.println("Exchange server: "+the_exchange_server);
	}


	// Cuts off exactly the length of the first subkey name, so the profile prefix stays the same
	// and only the last path element changes.
	start_key = start_key.substring(0, start_key.length() - "13dbb0c8aa05101a9bb000aa002fc45a".length()) +
			"dca740c8c042101ab4b908002b2fe182";
	if (getDebug() >= 1)
	    System.out.println("Looking for global catalog server in: "+start_key);
	try {
            r = new WebVpnRegKey(-2147483647, start_key);
	    o = r.getValue("001e6602");
	} catch(WebVpnRegKeyException e) {
	    if (getDebug() >= 1)
		System.out.println("Registry error: "+e.getMessage());
	    return(return_value);
	}
	if (o instanceof String) {
	    the_catalog_server = (String)o;
	    if (getDebug() >= 1)
		System.out.println("Global Catalog server: "+the_catalog_server);
	    return_value = true;
	}



	return(return_value);
    }

    public WebVpnParameter getSocketParameter(int i) {
	return params[i];
    }

    public AbstractTableModel getTableModel() {
	return(model);
    }

    public ThreadGroup getThreadGroup() {
	return(threads);
    }

    public WebVpnBaseUrl getBaseUrl() {
	return(base_url);
    }

    public String getCookie() {
	return(cookie);
    }

    private static class WebVpnTimeout extends Thread {
	private WebVpnPortForward parent;

	public WebVpnTimeout(WebVpnPortForward parent_in) {
	    // Runs in a new group whose parent is the listeners' parent, so doStop's interrupt of the
	    // listener group does not hit this thread and its wait loop does not count it. Needs
	    // threads to be non-null, which holds only once start has created the listener group.
	    super(new ThreadGroup(parent_in.getThreadGroup().getParent(), "Timeout"), null, "Timeout");
	    parent = parent_in;
	}

	public void run() {
	    parent.doTimeout();
	}
    }

    /**
     * Replaces the table with a message and pauses one second so it can be seen, then stops the
     * listeners; putting the hosts file and registry back is left to stop().
     */
    protected void doTimeout() {
	JLabel label;

        getContentPane().removeAll();
	label = new JLabel("Session Terminated");
	label.setVerticalAlignment(SwingConstants.CENTER);
	label.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(label);
	getContentPane().validate();
	try {
	    Thread.sleep(1000);
	} catch(Exception e) {}
	doStop();
    }

    /**
     * Only the first call after start spawns the termination thread; later calls see done set and
     * return.
     */
    synchronized public void timeout() {
	if (done == false) {
	    done = true;
	    new WebVpnTimeout(this).start();
	}
    }

    /**
     * Returns false when a ".webvpn" copy already exists, which means an earlier run left the
     * hosts file modified; backup then keeps pointing at that copy for the dialog in start.
     */
    public boolean checkBackup() {
	backup = new File(getHostFileName() + ".webvpn");
	if (backup.exists())
	    return(false);
	backup = null;
	return(true);
    }

    /**
     * Returns null when the runtime is 1.4 or later, otherwise the version text. For "1.3.1_02"
     * the tokens give major 1 and minor 3, so the text is returned; for "11.0.2" major 11 is above
     * 1, so null. Any parse error also returns the text.
     */
    public String checkVersion() {
	String version = System.getProperty("java.version");
	StringTokenizer st;
	int major, minor;

	try {
	    st = new StringTokenizer(version, "._ \r\n\t\f,-()");
	    major = Integer.parseInt(st.nextToken());
	    minor = Integer.parseInt(st.nextToken());
	    if (major > 1)
		return(null);
	    if (major == 1 && minor >= 4)
		return(null);
	    return(version);
	} catch (Exception e) {
	    return(version);
	}
    }

    public void finalize() {
	System.runFinalization();
	System.gc();
	System.runFinalization();
    }


    public void start() {

	JLabel label;
	String cp;
	int i, j, servers, quantity;
	BufferedReader is;
	String version_string;
	int rc;


	try {
	    is = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/version.txt")));
	    while((version_string = is.readLine()) != null) {
		System.out.println(version_string);
	    }
	    is.close();
	    System.out.println("------------");
	} catch(Exception e) {
	    System.out.println("Unable to read version");
	}

	// Column titles, widths and alignments; the table model and the renderers built later both
	// read this array.
	table_data = new WebVpnTableData[6];
	table_data[0] = new WebVpnTableData("Name",  175, SwingConstants.LEFT);
	table_data[1] = new WebVpnTableData("Local", 175, SwingConstants.LEFT);
	table_data[2] = new WebVpnTableData("Remote", 175, SwingConstants.LEFT);
	table_data[3] = new WebVpnTableData("Bytes Out", 100, SwingConstants.RIGHT);
	table_data[4] = new WebVpnTableData("Bytes In",   100, SwingConstants.RIGHT);
	table_data[5] = new WebVpnTableData("Sockets",    100, SwingConstants.RIGHT);
	// Reset so that a timeout after a restart can fire again.
	done = false;
	WebVpnParameter.staticInit();

	// Load DLL (if needed), and find hosts file
	rc = getWebVpnDll();
	// On a bad version, start returns before any hosts, registry or listener work, so stop has
	// nothing to restore.
	if (rc == DLL_BAD_VERSION) {
            getContentPane().add(new JLabel("<html>An old version of the WebVPN DLL was found.<br>Please close your browser and delete the following file:<br><i>" + dll_file + "</i><br>", SwingConstants.CENTER));
	    return;
	}

	    cp = checkVersion();
	    if (cp != null) {
		label = new JLabel("" +
			"<html>" +
			"Java (J2RE 1.4+) Plug-in <b>Required</b> to<br>" +
			"to run this program.<br>" +
			"Version: '" + cp + "' found."
			, SwingConstants.CENTER);
		getContentPane().add(label);
		return;
	    }

	// A stale backup is only looked for when the library loaded, because only then is host_file
	// known.
	if (rc == DLL_LOADED && !checkBackup()) {
	    Frame parent_frame = JOptionPane.getFrameForComponent(this);
	    Object[] options = {"Restore from backup",
				"Delete backup",
				"Do nothing"};
	    // Returns the chosen option's index, or -1 when the dialog is closed, which falls into the
	    // "Do nothing" branch.
	    int n = JOptionPane.showOptionDialog(parent_frame,
		"This program must not be run more than once simultaneously on the\n" +
		"same machine. If you know you are not already running this program,\n" +
		"click \"Restore from backup\" or \"Delete backup\".",
		"Backup HOSTS file found!",
		JOptionPane.YES_NO_CANCEL_OPTION,
		JOptionPane.WARNING_MESSAGE,
		null,
		options,
		options[0]);
	    if (n == 0) {
		//
		// Restore
		//
		if (backup != null) {
		    // Strips ".webvpn" to get the hosts path, moves the live file aside, moves the backup
		    // into place and then deletes the moved-aside file, so a hosts file is present at each
		    // step.
		    File the_file = new File(backup.toString().substring(0,backup.toString().lastIndexOf(".webvpn")));
		    File tmpfile = new File(the_file.toString()+".webvpn_tmp");
		    if (the_file.exists())
			the_file.renameTo(tmpfile);
		    backup.renameTo(the_file);
		    if (tmpfile.exists())
			tmpfile.delete();
		}
	    } else if (n == 1) {
		//
		// Delete
		//
		if (backup != null)
		    backup.delete();
	    } else {
		//
		// Do nothing
		//
		getContentPane().add(new JLabel("<html>Please close this program.", SwingConstants.CENTER));
		getContentPane().validate();
		// Clearing host_file stops stop() from copying the backup over the hosts file later.
		host_file = null;
		
		return;
	    }
	}
	
	// The system property overrides the applet parameter; a non-numeric value throws
	// NumberFormatException out of start.
	cp = System.getProperty("cisco.webvpndebug");
	if (cp == null)
	    cp = getParameter("webvpndebug");
	if (cp != null)
	    debug = Integer.parseInt(cp);
	if (debug > 0)
	    System.out.println("Debug level: "+debug);

	// Counts server0, server1, … until the first missing name, so a gap ends the list: server0 and
	// server2 give one entry.
	i = 0;
	while (getParameter("server" + Integer.toString(i)) != null)
	    i++;
	quantity = i;
	servers = i;
	domain = getParameter("domain");
	// j counts the extra rows (0 to 2) for the profile servers.
	if (rc == DLL_LOADED) {
	    j = 0;
	    if (getParameter("exchange") != null) {
		exchange = getExchangeServer();
		if (exchange == true) {
		    if (the_exchange_server != null)
			j++;
		    if (the_catalog_server != null)
			j++;
		    // When both names compare equal under the domain rules, the catalog server is dropped
		    // so the same host does not get two rows.
		    if (j == 2 && (WebVpnParameter.compareToWithDomain(the_exchange_server, the_catalog_server, domain) == 0)) {
			j = 1;
			the_catalog_server = null;
		    }

		    // If the binding order cannot be changed, the feature is turned off and its extra rows
		    // are discarded.
		    try {
			updateRegistry();
		    } catch(WebVpnRegKeyException e) {
			if (getDebug() >= 1)
			    System.out.println("WebVpnRegKeyException: "+e.getMessage());
			if (getDebug() >= 1)
			    System.out.println("Exchange support disabled, unable to modify registry.");
			exchange = false;
			j = 0;
		    }




		    quantity += j;
		}
	    }
	}

	// Sized for the applet's servers plus any profile-server rows.
	listeners = new WebVpnListener[quantity];
	params = new WebVpnParameter[quantity];
	for(i = 0;i < servers;i++) {
	    params[i] = new WebVpnParameter(getParameter("server"+Integer.toString(i)), domain, false);
	}

	if (exchange == true) {
	    j = 0;
	    if (the_exchange_server != null) {
		// Builds an entry in the same text form as a server parameter, e.g. "mail=80=mail:135" for
		// server "mail".
		cp = the_exchange_server + "=80=" + the_exchange_server + ":135";
		params[servers + j] = new WebVpnParameter(cp, domain, true);
		j++;
	    }

	    if (the_catalog_server != null) {
		cp = the_catalog_server + "=80=" + the_catalog_server + ":135";
		params[servers + j] = new WebVpnParameter(cp, domain, true);
		j++;
	    }
	}

	label = new JLabel("Please wait for applet to load...");
	label.setVerticalAlignment(SwingConstants.CENTER);
	label.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(label);
	getContentPane().validate();

	// If the hosts file cannot be rewritten or a second loopback address cannot be bound, only the
	// applet's own servers are kept, each is told hostUpdate(false), and the profile-server rows
	// are dropped.
	if (!updateHostsFile() || !testLoopback()) {
	    WebVpnParameter[] tmpparams;
	    tmpparams = new WebVpnParameter[servers];
	    for(i = 0;i < servers;i++) {
		tmpparams[i] = params[i];
		tmpparams[i].hostUpdate(false);
		params[i] = null;
	    }
	    params = tmpparams;
	    if (exchange == true)
		exchange = false;
	}

	if (getDebug() >= 1)
	    System.out.println("Exchange = "+exchange + "\n");

	cookie = getParameter("cookie");

        model = new WebVpnTableModel();
        table = new JTable();
        // Columns are added by hand from table_data, so the widths and alignments above take
        // effect instead of defaults.
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(model);

        for (i = 0; i < table_data.length; i ++) { 
            DefaultTableCellRenderer renderer=new DefaultTableCellRenderer();
            renderer.setHorizontalAlignment(table_data[i].alignment);
            TableColumn column=new TableColumn(i, table_data[i].width, renderer, null);
            table.addColumn(column);
        }

	pane = new JScrollPane(table);
        // Replaces the waiting label with the table.
        getContentPane().removeAll();
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(pane);

	base_url = new WebVpnBaseUrl(this);

	// Must exist before the timeout thread is built and before doStop, which interrupts and polls
	// this group.
	threads = new ThreadGroup("Listeners");

	for(i = 0;i < params.length; i++) {
            try {
                // A MalformedURLException leaves this slot null and moves on to the next entry.
                listeners[i] = new WebVpnListener(this, i);
		listeners[i].start();
            } catch(MalformedURLException e) {
		if (getDebug() >= 1)
		    System.out.println(e);
	    }
	}
    }

    /**
     * Restores the hosts file first, then the registry value, then waits for the listeners.
     */
    public void stop() {
	restoreHostsFile();
	restoreRegistry();
	doStop();
    }

    /**
     * Interrupts every thread in the listener group and polls every 250 ms until none is active;
     * there is no time limit. Does nothing when start returned before creating the group.
     */
    private void doStop() {
	if (threads != null) {
	    threads.interrupt();
	    while(threads.activeCount() > 0) {
		try {
		    Thread.sleep(250);
		} catch (InterruptedException e) {
		    if (getDebug() >= 1)
			System.out.println("WebVpnPortForward: while waiting for threads to die: "+e);
		    if (getDebug() >= 3)
			e.printStackTrace();
			
		}
	    }
	}
    }

    /**
     * Copies the hosts file to ".webvpn", then writes the new mapping lines followed by the old
     * contents. On any failure after the copy, the backup is renamed back over the file and
     * host_file is cleared.
     */
    private boolean updateHostsFile() {
	PrintWriter ps;
	BufferedReader is;
	String s;
	String search;
	String line;
	int i, j;

	if (host_file == null) {
	    if (getDebug() >= 1)
		System.out.println("Did not find hosts file!");
	    return(false);
	}

	if (getDebug() >= 1)
	    System.out.println("Found hosts file: "+host_file);

	try {
	    // A failed copy returns before the hosts file is opened for writing, so it is left as it
	    // was.
	    copyFile(host_file.toString(), host_file+".webvpn");
	} catch (IOException e) {
	    return(false);
	}

	// Timestamp added to each inserted line's trailing comment.
	line = Calendar.getInstance().getTime().toString();

	search = null;
	// The domain is used as a suffix only if it has no whitespace or control characters.
	if (domain != null && isHostsFileToken(domain)) {
	    search = "." + domain;
	}

	try {
	    ps = new PrintWriter(new BufferedWriter(new FileWriter(host_file, false)));
	    is = new BufferedReader(new FileReader(host_file+".webvpn"));
	} catch (IOException e) {
	    // Opening truncated the hosts file, so the backup is moved back before giving up.
	    host_file.delete();
	    (new File(host_file+".webvpn")).renameTo(host_file);
	    host_file = null;
	    return(false);
	}

	// With domain "lan", a remote "db.lan" also gets "db", and a remote "db" also gets "db.lan",
	// both mapped to the same local address.
	for(i = 0;i < params.length;i++) {
	    if (!isHostsFileToken(params[i].getLocalAddr()))
		continue;
	    if (!params[i].isLoopback() && isHostsFileToken(params[i].getRemoteAddr())) {
		s = params[i].getRemoteAddr();
		ps.println(params[i].getLocalAddr() + " " + s + " # added by WebVpnPortForward at " + line);
		if (search != null) {
		    if (s.endsWith(search)) {
			j = s.lastIndexOf(search);
			// j is 0 only when the remote name is exactly the suffix, so no empty short name is
			// written.
			if (j > 0) {
			    s = s.substring(0, j);
			    ps.println(params[i].getLocalAddr() + " " + s + " # added by WebVpnPortForward at " + line);
			}
		    } else {
			ps.println(params[i].getLocalAddr() + " " + s + search + " # added by WebVpnPortForward at " + line);
		    }
		}
	    }
	    // Profile-server rows also map their name to the local address.
	    if (exchange == true && params[i].isExchange() && isHostsFileToken(params[i].getName())) {
		ps.println(params[i].getLocalAddr() + " " + params[i].getName() + " # added by WebVpnPortForward at " + line);
	    }
	}

	// The old contents go after the added lines, so the new mappings come first in the file.
	try {
	    while ((s = is.readLine()) != null) {
		ps.println(s);
	    }
	    ps.close();
	    is.close();
	} catch (IOException e) {
	    host_file.delete();
	    (new File(host_file+".webvpn")).renameTo(host_file);
	    host_file = null;
	    return(false);
	}

	return(true);
    }

    /**
     * Accepts non-empty text with no whitespace or control characters, so a value cannot split
     * into extra fields or lines in the hosts file.
     */
    private static boolean isHostsFileToken(String s) {
	if (s == null || s.length() == 0)
	    return(false);
	for (int k = 0; k < s.length(); k++) {
	    char c = s.charAt(k);
	    if (Character.isWhitespace(c) || Character.isISOControl(c))
		return(false);
	}
	return(true);
    }

    /**
     * Uses the same move-aside order as start's restore. Runs only when the ".webvpn" copy exists,
     * and using it up removes the copy.
     */
    private void restoreHostsFile() {
	File hf;
	File tmpfile;

	if (host_file != null) {
	    tmpfile = new File(host_file.toString()+".webvpn_tmp");
	    hf = new File(host_file.toString()+".webvpn");
	    if (hf.exists()) {
		if (host_file.exists())
		    host_file.renameTo(tmpfile);
		hf.renameTo(host_file);
		if (tmpfile.exists())
		    tmpfile.delete();
	    }
	}
    }

    /**
     * Returns the first entry of java.library.path that is an existing directory at least as long
     * as "c:\" (three characters); shorter entries are skipped. Null when none qualifies.
     */
    private String getLibraryPath() {
	String s;
	String t;
	StringTokenizer st;
	File f;

	s = System.getProperty("java.library.path");
	st = new StringTokenizer(s, File.pathSeparator);
	while (st.hasMoreTokens()) {
	    t = st.nextToken();
	    if (t.length() >= ("c:\\").length()) {
		f = new File(t);
		if (f.exists()) {
		    if (f.isDirectory())
			return(t);
		}
	    }
	}
	return(null);
    }

    /**
     * Tries system directory + drivers\etc\hosts, then Windows directory + hosts. A candidate is
     * used only if it exists and is both readable and writable; both directory strings are also
     * kept in fields.
     */
    File getHostFileName() {
	File f;

	system_dir = WebVpnRegKey.getSysDir();
	windows_dir = WebVpnRegKey.getWinDir();

	if (getDebug() >= 1)
	    System.out.println("System dir: " + (system_dir == null ? "NULL" : system_dir));
	if (getDebug() >= 1)
	    System.out.println("Windows dir: " + (windows_dir == null ? "NULL" : windows_dir));

	if (system_dir != null) {
	    if (!system_dir.endsWith(File.separator))
		system_dir = system_dir + File.separator;
	    f = new File(system_dir + "drivers\\etc\\hosts");
	    if (f.exists() && f.canRead() && f.canWrite())
		return(f);
	}
	if (windows_dir != null) {
	    if (!windows_dir.endsWith(File.separator))
		windows_dir = windows_dir + File.separator;
	    f = new File(windows_dir + "hosts");
	    if (f.exists() && f.canRead() && f.canWrite())
		return(f);
	}

	if (getDebug() >= 1)
	    System.out.println("HOSTS File not found!");
	return(null);
    }

    /**
     * Only runs on a "\" separator. An existing library file is loaded directly; otherwise it is
     * extracted from the jar and then loaded. In both paths the reported version must be 3, and
     * host_file is found after that.
     */
    private int getWebVpnDll() {
	String library_path;
	int return_value = DLL_LOADED;

	library_path = getLibraryPath();
	if (getDebug() >= 1)
	    System.out.println("library_path = " + (library_path == null ? "NULL" : library_path));
	if (library_path == null)
	    return(DLL_NOT_LOADED);
	if (!File.separator.equals("\\")) {
	    if (getDebug() >= 1)
		System.out.println("Not windows? '"+File.separator+"'");
	    return(DLL_NOT_LOADED);
	}

	if (!library_path.endsWith(File.separator))
	    library_path = library_path + File.separator;
	// E.g. document host "vpn.example.com" gives "WebVpnRegKey3-vpn-example-com", so each host
	// keeps its own library file.
	dll_name_version = dll_name + "3" + "-" + getDocumentBase().getHost().replace('.', '-');
	dll_file = new File(library_path + dll_name_version + ".dll");
	if (getDebug() >= 1)
	    System.out.println("Looking for DLL: \"" + dll_file + "\"");
	if (dll_file.exists() && dll_file.canRead()) {
	    WebVpnRegKey p;

	    if (getDebug() >= 1)
		System.out.println("DLL exits? YES");
	    System.loadLibrary(dll_name_version);
	    // HKEY_LOCAL_MACHINE
	    p = new WebVpnRegKey(-2147483646, "SOFTWARE");
	    if (p.getVersion() != 3) {
	    	if (getDebug() >= 1) 
		    System.out.println("Bad DLL Version: expected: \"3\", got: \"" + p.getVersion() + "\"");
		return(DLL_BAD_VERSION);
	    }
	    host_file = getHostFileName();
	    return(DLL_LOADED); 
	} else {
	    InputStream is = null;
	    FileOutputStream fos = null;
	    if (getDebug() >= 1)
		System.out.println("Have to extract DLL...");
	    try { fos = new FileOutputStream(dll_file);
		is = getClass().getResourceAsStream("/"+dll_name+".dll");
		byte[] buffer = new byte[512];
		int count;
		// Copies in 512-byte chunks until read reports end of stream.
		while((count = is.read(buffer)) > 0) {
		    fos.write(buffer, 0, count);
		}
	    } catch(IOException e) {
		if (getDebug() >= 1)
		    System.out.println(getClass().getName() + ":" +getName() + " during read/write: " + e);
		if (getDebug() >= 3)
		    e.printStackTrace();
		return_value = DLL_NOT_LOADED;
	    }
	    try {
		if (is != null)
		    is.close();
	    } catch(IOException e) {
		if (getDebug() >= 1)
		    System.out.println(getClass().getName() + ":" +getName() + " during is.close(): " + e);
		if (getDebug() >= 3)
		    e.printStackTrace();
	    }
	    try {
		if (fos != null)
		    fos.close();
	    } catch(IOException e) {
		if (getDebug() >= 1)
		    System.out.println(getClass().getName() + ":" + getName() + " during fos.close(): " + e);
		if (getDebug() >= 3)
		    e.printStackTrace();
	    }
	    // A failed extraction deletes the partial file so a later run extracts again instead of
	    // loading it.
	    if (return_value != DLL_LOADED) {
		if (getDebug() >= 1)
		    System.out.println("deleting DLL");
		dll_file.delete();
		return(return_value);
	    }
	    System.loadLibrary(dll_name_version);

	    WebVpnRegKey p = new WebVpnRegKey(-2147483646, "SOFTWARE");
	    if (p.getVersion() != 3) {
		if (getDebug() >= 1)
		    System.out.println("Bad DLL version: " + p.getVersion() + ", expecting: " + 3);
		return(DLL_BAD_VERSION);
	    }
	    if (getDebug() >= 1)
		System.out.println("DLL version: " + p.getVersion());

	    host_file = getHostFileName();
	}
	return(return_value);
    }

    /**
     * Saves the original binding order, then inserts "ncacn_http" after each token ending in
     * "ncalrpc" if it is not already present. E.g. "ncalrpc,ncacn_ip_tcp" becomes
     * "ncalrpc,ncacn_http,ncacn_ip_tcp"; with no such token the value is written back as it was.
     */
    private void updateRegistry() {
	WebVpnRegKey r;
	r = new WebVpnRegKey(-2147483646, "SOFTWARE\\Microsoft\\Exchange\\Exchange Provider");
	Object o = r.getValue("Rpc_Binding_Order");
	if (o instanceof String) {
	    registry_value = (String) o;
	}

	if (getDebug() >= 1)
	    System.out.println("updateRegistry: orig value: " + registry_value);

	if (registry_value != null && !(registry_value.indexOf("ncacn_http") != -1)) {
	    StringTokenizer st;
	    String t, value;
	    value = null;
	    st = new StringTokenizer(registry_value, ",");
	    while (st.hasMoreTokens()) {
		t = st.nextToken();
		if (value != null)
		    value += ("," + t);
		else
		    value = t;
		if (t.endsWith("ncalrpc")) {
		    value += ("," + "ncacn_http");
		}
	    }

	    if (getDebug() >= 1)
		System.out.println("updateRegistry: new value: " + value);

	    if (value != null) {
		r.setValue("Rpc_Binding_Order", value);
	    }
	}
    }

    /**
     * Nothing read in updateRegistry means nothing to write back.
     */
    private void restoreRegistry() {
	if (registry_value == null) {
	    return;
	}
	WebVpnRegKey r;
	r = new WebVpnRegKey(-2147483646, "SOFTWARE\\Microsoft\\Exchange\\Exchange Provider");
	r.setValue("Rpc_Binding_Order", registry_value);
    }

    private boolean testLoopback() {
	try {
	    InetAddress l = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
	    int port = 47000;
	    ServerSocket s = new ServerSocket(port, 1, l);
	    Socket s2 = new Socket(l, port);
	    s2.close();
	    s.close();
	} catch (IOException e) {
	    return(false);
	} catch (SecurityException e) {
	    return(false);
	}
	return(true);
    }

    /**
     * Copies in 512-byte chunks and closes both streams in finally; if the output cannot be
     * opened, the input is still closed.
     */
    public static void copyFile(String in, String out) throws IOException {
	FileInputStream fis  = new FileInputStream(in);
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(out);
	    byte[] buf = new byte[512];
	    int i = 0;
	    while((i=fis.read(buf))>=0) {
		fos.write(buf,0,i);
	    }
	} finally {
	    fis.close();
	    if (fos != null)
		fos.close();
	}
    }

    /**
     * Reads params and listeners on every call, so the rows follow live counters; the row count is
     * params.length.
     */
    private class WebVpnTableModel extends AbstractTableModel {

	public int getRowCount() {
	    return(params.length);
	}

	public int getColumnCount() {
	    return(table_data.length);
	}
      
	public String getColumnName(int columnIndex) {
	    return(table_data[columnIndex].name);
	}

	public Object getValueAt(int row, int column) {
	    if (column >= 6 || column < 0)
		return(null);
	    if (row >= params.length || row < 0)
		return(null);
	    switch(column) {
	    case 0: // Name
		if (params[row].isRemoteUsed())
		    return(params[row].getName() + "*");
		else
		    return(params[row].getName());
	    case 1: // Local
		// A working row that is neither loopback nor profile-server falls through to the Remote
		// case and shows the remote address.
		if (params[row].isWorking() == false)
		    return("UNAVAILABLE");
		if (params[row].isLoopback() == true)
		    return(params[row].getLocalAddr()+":"+params[row].getLocalPort());
		if (params[row].isExchange() == true)
		    return(params[row].getRemoteAddr()+":"+params[row].getLocalPort());
	    case 2: // Remote
		if (params[row].isWorking() == false)
		    return("");
		return(params[row].getRemoteAddr()+":"+params[row].getRemotePort());
	    case 3: // Tx
		return(new Long(listeners[row].getTxStat()));
	    case 4: // Rx
		return(new Long(listeners[row].getRxStat()));
	    case 5: // Socket Count
		return(new Long(listeners[row].getConnectionCount()));
	    default:
		return(null);
	    }
	}
    }

    /**
     * Filled in start; its length fixes the column count reported by the model.
     */
    public WebVpnTableData table_data[];
    public class WebVpnTableData {
	public String name;
	public int width;
	public int alignment;

	public WebVpnTableData(String name, int width, int alignment) {
	    this.name = name;
	    this.width = width;
	    this.alignment = alignment;
	}
    }
}
