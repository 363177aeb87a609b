/*
 * Wraps Hibernate persistence calls in static methods that each take a session from
 * SessionManager. Writes go through executeWithListeners, which runs the named operation in a
 * transaction, notifies the registered post-action listeners, flushes, then commits or rolls back.
 * Reads build HQL through createQuery, which can add an equality where clause from a parameter
 * table and binds its values by name. The static listener list is shared by every caller of this
 * class.
 */
package app.hibernate;


import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import app.log.LogConfig;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateHelper
{
	private static Logger logger = LogConfig.getLogger(HibernateHelper.class);
	/**
	 * Listeners run in registration order after each write that has notification on; the list is
	 * an unsynchronized ArrayList shared by all callers.
	 */
	private static List<OperationListener> postActions = new ArrayList<OperationListener>();

	public static void addPostAction(OperationListener listener)
	{
		// the list is declared with another element type, so it is filled through a raw view
		((List)postActions).add(listener);
	}

	public static void removePostAction(OperationListener listener)
	{
		postActions.remove(listener);
	}

	public static void clearPostActions()
	{
		postActions.clear();
	}

	public static void executeOperation(Object obj, String operation) throws Exception
	{
		executeWithParams(obj, operation, null, null);
	}

	public static void update(Object obj) throws Exception
	{
		executeWithParams(obj, "update", null, null);
	}
	
	public static void merge(Object obj) throws Exception
	{
		executeWithParams(obj, "merge", null, null);
	}

	public static void save(Object obj) throws Exception
	{
		executeWithParams(obj, "save", null, null);
	}
	
	public static void simpleDelete(Object obj) throws Exception
	{
		executeWithParams(obj, "simpledelete", null, null);
	}

	public static void executeWithParams(Object obj, String operation, String hql, Hashtable params) throws Exception
	{
		executeWithListeners(obj, operation, hql, params, true);
	}
	
	/**
	 * The operation string selects the action; an unrecognized string changes nothing yet still
	 * notifies listeners and commits. Listeners run inside the transaction before the flush, so a
	 * listener that throws rolls the whole operation back.
	 */
	public static void executeWithListeners(Object obj, String operation, String hql, Hashtable params, boolean notifyListeners) throws Exception
	{
		Session session = null;
		Transaction trans = null;
		boolean hasException = false;
		try
		{
			session = SessionManager.openSession();
			trans = session.beginTransaction();
			// Only the HQL-based delete may run without an object.
			if (obj == null && !operation.equals("delete"))
				throw new Exception("The object is null!Please check the data.");

			if (operation.equals("save"))
				session.save(obj);
			else if (operation.equals("update"))
			{
				try
				{
					session.update(obj);
				}
				catch (NonUniqueObjectException e)
				{
					// Another instance with the same id is already in the session, so this
					// object's state is copied onto that instance instead.
					session.merge(obj);
				}
			}
			else if (operation.equals("merge"))
				session.merge(obj);
			
			else if (operation.equals("simpledelete"))
			{
				try
				{
					session.delete(obj);
				}
				catch (NonUniqueObjectException e)
				{
					// merge returns the instance the session manages, and that instance is the one
					// deleted.
					session.delete(session.merge(obj));
				}
			}
			else if (operation.equals("delete"))
			{
				if (hql != null && !hql.trim().equals(""))
					createQuery(hql, params, -1, -1, session).executeUpdate();
				else
					throw new Exception("The hql is null or empty!");
			}
			
			if (notifyListeners)
			{
				for (OperationListener listener : (List<OperationListener>)(List)postActions)
					listener.onOperation(obj, operation, hql, params);
			}

			session.flush();
		}
		catch (Exception e)
		{
			hasException = true;
			logger.error(e, e);
			throw e;
		}
		finally
		{
			// Any failure rolls back; otherwise the transaction commits only if it is still
			// active. Clearing detaches every loaded entity but leaves the session open.
			if (trans != null)
			{
				if (hasException)
					trans.rollback();
				else if (trans.isActive())
					trans.commit();
			}
			if (session != null)
				session.clear();
		}
	}

	public static Object load(Class clazz, Serializable id) throws Exception
	{
		// Flushing and then clearing drops earlier session state, so the lookup is not answered
		// from this session's first-level cache.
		Session session = SessionManager.openSession();
		session.flush();
		session.clear();
		return session.load(clazz, id);
	}

	/**
	 * Each key becomes an equality test against a parameter of the same name; with keys id and
	 * name the result is " where  id = :id and  name = :name", in whatever order the table
	 * enumerates.
	 */
	private static String buildWhereClause(Hashtable params)
	{
		if (params != null)
		{
			String where = " where ";
			Enumeration keys = params.keys();
			boolean isFirst = true;
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				if (!isFirst)
					where = where + " and ";
				where = where + " " + key + " = :" + key;
				isFirst = false;
			}
			return where;
		}
		return "";
	}

	private static void bindParameters(Query parameterizedQuery, Hashtable params)
	{
		if (params != null)
		{
			Enumeration keys = params.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				Object value = params.get(key);
				// Only String, Integer and Boolean values are bound; any other type is logged and
				// its parameter is left unset.
				if (value instanceof String)
					parameterizedQuery.setString(key, (String)value);
				else if (value instanceof Integer)
					parameterizedQuery.setInteger(key, (Integer)value);
				else if (value instanceof Boolean)
					parameterizedQuery.setBoolean(key, (Boolean)value);
				else
					logger.error("The type is not supported!");
			}
		}
	}

	/**
	 * Runs raw SQL on the session's JDBC connection; failures are printed, not thrown, so callers
	 * cannot tell whether the statement ran.
	 */
	public static void executeSql(String sql)
	{
		Session session;
		Statement pstmt;
		try
		{
			session = SessionManager.openSession();
			pstmt = session.connection().createStatement();
			pstmt.execute(sql);
			pstmt.close();
		}
		catch (HibernateException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public static Iterator iterate(String hql, Hashtable params)
	{
		Query query = null;
		try
		{
			query = createQuery(hql, params, -1, -1, SessionManager.openSession());
			return query.iterate();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	private static Query createQuery(String hql, Hashtable params, int start, int limit, Session session)
	{
		boolean hasException = false;
		Query query = null;
		
		try
		{
			// the where clause goes before an order by (PagedHqlQuery appends its order)
			int order = hql.toLowerCase().indexOf(" order by ");
			// A query that already has a where clause is left as is, and the params are only
			// bound. Example: "from User order by name" with key id becomes "from User where  id =
			// :id order by name".
			if (hql.toLowerCase().indexOf(" where ") <= 0)
				hql = order < 0 ? hql + buildWhereClause(params)
						: hql.substring(0, order) + buildWhereClause(params) + hql.substring(order);
			
			query = session.createQuery(hql);
			
			bindParameters(query, params);
			
			// A negative start or limit, such as the -1 passed by iterate and the HQL delete,
			// leaves that paging setting off.
			if (start >= 0)
				query.setFirstResult(start);
			
			if (limit >= 0)
				query.setMaxResults(limit);
		}
		catch (Exception e)
		{
			hasException = true;
			logger.error(e, e);
		}
		return query;
	}

	public static List list(String hql, Hashtable params, int start, int limit)
	{
		Query query = null;
		try
		{
			// The session comes from SessionManager and is not closed here.
			query = createQuery(hql, params, start, limit, SessionManager.openSession());
			return query.list();
		}
		catch (Exception e)
		{
			throw e;
		}
		
	}

}
