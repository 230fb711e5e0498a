/*
 * Separate command that asks a running proxy to stop. It reads shutdown.server.port from the same
 * proxy.ini, default 2001, and opens then closes a connection to that port on 127.0.0.1.
 * Connecting is the whole request; no data is sent.
 */
package org.torsaza.proxy;

import java.io.IOException;
import java.net.Socket;

import org.torsaza.io.InputIniFile;

public class Shutdown
{

    public Shutdown()
    {
        InputIniFile iniFile;
        try
        {
            iniFile = new InputIniFile("proxy.ini");
        }
        catch (IOException ex)
        {
            System.out.println("Fatal error: can't read configuration file (proxy.ini)");
            return;
        }

        int nPort = iniFile.getInt("shutdown.server.port", 2001);

        try
        {
            Socket s = new Socket("127.0.0.1", nPort);
            try 
            {
                s.close(); 
            } 
            catch (Throwable t)
            {
            }
            // Reports only that the connection succeeded, not that the proxies have stopped.
            System.out.println("Shutdown request is sent");
        }
        catch (Throwable e)
        {
            System.out.println("Fatal error: can not connect to 127.0.0.1:" + nPort);
        }
    }
    
    public static void main(String args[])
    {
        new Shutdown();
    }
}
