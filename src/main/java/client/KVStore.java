package client;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * KVStore.java
 * remote interface of the kvstore, looked up as "KVStore" by the rmic client
 * each method returns the kvstore's reply
 */
public interface KVStore extends Remote {
  /**
   * Replies are text: the tests expect "OK" from put and "Key not found" for a missing key.
   */
  String put(String key, String value) throws RemoteException;

  String get(String key) throws RemoteException;

  String del(String key) throws RemoteException;

  String store() throws RemoteException;
}
