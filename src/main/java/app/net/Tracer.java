/*
 * Extends the java.util.logging Logger with calls that record entry to, exit from and exceptions
 * thrown by whichever method calls them. The caller's class and method are read from a fresh stack
 * trace, where frame 0 is the tracing method itself and frame 1 its caller. Each constructor
 * registers the logger with the global LogManager. Every tracing call, and the overridden warning
 * and info, only logs when the log4j logger for this class has debug enabled.
 */
package app.net;

import java.util.logging.LogManager;
import java.util.logging.Logger;

import app.log.LogConfig;

public class Tracer extends Logger
{	
	private static org.apache.log4j.Logger log = LogConfig.getLogger(app.net.Tracer.class);

		/**
		 * Prints every frame of the current stack to standard output, beginning with
		 * dumpStackTrace itself.
		 */
		private void dumpStackTrace(){
			StackTraceElement[] st = new Throwable().getStackTrace();
			for(int i=0; i<st.length; i++ ){
				System.out.println(st[i]);
			}		
		}

		public Tracer(){
			// use fullclassName as default logger name
			super(new Throwable().getStackTrace()[1].getClassName(), null);
			LogManager.getLogManager().addLogger(this);
		}
		
		public Tracer(String s) {
			super(s, null);
			LogManager.getLogManager().addLogger(this);
		}

		public void traceEnter()
		{
			if (log.isDebugEnabled()) {

				StackTraceElement[] st = new Throwable().getStackTrace();
				this.entering(st[1].getClassName(), st[1].getMethodName());
			}
		}

		public void traceEnterWith(Object o)
		{
			if (log.isDebugEnabled()) {

				StackTraceElement[] st = new Throwable().getStackTrace();
				this.entering(st[1].getClassName(), st[1].getMethodName(), o);
			}
		}

		public void traceEnterArgs(Object[] o)
		{
			if (log.isDebugEnabled()) {

				StackTraceElement[] st = new Throwable().getStackTrace();
				this.entering(st[1].getClassName(), st[1].getMethodName(), o);
			}
		}

		@Override
		public void warning(String msg)
		{
			if (log.isDebugEnabled()) {
				super.warning(msg);
			}
		}

		@Override
		public void info(String msg)
		{
			if (log.isDebugEnabled()) {
				super.info(msg);
			}
		}

		public void traceExit()
		{
			if (log.isDebugEnabled()) {
				StackTraceElement[] st = new Throwable().getStackTrace();
				this.exiting(st[1].getClassName(), st[1].getMethodName());
			}
		}

		public void traceExitWith(Object o)
		{
			if (log.isDebugEnabled()) {
				StackTraceElement[] st = new Throwable().getStackTrace();
				this.exiting(st[1].getClassName(), st[1].getMethodName(), o);
			}
		}

		public void traceThrow(Throwable t)
		{
			if (log.isDebugEnabled()) {
				StackTraceElement[] st = new Throwable().getStackTrace();
				this.throwing(st[1].getClassName(), st[1].getMethodName(), t);
			}
		}

}
