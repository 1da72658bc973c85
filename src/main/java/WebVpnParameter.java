import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class WebVpnParameter implements Comparable
{
    private String name;
    private int hostid;
    private int local_port;
    private int orig_local_port;
    private int remote_port;
    private int flags;
    private String local_addr;
    private String remote_addr;
    private boolean loopback;
    private static int next_hostid=2;
    private String domain;
    /**
     * Holds one entry per distinct remote address as judged by compareTo, and is used to share
     * host ids between entries.
     */
    private static TreeSet collection;
    private boolean exchange;
    private boolean working=true;
    private boolean remote_port_in_use=false;

    public static void staticInit() {
	collection= new TreeSet();
	next_hostid=2;
    }

    public void notWorking() {
	working=false;
    }

    public boolean isWorking() {
	return working;
    }

    public void remoteUsed() {
	remote_port_in_use=true;
    }

    public boolean isRemoteUsed() {
	return remote_port_in_use;
    }

    public boolean badPorts() {
	if (getLocalPort()==0 || remote_port==0)
	    return true;
	else
	    return false;
    }

    /**
     * Case-insensitive comparison that also counts a bare name as equal to its domain-qualified
     * form. For example, "mail" and "mail.corp" with domain "corp" give 0. When they don't match,
     * the plain case-insensitive order is returned.
     */
    public static int compareToWithDomain(String a, String b,String domain) {
	int ret;

	ret=a.compareToIgnoreCase(b);
	if (ret==0)
	    return ret;

	// if one of the strings have no domain name, try to apply it.
	if (domain!=null) {
	    if ((a+"."+domain).compareToIgnoreCase(b)==0)
		return 0;
	    if ((b+"."+domain).compareToIgnoreCase(a)==0)
		return 0;
	}
	return ret;
    }

    public int compareTo(Object o) throws ClassCastException {
	WebVpnParameter b = (WebVpnParameter) o;
	// Uses this entry's domain, not b's, and uses getRemoteAddr, so exchange entries with an IP
	// remote are keyed by name.
	return compareToWithDomain(getRemoteAddr(), b.getRemoteAddr(),domain);
    }

    public WebVpnParameter(String arg_string,String d,boolean exch) {
	exchange=exch;
	init(arg_string,d);
    }

    public WebVpnParameter(String arg_string,String d) {
	exchange=false;
	init(arg_string,d);
    }

    private void init(String arg_string,String d) {
	StringTokenizer st;
	boolean error=false;
	long flags_remote=0;

	domain=d;
	st= new StringTokenizer(arg_string, ":=", false);
	try {
	    name=st.nextToken();
	    orig_local_port=Integer.parseInt(st.nextToken(),10);
	    remote_addr=st.nextToken();
	    flags_remote=Long.parseLong(st.nextToken(),10);
	} catch(NoSuchElementException nse) {
	    error=true;
	} catch(NumberFormatException nfe) {
	    error=true;
	}
	// Extra fields also mark the entry as bad.
	if (st.hasMoreElements()) {
	    error=true;
	}

	if (name==null) error=true;
	if (remote_addr==null) error=true;

	if (error) {
	    // Bad input leaves both ports at 0, so badPorts reports true for this entry.
	    if (name==null) name="INVALID NAME";
	    remote_addr="INVALID ADDRESS";
	    flags_remote=0; orig_local_port=0;
	    System.out.println("Bad configuration: '"+arg_string+"', cannot be used");
	}

	// Low 16 bits give the port and the next 16 bits give the flags. For example, 65616 (0x10050)
	// gives port 80 and flags 1.
	remote_port=(int)(flags_remote & 0xffffL);
	flags=(int)((flags_remote >> 16) & 0xffffL);

	// A failed add means an equal remote address is already registered, so this entry takes that
	// host's id instead of a new one.
	if (collection.add(this)==false) {
	    Iterator it=collection.iterator();
	    while(it.hasNext()) {
		Object oo=it.next();
		if (oo instanceof WebVpnParameter) {
		    WebVpnParameter wvp=(WebVpnParameter)oo;
		    if (compareTo(wvp)==0) { // same host?
			hostid=wvp.hostid;
		    }
		}
	    }
	} else {
	    hostid=next_hostid;
	    next_hostid++;
	}
	hostUpdate(true);
    }

    public boolean isExchange() {
	return exchange;
    }

    public String getName() {
	return name;
    }

    public String getLocalAddr() {
	return local_addr;
    }

    public int getLocalPort() {
	if (isExchange())
	    return orig_local_port;
	else
	    return local_port;
    }

    public String getTrueRemoteAddr() {
	return remote_addr;
    }

    public String getRemoteAddr() {
	if (isIpAddress(remote_addr) && isExchange())
	    return name;
	else
	    return remote_addr;
    }

    public int getRemotePort() {
	return remote_port;
    }

    public int getRemoteFlags() {
	return flags;
    }

    public void hostUpdate(boolean force) {
	// Named hosts get their own loopback address and keep the remote port;
	// otherwise the configured local port on 127.0.0.1 is used.
	if (force && (!isIpAddress(remote_addr) || (isExchange() && !isIpAddress(name)))) {
	    local_port=remote_port;
	    local_addr="127.0.0."+Integer.toString(hostid);
	    loopback=false;
	} else {
	    local_port=orig_local_port;
	    local_addr="127.0.0.1";
	    loopback=true;
	}
    }

    public boolean isLoopback() {
	return loopback;
    }

    public static boolean isIpAddress(String address) {
	StringTokenizer st = new StringTokenizer(address, ".");

	// Only the first four dot-separated tokens are checked, and each must parse as an integer from
	// 0 to 255. Fewer than four tokens gives false.
	for(int x = 0; x < 4; x++) {
	    int number;
	    if (!st.hasMoreTokens())
		return false;
	    String s = st.nextToken();
	    if (s==null)
		return false;
	    try {
		number=Integer.parseInt(s,10);
	    } catch (NumberFormatException nfe) {
		return false;
	    }
	    if (number<0 || number>255)
		return false;
	}
	return true;
    }
}
