package app.queue;

/**
 * 可停止接口
 * 使用该接口的类能够根据要求停止运行。
 */
public interface Stoppable
{
    /**
     * 终止处理过程
     */
    void stop();
}
