/*
 * Prints a line by calling println reflectively on System.out. Any failure, including a stream
 * class that doesn't itself declare println, is printed as a stack trace.
 */
package com.calvodex.apminsight.collector.util;

import java.lang.reflect.Method;

public class CollectorUtil {
    public static void systemOut(String txt)
    {
        try {
            Class outClass = System.out.getClass();
            Method printMethod = outClass.getDeclaredMethod("println", String.class);
            printMethod.invoke(System.out, txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
