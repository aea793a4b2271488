package client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import kvstore.KVStoreServer;

/**
 * ClientTest.java
 * runs Client.main against the kvstore stand-in and checks what it prints
 */
public class ClientTest {
  private static final String PORT = "5199"; // stand-in's port, never the client's 1235

  @BeforeClass
  public static void startKVStore() throws Exception {
    KVStoreServer.main(new String[] {PORT});
  }

  // run the client and return what it printed
  private static String run(String... args) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Client.main(args);
    } finally {
      System.setOut(stdout);
    }
    return printed.toString().trim();
  }

  @Test
  public void tcpJob() throws Exception {
    assertEquals("OK", run("tc", "127.0.0.1", PORT, "put", "a", "1"));
    assertEquals("OK", run("tc", "127.0.0.1", PORT, "put", "b", "2"));
    assertEquals("1", run("tc", "127.0.0.1", PORT, "get", "a"));
    assertEquals("OK", run("tc", "127.0.0.1", PORT, "del", "a"));
    assertEquals("Key not found", run("tc", "127.0.0.1", PORT, "get", "a"));
    assertEquals("{b=2}", run("tc", "127.0.0.1", PORT, "store"));
    run("tc", "127.0.0.1", PORT, "del", "b");
  }

  @Test
  public void udpJob() throws Exception {
    assertEquals("OK", run("uc", "127.0.0.1", PORT, "put", "a", "1"));
    assertEquals("OK", run("uc", "127.0.0.1", PORT, "put", "b", "2"));
    assertEquals("1", run("uc", "localhost", PORT, "get", "a"));
    assertEquals("OK", run("uc", "127.0.0.1", PORT, "del", "a"));
    assertEquals("Key not found", run("uc", "127.0.0.1", PORT, "get", "a"));
    assertEquals("{b=2}", run("uc", "127.0.0.1", PORT, "store"));
    run("uc", "127.0.0.1", PORT, "del", "b");
  }

  @Test
  public void fewerThanThreeArgumentsPrintUsage() throws Exception {
    assertEquals("Please input [protocol] [ip] [port](for ts&us) [parameters]", run("tc", "127.0.0.1"));
  }

  @Test
  public void tcpServerThatNeverAnswersTimesOut() throws Exception {
    try (ServerSocket silent = new ServerSocket(0)) {
      assertEquals("Time out, No response", run("tc", "127.0.0.1", "" + silent.getLocalPort(), "store"));
    }
  }

  @Test
  public void udpGivesUpAfterFiveTries() throws Exception {
    try (DatagramSocket silent = new DatagramSocket(0)) {
      String printed = run("uc", "127.0.0.1", "" + silent.getLocalPort(), "store");
      assertEquals(String.format("Time out,4 more tries...%nTime out,3 more tries...%nTime out,2 more tries...%n"
          + "Time out,1 more tries...%nTime out,0 more tries...%nNo response!"), printed);
    }
  }
}
