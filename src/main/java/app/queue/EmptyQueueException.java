package app.queue;

/**
 * 当消息队列为空时，产生的异常
 */
public class EmptyQueueException
    extends RuntimeException
{
}
