package app.queue;

/**
 * 定义一个先进先出的消息队列，用于缓存和传递需要处理的数据。
 */
public interface MessageQueue
{
    /**
     * 检查队列中是否存在待处理的消息
     * @return 消息队列是否已经为空
     */
    boolean isEmpty();

    /**
     * 清空消息队列
     */
    void clear();

    /**
     * 向队列中存放一个消息
     * @param message 待存入队列的一个消息
     * @throws Exception 异常
     */
    void put(Object message)throws Exception;

    /**
     * 从队列中取出一个消息
     * @return 一个消息对象
     * @throws Exception 异常
     */
    Object take()throws Exception;

    /**
     * 获得队列当前的大小
     * @return size 消息队列的大小
     */
    int size();
}
