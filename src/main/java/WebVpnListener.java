/*
 * Accepts loopback connections on one configured local port and forwards each one through a socket
 * obtained from the parent's base URL, using two WebVpnConnection threads per client. The listener
 * also holds one table row's statistics: the connection count and the received and sent byte
 * totals. Copier threads update these through synchronized methods, each of which refreshes the
 * row. In exchange mode a client first sends an RPC_CONNECT header naming host:port, which is
 * parsed to pick the target before the copiers start. Setup failures mark the parameter not
 * working and show a warning dialog.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class WebVpnListener extends Thread {
  private ServerSocket server_socket;
  private WebVpnPortForward parent;
  private WebVpnParameter param;
  private AbstractTableModel table;
  /**
   * Index of this listener's row in the parent's table model.
   */
  private int row;
  private WebVpnBaseUrl base_url;
  /**
   * count grows by 1 for each copier thread that starts, so by 2 for each session.
   */
  private long count = 0, rx = 0, tx = 0;
  private String cookie;

  public WebVpnParameter getParameter() {
    return param;
  }
  /**
   * Direction codes passed to each WebVpnConnection and back through incrementStat.
   */
  static final int UPDATE_RX = 1;
  static final int UPDATE_TX = 2;
  /**
   * Outcomes of the exchange header read: NO_ERROR proceeds, ABORT_ERROR closes the client
   * silently, CLOSE_ERROR replies 501 and then closes.
   */
  static final int NO_ERROR = 1;
  static final int ABORT_ERROR = 2;
  static final int CLOSE_ERROR = 3;

  public WebVpnListener(WebVpnPortForward p, int r)
    throws MalformedURLException
  {
    // The thread name carries the row number.
    super(p.getThreadGroup(), null, "WebVpnListner"+r);
    
    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ": "+"constructed");
    
    // set fields
    parent = p;
    row = r;
    param = p.getSocketParameter(r);
    table = p.getTableModel();
  }

  private void updateTable() {
    // Repaints only this listener's row.
    table.fireTableRowsUpdated(row, row);
  }
  
  public synchronized void updateConnectionCount(int value) {
    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"updateConnectionCount("+Integer.toString(value)+")");
    count += value;
    updateTable();
  }

  public synchronized long getConnectionCount() {
    // Each session runs two copiers that each add 1, so halving gives sessions: two live sessions
    // make count 4 and return 2. While one copier of a pair has exited and the other is still
    // running, count is odd and the result rounds down.
    return (count / 2);
  }
  
  public synchronized void incrementRxStat(long chunk_size) {
    if (WebVpnPortForward.getDebug() >= 3)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"incrementRxStat("+Long.toString(chunk_size)+")");
    rx += chunk_size;
    updateTable();
  }

  public synchronized void incrementTxStat(long chunk_size) {
    if (WebVpnPortForward.getDebug() >= 3)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"incrementTxStat("+Long.toString(chunk_size)+")");
    tx += chunk_size;
    updateTable();
  }

  /**
   * Not synchronized itself, because each target method is; a type other than UPDATE_RX or
   * UPDATE_TX changes nothing.
   */
  public void incrementStat(int type, long chunk_size) {
    if (type == UPDATE_RX)
      incrementRxStat(chunk_size);
    if (type == UPDATE_TX)
      incrementTxStat(chunk_size);
  }
  
  public synchronized long getRxStat() {
    return rx;
  }

  public synchronized long getTxStat() {
    return tx;
  }
  
  public void finalize() {
    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"finalize()");
  }

  public void run() {
    Socket s = null;
    try {
      
      // create the server
      if (WebVpnPortForward.getDebug() >= 2)
	System.out.println(this.getClass().getName()+":"+this.getName()+
			   ":"+"run()"+": Creating ServerSocket");

      /* check to see if any ports are bad */
      if (param.badPorts()) {
	// A bad configuration is marked and shown in the row, a warning is displayed, and run()
	// returns without opening a socket.
	param.notWorking();
	updateTable();
	JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(parent),
				      "Unable to provide the \""+param.getName()+
				      "\" service.\n"+
				      "The configuration of this service is incorrect.\n"+
				      "Please notify your network administrator.",
				      "Cannot open port.",
				      JOptionPane.WARNING_MESSAGE);
	return;
      }
    
      // Retries the bind until it succeeds or the loopback case gives up.
      while (true) {
	try {
	  // Backlog of 2, bound only to the configured local address.
	  server_socket = new ServerSocket(param.getLocalPort(),
					   2,
					   InetAddress
					   .getByName(param
						      .getLocalAddr()));
	} catch (BindException e) {
	  /* fall back to another local port if possible */
	  if (!param.isLoopback()) {
	    System.out.println("Service: "+
			       param.getName()+", "+
			       "address already in use: "+
			       param.getLocalPort()+
			       " on "+InetAddress
			       .getByName(param.getLocalAddr())+
			       ", trying local port");
	    // For a non-loopback local address, the parameter is changed through hostUpdate(false) and
	    // remoteUsed(), and the bind is retried with whatever port and address it then reports.
	    param.hostUpdate(false);
	    param.remoteUsed();
	    updateTable();
	    continue;
	  } else {
	    System.out.println("Service: "+
			       param.getName()+", "+
			       "address already in use: "+
			       param.getLocalPort()+" on "+
			       InetAddress.getByName(param.getLocalAddr())+
			       ", cannot be used");
	    // A busy loopback port has no fallback, so the service is marked not working and the
	    // thread ends.
	    param.notWorking();
	    updateTable();
	    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(parent),
					  "Unable to provide the \""+param.getName()+"\" service.\n"+
					  "The local port ("+param.getLocalPort()+") is already used on this workstation.",
					  "Cannot open port.",
					  JOptionPane.WARNING_MESSAGE);
	    
	    return;
	  }
	}
	break;
      }
      
      /* Listen on port */
      server_socket.setSoTimeout(250);
      // accept() waits at most 250 ms, so an interrupt ends this loop within about a quarter
      // second.
      while (!this.isInterrupted()) {
	s = null;
	
	/* get connection */
	try {
	  s = server_socket.accept();
	} catch (SocketTimeoutException e) {
	  // A timeout is the normal idle path; it only returns to the interrupt check.
	  continue;
	}
	
	/* verify address */
	byte[] a = s.getInetAddress().getAddress();
	
	if (WebVpnPortForward.getDebug() >= 2)
	  System.out.println(this.getClass().getName()+":"+this.getName()+
			     ": "+"Conn from: "+s.getInetAddress()+
			     " -> "+param.getRemoteAddr());
	
	if ((a.length == 4) && (a[0] == 127) && (a[1] == 0) && (a[2] == 0)) {
	  /* set remote address */
	  String raddr = param.getRemoteAddr();
	  int rport = param.getRemotePort();
	  // Configured target; in exchange mode raddr and possibly rport are replaced from the request
	  // below.
	  int rflags = param.getRemoteFlags();

	  /* update raddr if using exchange server */
	  if (param.isExchange())
	    raddr = param.getTrueRemoteAddr();

	  InputStream cis = s.getInputStream();
	  OutputStream cos = s.getOutputStream();
	  byte[] client_buffer;
	
	  /* exchange: read initial bytes to make sure that we can */ 
	  /* process a rpc command on this connection */
	  if (param.isExchange()) {
	    int cmd_processing = NO_ERROR;
	    String cmd_string = "";
	    int cnt = 0;
	    
	    while (true) {
	      // wait up to ten times 0.1 sec for data
	      int avail = cis.available();
	      // check if no chars
	      if (avail == 0) {
		// cnt is not reset when data arrives, so the whole header gets at most ten empty polls of
		// 100 ms, about one second in total.
		if (++cnt <= 10) {
		  if (WebVpnPortForward.getDebug() >= 1)
		    System.out.println("Waiting for data... "+cnt+"");
		  Thread.sleep(100);
		  continue;
		}
		
		/* abort */
		if (WebVpnPortForward.getDebug() >= 1)
		  System.out.println("Waited too long for data.");
		
		cmd_processing = ABORT_ERROR;

		break;
		
	      } else if (avail < 0) {
		cmd_processing = ABORT_ERROR;
		break;
	      }

	      /* read the command */
	      client_buffer = new byte[avail];
	      // May read fewer than avail bytes, so only cl bytes are used below.
	      int cl = cis.read(client_buffer);
	      
	      if (cl <= 0) {
		cmd_processing = ABORT_ERROR;
		break;
	      }

	      /* dump the buffer if requested */
	      if (WebVpnPortForward.getDebug() >= 3) {
		System.out.println("cis.read():");
		System.out.println("--------------------");
		WebVpnConnection.printBytes(client_buffer, cl);
		System.out.println("--------------------");
	      }

	      /* build the cmd string */
	      cmd_string = cmd_string + new String(client_buffer, 0 , cl);
	      
	      /* check for complete header, if complete exit loop */
	      String break_string = "\n\n";
	      // The header ends at the first blank line, found as "\n\n" or else "\r\n\r\n";
	      // cmd_string is cut before it.
	      int break_index = cmd_string.indexOf(break_string);

	      /* also accept CRLF line ends */
	      if (break_index < 0) {
		break_string = "\r\n\r\n";
		break_index = cmd_string.indexOf(break_string);
	      }
	      if (break_index >= 0) {
		cmd_string = cmd_string.substring(0, break_index);
		break;
	      }
	      
	      /* if we have a command of decent length abort */
	      if (cmd_string.length() > 512) {
		if (WebVpnPortForward.getDebug() >= 1)
		  System.out.println("Exchange processing: did not get full request (too much data)!");
		
		// A header over 512 characters with no blank line is the one outcome answered with 501
		// before closing.
		cmd_processing = CLOSE_ERROR;
		break;
	      }
	    }
	  
	    /* better be an rpc request */
	    if ((cmd_processing == NO_ERROR) &&
		(!cmd_string.startsWith("RPC_CONNECT "))) {
	      /* report our problem */
	      if (WebVpnPortForward.getDebug() >= 1)
		System.out.println("Exchange processing: unknown command: \""+
				   cmd_string+"\"");
	      cmd_processing = ABORT_ERROR;
	    }

	    /* send error back if need to */
	    String msg_txt = null;
	    if (cmd_processing == CLOSE_ERROR) {
	      if (WebVpnPortForward.getDebug() >= 1)
		System.out.println("Got an error...");
	      
	      msg_txt = "HTTP/1.1 501 Not Implemented\r\n\r\n";
	      cos.write(msg_txt.getBytes());
	      cos.flush();
	    }
	    
	    /* close socket if exchange processing done */
	    if (cmd_processing != NO_ERROR) {
	      // Only this client is dropped; the listener keeps accepting.
	      s.close();
	      continue;
	    }
	  
	    if (WebVpnPortForward.getDebug() >= 3)
	      System.out.println("Exchange request: "+cmd_string);
	    
	    /* Process it, find target */
	    int s_index = cmd_string.indexOf(":");
	    // For "RPC_CONNECT host:6001 HTTP/1.1", e_index is 11, s_index is the colon, and f_index
	    // is the space after 6001, giving raddr "host" and new_rport 6001.
	    int e_index = cmd_string.indexOf(" ");
	    int f_index = cmd_string.indexOf(" ", (e_index + 1));
	    int new_rport;
	    try {
	      raddr = cmd_string.substring((e_index + 1), s_index);
	      new_rport = Integer.parseInt(cmd_string.substring((s_index + 1),
								f_index));
	    } catch (RuntimeException e) {
	      /* not "RPC_CONNECT host:port ...": close this client only */
	      s.close();
	      // A missing colon or second space makes an index -1 so substring throws, as does a
	      // non-numeric port; only this client is closed.
	      continue;
	    }
	    /* use the port from the request unless it is 593 */
	    if (new_rport != 593) {
	      if (WebVpnPortForward.getDebug() >= 1)
		System.out.println("Using calculated port from request");

	      // A requested port of 593 leaves the configured rport in place.
	      rport = new_rport;
	    }
	    
	    /* report what we are talking about */
	    if (WebVpnPortForward.getDebug() >= 1)
	      System.out.println("Connecting to exchange server: \""+
				 raddr+"\":"+rport);
	  
	    /* ack connect request */
	    msg_txt = ("HTTP/1.1 200 OK\r\n"+
		       "Server: Microsoft-IIS/5.0\r\n\r\n");
	    // The acknowledgement goes out before the remote socket is opened.
	    cos.write(msg_txt.getBytes());
	    cos.flush();
	  }
	  
	  // null means no remote connection could be made, so the client is closed.
	  Socket ss = parent.getBaseUrl().getSocket(raddr, rport, rflags);
	  if (ss == null) {
	    if (WebVpnPortForward.getDebug() >= 2)
	      System.out.println(this.getClass().getName()+":"+this.getName()+
				 ": "+"connection to server is null");
	    
	    s.close();
	    continue;
	  }

	  // A 5000 ms read timeout lets both copiers wake up and check for interrupts.
	  s.setSoTimeout(5000);
	  ss.setSoTimeout(5000);
	  
	  OutputStream sos = ss.getOutputStream();
	  InputStream sis = ss.getInputStream();
	  
	  // create the threads to plumb up the two sockets to each other
	  new WebVpnConnection(this, UPDATE_TX, s, cis, sos, (rport == 135)).start();
	  // The TX copier reads the client and writes the remote side, and the RX copier does the
	  // reverse; each owns and closes the socket it reads from. The rport == 135 flag turns on
	  // EPT_MAP rewriting in both directions.
	  new WebVpnConnection(this, UPDATE_RX, ss, sis, cos, (rport == 135)).start();
	  continue;
	  
	} else {
	  /* Not local, close */
	  if (WebVpnPortForward.getDebug() >= 2)
	    System.out.println(this.getClass().getName()+":"+this.getName()+
			       ": "+"not from a loopback address");
	  // A non-loopback client is closed unread.
	  s.close();
	  continue;
	}
      }
      
      if (isInterrupted()) {
	if (WebVpnPortForward.getDebug() >= 4)
	  System.out.println(this.getClass().getName()+":"+this.getName()+
			     ": "+"interrupted!");
      }
      
      // cleanup
      server_socket.close();
    } catch (Exception e) {
      if (WebVpnPortForward.getDebug() >= 1)
	System.out.println(this.getClass().getName()+":"+this.getName()+
			   ":"+e+"");
      if (WebVpnPortForward.getDebug() >= 3)
	e.printStackTrace();
      /* release the port and the client being set up */
      try {
	// Releases the client being set up and the listening port; errors while closing are ignored.
	if (s != null)
	  s.close();
	if (server_socket != null)
	  server_socket.close();
      } catch (Exception ce) {}
    }

    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"run() (exit)");
  }

}
