package com.obnetia.brisque.javaFE.mountWizard;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The mount protocol calls, against Debian's rpc.mountd as stubs/run starts it (stubs/exports,
 * stubs/rmtab), and against a socket here that answers one call with a reply given by the test.
 */
public class RPCUtilTest {
  RPCUtil rpc = new RPCUtil();
  NFSHost host;

  @Before
  public void setUp() throws Exception {
    Vector hosts = rpc.getNFSHosts("127.0.0.1");
    assertEquals(1, hosts.size());
    host = (NFSHost)hosts.get(0);
  }

  @Test
  public void exportListsEveryDirectory() throws Exception {
    assertEquals(new HashSet(Arrays.asList("/srv/exp1", "/srv/export/home", "/srv/media22")),
        new HashSet(rpc.getEXPORT(host)));
  }

  @Test
  public void dumpListsHostAndDirectoryPairs() throws Exception {
    Vector dump = rpc.getDUMP(host);
    // getDUMP returns a flat list of host, directory, host, directory. The four entries are joined
    // into two pairs and compared as sets, so their order doesn't matter.
    assertEquals(4, dump.size());
    assertEquals(new HashSet(Arrays.asList("127.0.0.1 /srv/exp1", "client2.lan /srv/export/home")),
        new HashSet(Arrays.asList(dump.get(0) + " " + dump.get(1), dump.get(2) + " " + dump.get(3))));
  }

  /** Answers the next call on a local socket with the reply header, accept state and body. */
  Exception exportFails(int acceptState, int... body) throws Exception {
    // Port 0 lets the system pick a free port, which is then handed to NFSHost.
    DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    Thread answer = new Thread(() -> {
      try {
        DatagramPacket call = new DatagramPacket(new byte[RPCUtil.MAX_LEN], RPCUtil.MAX_LEN);
        server.receive(call);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(reply);
        // DataOutputStream writes each int as four big-endian bytes. acceptState is the sixth
        // word, and the body words follow it.
        for (int i : new int[] {0x9431343c, 1, 0, 0, 0, acceptState})
          dos.writeInt(i);
        for (int i : body)
          dos.writeInt(i);
        server.send(new DatagramPacket(reply.toByteArray(), reply.size(), call.getSocketAddress()));
      } catch (IOException e) {
      }
    });
    answer.start();
    try {
      rpc.getEXPORT(new NFSHost("127.0.0.1", server.getLocalPort()));
      return null;
    } catch (Exception e) {
      return e;
    } finally {
      // Joined before close, so the answer thread has sent its reply or failed before the socket
      // is released.
      answer.join();
      server.close();
    }
  }

  @Test
  public void badRepliesFail() throws Exception {
    // A nonzero accept state must fail with this exact message, spelling included.
    assertEquals("PRC Call failed", exportFails(1).getMessage());
    // Accept state 0 with this three-word body must fail as an IOException about an invalid
    // length.
    Exception e = exportFails(0, 1, 100, 0x2f616263);
    assertTrue(e instanceof IOException);
    assertTrue(e.getMessage().startsWith("Invalid length in RPC reply"));
  }
}
