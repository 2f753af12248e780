/*
 * Finds NFS servers and lists their exports or mounts by building ONC RPC messages by hand and
 * exchanging them over UDP. getNFSHosts must run first: it opens the shared socket, broadcasts a
 * portmapper GETPORT request for mountd to port 111, and turns each nonzero port in the replies
 * into an NFSHost. getEXPORT(NFSHost) and getDUMP then reuse that socket and sendPacket, point it
 * at the host's mountd port, send one call and parse one reply with the XDR readers below.
 * getEXPORT(String) instead parses the output of the showmount command.
 */
package com.obnetia.brisque.javaFE.mountWizard;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

public class RPCUtil {
	static final int MAX_LEN = 2920;
	DatagramSocket dgSocket;
	byte[] buff = new byte[MAX_LEN];
	/**
	 * receivedPacket keeps this first MAX_LEN array even after buff is reassigned to outgoing
	 * request bytes, so receives never write into a send buffer.
	 */
	DatagramPacket receivedPacket = new DatagramPacket(buff, buff.length);
	DatagramPacket sendPacket;
	ByteArrayOutputStream baos;
	DataOutputStream dos;
	ByteArrayInputStream bais;
	DataInputStream dis;

	public Vector getNFSHosts(String broadcast) throws Exception {
		Vector hosts = new Vector();

		// Any earlier socket is closed so a repeated search starts fresh. Later calls to
		// getEXPORT(NFSHost) and getDUMP depend on the socket and sendPacket created here.
		if (dgSocket != null)
			dgSocket.close();
		dgSocket = new DatagramSocket();
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		createGETPORTCall(dos);
		InetAddress addr = InetAddress.getByName(broadcast);
		buff = baos.toByteArray();
		sendPacket = new DatagramPacket(buff, buff.length, addr, 111);

		// A 100 ms timeout bounds the search: when no reply arrives within that window, receive
		// throws SocketTimeoutException, a subclass of InterruptedIOException, which ends the loop
		// below.
		dgSocket.setSoTimeout(100);
		dgSocket.send(sendPacket);
		try {
			// collect replies until the receive times out
			while (true) {
				dgSocket.receive(receivedPacket);
				// The GETPORT result is the last XDR integer of the reply, so only the final 4
				// bytes are read; a port of 0 means mountd is not registered on that host.
				bais = new ByteArrayInputStream(receivedPacket.getData(),
						receivedPacket.getLength() - 4, 4);
				dis = new DataInputStream(bais);
				int port = dis.readInt();
				if (port != 0)
					hosts.add(new NFSHost(
							receivedPacket.getAddress().getHostName(), port));
				bais.close();
				dis.close();
			}
		} catch (InterruptedIOException ex) {
		}
		return hosts;
	}

	public Vector getEXPORT(String host) {
		Vector dirs = new Vector();
		// showmount is not run on Windows, so an empty vector is returned there.
		if (System.getProperty("os.name").startsWith("Win")) {
			return dirs;
		}
		String[] args = new String[3];
		args[0] = new String("/usr/bin/showmount");
		args[1] = new String("-e");
		args[2] = host;
		try {
			Process proc = Runtime.getRuntime().exec(args);  
			InputStream is = proc.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String tmp = reader.readLine();
			// Header lines are skipped until the first line that holds a slash, which is the first
			// export path.
			while (tmp.indexOf("/") == -1) {
				tmp = reader.readLine();
			}
			while (tmp != null) {
				// Only the text before the first space, the directory, is kept. Any exception ends
				// parsing, and the entries read so far are returned.
				dirs.add(tmp.substring(0, tmp.indexOf(" ")));
				tmp = reader.readLine();
			}
		} catch (Exception ex) {
		}
		return dirs;

	}

	public Vector getEXPORT(NFSHost host) throws Exception {
		// getNFSHosts must have run first, because the socket and sendPacket it created are
		// pointed here from the portmapper at this host's mountd port.
		dgSocket.setSoTimeout(1000);
		sendPacket.setPort(host.port);
		sendPacket.setAddress(InetAddress.getByName(host.name));
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		createEXPORTCall(dos);
		dos.close();
		buff = baos.toByteArray();
		sendPacket.setLength(buff.length);
		sendPacket.setData(buff);
		dgSocket.send(sendPacket);
		// Setting the length back to MAX_LEN restores the full buffer, because the previous
		// receive shrank it to that packet's size.
		receivedPacket.setLength(MAX_LEN);
		dgSocket.receive(receivedPacket);

		bais = new ByteArrayInputStream(receivedPacket.getData(), 0, receivedPacket.getLength());
		dis = new DataInputStream(bais);
		return readEXPORTReply(dis);
	}
	
	/**
	 * Works like getEXPORT(NFSHost), but sends the DUMP call and uses the DUMP parser.
	 */
	public Vector getDUMP(NFSHost host) throws Exception {
		dgSocket.setSoTimeout(1000);
		sendPacket.setPort(host.port);
		sendPacket.setAddress(InetAddress.getByName(host.name));
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		createDUMPCall(dos);
		dos.close();
		buff = baos.toByteArray();
		sendPacket.setLength(buff.length);
		sendPacket.setData(buff);
		dgSocket.send(sendPacket);
		receivedPacket.setLength(MAX_LEN);
		dgSocket.receive(receivedPacket);

		bais = new ByteArrayInputStream(receivedPacket.getData(), 0, receivedPacket.getLength());
		dis = new DataInputStream(bais);
		return readDUMPReply(dis);
	}

	private static void createEXPORTCall(DataOutputStream dos)
			throws IOException {
		dos.writeInt(0x9431343c); // xid
		dos.writeInt(0); // msg_type=0(CALL)
		dos.writeInt(2); // rpc_vers=2
		dos.writeInt(100005); // prog=mountd
		dos.writeInt(1); // vers=1
		dos.writeInt(5); // proc=5
		dos.writeInt(0); // cred flavor (AUTH_NULL)
		dos.writeInt(0); // cred length (0)
		dos.writeInt(0); // verf flavor (AUTH_NULL)
		dos.writeInt(0); // verf length (0)
	}

	private static Vector readEXPORTReply(DataInputStream dis)
			throws IOException {
		Vector dirs = new Vector();
		dis.skipBytes(8); // xid,msg_type
		int replyState = dis.readInt();
		dis.skipBytes(8); // verf flavor, length
		int acceptState = dis.readInt(); // accept state
		// A reply is accepted only when reply state and accept state are both 0; any other value
		// throws.
		if (replyState != 0 || acceptState != 0) {
			throw new RuntimeException("PRC Call failed");
		}
		int valueFollows = dis.readInt();
		while(valueFollows == 1){
			int length	= dis.readInt();
			checkLength(dis, length);
			byte[] bytes = new byte[length];
			dis.read(bytes);
			dirs.add(new String(bytes, "latin1"));
			// For example, a 5-byte name gives -5 & 3 = 3 pad bytes and ends on an 8-byte
			// boundary, while an 8-byte name gives 0.
			dis.skipBytes(-length & 3); // XDR pads strings to 4 bytes
			// Each group entry is a value-follows flag and then a length-prefixed string; (n + 3)
			// & ~3 rounds the length up, so 5 becomes 8, which skips the padded text.
			while (dis.readInt() == 1) // group names
				dis.skipBytes((dis.readInt() + 3) & ~3);
			valueFollows	= dis.readInt();
		}
		return dirs;
	}
	
	private static Vector readDUMPReply(DataInputStream dis)
			throws IOException {
		Vector dirs = new Vector();
		dis.skipBytes(8); // xid,msg_type
		int replyState = dis.readInt();
		dis.skipBytes(8); // verf flavor, length
		int acceptState = dis.readInt(); // accept state
		if (replyState != 0 || acceptState != 0) {
			throw new RuntimeException("PRC Call failed");
		}
		int valueFollows = dis.readInt();
		// Each mount entry holds a host name and then a directory, so the returned vector
		// alternates host, directory, host, directory.
		while(valueFollows == 1){
			int length	= dis.readInt();
			checkLength(dis, length);
			byte[] bytes = new byte[length];
			dis.read(bytes);
			dirs.add(new String(bytes, "latin1"));
			dis.skipBytes(-length & 3);
			length	= dis.readInt();
			checkLength(dis, length);
			bytes = new byte[length];
			dis.read(bytes);
			dirs.add(new String(bytes, "latin1"));
			dis.skipBytes(-length & 3);
			valueFollows	= dis.readInt();
		}
		return dirs;
	}
	
	private static void checkLength(DataInputStream dis, int length)
			throws IOException {
		// Negative lengths and lengths beyond the bytes still unread are rejected, so a damaged
		// reply cannot cause an oversized array allocation.
		if (length < 0 || length > dis.available()) {
			throw new IOException("Invalid length in RPC reply: " + length);
		}
	}

	private static void createDUMPCall(DataOutputStream dos)
	    throws IOException {
	dos.writeInt(0x9431344c);			//xid
	dos.writeInt(0);   				//msg_type=0(CALL)
	dos.writeInt(2);   				//rpc_vers=2 
	dos.writeInt(100005);      		//prog=mountd
	dos.writeInt(1);   				//vers=1 
	dos.writeInt(2);	   			//proc=2
	dos.writeInt (0);			//cred flavor (AUTH_NULL)
	dos.writeInt (0);       		//cred length (0) 
	dos.writeInt (0);    			//verf flavor (AUTH_NULL)
	dos.writeInt (0);       		//verf length (0)    
	}

	private static void createGETPORTCall(DataOutputStream dos)
			throws IOException {
		dos.writeInt(0x90e36aa4); // xid 
		dos.writeInt(0); // msg_type=0(CALL) 
		dos.writeInt(2); // rpc_vers=2 
		dos.writeInt(100000); // prog=portmapper 
		dos.writeInt(2); // vers=2 
		dos.writeInt(3); // proc=3(GETPORT) 
		// Unlike the mountd calls, GETPORT sends AUTH_UNIX credentials. Their 24-byte body is the
		// stamp, the name length 3 followed by four name bytes, uid, gid and an empty group count.
		dos.writeInt(1); // cred 
		dos.writeInt(24); // length      
		dos.writeInt(0xdd55333c); // stamp      
		dos.writeInt(3);   		// machine name length
		dos.writeByte(78); // machine name 
		dos.writeByte(70); 
		dos.writeByte(83); 
		dos.writeByte(240); 
		dos.writeInt(0);			// uid
		dos.writeInt(0);			// gid
		dos.writeInt(0);			// length of groups array

		dos.writeInt (0);  			// verf flavor        
		dos.writeInt (0);  			// verf length            

		// GETPORT params..
		dos.writeInt(0x000186a5); // prog=mountd 
		dos.writeInt(1); // vers=1 
		dos.writeInt(0x11); // udp proto=0x11(17) 
		dos.writeInt(0); // port (ignored)      
	}
}
