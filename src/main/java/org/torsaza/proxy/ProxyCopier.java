/*
 * Thread base that pumps bytes from one stream to another in 512-byte chunks, writing each chunk
 * to an optional capture stream first. On end of stream or any error it hands its tag to the
 * finalizer so the owner can clean up. Subclasses supply only the tag.
 */
package org.torsaza.proxy;

import java.io.InputStream;
import java.io.OutputStream;

import org.torsaza.io.Logger;
import org.torsaza.util.Finalizable;

public abstract class ProxyCopier extends Thread
{
    private InputStream input;
    private OutputStream output;
    private OutputStream copy;
    private Logger logger;
    private Finalizable finalizer;
    
    public ProxyCopier
    (
        InputStream input, OutputStream output, OutputStream copy,
        Logger logger, Finalizable finalizer
    )
    {
        this.input = input;
        this.output = output;
        this.copy = copy;
        this.logger = logger;
        this.finalizer = finalizer;
    }

    protected abstract String getTag();

    public void run()
    {
        int nRead;
        byte[] bytes = new byte[512];
        
        try
        {
            while(true)
            {
                nRead = input.read(bytes, 0, bytes.length);
                logger.log(getTag() + "> read " + nRead + " bytes");
                
                // A read of -1 marks end of stream; a zero-byte read also stops the loop.
                if ( nRead <= 0 ) break;
                if ( copy != null )
                {
                    copy.write(bytes, 0, nRead); 
                    copy.flush();
                }
                output.write(bytes, 0, nRead); 
                output.flush();
            }
        }
        catch (Throwable e)
        {
            logger.log(getTag() + "> Exception: " + e.getMessage());
        }

        // Reached after both a normal end and an exception, so the owner is told either way.
        finalizer.free(getTag());
    }

}
