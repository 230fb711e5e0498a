/*
 * Writes each message as a line to a file that is truncated when opened; the writer flushes on
 * each println, so lines reach the file at once.
 */
package org.torsaza.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileLogger extends BasicLogger
{
    private PrintWriter output;

    public FileLogger(String fileName) throws IOException
    {
        output = new PrintWriter(new FileWriter(fileName, false), true);
    }
    
    protected void _close()
    {
        if ( output != null ) output.close();
    }

    protected void _log(String logMessage)
    {
        output.println(logMessage);
    }

}
