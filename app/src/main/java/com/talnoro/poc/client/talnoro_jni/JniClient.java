package com.talnoro.poc.client.talnoro_jni;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.debug.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Glue code between the Java ME side and native code. Requests are sent over a local 
 * socket connection and answered with an int result code.
 */
public final class JniClient
{
  /**
   * Every request opens a new connection to this address.
   */
  public static String url = "socket://127.0.0.1:8100";

  /**
   * The address the requests go to: the "jniUrl" setting (a JAD property) if given, else url.
   */
  static String address()
  {
    String setting = Settings.isInitialized() ? Settings.getString("jniUrl") : null;
    return setting != null ? setting : url;
  }
  private static Logger log = Logger.getLogger("JNI");
  
  /**
   * Request type codes understood by the native side; type 4 is sent by JniOutputStream.
   */
  private static final int REQ_LAUNCH_PLAYER = 3;
  private static final int REQ_DELETE = 5;
  private static final int REQ_CREATE_DIR = 6;
  private static final int REQ_FREE_MEMORY = 7;
  private static final int REQ_IS_PLAYING = 10;
  // As the program's call sites use them: type 3 hands a clip to the phone's own player
  // (ChannelScreen), type 5 deletes a file or folder (MediaStorage; -1 and -12: it was not there),
  // type 7 reads the free memory and type 10 is 1 while the player plays.

  public static final int JNI_WRITE_REQUEST_TIMEOUT = 15000;  // 15 sec

  public JniClient()
  {
  }
  
  public static int getFreeMemory()
    throws IOException
  {
    int retval = sendRequest(REQ_FREE_MEMORY);
    // A negative result is a native error code; anything else is the free memory.
    if (retval < 0)
      throw new IOException("Request failed (symbian err " + retval + ")");
    return retval;
  }
  
  public static boolean isPlaying()
    throws IOException
  {
    int retval = sendRequest(REQ_IS_PLAYING);
    if (retval < 0)
      throw new IOException("Request failed (symbian err " + retval + ")");
    // Only 1 means playing; any other non-negative result means not playing.
    return retval == 1;
  }

  public static void launchPlayer(String fileName)
    throws IOException
  {
    fileName = GeneralUtils.toFilePath(fileName);
    int retval = sendStringRequest(REQ_LAUNCH_PLAYER, fileName);
    // Launching the player and create-directory succeed only on a result of 0.
    if (retval != 0)
      throw new IOException("Request failed (symbian err " + retval + ")");
  }
  
  public static void createDirectory(String dir)
    throws IOException
  {
    dir = GeneralUtils.toFilePath(dir);
    // Directories are always sent with a trailing backslash, so "a\b" becomes "a\b\".
    if (!dir.endsWith("\\"))
      dir = dir + "\\";
    int retval = sendStringRequest(REQ_CREATE_DIR, dir);
    if (retval != 0)
      throw new IOException("Request failed (symbian err " + retval + ")");
  }

  public static int deletePath(String fileName)
    throws IOException
  {
    fileName = GeneralUtils.toFilePath(fileName);
    // The raw result is returned for the caller to interpret.
    return sendStringRequest(REQ_DELETE, fileName);
  }
  
  private static int readResult(StreamConnection c)
    throws IOException
  {
    return readResultWithTimeout(c, -1L);
  }
  
  public static int readResultWithTimeout(StreamConnection c, final long timeout)
    throws IOException
  {
    final DataInputStream stream = c.openDataInputStream();
    try
    {
      // A timeout of -1 waits with no limit.
      if (timeout != -1L)
      {
        // force-closes the stream once the timeout expires, unblocking the read below
        Runnable r = new Runnable()
        {
          public void run()
          {
            try
            {
              Thread.sleep(timeout);
            }
            catch (InterruptedException e)
            {
              // do nothing
            }
            try
            {
              stream.close();
            }
            catch (IOException e)
            {
              log.logWithThrowable("Series60Utils: failed to force close stream", e); 
            }
          }
        };
        // The watchdog always sleeps the full timeout, even when the result arrives sooner.
        Thread t = new Thread(r);
        t.start();
      }
      // The result is one 4-byte big-endian int.
      return stream.readInt();
    }
    catch (IOException e)
    {
      log.logWithThrowable("readInt err", e);
      throw e;
    }
    finally
    {
      stream.close();
    }
  }
  
  private static int sendStringRequest(int type, String str)
    throws IOException
  {
    Object[] params = new Object[] { str }; 
    return sendRequestWithArgs(type, params);
  }

  private static int sendRequest(int type)
    throws IOException
  {
    Object[] params = new Object[0]; 
    return sendRequestWithArgs(type, params);
  }
  
  private static int sendRequestWithArgs(int type, Object[] params)
    throws IOException
  {
    byte[] request = encodeRequest(type, params);
    return sendAndReadResult(request);
  }
  
  private static int sendAndReadResult(byte[] request)
    throws IOException
  {
    StreamConnection c = (StreamConnection) Connector.open(address());
    OutputStream output = c.openOutputStream();
    
    output.write(request, 0, request.length);
    output.flush();
    // The output stream is closed before reading; the connection stays open for the result until
    // c.close().
    output.close();
    
    int errorCode = readResult(c);
    c.close();
    return errorCode;
  }
  
  private static byte[] writeIntBigEndian(int value, byte[] data, int offset)
  {
    // Most significant byte first. Example: 0x01020304 becomes 01 02 03 04.
    data[offset]     = (byte) (0xFF & (value >> 24));
    data[offset + 1] = (byte) (0xFF & (value >> 16));
    data[offset + 2] = (byte) (0xFF & (value >> 8));
    data[offset + 3] = (byte) (0xFF & (value));
    return data;
  }
  
  /**
   * Layout: a 4-byte type, then each parameter in order. Strings and byte arrays get a 4-byte
   * length prefix; Integers are 4 bytes with no prefix.
   */
  public static byte[] encodeRequest(int type, Object[] params)
  {
    Vector fragments = new Vector();
    int totalLength = 4;
    {
      byte[] head = new byte[4];
      writeIntBigEndian(type, head, 0);
      fragments.addElement(head);
    }
    
    for (int n = 0; n < params.length; n++)
    {
      byte[] fragment;
      Object param = params[n];
      if (param instanceof String)
      {
        // byte array should contain length followed by data
        String s = (String) param;
        // Strings are padded with spaces to a multiple of 4 characters. Example: "abcde" gains 3
        // spaces to make 8.
        final int leftover = s.length() % 4;
        if (leftover != 0)
        {
          s += "    ".substring(0, 4 - leftover);
        }
        byte[] data = s.getBytes();
        fragment = new byte[data.length + 4];
        writeIntBigEndian(data.length, fragment, 0);
        System.arraycopy(data, 0, fragment, 4, data.length);
      }
      else if (param instanceof Integer)
      {
        Integer i = (Integer) param;
        fragment = new byte[4];
        writeIntBigEndian(i.intValue(), fragment, 0);
      }
      else if (param instanceof byte[])
      {
        byte[] data = (byte[]) param;
        // Byte arrays are zero-padded to a multiple of 4, and the prefix holds the padded length.
        // Example: 5 bytes becomes 8 with a prefix of 8.
        int leftover = data.length % 4;
        if (leftover != 0)
        {
          // need to align
          int newLen = data.length + (4 - leftover);
          byte[] padded = new byte[newLen];
          System.arraycopy(data, 0, padded, 0, data.length);
          data = padded;
        }
        fragment = new byte[data.length + 4];
        writeIntBigEndian(data.length, fragment, 0);
        System.arraycopy(data, 0, fragment, 4, data.length);
      }
      else
      {
        // Any other parameter type is rejected.
        throw new IllegalArgumentException("element type not supported as parameter");        
      }
      fragments.addElement(fragment);
      totalLength += fragment.length;
    }
    byte[] packet = new byte[totalLength];
    int offset = 0;
    for (Enumeration e = fragments.elements() ; e.hasMoreElements();)
    {
      byte[] fragment = (byte[]) e.nextElement();
      System.arraycopy(fragment, 0, packet, offset, fragment.length);
      offset += fragment.length;
    }
    return packet;
  }

  /**
   * Aligns data length by 4 (pass-through if it's already aligned)
   * @return aligned data length
   */
  public static int alignTo4(int dataLength)
  {
    // Examples: 10 becomes 12, 12 stays 12, 0 stays 0.
    final int rem = dataLength % 4;
    int paddedLength = dataLength;
    if (rem != 0)
    {
      paddedLength += (4 - rem);
    }
    return paddedLength;
  }
}
