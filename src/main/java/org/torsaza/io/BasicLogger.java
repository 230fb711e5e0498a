/*
 * Base logger that guards closed and active flags with the object's lock. log forwards to _log
 * only while open and started, and close runs _close at most once.
 */
package org.torsaza.io;

public abstract class BasicLogger implements Logger
{
    private boolean isClosed;
    private boolean isActive;

    public BasicLogger()
    {
        isClosed = false;
        // Loggers start active, so messages pass until stop is called.
        isActive = true;
    }

    protected abstract void _close();

    protected abstract void _log(String logMessage);

    public synchronized void close()
    {
        if ( isClosed ) return;
        isClosed = true;
        _close();
    }

    public synchronized void log(String logMessage)
    {
        if ( isClosed || !isActive ) return;
        _log(logMessage);
    }

    public synchronized void start()
    {
        isActive = true;
    }

    public synchronized void stop()
    {
        isActive = false;
    }

}
