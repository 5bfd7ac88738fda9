/*
 * Unit test checking that ArrayUtils.append joins two Integer arrays in order and treats a null
 * argument as empty.
 */
package org.elroro.util;

import junit.framework.TestCase;

public class ArrayTest extends TestCase {

    public void testAppend() {
        Integer[] arrayOne = new Integer[] {1, 2};
        Integer[] arrayTwo = new Integer[] {3, 4, 5};
        
        // Two plus three elements give a five-element array, with arrayOne's entries first.
        Integer[] result = (Integer[])ArrayUtils.append(arrayOne, arrayTwo, Integer.class);
        assertEquals(5, result.length);
        assertEquals(new Integer(1), result[0]);
        assertEquals(new Integer(2), result[1]);
        assertEquals(new Integer(3), result[2]);
        assertEquals(new Integer(4), result[3]);
        assertEquals(new Integer(5), result[4]);

        // A null addition returns the first array as is, and a null first array yields a new array
        // sized to the addition.
        assertEquals(2, ArrayUtils.append(arrayOne, null, Integer.class).length);
        assertEquals(3, ArrayUtils.append(null, arrayTwo, Integer.class).length);
        
    }
    
}
