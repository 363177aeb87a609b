package app.dns;

import app.net.ServerConfig;

import threading.ThreadPool;
import threading.ThreadPools;

/**
 * 抽象服务器，提供基本的与线程、输入、结果有关的方法和常量
 *
 */
public abstract class BaseServer extends Thread {
	
	/** 服务器配置信息 */
    protected final ServerConfig config;
    
    /** 处理接收到的数据包的线程池 */
    protected static ThreadPool pool ;
    
    /** status of this server */
    protected boolean running = true;
    
	static {
		// One pool is created when the class loads and is shared by every server instance, so UDP
		// and multicast handlers queue on the same threads.
		pool = ThreadPools.create("DNS thread pool");
	}

    /** 
     * 服务器调用入口（继承于线程）
     * @param config 服务器配置信息
     */
    public BaseServer(ServerConfig config) {
    	this.config = config;
    }

    /** @see java.lang.Runnable#run() */
    public void run() {
        // The flag is checked only between calls, so a shutdown takes effect after the current
        // serveOnce returns.
        running = true;
        while (running) serveOnce();
    }
    
    /**
     * 停止服务器
     */
    public void shutdown(){
    	this.setRunning(false);
    }
    
    /**
     * the main runnable logic which is subclasses of BaseServer should realize;<br>
     * it is responsible for what to do when the socket has received a message that needs to be service.
     * @see app.dns.BaseServer#run()
     * @see app.dns.UdpServer#serveOnce()
     * @see app.dns.TcpServer#serveOnce()
     */
    public abstract void serveOnce();

	/**
	 * @return Returns the running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @param running The running to set.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
    
}
