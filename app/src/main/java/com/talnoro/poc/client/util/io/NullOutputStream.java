/*
 * An OutputStream that silently discards every byte written to it.
 */
package com.talnoro.poc.client.util.io;

import java.io.IOException;
import java.io.OutputStream;

public final class NullOutputStream extends OutputStream
{
    public final void write(int b) throws IOException {
    }
}
