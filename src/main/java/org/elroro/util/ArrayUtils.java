package org.elroro.util;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static Object[] checkCapacity(Object[] array, Class<?> _class, int length) {
        if (array == null) {
            return (Object[]) Array.newInstance(_class, length);
        } else if (array.length >= length) {
            return array;
        }
        Object[] _new = (Object[]) Array.newInstance(_class, length);
        System.arraycopy(array, 0, _new, 0, array.length);
        return _new;
    }
    
    /**
     * Append the addition Objects to the end of the array. This will create
     * a new array if appropriate.
     */
    public static Object[] append(Object[] array, Object[] addition, Class<?> _class) {
        if (addition == null) {
            return array;
        }
        int origlen = array != null ? array.length : 0;
        array = checkCapacity(array, _class, origlen + addition.length);
        System.arraycopy(addition, 0, array, origlen, addition.length);
        return array;
    }
    
    public static boolean isEmpty(Object[] array) {
    	return array == null || array.length == 0;
    }
    
    public static boolean isEmpty(String[] array) {
    	if (isEmpty((Object[])array)) {
    		return true;
    	}
    	for (String next:array) {
    		if (!StringUtil.isEmpty(next)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    public static String commaString(Object[] array) {
    	return createString(array,',');
    }

    /**
     * Join the String representation of all non-null entries of an object array separated
     * by the separator character. Null objects will be skipped. null is returned
     * if array is empty.
     * @param array - Object[] to iterate over.
     * @return String in the format "var1,var2,var3".
     */
    public static String createString(Object[] array, char separator) {
    	if (isEmpty(array)) {
    		return null;
    	}
    	StringBuilder result = new StringBuilder();
    	for (Object next:array) {
    		if (next != null) {
    			result.append(next.toString());
    			result.append(separator);
    		}
    	}
    	if (result.length() > 0) {
    		result.delete(result.length()-1,result.length());
    	}
    	return result.toString();
    }
    
    /**
     * Create a new array with all null values removed. Will return null if given array is null.
     */
    public static Object[] removeNulls(Object[] array, Class<?> _class) {
    	if (array == null) {
    		return null;
    	}
    	int cnt = 0;
    	for (Object next:array) {
    		if (next != null) {
    			cnt ++;
    		}
    	}
    	Object[] _new = (Object[]) Array.newInstance(_class,cnt);
    	for (int x=array.length - 1;x>=0;x--) {
    		if (array[x] != null) {
    			_new[--cnt] = array[x];
    		}
    	}
    	return _new;
    }

    public static boolean contains(Object[] array, Object value) {
        if (array == null || value == null) {
            return false;
        }
        for (Object next:array) {
            if (value.equals(next)) {
                return true;
            }
        }
        return false;
    }
    
}
