package com.elviro.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback an admin client exports to the engine.
 */
public interface ClientCallback extends Remote {

	public void settingsChanged(options.ProxySettings settings) throws RemoteException;

}
