package app.util;

/**
 * Utility class for inserting elements into arrays at specific positions.
 */
abstract public class ArrayInserts
{
    /**
     * Calculates the new capacity of an array when it needs to grow.
     * 
     * @param size The current size of the array
     * @return The new capacity
     */
    public static int growCapacity(int size)
    {
        // Small arrays jump straight to 8 slots, so inserting into an empty or tiny array does not
        // regrow on every call; size 3 gives 8, size 10 gives 20.
        if (size <= 4)
            return 8;

        return size * 2;
    }


    /**
     * Inserts an element at a specific position in an array.
     * 
     * @param array The array to insert the element into
     * @param size The current size of the array
     * @param i The position to insert the element at
     * @param v The value to insert
     * @return The array with the element inserted
     */
    public static <T> T[] insert(T[] array, int size, int i, T v)
    {
        // In-place path, used when at least one slot past size is free. Requires 0 <= i <= size;
        // elements i to size-1 move one slot right.
        if (size + 1 <= array.length)
        {
            // arraycopy treats overlapping source and destination as if copied through a temporary
            // array, so the right shift does not smear values.
            System.arraycopy(array, i, array, i + 1, size - i);
            array[i] = v;
        }
        else
        {
            // Reflection keeps the runtime component type, so a String[] grows into a String[] and
            // the caller's cast does not fail.
            @SuppressWarnings("unchecked")
            T[] newArray = (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), growCapacity(size));
            // Growth path: copy the prefix, place v, then copy the tail one slot later. When size
            // equals array.length, length 4 and i 1 give a new length-8 array with v at 1 and old
            // elements 1 to 3 at 2 to 4.
            System.arraycopy(array, 0, newArray, 0, i);
            newArray[i] = v;
            System.arraycopy(array, i, newArray, i + 1, array.length - i);
            array = newArray;
        }
        
        // Callers must keep the returned reference; after growth it is a new array and the passed
        // one is left as it was.
        return array;
    }


    /**
     * Inserts an integer at a specific position in an array.
     *
     * @param array The array to insert the element into
     * @param size The current size of the array
     * @param i The position to insert the element at
     * @param v The value to insert
     * @return The array with the element inserted
     */
    public static int[] insert(int[] array, int size, int i, int v)
    {
        // Same rules as the generic version: 0 <= i <= size, and the returned array replaces the
        // caller's.
        if (size + 1 <= array.length)
        {
            System.arraycopy(array, i, array, i + 1, size - i);
            array[i] = v;
        }
        else
        {
            int[] newArray = new int[growCapacity(size)];
            System.arraycopy(array, 0, newArray, 0, i);
            newArray[i] = v;
            System.arraycopy(array, i, newArray, i + 1, array.length - i);
            array = newArray;
        }

        return array;
    }


    /**
     * Inserts a long at a specific position in an array.
     *
     * @param array The array to insert the element into
     * @param size The current size of the array
     * @param i The position to insert the element at
     * @param v The value to insert
     * @return The array with the element inserted
     */
    public static long[] insert(long[] array, int size, int i, long v)
    {
        if (size + 1 <= array.length)
        {
            System.arraycopy(array, i, array, i + 1, size - i);
            array[i] = v;
        }
        else
        {
            long[] newArray = new long[growCapacity(size)];
            System.arraycopy(array, 0, newArray, 0, i);
            newArray[i] = v;
            System.arraycopy(array, i, newArray, i + 1, array.length - i);
            array = newArray;
        }

        return array;
    }


    /**
     * Inserts a boolean at a specific position in an array.
     *
     * @param array The array to insert the element into
     * @param size The current size of the array
     * @param i The position to insert the element at
     * @param v The value to insert
     * @return The array with the element inserted
     */
    public static boolean[] insert(boolean[] array, int size, int i, boolean v)
    {
        if (size + 1 <= array.length)
        {
            System.arraycopy(array, i, array, i + 1, size - i);
            array[i] = v;
        }
        else
        {
            boolean[] newArray = new boolean[growCapacity(size)];
            System.arraycopy(array, 0, newArray, 0, i);
            newArray[i] = v;
            System.arraycopy(array, i, newArray, i + 1, array.length - i);
            array = newArray;
        }

        return array;
    }
}
