/*
 * Groups static helpers behind a private constructor: a logger subclass, the path of the META-INF
 * directory beside this class's code location, and a reader for sectioned key=value files. The
 * reader keeps one current Properties object. It starts with the default section, stored under a
 * null key. Each [name] line swaps in a new object, so the lines after it load into that section.
 */
package bee.tool;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 工具集
 */
public final class Tool {
	private Tool(){
		
	}
	
	/** 日志，同bee.tool.log.Log */
	public static class Log extends bee.tool.log.Log{
		
	}
	
	public static class Path{
		/** 类路径根下的META-INF目录，以/结尾 */
		public static String getMetaPath(){
			try {
				// Converts the code source location, a directory or a jar, to a file path and
				// appends /META-INF/. A location URI that cannot be converted becomes an
				// IllegalStateException.
				return new File(Tool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()+"/META-INF/";
			} catch (URISyntaxException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	
	public static class Property{
		/**
		 * 读取分段配置文件：[name]之前的key=value为默认段(键为null)，每个[name]开始一个段
		 */
		public static Map<String,Properties> parse(String path) throws IOException{
			Map<String,Properties> sections = new HashMap<String,Properties>();
			Properties current = new Properties();		// 默认配置
			sections.put(null,current);
			for(String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)){
				String text = line.trim();
				if(text.startsWith("[") && text.endsWith("]")){
					current = new Properties();
					// A repeated section name replaces the earlier Properties in the map, so only
					// the last block with that name survives. Spaces inside the brackets are
					// trimmed, so "[ a ]" is stored as "a".
					sections.put(text.substring(1, text.length()-1).trim(), current);
				}else{
					// Each raw line is loaded on its own with Properties syntax. Blank lines and
					// comment lines add nothing, and a key repeated within a section keeps its
					// last value.
					current.load(new StringReader(line));
				}
			}
			return sections;
		}
	}
}
