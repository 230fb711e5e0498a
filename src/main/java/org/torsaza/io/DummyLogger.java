package org.torsaza.io;

/**
 * Discards every message. It stands in when no log file is wanted or one could not be opened.
 */
public class DummyLogger extends BasicLogger 
{
    protected void _close()
    {
        // do nothing
    }
    
    protected void _log(String logMessage)
    {
        // do nothing
    }

}
