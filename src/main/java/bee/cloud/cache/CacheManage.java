/*
 * Builds the named caches from a properties file once, when the class loads, and hands them out by
 * group name. The file path comes from the "cache" system property or defaults to cache.properties
 * under the meta path. Tool.Property.parse splits the file into named Properties sections.
 * initCache turns each section into one Cache: a "driver" class if one is given, otherwise a
 * ClusterCache or a SignleCache depending on how many hosts are listed. Each Cache is stored under
 * its section name, and the null section is the default cache.
 */
package bee.cloud.cache;

import bee.cloud.cache.redis.cluster.ClusterCache;
import bee.cloud.cache.redis.signle.SignleCache;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 缓存管理
 *
 */
public final class CacheManage {
	/**
	 * Static initializers run in the order they are written, so CACHE_PATH is resolved before the
	 * static block below reads it.
	 */
	private static String CACHE_PATH = initPath();								// 缓存配置文件地址
	private final static Map<String,Cache> caches = new HashMap<String,Cache>();
	private static final NullCache ncache = new NullCache();
	
	static{
		// With an empty path, or when parsing throws IOException, caches stays empty and every
		// getter returns null.
		if(Format.noEmpty(CACHE_PATH)){
			try {
				Map<String,Properties> maps = Tool.Property.parse(CACHE_PATH);
				initCache(maps);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private CacheManage(){
		
	}
	
	/** 加载缓存初始化文件的位置 */
	private static String initPath(){
		// A value starting with "/" or "\" is used as it is. Any other value is appended to the
		// meta path with no separator added, so "conf/c.properties" becomes metaPath +
		// "conf/c.properties".
		String cpath = System.getProperty(Cache.CACHE);
		if(Format.isEmpty(cpath)){
			return Tool.Path.getMetaPath()+"/cache.properties";
		}else{
			if(cpath.indexOf("/")==0 || cpath.indexOf("\\") ==0){
				return cpath;
			}else{
				return Tool.Path.getMetaPath()+cpath;
			}
		}
	}
	
	/**
	 * Scalar fields go into the section currently open. After an object field has opened its own
	 * section, later scalars land in that section, not in the default one. Example:
	 * {"host":"a","user":{"host":"b"},"x":"1"} gives default {host=a} and user {host=b, x=1}.
	 */
	private final static void initCache(JsonNode jn){
		Map<String,Properties> sections = new HashMap<String,Properties>();
		Properties current = new Properties();		// 默认配置
		// The null key is the default section, which getCache() reads.
		sections.put(null,current);
		
		Iterator<String> names = jn.fieldNames();
		while(names.hasNext()){
			String name = names.next();
			JsonNode item = jn.get(name);
			if(item.isObject()){
				current = new Properties();
				sections.put(name, current);
				
				Iterator<String> children = item.fieldNames();
				while(children.hasNext()){
					String cname = children.next();
					current.put(cname, item.get(cname).asText());
				}
			}else{
				current.put(name, item.asText());
			}
		}
		
		initCache(sections);
	}
	
	/** 初始化缓存 */
	private final static void initCache(Map<String,Properties> maps){
		Iterator<String> it = maps.keySet().iterator();
		while(it!=null && it.hasNext()){
			Cache cache = null;
			String key = it.next();
			Properties properties = maps.get(key);
			@SuppressWarnings("rawtypes")
			Enumeration names = properties.propertyNames();
			// The section is copied into a plain String map for the cache constructors.
			Map<String,String> pros = new HashMap<String,String>();
			while(names !=null && names.hasMoreElements()){
				String name = (String) names.nextElement();
				String value = properties.getProperty(name);
				pros.put(name, value);
			}
			String driver = properties.getProperty("driver");
			if(Format.isEmpty(driver)){
				String host = properties.getProperty("host");
				// Hosts are split on comma or semicolon. "h1:6379,h2:6379" gives two parts and so
				// a ClusterCache, while "h1:6379" gives a SignleCache.
				if(Format.noEmpty(host) && host.split(",|;").length>1){
					cache = new ClusterCache(key,pros);
				}else{
					cache = new SignleCache(key,pros);
				}
			}else{
				try {
					// The driver class needs an accessible no-argument constructor. If
					// instantiation fails, null is stored under the key, so getCache(key) returns
					// null.
					cache = (Cache) Class.forName(driver).newInstance();
				} catch (Exception e) {
					Tool.Log.error("Instance "+driver+" fail!",e);
					e.printStackTrace();
				}
			}
			caches.put(key,cache);
		}
		
		// 回收properties资源
		maps.clear();
		maps = null;
	}
	
	/** 取默认缓存 */
	public final static Cache getCache(){
		return caches.get(null);
	}
	
	/** 取公共缓存 */
	public final static Cache getPubCache(){
		return caches.get(Cache.PUBLICCACHE);
	}
	/** 取指定分组的缓存对象，如Cache.USERCACHE为用户缓存，不存在时返回null */
	public final static Cache getCache(String group){
		return caches.get(group);
	}
}
