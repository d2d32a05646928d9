/*
 * Uncaught-exception handler that renders the throwable's full stack trace to a string and writes
 * it at error level through an slf4j logger.
 */
package com.welretro.mistingapp;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MistingAppCrashHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String exMes = getStackTraceInfo(ex);
		saveThrowableMessage(exMes); 
	}

	/**
	 * Returns an empty string if printing the trace fails; the PrintWriter is closed in finally
	 * either way.
	 */
	private String getStackTraceInfo(Throwable e) {
		PrintWriter pw = null;
		StringWriter sw = new StringWriter();
		try {
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e1) {
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		return "";
	}
	
	private void saveThrowableMessage(String exMes) {
		MistingAppGlobal.getLoggerFactory();
		Logger logger = LoggerFactory.getLogger(MistingAppCrashHandler.class);
		logger.error(exMes);
	}

}
