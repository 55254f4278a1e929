/*
 * Static wrapper over the java.util.logging logger named "bee". Each message goes through
 * String.valueOf, so a null message prints as "null". debug maps to FINE, below the INFO level the
 * default logging configuration prints.
 */
package bee.tool.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志，基于java.util.logging；debug默认不输出
 */
public class Log {
	private static final Logger logger = Logger.getLogger("bee");
	
	protected Log(){
		
	}
	
	public static void debug(Object msg){
		logger.fine(String.valueOf(msg));
	}
	
	public static void info(Object msg){
		logger.info(String.valueOf(msg));
	}
	
	public static void error(Object msg){
		logger.severe(String.valueOf(msg));
	}
	
	public static void error(Object msg,Throwable e){
		logger.log(Level.SEVERE, String.valueOf(msg), e);
	}
}
