/*
 * Callback run by HibernateHelper inside the write transaction, before flush.
 */
package app.hibernate;

import java.util.Hashtable;

public interface OperationListener
{
	public void onOperation(Object object, String operation, String hql, Hashtable params);
}
