/*
 * Declares two release operations, one without arguments and one taking an identifier.
 */
package org.torsaza.util;

public interface Finalizable
{
    void free();
    void free(Object id);
}
