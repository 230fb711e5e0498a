/*
 * Hands out increasing integers starting at 1, from either a per-instance or a class-wide counter.
 */
package org.torsaza.util;

public class NumberProvider
{
    private static int stCounter = 0;
    
    private int nCounter = 0;
    
    /**
     * Synchronized so that concurrent callers on one instance never get the same number.
     */
    public synchronized int getNumber()
    {
        nCounter++;
        
        return nCounter;
    }
    
    public static synchronized int getStaticNumber()
    {
        stCounter++;
        
        return stCounter;
    }    
}
