/*
 * Drives Client.main end to end and checks what it prints. KVStoreServer is started once for tcp
 * and udp on port 5199, with rmi on the default registry port. Each operation swaps System.out for
 * a buffer and compares the trimmed output. The job tests share that one store, so each job
 * empties it again, letting a later job's store reply be exactly {b=2}. The other tests use
 * sockets of their own to check usage, timeouts and udp retries.
 */
package client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import kvstore.KVStoreServer;

/**
 * ClientTest.java
 * runs Client.main against the kvstore stand-in and checks what it prints
 */
public class ClientTest {
  private static final String PORT = "5199"; // stand-in's port

  @BeforeClass
  public static void startKVStore() throws Exception {
    // KVStoreServer.main starts its listener threads and returns, so being @BeforeClass it binds
    // the port once for every test.
    KVStoreServer.main(new String[] {PORT});
  }

  // run the client on a host with one operation and return what it printed
  private static String run(String[] to, String... operation) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Client.main(Stream.concat(Arrays.stream(to), Arrays.stream(operation)).toArray(String[]::new));
    } finally {
      // Restored even when Client throws, or later tests would print into this buffer.
      System.setOut(stdout);
    }
    // trim drops the line separator println adds after the reply.
    return printed.toString().trim();
  }

  // one job: put two keys, get one, del it, get it again, store, then leave the store empty
  private static void job(String... to) throws Exception {
    assertEquals("OK", run(to, "put", "a", "1"));
    assertEquals("OK", run(to, "put", "b", "2"));
    assertEquals("1", run(to, "get", "a"));
    assertEquals("OK", run(to, "del", "a"));
    assertEquals("Key not found", run(to, "get", "a"));
    assertEquals("{b=2}", run(to, "store"));
    // Reply unchecked; removing b only leaves the shared store empty for the next job.
    run(to, "del", "b");
  }

  @Test
  public void tcpJob() throws Exception {
    job("tc", "127.0.0.1", PORT);
  }

  @Test
  public void udpJobWithHostName() throws Exception {
    job("uc", "localhost", PORT);
  }

  @Test
  public void rmiJob() throws Exception {
    job("rmic", "127.0.0.1");
  }

  @Test
  public void udpSkipsAPacketFromAnotherSender() throws Exception {
    try (DatagramSocket host = new DatagramSocket(0);
        DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
      new Thread(() -> {
        try {
          DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
          host.receive(request);
          other.send(new DatagramPacket(new byte[1], 1, request.getSocketAddress()));
          host.send(new DatagramPacket("OK".getBytes(), 2, request.getSocketAddress()));
        } catch (Exception e) {
        }
      }).start();
      assertEquals("OK", run(new String[] {"uc", "127.0.0.1", "" + host.getLocalPort()}, "store"));
    }
  }

  @Test
  public void fewerThanThreeArgumentsPrintUsage() throws Exception {
    // Two arguments are fewer than three, so the client prints its usage instead of connecting.
    assertEquals("Please input [protocol] [ip] [port](for ts&us) [parameters]", run(new String[] {"tc", "127.0.0.1"}));
  }

  @Test
  public void tcpServerThatNeverAnswersTimesOut() throws Exception {
    try (ServerSocket silent = new ServerSocket(0)) {
      // The connection is accepted by the backlog but nothing is ever written back, so the
      // client's read must time out.
      assertEquals("Time out, No response", run(new String[] {"tc", "127.0.0.1", "" + silent.getLocalPort()}, "store"));
    }
  }

  @Test
  public void udpGivesUpAfterFiveTries() throws Exception {
    try (DatagramSocket silent = new DatagramSocket(0)) {
      String printed = run(new String[] {"uc", "127.0.0.1", "" + silent.getLocalPort()}, "store");
      // Five tries counted down from 4 to 0; %n matches the platform line separator println uses.
      assertEquals(String.format("Time out,4 more tries...%nTime out,3 more tries...%nTime out,2 more tries...%n"
          + "Time out,1 more tries...%nTime out,0 more tries...%nNo response!"), printed);
    }
  }
}
