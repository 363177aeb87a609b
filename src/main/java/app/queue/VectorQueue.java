/*
 * Implements MessageQueue on a Vector. put appends at the end and take removes index 0, which
 * gives first-in first-out order. peek reads the head without removing it.
 */
package app.queue;

/**
 * 定义一个先进先出的消息队列，用于缓存准备处理的对象。
 * 该队列底层利用Vector的线程安全特性和相关方法实现同步保护。
 * 通过getInstance()可获得一个共享的单件实例。
 */
public class VectorQueue
    extends java.util.Vector
    implements MessageQueue
{

    public static VectorQueue getInstance()
    {
        return SingletonHolder.instance;
    }

    public synchronized boolean isEmpty()
    {
        return super.isEmpty();
    }

    public synchronized void clear()
    {
        super.removeAllElements();
    }

    public synchronized void put(Object message)
        throws Exception
    {
        super.addElement(message);
    }

    public synchronized Object take()
        throws Exception
    {
        // An empty queue throws the unchecked EmptyQueueException instead of returning null or
        // waiting, so callers either check isEmpty first or catch it.
        if (this.isEmpty())
        {
            throw new EmptyQueueException();
        }
        Object el = super.elementAt(0);
        // Removing index 0 shifts every remaining element down one place, so take costs time in
        // proportion to the queue's length.
        super.removeElementAt(0);
        return el;
    }

    public synchronized Object peek()
    {
        if (this.isEmpty())
        {
            throw new EmptyQueueException();
        }
        Object el = super.elementAt(0);
        return el;
    }

    public int indexOf(Object obj)
    {
        return super.indexOf(obj);
    }

    public int size()
    {
        return super.size();
    }

    /**
     * The shared instance is created when getInstance first touches this holder, and class
     * initialization makes that happen once.
     */
    private static class SingletonHolder
    {
        /**
         * 共享实例
         */
        public static final VectorQueue instance = new VectorQueue();
    }
}
