/*
 * Carries server-to-client bytes; its tag differs from "_REQ", so ProxyConnection.free runs the
 * full teardown when this copier ends.
 */
package org.torsaza.proxy;

import java.io.InputStream;
import java.io.OutputStream;

import org.torsaza.io.Logger;
import org.torsaza.util.Finalizable;

public class ResponseCopier extends ProxyCopier
{
    public ResponseCopier(InputStream input, OutputStream output, OutputStream copy, Logger logger, Finalizable finalizer)
    {
        super(input, output, copy, logger, finalizer);
    }

    protected String getTag()
    {
        return "*RSP";
    }
}
