/*
 * Streams a declared number of bytes to a native-side file through the same local socket address
 * JniClient uses. The constructor sends a type-4 request holding the target path, the length
 * rounded up to a multiple of 4 and the real length; write then passes bytes straight through
 * while counting down, and close pads with zeros up to the rounded length and waits for the native
 * reply.
 */
package com.talnoro.poc.client.talnoro_jni;

import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.debug.Logger;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * A class that represents an OutputStream over JNI connection.
 * 
 * <p>
 * The length of output data must be declared in advance.
 * 
 * <p>
 * Not thread safe.
 */
public final class JniOutputStream extends OutputStream
{
  private String target;
  private SocketConnection connection;
  private OutputStream stream;
  private int length;
  /**
   * Bytes still owed; write refuses to go below 0 and close refuses to finish above 0.
   */
  private int remaining;
  private int paddedLength;
  
  static
  {
    Logger.getLogger("JNI");
  }
  
  public JniOutputStream(String target, int length)
    throws IOException
  {
    this.length = length;
    this.target = target;
    connect();
  }
  
  private void connect()
    throws IOException
  {
    final int length = this.length;
    // For example a length of 10 gives paddedLength 12, so close later adds 2 zero bytes.
    this.paddedLength = JniClient.alignTo4(length);
    final String clientTarget = GeneralUtils.toFilePath(target);
    final byte[] request = JniClient.encodeRequest(4, 
      new Object[] { clientTarget, new Integer(paddedLength), new Integer(length) } );
    connection = (SocketConnection) Connector.open(JniClient.address());
    connection.setSocketOption(SocketConnection.SNDBUF, 8192);
    this.stream = connection.openOutputStream();
    stream.write(request, 0, request.length);
    stream.flush();
    this.remaining = length;
  }

  /**
   * Array writes inherited from OutputStream go through this method byte by byte, so they are
   * counted too.
   */
  public final void write(int b)
    throws IOException
  {
    if (remaining == 0)
      throw new IOException("Attempt to write more bytes than declared during construction");

    remaining--;
    stream.write(b);
  }

  public final void close()
    throws IOException
  {
    // target is cleared once the stream has closed: closing it again (the connection's close()
    // after the caller's) does nothing
    if (target == null)
      return;
    IOException iox = null;
    try
    {
      if (remaining > 0)
      {
        throw new IOException("Attempt to close when less bytes were written than "
          + "declared during construction (" + remaining + " bytes left");
      }
      if (paddedLength != length)
      {
        // need to zero-pad
        final int bytesToPad = paddedLength - length;
        byte[] pad = new byte[bytesToPad];
        stream.write(pad);
      }
      stream.flush();
      // Blocks for at most JNI_WRITE_REQUEST_TIMEOUT (15 s) before the reply stream is
      // force-closed.
      JniClient.readResultWithTimeout(connection, JniClient.JNI_WRITE_REQUEST_TIMEOUT);
    }
    finally
    {
      try
      {
        if (stream != null)
        {
          stream.close();
        }
      }
      catch (IOException x)
      {
        iox = x;
      }
      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (IOException x)
      {
        iox = x;
      }
      // If closing the stream or socket failed, the later failure is thrown and target stays set,
      // so close can be called again; otherwise close becomes a no-op from here on.
      if (iox != null)
      {
        throw iox;
      }
      else
      {
        target = null;
      }
    }
  }
  
  /**
   * Replaces the stream bytes go to without resetting remaining or the padding owed at close.
   */
  public final void setStream(OutputStream stream)
  {
    this.stream = stream;
  }
}
