package org.torsaza.proxy;

import java.io.InputStream;
import java.io.OutputStream;

import org.torsaza.io.Logger;
import org.torsaza.util.Finalizable;

/**
 * Carries client-to-server bytes. Its tag "_REQ" makes ProxyConnection.free close only the request
 * capture and shut the server socket's output.
 */
public class RequestCopier extends ProxyCopier
{
    public RequestCopier(InputStream input, OutputStream output, OutputStream copy, Logger logger, Finalizable finalizer)
    {
        super(input, output, copy, logger, finalizer);
    }

    protected String getTag()
    {
        return "_REQ";
    }
}
