/*
 * Hands out a cached Hibernate session, building one SessionFactory from /hibernate.cfg.xml on
 * first need. Thread mode keeps one session per thread; single mode, the one set here, shares one
 * static session across all callers. A new session is opened only when the cached one is null or
 * closed; if the factory cannot be built, the error is printed and null is returned, and the next
 * call retries.
 */
package app.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class SessionManager
{
	private static String CONFIG_PATH = "/hibernate.cfg.xml";
	private static final ThreadLocal threadSession = new ThreadLocal();
	private static final Configuration configuration = new Configuration();
	private static SessionFactory sessionFactory;
	private static Session session = null;
	private static final int MODE_THREAD = 1;
	private static final int MODE_SINGLE = 2;
	private static int sessionMode = 2;

	public synchronized static Session openSession() throws HibernateException
	{
		Session session = null;
		if (sessionMode == MODE_THREAD)
			session = (Session)threadSession.get();
		else if (sessionMode == MODE_SINGLE)
			session = SessionManager.session;
		
		if (session == null || !session.isOpen())
		{
			if (sessionFactory == null)
			{
				try
				{
					configuration.configure(CONFIG_PATH);
					sessionFactory = configuration.buildSessionFactory();
				}
				catch (Exception e)
				{
					System.err.println("%%%% Error Creating SessionFactory %%%%");
					e.printStackTrace();
				}
			}
			session = sessionFactory != null ? sessionFactory.openSession() : null;

			if (sessionMode == MODE_THREAD)
				threadSession.set(session);
			else if (sessionMode == MODE_SINGLE)
				SessionManager.session = session;
		}
		return session;
	}

	/**
	 * In single mode the static reference is kept, so the next openSession sees it closed and
	 * opens a fresh one.
	 */
	public static void closeSession() throws HibernateException
	{
		Session session = null;
		
		if (sessionMode == MODE_THREAD)
		{
			session = (Session)threadSession.get();
			threadSession.set(null);
		}
		
		else	if (sessionMode == MODE_SINGLE)
			session = SessionManager.session;
		
		if (session != null)
			session.close();
	}

	private SessionManager()
	{
	}

}
