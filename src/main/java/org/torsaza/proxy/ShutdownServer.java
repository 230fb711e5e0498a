package org.torsaza.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class ShutdownServer extends Thread
{
    private int nPort;
    private Vector serverObjList;
    private ServerSocket server;

    public ShutdownServer(int nPort, Vector serverObjList) throws IOException
    {
        this.nPort = nPort;
        this.serverObjList = serverObjList;
        server = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println
        (
            "Shutdown server is listening on port " + nPort
        );
    }
    
    public void run()
    {
        try
        {
            Socket s = server.accept();
            try { s.close(); } catch (Throwable t) { }
            try { server.close(); } catch (Throwable t) { }
            shutdown();
        }
        catch (Throwable e)
        {
            System.out.println("Error: shutdown server on port " + nPort + " has stopped: " + e.getMessage());
            try { server.close(); } catch (Throwable t) { }
        }
    }
    
    private void shutdown() {
    	System.out.println("Shutdowning..."); 
    	for (int i = 0; i < serverObjList.size(); i++)
    	{
    		ProxyServer server = (ProxyServer)serverObjList.get(i);
    		// Setting the flag before connecting to the listener's port wakes its accept at once
    		// instead of at the next timeout; connection errors are ignored because the timeout
    		// still ends the listener.
    		server.shutdown();        
    		try
            {
                Socket s = new Socket("127.0.0.1", server.getListenPort());
                s.close();
            }
            catch (Throwable e) {}
    	}
    	
    }

}
