/*
 * Gives static access to User records through a Hibernate SessionFactory built once from the
 * default configuration file. Each thread lazily gets its own session, kept in a ThreadLocal until
 * closeSession is called. The query methods open a transaction on that session, commit it on
 * success or roll it back on error, then flush and clear the session, so the returned objects are
 * detached from it. Errors are logged and reported as a null return.
 */
package com.elviro.vpn.server;

import com.elviro.vpn.common.type.User;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

import app.log.LogConfig;

public class UserDao {

    private static Logger logger = LogConfig.getLogger(UserDao.class);

    private static final SessionFactory sessionFactory;

    static {
        try {
            // Create the SessionFactory from hibernate.cfg.xml
            sessionFactory = new Configuration().configure().buildSessionFactory();
        } catch (Throwable ex) {
            // Make sure you log the exception, as it might be swallowed
            logger.error("Initial SessionFactory creation failed.", ex);
            // The error aborts class initialization, so every later use of UserDao fails too.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Holds each thread's session; it is set by getSession and cleared by closeSession.
     */
    public static final ThreadLocal<Session> sessionHolder = new ThreadLocal<Session>();
    public static Session currentSession = null;
    /**
     * The flag is true, so the shared currentSession is never opened and every call uses a session
     * for its own thread.
     */
    private static boolean useThreadLocal = true;

    static {
        if (!useThreadLocal) {
            currentSession = sessionFactory.openSession();
        }
    }

    /**
     * Opens a session on the first call from a thread and returns that same session to that thread
     * afterwards.
     */
    private static Session getSession() throws HibernateException {
        if (useThreadLocal) {
            Session session = sessionHolder.get();
            if (session == null) {
                session = sessionFactory.openSession();
                sessionHolder.set(session);
            }
            return session;
        } else {
            return currentSession;
        }
    }

    /**
     * Removes the thread's session before closing it, so the next getSession from this thread
     * opens a fresh one.
     */
    public static void closeSession() throws HibernateException {
        Session session = sessionHolder.get();
        sessionHolder.set(null);
        if (session != null)
            session.close();
    }

    /**
     * Returns every stored user, or null if the query fails, so callers must not assume a non-null
     * list.
     */
    public static List<User> listUsers() {

        Transaction tx = null;

        boolean hasException = false;
        Session s = null;
        try {
            s = getSession();
            tx = s.beginTransaction();
            // The list is built before the finally block runs, so the commit and clear that follow
            // do not take its contents away.
            List<User> users = s.createQuery("from User").list();

            return users;

        } catch (Exception e) {
            hasException = true;
            logger.error(e, e);
            return null;
        } finally {
            // Commits even read-only transactions on success, and rolls back only when an
            // exception was caught.
            if (tx != null) {
                if (hasException) {
                    tx.rollback();
                } else {
                    tx.commit();
                }
            }

            // Clearing empties the thread's long-lived session, so later calls do not return stale
            // cached objects.
            if (s != null) {
                s.flush();
                s.clear();
            }
        }

    }

    /**
     * Returns the first user whose username matches exactly. Null means either no match or a
     * failed query; the two cases look the same to callers.
     */
    public static User findUserByName(String name) {

        Transaction tx = null;

        boolean hasException = false;
        Session s = null;
        try {
            s = getSession();
            tx = s.beginTransaction();

            Query query = s.createQuery("from User as u where u.username=:username");
            query.setString("username", name);

            List<User> users = query.list();
            Iterator<User> it = users.iterator();
            // If more than one row matches, only the first one in result order is returned.
            if (it.hasNext()) {
                User user = it.next();
                return user;
            }

            return null;

        } catch (Exception e) {
            hasException = true;
            logger.error(e, e);
            return null;
        } finally {
            if (tx != null) {
                if (hasException) {
                    tx.rollback();
                } else {
                    tx.commit();
                }
            }
            if (s != null) {
                s.flush();
                s.clear();
            }
        }

    }

    /**
     * Starts 1,000,000 threads 1 ms apart, each looking up "test" while locked on UserDao.class,
     * so the lookups run one at a time. It then sleeps 100 times for 10 s, calling the garbage
     * collector after each sleep.
     */
    public static void stressTest(String args[]) {

        for (int i = 0; i < 1000000; i++) {
            new Thread() {
                @Override
                public void run() {
                    synchronized (UserDao.class) {
                        System.out.println("" + UserDao.findUserByName("test").getIp());
                    }
                }
            }.start();

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            for (int j = 0; j < 100; j++) {
                Thread.sleep(10000);
                System.gc();

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
