/*
 * Copies bytes one way between two sockets on its own thread. A listener creates one instance that
 * reads the local client and writes the remote side, and a second one for the reverse, so each
 * forwarded session has a pair. Each non-empty chunk is counted in the listener's statistics,
 * patched in place when the parameter is in exchange mode, dumped as hex at high debug levels, and
 * then written and flushed. When reading ends or fails, the thread closes both streams and its
 * socket, and lowers the connection count it raised at start.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WebVpnConnection extends Thread {
  InputStream is;
  OutputStream os;
  WebVpnListener parent;
  WebVpnParameter param;
  /**
   * Direction of this copier: WebVpnListener.UPDATE_RX reads the remote side and writes the
   * client, UPDATE_TX the reverse. It picks which listener byte counter grows and the wording of
   * log lines.
   */
  int stat;
  /**
   * Set only for an UPDATE_RX copier in exchange mode. It is cleared on the first non-empty chunk,
   * so only that chunk is tested for the ncacn_http greeting.
   */
  boolean check_first_rx = false;
  /**
   * Shared by all instances; it only gives each thread a distinct name suffix, such as
   * WebVpnConnection0, then WebVpnConnection1.
   */
  static int number = 0;
  /**
   * True when the listener's remote port is 135; only then are the EPT_MAP rewrites below tried.
   */
  boolean is_port_135;
  /**
   * The socket this copier reads from; run() closes it last, after both streams.
   */
  Socket s;

  public WebVpnConnection(WebVpnListener p, int type, Socket socket,
			  InputStream i, OutputStream o, boolean is135) {
    
    // Runs in the listener's thread group.
    super(p.getThreadGroup(), null, "WebVpnConnection"+number);
    ++number;

    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ": constructed");
    
    /* set fields */
    this.s = socket;
    is = i;
    os = o;
    parent = p;
    stat = type;
    is_port_135 = is135;
    param = parent.getParameter();

    /* check to see if we come from the exchange server */
    if ((type == WebVpnListener.UPDATE_RX) && (param.isExchange())) {
      check_first_rx = true;
    }
  }

  public void finalize() {
    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"finalize()");
  }
  
  /**
   * Prints the first len bytes of buf, 16 per line: each byte as two uppercase hex digits and a
   * space, then three spaces, then the same bytes as characters, with ISO control characters shown
   * as dots. For example, 20 bytes give one full line and one line of 4 bytes.
   */
  public static void printBytes(byte buf[], int len) {
    int index, i;
    for (index = 0;
	 ((len - index) >= 16);
	 index += 16) {
      /* hex part */
      String hex = "";
      
      for (i = 0;i < 16;i++) {
	// Java bytes are signed, so adding 256 maps -128..-1 to 128..255; -1 becomes 255 and prints as
	// FF.
	int unsigned_byte = buf[index +i];
	if (unsigned_byte < 0)
	  unsigned_byte = unsigned_byte + 256;
	String rep = Integer.toString(unsigned_byte, 16);
	
	// Keeps every byte two digits wide: 10 gives "a", which becomes "0A".
	if (rep.length() == 1)
	  hex = hex + "0";
	
	hex = hex + (rep.toUpperCase() + " ");
      }
      
      /* text part */
      hex = hex + "   ";
      for (i = 0;i < 16;i++) {
	int writeable_byte = buf[index +i];
	if (writeable_byte < 0) {
	  writeable_byte = writeable_byte + 256;
	}
	char writeable_char = (char)writeable_byte;
	
	if (Character.isISOControl(writeable_char)) {
	  hex = hex + ".";
	} else {
	  hex = hex + Character.toString(writeable_char);
	}
      }      
      System.out.println(hex);
      
    }
    
    int left_over = (len - index);
    if (left_over > 0) {
      /* hex part */
      String hex = "";
      
      for (i = 0;i < left_over;i++) {
	int unsigned_byte = buf[index +i];
	if (unsigned_byte < 0)
	  unsigned_byte = unsigned_byte + 256;
	String rep = Integer.toString(unsigned_byte, 16);
	
	if (rep.length() == 1)
	  hex = hex + "0";
	
	hex = hex + (rep.toUpperCase() + " ");
      }

      // Pads the short last line with 19 - left_over spaces before its text part; with 4 bytes
      // left, 12 hex characters are followed by 15 spaces.
      i = 19 - left_over;
      while (i > 0) {
	hex = hex + " ";
	i -= 1;
      }

      /* text part */
      for (i = 0;i < left_over;i++) {
	int writeable_byte = buf[index +i];
	if (writeable_byte < 0) {
	  writeable_byte = writeable_byte + 256;
	}
	char writeable_char = (char)writeable_byte;
	
	if (Character.isISOControl(writeable_char)) {
	  hex = hex + ".";
	} else {
	  hex = hex + Character.toString(writeable_char);
	}
      }      
      System.out.println(hex);
    }
  }
  
  public void run() {
    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+this.getName()+
			 ":"+"run()");

    /* update table */
    parent.updateConnectionCount(1);
    
    // Reused for every chunk, so one read carries at most 4096 bytes.
    byte[] client_buffer = new byte[4096];
    while (!this.isInterrupted()) {

      /* get a chunk of data */
      int chunk_size = 0;
      try {
	// Returns the number of bytes read, or -1 at end of stream; a read that outlasts the socket
	// timeout throws instead.
	chunk_size = is.read(client_buffer);
      } catch (SocketTimeoutException e) {
	if (WebVpnPortForward.getDebug() >= 1)
	  System.out.println("SocketTimeoutException: "+
			     this.getClass().getName()+":"+this.getName()+
			     ": "+e+"");
	// The listener gives both sockets a 5000 ms timeout, so a quiet peer only times out; looping
	// lets the interrupt flag be checked again. This catch must come before
	// InterruptedIOException, which SocketTimeoutException extends.
	continue;
      } catch (InterruptedIOException e) {
	if (WebVpnPortForward.getDebug() >= 1)
	  System.out.println("Interrupted(read): "+this.getClass().getName()+
			     ":"+this.getName()+": "+e+"");
	if (WebVpnPortForward.getDebug() >= 4)
	  e.printStackTrace();
	continue;
      } catch (Exception e) {
	if (WebVpnPortForward.getDebug() >= 1)
	  System.out.println(this.getClass().getName()+":"+this.getName()+
			     ": "+"Exception when reading: "+
			     ((stat == WebVpnListener.UPDATE_RX) ?
			      "from concentrator " : "from applicaton ")+e+"");
	if (WebVpnPortForward.getDebug() >= 3) {
	  e.printStackTrace();
	}
	
	break;
      }
      // -1 means the peer closed its side, so this direction stops and cleans up.
      if (chunk_size < 0) {
	/* done */
	break;
      }

      /* keep the stats */
      if (chunk_size > 0) {
	// Counted before any rewrite or greeting check, so a dropped greeting still counts.
	parent.incrementStat(stat, chunk_size);
      } else {
	continue;
      }
	
      // Patches are made in place within the current chunk only, so each check first needs the
      // chunk long enough to hold the highest index it writes.
      if (param.isExchange()) {
	/* look at first byte for RPC type */
	if (client_buffer[0] == 0x05) {
	  
	  /* if this is a BIND_ACK rewrite the secondary address to "593" */
	  if ((chunk_size >= (28 + 2)) && (client_buffer[2] == 0x0C)) {
	    if (WebVpnPortForward.getDebug() >= 2)
	      System.out.println("updating BIND_ACK");
	      
	    // Needs at least 30 bytes, since indices 26 through 29 are written.
	    client_buffer[26] = 0x35;
	    client_buffer[27] = 0x39;
	    client_buffer[28] = 0x33;
	    client_buffer[29] = 0x00;
	  }
	} else if (((chunk_size >= (22 + 2)) &&
		    ((client_buffer[22] +
		      client_buffer[23]) == 0x03)) &&
		   (is_port_135)) {
	  /* update EPT_MAP requests/reply */
	
	  /* look for EPT_MAP_REQUEST */
	  if ((chunk_size >= 131) && (client_buffer[2] == 0x00)) {
	    if (WebVpnPortForward.getDebug() >= 2)
	      System.out.println("updating EPT_MAP_REQUEST");

	    // Needs at least 131 bytes, since index 130 is the highest written.
	    client_buffer[117] = 7;
	
	    client_buffer[130] = 0;
	    client_buffer[129] = 0;
	    client_buffer[128] = 0;
	    client_buffer[127] = 0;
	    client_buffer[120] = 0;
	    client_buffer[121] = -121;
	    client_buffer[124] = 9;
	    
	  } else if ((chunk_size >= 134) && (client_buffer[2] == 0x02)) {	    
	    if (WebVpnPortForward.getDebug() >= 2)
	      System.out.println("updating EPT_MAP_REPLY");
	  
	    // Needs at least 134 bytes to reach index 133.
	    client_buffer[133] = 31;
	  }
	}      
      }
      
      /* dump buffer */
      if (WebVpnPortForward.getDebug() >= 3) {
	System.out.println(this.getClass().getName()+":"+this.getName()+
			   ": "+"data Rx: bytes = "+Integer.toString(chunk_size));
	if (stat == WebVpnListener.UPDATE_RX) {
	  System.out.println("Received Data: ("+chunk_size+")");
	} else {
	  System.out.println("Transmitted Data: ("+chunk_size+")");
	}
	printBytes(client_buffer, chunk_size);
      }

      /* check message */
      if (check_first_rx) {
	// Cleared before the comparison, so a later chunk with the same text is forwarded.
	check_first_rx = false;
	
	String hello_str;
	hello_str = new String(client_buffer, 0, chunk_size);
	if (WebVpnPortForward.getDebug() >= 2)
	  System.out.println("Should I ignore this: \""+hello_str+"\"?");
	// Only a chunk that is exactly this text is dropped; the same text with any extra bytes is
	// forwarded whole.
	if (hello_str.equals("ncacn_http/1.0")) {
	  if (WebVpnPortForward.getDebug() >= 2)
	    System.out.println("Ignoring ncacn_http line...");
	  continue;
	}
      }

      /* send data */
      try {
	// Writes exactly the chunk_size bytes read, after any patching.
	os.write(client_buffer, 0, chunk_size);
	os.flush();
      } catch (InterruptedIOException e) {
	// An interrupted write is only logged, and the loop goes on to the next read.
	if (WebVpnPortForward.getDebug() >= 4) {
	  System.out.println(this.getClass().getName()+
			     ":"+this.getName()+
			     "Interrupted: "+e+"");
	  e.printStackTrace();
	}
      } catch (Exception e) {
	if (WebVpnPortForward.getDebug() >= 1)
	  System.out.println(this.getClass().getName()+":"+
			     this.getName()+": "+
			     "Exception when writing: "+
			     ((stat == WebVpnListener.UPDATE_TX) ?
			      "to concentrator " : "to applicaton ")+e+"");
	if (WebVpnPortForward.getDebug() >= 3) {
	  e.printStackTrace();
	}
	
	// Any other write failure ends this direction.
	break;
      }
    }

    // Each close has its own try, so a failure here still lets the other closes run and the
    // connection count be lowered.
    try {
      is.close();
    } catch (IOException e) {
      if (WebVpnPortForward.getDebug() >= 1)
	System.out.println(this.getClass().getName()+
			   ":"+this.getName()+
			   " during is.close(): "+e+"");
      if (WebVpnPortForward.getDebug() >= 3)
	e.printStackTrace();
    }

    try {
      os.close();
    } catch (IOException e) {
      if (WebVpnPortForward.getDebug() >= 1)
	System.out.println(this.getClass().getName()+
			   ":"+this.getName()+
			   " during os.close(): "+e+"");
      if (WebVpnPortForward.getDebug() >= 3)
	e.printStackTrace();
    }

    /* update table */
    parent.updateConnectionCount(-1);

    if (WebVpnPortForward.getDebug() >= 2)
      System.out.println(this.getClass().getName()+":"+
			 this.getName()+
			 ":"+"run() (exit)");
    try {
      // Only the socket this copier read from; the partner thread closes the other one.
      s.close();
    } catch (IOException e) {
      if (WebVpnPortForward.getDebug() >= 1)
	System.out.println(this.getClass().getName()+
			   ":"+this.getName()+
			   " during s.close(): "+e+"");
      if (WebVpnPortForward.getDebug() >= 3)
	e.printStackTrace();
    }
  }
}
