package kvstore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.TreeMap;

import client.KVStore;

/**
 * KVStoreServer.java
 * stand-in for the kvstore server, not part of the client
 * keeps one in-memory map in key order and answers the text commands
 * that Client builds, over tcp and udp on one port, and serves the same
 * store over rmi as "KVStore" in a registry on the default port, 1099
 *
 * start: java -cp target/classes:target/test-classes kvstore.KVStoreServer PORT
 */
public class KVStoreServer implements KVStore {
  private static final String NOT_FOUND = "Key not found";
  private final Map<String, String> map = new TreeMap<>();

  public synchronized String put(String key, String value) {
    map.put(key, value);
    return "OK";
  }

  public synchronized String get(String key) {
    String value = map.get(key);
    return value == null ? NOT_FOUND : value;
  }

  public synchronized String del(String key) {
    return map.remove(key) == null ? NOT_FOUND : "OK";
  }

  public synchronized String store() {
    return map.toString();
  }

  // answer one text command: operation and its number of words
  String answer(String command) {
    String[] words = command.split(" ", 3);
    switch (words[0] + words.length) {
    case "put3":
      return put(words[1], words[2]);
    case "get2":
      return get(words[1]);
    case "del2":
      return del(words[1]);
    case "store1":
      return store();
    default:
      return "Invalid command";
    }
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    KVStoreServer server = new KVStoreServer();

    // tcp: one line in, one line back per connection
    ServerSocket tcp = new ServerSocket(port);
    serve(() -> {
      try (Socket socket = tcp.accept()) {
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        new PrintStream(socket.getOutputStream(), true).println(server.answer(line == null ? "" : line));
      }
    });

    // udp: one datagram in, one datagram back to the sender
    DatagramSocket udp = new DatagramSocket(port);
    serve(() -> {
      DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
      udp.receive(in);
      byte[] reply = server.answer(new String(in.getData(), 0, in.getLength())).getBytes();
      udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
    });

    // rmi: the remote reference handed out points at this machine
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    LocateRegistry.createRegistry(Registry.REGISTRY_PORT).rebind("KVStore", UnicastRemoteObject.exportObject(server, 0));

    System.out.println("kvstore stand-in on port " + port + " (tcp and udp), rmi registry on " + Registry.REGISTRY_PORT);
  }

  interface Step {
    void run() throws IOException;
  }

  // run a listener's step over and over on a thread of its own
  private static void serve(Step step) {
    new Thread(() -> {
      while (true) {
        try {
          step.run();
        } catch (IOException e) {
          System.err.println(e);
        }
      }
    }).start();
  }
}
