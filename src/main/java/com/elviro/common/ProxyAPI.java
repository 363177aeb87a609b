package com.elviro.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The proxy admin engine's remote API (bound as rmi://host:5858/ProxyAPI):
 * client ids, callbacks and reflective calls of server-side classes.
 */
public interface ProxyAPI extends Remote {

	public long register(ClientCallback callback) throws RemoteException;

	public long allocateId() throws RemoteException;

	public void destroy(long id) throws RemoteException;

	public Object invoke(String className, String methodName, Object[] args, String host, long id)
			throws RemoteException;

	public Object invoke(String className, String methodName, Object[] args, long id) throws RemoteException;

}
