/*
 * A base class that connects two MessageQueues to four optional background loops, each a Thread
 * that calls a subclass hook until stopped. The receive loop drains inQueue into onReceive and the
 * dispatch loop drains outQueue into dispatch, each sleeping 500 ms while its queue is empty. The
 * produce and fetch loops call produce and fetch back to back with no pause. A start method
 * creates its loop only when none is held, and a stop method flags the loop and drops it, so a
 * later start builds a fresh thread. Exceptions thrown by a hook are logged and the loop carries
 * on.
 */
package app.queue;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * QueueWorker是一个简单的队列处理器，从输入队列中接收数据并处理它们，
 * 并可将输出队列中的消息分发出去。各个处理循环分别运行在独立的线程中。
 *
 */

public abstract class QueueWorker
{
	/**
	 * The loops read these fields on every pass, so a queue swapped in through a setter is used
	 * from the next iteration on.
	 */
	protected MessageQueue inQueue;
	protected MessageQueue outQueue;
	// the writer for log file
	protected Logger logger = null;
	
	private FetchLoop fetchLoop;
	private ProduceLoop produceLoop;
	private DispatchLoop dispatchLoop;
	private	ReceiveLoop	receiveLoop;
	

	public QueueWorker(MessageQueue inQueue, MessageQueue outQueue)
	{
		logger = LogConfig.getLogger(QueueWorker.class);
		this.inQueue = inQueue;
		this.outQueue = outQueue;
	}
	
	
	/**
	 * 向队列中存放一个消息
	 * @param input 一个消息对象
	 * @throws Exception 异常
	 */
	public void putInput(Object input) throws Exception{
		inQueue.put(input);
	}
	/**
	 * 从队列中取出一个消息
	 * @return 一个消息对象
	 * @throws Exception 异常
	 */
	public Object takeInput() throws Exception{
		return inQueue.take();
	}

	
	public void putOutput(Object output) throws Exception{
		outQueue.put(output);
		
	}
	public Object takeOutput() throws Exception{
		return outQueue.take();
	}
	
	
	/**
	 * 收取缓存在队列中的消息，然后对消息进行处理
	 */
	public void startReceive(){
		if(receiveLoop==null){
			receiveLoop = new ReceiveLoop();
		}
		// The isAlive check keeps a repeated start call from starting the running thread a second
		// time.
		if(!receiveLoop.isAlive()){
			receiveLoop.start();
		}
	}
	public void stopReceive(){
		if(receiveLoop!=null){
			// stopLoop only clears the flag. The thread exits after its current pass (a hook call
			// or a 500 ms sleep), and this method does not wait for it.
			receiveLoop.stopLoop();
			receiveLoop=null;
		}
	}
	
	/**
	 * 将输出队列中的消息向外进行分发。
	 */
	public void startDispatch(){		
		if(dispatchLoop==null){
			dispatchLoop = new DispatchLoop();
		}
		if(!dispatchLoop.isAlive()){
			dispatchLoop.start();
		}
	}
	public void stopDispatch(){
		if(dispatchLoop!=null){
			dispatchLoop.stopLoop();
			dispatchLoop=null;
		}
	}
	
	
	/**
	 * 启动生产循环，反复调用produce()产生消息。
	 */
	public void startProduce(){
		if(produceLoop==null){
			produceLoop = new ProduceLoop();
		}
		if(!produceLoop.isAlive()){
			produceLoop.start();
		}
	}
	public void stopProduce(){
		if(produceLoop!=null){
			produceLoop.stopLoop();
			produceLoop = null;
		}
	}
	/**
	 * 启动提取循环，反复调用fetch()。
	 */
	public void startFetch(){
		if(fetchLoop==null){
			fetchLoop = new FetchLoop();
		}
		if(!fetchLoop.isAlive()){
			fetchLoop.start();
		}
	}
	public void stopFetch(){
		if(fetchLoop!=null){
			fetchLoop.stopLoop();
			fetchLoop=null;
		}
	}

	/**
	 * 获得内部的输出队列
	 * @return 输出队列
	 */
	public MessageQueue getOutQueue(){
		return this.outQueue;
	}
	/**
	 * 获得内部的输入队列
	 * @return 输入队列
	 */
	public MessageQueue getInQueue(){
		return this.inQueue;
	}
	
	/**
	 * 用指定的队列来替换自带的输出队列
	 * @param outQueue 要替换的队列
	 */
	public void setOutQueue(MessageQueue outQueue){
		this.outQueue = outQueue;
	}
	public void setInQueue(MessageQueue inQueue){
		this.inQueue = inQueue;
	}
	
	/**
	 * 供子类实现的消息处理,消息的接收器。
	 * @param msg 待处理的消息对象
	 */
	public abstract void onReceive(Object msg);

	/** 这个方法负责消息发送的准备工作，由生产循环反复调用。
	 * @return 准备好的消息
	 */
	public abstract Object produce();

	/**
	 * 该方法为分发方法，负责将消息发送出去。
	 * @param msg 要发送的消息
	 */
	public abstract void dispatch(Object msg);

	/**
	 * 由提取循环反复调用的处理方法。
	 * @return 处理结果
	 */
	public abstract Object fetch();
	
	 class ProduceLoop extends Thread{
		/**
		 * The loop runs while this is true; the constructor sets it and stopLoop clears it.
		 */
		private	boolean	running = false;
		public ProduceLoop() {
			super();
			running = true;
		}
		public void stopLoop() {
			this.running = false;		
		}
		public void run(){
			while(running){
				try {
					try {
						// The value produce returns is discarded. Calls follow one another with no
						// pause, so any pacing has to come from produce itself.
						produce();
					} catch (Exception e) {
						logger.error("call error!!!",e);
					}
				} catch (Exception e) {
					logger.error("",e);
				}
			}	
		}
		
	}
	 
	 class DispatchLoop extends Thread{
		private	boolean	running = false;
		public DispatchLoop() {
			super();
			running = true;
		}
		public void stopLoop() {
			this.running = false;		
		}
		public void run(){
			while(running){
				// The outer catch handles an InterruptedException from the sleep, logs it and
				// keeps looping.
				try {	
					if(outQueue.isEmpty()){
						Thread.sleep(500);
						continue;
					}
					try {
						// isEmpty and take are separate calls. If another consumer empties the
						// queue between them, take can throw (VectorQueue throws
						// EmptyQueueException), and the inner catch logs it.
						Object obj = outQueue.take();
						dispatch(obj);
					} catch (Exception e) {
						logger.error("call error!!!",e);
					}
				} catch (Exception e) {
					logger.error("",e);
				}	
			}
		}
		 
	 }
	
	class ReceiveLoop extends Thread{
		private	boolean	running = false;
		public ReceiveLoop() {
			super();
			running = true;
		}
		public void stopLoop() {
			this.running = false;		
		}
		public void run(){
			while(running){
				try {	
					if(inQueue.isEmpty()){
						Thread.sleep(500);
						continue;
					}
					try {
						// Same check-then-take sequence as the dispatch loop, applied to inQueue.
						Object obj = inQueue.take();
						onReceive(obj);
					} catch (Exception e) {
						logger.error("call error!!!",e);
					}
				} catch (Exception e) {
					logger.error("",e);
				}	
			}
		}
	}

    class FetchLoop
        extends Thread
    {
	   private	boolean	running = false;
		public FetchLoop() {
			super();
			running = true;
		}
		public void stopLoop() {
			this.running = false;		
		}
        public void run()
        {           
        	 while(running){       
        		try {          
            	 	try {
						// The value fetch returns is ignored, and like the produce loop this one
						// runs with no pause.
						fetch();
					} catch (Exception e) {
						logger.error("call error!!!",e);
					}
        		} catch (Exception e) {
					logger.error("",e);
				}
        	 }	
        }
    }
}
