package com.elviro.vpn.gui;

import java.io.IOException;

import app.log.LogConfig;

import console.ConsoleStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;

/**
 * Redirects System.out and System.err into a ConsoleStream and forwards
 * every line read from it to the console viewer.
 */
class ConsoleMonitor extends Thread{

	/**
	 * The pipe carrying System.out and System.err; the reader below drains the other end line by
	 * line.
	 */
	private ConsoleStream consoleStream;
	private java.io.BufferedReader reader;
	private java.io.PrintStream ps;
	private static Logger logger = LogConfig.getLogger(ConsoleMonitor.class);
	private boolean redirectEnabled = true; //Set it false to totally disable the redirection.

	public ConsoleMonitor() {

		redirectConsole();
	}

	public void redirectConsole() {
	
		ConsoleAppender consoleAppender = (ConsoleAppender) Logger.getRootLogger().getAppender("Console");
		
		// Without a "Console" appender nothing is redirected and reader stays null, so run() ends
		// in its catch block.
		if(consoleAppender == null ) {
			
			logger.error("Can't get Console Appender from log4j config file!");
			return;
		}
		
		if (redirectEnabled) {
			// Follow makes log4j write to whatever System.out is now, so log output also lands in
			// the console stream.
			consoleAppender.setFollow(true);
			consoleAppender.activateOptions();
		}
		
		
		try {
			consoleStream = new ConsoleStream();
			ps = new java.io.PrintStream(consoleStream.getOutputStream()); 
			
			if (redirectEnabled) {
				System.setOut(ps);
				System.setErr(ps);
			}
			
			reader = new java.io.BufferedReader(new java.io.InputStreamReader(
					consoleStream.getInputStream()));
		} catch (IOException x) {
			logger.error(x,x);
		}
	}

	public void run() {
		
		try{
			//Because we get the console stream. so just pass to console viewer.
			String s;
			// Blocks until a full line arrives; null means the stream closed and the thread ends.
			while ((s = reader.readLine()) != null) {
				
				ConsoleViewer.getInstance().appendLine(s);
			}
			logger.warn("Console Monitor Thread exited!");
			
		}
		catch (Throwable ex) {
			logger.warn("Console Monitor Thread thrown exception!");
			logger.error(ex,ex);
		}
	}
}
