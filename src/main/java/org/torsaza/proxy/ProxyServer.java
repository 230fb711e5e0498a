/*
 * Listens on one port and starts a ProxyConnection thread for each accepted client, numbering
 * connections with a NumberProvider. Waits for accept time out every 30 seconds so the loop can
 * notice the shutdown flag set by shutdown. The ShutdownServer also connects once to wake it
 * sooner.
 */
package org.torsaza.proxy;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.torsaza.util.NumberProvider;

public class ProxyServer extends Thread
{
    /**
     * Milliseconds; the longest a shutdown request can wait to be noticed without a wake-up
     * connection.
     */
    private static int SOCKET_TIMEOUT = 30000;

    private String alias;
    private int nPort;
    private String serverAddress;
    private int nServerPort;
    private boolean bLogging;
    private boolean bDebug;
    private String outputDir;

    private ServerSocket server;
    private NumberProvider NProvider;
    /**
     * Volatile because shutdown is called from another thread while run reads it.
     */
    private volatile boolean bShutdown;

    public ProxyServer
    (
        String alias, int nPort, String serverAddress, int nServerPort,
        boolean bLogging, boolean bDebug, String outputDir
    ) throws IOException
    {
        NProvider = new NumberProvider();
        bShutdown = false;

        this.alias = alias;
        this.nPort = nPort;
        this.serverAddress = serverAddress;
        this.nServerPort = nServerPort;
        this.bLogging = bLogging;
        this.bDebug = bDebug;
        this.outputDir = outputDir;

        server = new ServerSocket(nPort);
        
        server.setSoTimeout(SOCKET_TIMEOUT);

        System.out.println("Proxy is listening on port " + nPort + " (" + alias + ")");
    }

    public int getListenPort()
    {
        return nPort;
    }

    public void run()
    {
        // Any other error ends this listener with a message. Either way the listening socket is
        // closed.
        try
        {
            Socket s;
            for (;;)
            {
                // wait for a client, checking the shutdown flag on every timeout
                while (true)
                {
                    s = null;
                    try
                    {
                        // Blocks until a client arrives or the timeout passes, which throws
                        // SocketTimeoutException, a subclass of InterruptedIOException.
                        s = server.accept();
                        break;
                    }
                    catch (InterruptedIOException ex)
                    {
                        // On a timeout without shutdown the loop simply waits again.
                        if (bShutdown)
                        {
                            break;
                        }
                    }
                }

                if (bShutdown)
                {
                    // A client accepted after shutdown, such as the ShutdownServer's wake-up
                    // connection, is closed instead of served.
                    if (s != null)
                    {
                        try
                        {
                            s.close();
                        }
                        catch (Exception e)
                        {}
                    }
                    return;
                }

                new ProxyConnection
                (
                    s,
                    serverAddress, nServerPort, bLogging, bDebug,
                    outputDir, NProvider.getNumber()
                ).start();
            }
        }
        catch (Exception e)
        {
            System.out.println("Error: proxy on port " + nPort + " (" + alias +
                ") has stopped: " + e.getMessage());
        }
        finally
        {
            try { server.close(); } catch (IOException ex) { }
        }
    }

    public void shutdown()
    {
        bShutdown = true;
    }

}
