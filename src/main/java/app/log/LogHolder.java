/*
 * Holds a static logger obtained through LogConfig, so loading this class triggers log
 * configuration.
 */
package app.log;

import org.apache.log4j.Logger;

/**
 * 日志记录器持有者，保存一个日志记录器的引用。
 */
public class LogHolder
{
    private static Logger logger = LogConfig.getLogger(LogHolder.class);
}
