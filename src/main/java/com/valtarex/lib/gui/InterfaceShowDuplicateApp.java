package com.valtarex.lib.gui;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What a running application offers a second copy of itself through RMI.
 */
public interface InterfaceShowDuplicateApp extends Remote
{
  public boolean isAlive() throws RemoteException;

  public void show() throws RemoteException;

  public String getProperty(String szKey) throws RemoteException;
}
