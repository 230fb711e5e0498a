/*
 * Serves one accepted client by opening a socket to the configured server and starting two copier
 * threads, one per direction. The copiers share this object's capture files and logger, and each
 * calls free with its tag when its stream ends. Capture and debug-log files are named from the
 * connection number padded to three digits, under the output directory.
 */
package org.torsaza.proxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.torsaza.io.DummyLogger;
import org.torsaza.io.FileLogger;
import org.torsaza.io.Logger;
import org.torsaza.util.Finalizable;

public class ProxyConnection extends Thread implements Finalizable
{
    private String serverAddress;
    private int nServerPort;
    private boolean bLogging;
    private boolean bDebug;
    /**
     * Used as a plain prefix, so it needs its trailing separator.
     */
    private String outputDir;
    private int nId;

    private Socket client;
    private Socket server;
    private Logger logger;
    private FileOutputStream copyInput;
    private FileOutputStream copyOutput;
    
    public ProxyConnection
    (
        Socket client, String serverAddress, int nServerPort,
        boolean bLogging, boolean bDebug, String outputDir, int nId
    )
    {
        this.client = client;
        this.serverAddress = serverAddress;
        this.nServerPort = nServerPort;
        this.bLogging = bLogging;
        this.bDebug = bDebug;
        this.outputDir = outputDir;
        this.nId = nId;
    }
    
    public void free() 
    {
    }
    
    public void free(Object obj)
    {
        // The request copier's call closes its capture file and passes the client's end on to the
        // server. The response copier's call closes the other capture, both sockets and the logger.
        if ( obj.equals("_REQ") ) // free from Input-Copier
        {
            try { if (copyInput  != null) copyInput.close();  } catch (IOException ex) { }
            // Shutting only the output lets the server see the end of the request while its
            // response still flows back.
            try { server.shutdownOutput(); } catch (IOException ex) { }
            return;
        }
        
        try { if (copyOutput != null) copyOutput.close(); } catch (IOException ex) { }
        
        // Closing both sockets also unblocks any copier still reading.
        try { server.close(); } catch (IOException ex) { }
        try { client.close(); } catch (IOException ex) { }
        logger.log(">>> Sockets have been closed");
        
        logger.log(">>> Log is closed");
        logger.close();
    }
    
    public void run()
    {
        try
        {
            // If this connect fails, the outer catch prints the trace and closes the client, and no
            // copier starts.
            server = new Socket(serverAddress, nServerPort);
        
            // fill with '0'
            String id = Integer.toString(nId);
            while ( id.length() < 3 ) id = "0" + id;
            
            // set up output-files
            if ( bLogging )
            {
                try
                {
                    // With nId 7 and directory "out/", the files are out/007-input and
                    // out/007-output; ids of 1000 or more keep all their digits.
                    copyInput = new FileOutputStream(outputDir + id + "-input");
                    copyOutput = new FileOutputStream(outputDir + id + "-output");
                }
                catch (Throwable e)
                {
                    // A file that fails to open leaves its stream null, and the copier for that
                    // direction then skips capture.
                    System.out.println("Error: " + e.getMessage());
                }
            }

            try
            {
                if ( bDebug )
                {
                    logger = new FileLogger(outputDir + id + "-log");
                }
                else
                {
                    logger = new DummyLogger();
                }
            }
            catch (Throwable e)
            {
                System.out.println("Error: " + e.getMessage());
                // Falling back to a do-nothing logger keeps later log calls valid when the debug
                // file can't be created.
                logger = new DummyLogger();
            }

            // Copiers run on their own threads, so run ends as soon as both have started.
            new RequestCopier(client.getInputStream(), server.getOutputStream(), copyInput, logger, this).start();
            new ResponseCopier(server.getInputStream(), client.getOutputStream(), copyOutput, logger, this).start();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try { client.close(); } catch (IOException ex) { }
        }
    }
}
