package client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;

/**
 * Client.java
 * main function of client
 * input parameters protocol ip port(if necessary) and operation
 * build the command and send it to the kvstore over the chosen protocol,
 * then print the reply
 * 
 * protocols: tc (tcp), uc (udp), rmic
 * operations: put [key] [value], get [key], del [key], store
 */
public class Client {
  private static final int TIMEOUT = 5000; // timeout for socket
  
  public static void main(String args[]) throws IOException, NotBoundException {
    if (args.length < 3 || args.length == 3 && !args[0].equals("rmic")) { // tc and uc need an operation
      System.out.print("Please input [protocol] [ip] [port](for ts&us) [parameters]");
      return;
    }
    
    String protocol = args[0] ;// protocol
    String ip = args[1]; // ip address of host
    
    // if it's tcp connection
    if (protocol.equals("tc")) {
      
      int port = Integer.valueOf(args[2]);// port of host

      // create a client socket to connect to ip:port
      Socket socket = new Socket(ip, port);
      // read timeout of socket
      socket.setSoTimeout(TIMEOUT);

      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));// read from user
      PrintStream out = new PrintStream(socket.getOutputStream());// print to socket
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));// read from socket
      String str = ""; // command send to kvstore
      
      // args[3] must be one of the four operations; any other value leaves str empty and an empty
      // line is still sent.
      switch (args[3]) {
      case "put":
        // put needs args[4] and args[5], get and del need args[4]; fewer arguments throw
        // ArrayIndexOutOfBoundsException.
        str = args[3] + " " + args[4] + " " + args[5];
        break;
      case "get":
        str = args[3] + " " + args[4];
        break;
      case "del":
        str = args[3] + " " + args[4];
        break;
      case "store":
        str = args[3];
        break;
      }

      out.println(str); // send command to kvstore

      try {
        // receive the echo from kvstore
        String echo = reader.readLine();
        System.out.println(echo);
      } catch (SocketTimeoutException e) {
        System.out.println("Time out, No response");
      }

      input.close();
      if (socket != null) {
        socket.close();
      }
      
    } else if(protocol.equals("uc")){ // if it's udp connection
      int port = Integer.valueOf(args[2]);// port of host
      
      byte receiveBuffer[] = new byte[1024];// receiveBuffer
      
      // generate udp socket
      int ds_port = 0; // any free local port, so udp clients on one host can run at once
      try(DatagramSocket ds=new DatagramSocket(ds_port); ){
        InetAddress ipAddress = InetAddress.getByName(ip);// get ip address
        
        
        String str = "";
        switch (args[3]) {
        case "put":
          str = args[3] + " " + args[4] + " " + args[5];
          break;
        case "get":
          str = args[3] + " " + args[4];
          break;
        case "del":
          str = args[3] + " " + args[4];
          break;
        case "store":
          str = args[3];
          break;
        }
        byte sendData[] = str.getBytes();
        DatagramPacket dp_send=new DatagramPacket(sendData,sendData.length,ipAddress,port);
        DatagramPacket dp_receive=new DatagramPacket(receiveBuffer, receiveBuffer.length);
        
        int tries=0;// number of tries
        boolean received=false;// is received
        
        ds.setSoTimeout(TIMEOUT);
        // Each try resends the same datagram and waits up to TIMEOUT, so no reply costs about 5 x
        // 5000 ms = 25 seconds before giving up.
        while(!received&&tries<5){// no more than 5 times and until a reply is received
          ds.send(dp_send);
          try {
            ds.receive(dp_receive);// receive
            if(!dp_receive.getAddress().equals(ipAddress)) { //check the ip address is matching
              ++tries; // a packet from an unknown source is no reply: it costs a try
              continue;
            }
            received=true;
          }catch (InterruptedIOException iioe) {
            // overtime
            ++tries;
            System.out.println("Time out,"+(5-tries)+" more tries...");
          }
        }
        if(received) {
          // Only getLength() bytes are decoded; a reply longer than 1024 bytes is cut off by the
          // receive buffer.
          String str_receive=new String(dp_receive.getData(),0,dp_receive.getLength());
          System.out.println(str_receive);
          // The receive call shrinks the packet length to the reply size, so it is reset to the
          // full buffer before any reuse.
          dp_receive.setLength(receiveBuffer.length);
      }else {// time out
        System.out.println("No response!");
      }
      }  
    }else if(protocol.equals("rmic")) { // remote objects
      // no port: the registry is on its default port, args[2] is the operation
      KVStore kvstore = (KVStore) LocateRegistry.getRegistry(ip).lookup("KVStore");
      String reply = "";
      switch (args[2]) {
      case "put":
        reply = kvstore.put(args[3], args[4]);
        break;
      case "get":
        reply = kvstore.get(args[3]);
        break;
      case "del":
        reply = kvstore.del(args[3]);
        break;
      case "store":
        reply = kvstore.store();
        break;
      }
      System.out.println(reply);
    }
  }
}
