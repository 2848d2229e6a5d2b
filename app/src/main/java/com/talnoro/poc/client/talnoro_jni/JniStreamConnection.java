/*
 * Offers a write-only StreamConnection to a named native target of a fixed length, backed by one
 * lazily created JniOutputStream that opens the socket and sends the request header when first
 * asked for. The data stream wraps that same output, and both input methods always throw
 * IOException.
 */
package com.talnoro.poc.client.talnoro_jni;

import com.talnoro.poc.client.util.debug.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * A class that represents a StreamConnection over JNI.
 */
public final class JniStreamConnection implements StreamConnection
{
  private String name;
  private OutputStream output;
  private int length;
  private DataOutputStream dataOutput; 

  static
  {
    Logger.getLogger("IO");
  }
  
  public JniStreamConnection(String name, int length)
  {
    this.name = name;
    this.length = length;
  }
  
  public final OutputStream openOutputStream()
    throws IOException
  {
    // Later calls return the same stream, so every caller shares the one declared length.
    if (output == null)
    {
      output = new JniOutputStream(name, length);
    }
    return output;
  }

  public final DataOutputStream openDataOutputStream()
    throws IOException
  {
    if (dataOutput == null)
    {
      dataOutput = new DataOutputStream(openOutputStream());
    }
    return dataOutput;
  }

  public final void close()
    throws IOException
  {
    // Closing the DataOutputStream also closes the JniOutputStream under it; with nothing opened,
    // close does nothing.
    if (dataOutput != null)
    {
      dataOutput.close();
    }
    else if (output != null)
    {
      output.close();
    }
    
  }

  public final DataInputStream openDataInputStream()
    throws IOException
  {
    throw new IOException("data output stream is not implemented yet over JNI");
  }

  public final InputStream openInputStream()
    throws IOException
  {
    throw new IOException("output stream is not implemented yet over JNI");
  }
}
