/*
 * Logging contract: close, write a message, pause and resume output.
 */
package org.torsaza.io;

public interface Logger 
{
    public void close();

    public void log(String logMessage);

    public void start();
    
    public void stop();

}
