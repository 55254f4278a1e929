/*
 * Null-tolerant string checks and integer parsing, where null or whitespace-only text counts as
 * empty.
 */
package bee.tool.string;

/**
 * 字符串格式工具
 */
public final class Format {
	private Format(){
		
	}
	
	/** 为null或空白 */
	public static boolean isEmpty(String value){
		return value==null || value.trim().isEmpty();
	}
	
	public static boolean noEmpty(String value){
		return !isEmpty(value);
	}
	
	/** 转为整数，为空或非数字时返回默认值 */
	public static int strToInt(String value,int def){
		if(isEmpty(value)){
			return def;
		}
		try {
			// The value is trimmed first, so " 42 " gives 42. Text such as "4.2", or a number
			// beyond int range, falls back to def.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
