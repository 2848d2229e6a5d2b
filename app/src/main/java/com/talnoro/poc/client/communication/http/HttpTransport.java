/*
 * Carries the client's HTTP traffic through the MIDP Connector API. GET requests return bytes or a
 * UTF-8 string, or stream a body into an OutputStream; POST requests send a string or raw bytes;
 * negotiatePeer stores a server-supplied peer host and port in Settings. Each request opens its
 * connection and streams into instance fields, reads the body through readResponse or its own
 * chunked loop, and closes everything in a finally block through closeResources. Reads report
 * progress to listeners as three ints: chunk size, running total, and expected total or -1.
 * setAborted may be called from another thread; it closes those same fields, and both download
 * loops check the volatile flag before every read.
 */
package com.talnoro.poc.client.communication.http;

import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.util.exceptions.IllegalAddressException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class HttpTransport implements ServerConnection {
	
    private static Logger log = Logger.getLogger("Comm");
    
    /**
     * Forwards progress events to listeners added through addListener; it is created with this
     * transport passed in.
     */
    private EventDispatcher eventDispatcher = new EventDispatcher(this);
    
    /**
     * Handles of the HttpConnection request in progress; they are kept as fields so
     * closeResources, and through it setAborted, can close them.
     */
    private HttpConnection connection;
    
    private DataOutputStream outputStream;
    
    private DataInputStream inputStream;
    
    /**
     * Volatile so a value set by setAborted on another thread is seen by the download loops on
     * their next iteration; no transfer clears it.
     */
    private volatile boolean aborted;

    /**
     * Fetch a string resource.
     * @throws IOException
     */
    public final String fetchString(String urlString) throws IOException {
        byte[] response = fetchBytes(urlString);
        String responseString = null;
        try {
            // Decodes the whole body as UTF-8, falling back to the platform default charset only
            // if the runtime lacks UTF-8.
            responseString = new String(response, 0, response.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            responseString = new String(response);
        }
		return responseString;
	}
    

    /**
     * Downloads a resource and forwards the data to out. 
     * Throws an IOException in case the resource cannot be retrieved.
     * @throws IOException 
     */
    public final void download(String urlString, OutputStream out) throws IOException {
        try {
            // With USE_SOCKET_DOWNLOAD mapped for the device, the request bypasses HttpConnection
            // and is written by hand over a socket; the finally below still runs closeResources.
            if (DeviceConfiguration.isKeyMapped(DeviceProfile.USE_SOCKET_DOWNLOAD)) {
                downloadSocket(urlString, out);
            } else {
                connection = (HttpConnection) Connector.open(urlString);
                int responseCode;
                // Any status other than 200 fails before the body is opened; the exception is
                // logged and rethrown below.
                if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP response code: " + responseCode);
                }
                int count = 0;
                int total = 0;
                
                int size = 8 * 1024;
                inputStream = connection.openDataInputStream();
                // getLength is -1 without a Content-Length header; the value is cast to int for
                // progress events, so listeners then get -1 as the total.
                long length = connection.getLength();
                
                byte[] buf = new byte[size];
                
                int currentInteration = 0;
                do {
                    if (aborted) {
                        throw new IOException("tranfer aborted");
                    }
                    // read returns -1 at end of stream, and only a real count is written and
                    // added. Example: a 20000-byte body can arrive as 8192, 8192 and 3616 bytes,
                    // or in smaller pieces if the stream delivers less.
                    if ( ( count = inputStream.read(buf, 0, size) ) != -1) {
                    	out.write(buf, 0, count);
                        total += count;
                        notifyProgress(count, total, (int) length);
                    }
                    // With THROTTLE_DOWNLOAD mapped, the loop sleeps 500 ms after every 15th read,
                    // the final -1 read included; an interrupt only cuts the pause short.
                    if(DeviceConfiguration.isKeyMapped(DeviceProfile.THROTTLE_DOWNLOAD)) {
                    	currentInteration++;
                    	if( currentInteration%15 == 0 ) {
                    		// throttle: pause after every 15 reads
                    		try {
								Thread.sleep(500);
							} catch (InterruptedException e) {}
                    	}
                    }
                    
                } while (count != -1);
                
                // An empty body counts as failure even with a 200 status.
                if (total == 0) {
                    throw new IOException("no data available at" + urlString);
                }

                // Without a Content-Length (-1) the body ends with the stream.
                if (length != -1 && total != length) {
                    throw new IOException("not all data read from " + urlString );
                }
            }
        } catch (IOException e) {
            // Logged here, then rethrown unchanged to the caller.
            log.log("downloadResource failed: " + e);
            throw e;
        } finally {
            closeResources();
        }
    }

    /**
     * Downloads over a raw socket connection using a hand-written HTTP GET request.
     */
    private void downloadSocket(String url, OutputStream out) throws IOException {
        // Local handles rather than the instance fields, so closeResources and setAborted do not
        // reach this socket; only the finally below closes them.
        SocketConnection streamConnection = null;
        DataInputStream inputStream = null;
        PrintStream ps = null;
        try {
            String[] details = null;
            try {
                // The parsed parts are used as follows: index 1 as host, index 2 as port, and
                // indexes 3 and 4 joined by '/' as the request path. An unparsable URL becomes an
                // IOException.
                details = GeneralUtils.parseUrl(url);
            } catch (IllegalAddressException e) {
                log.log("failed to split url:" + url);
                throw new IOException("failed to split url:" + url);
            }
            String connStr = "socket://" + details[1] + ":" + details[2];
            
            streamConnection = (SocketConnection) Connector.open(connStr);
            ps = new PrintStream(streamConnection.openOutputStream());
            // A minimal HTTP/1.1 GET with only a Host header and lines ended by bare \n; the empty
            // line ends the request.
            String request = "GET " + details[3] + "/" + details[4]+ " HTTP/1.1\n"
              + "Host: " + details[1] + "\n\n";
            ps.print(request);
            ps.flush();
            
             // content length:
            inputStream = new DataInputStream(streamConnection.openInputStream());
            // Reads byte by byte up to the blank line, so the stream is left at the first body
            // byte.
            String headerText = readHeaders(inputStream);
            // The status line reads "HTTP/1.1 200 OK"; any other status is an error page.
            if (!headerText.startsWith("200", headerText.indexOf(' ') + 1)) {
                throw new IOException("HTTP response: " + headerText);
            }
            // Content-Length is required here: its absence throws IOException, and a non-numeric
            // value makes parseLong throw NumberFormatException.
            String contentLengthValue = findHeaderValue(headerText, "content-length:");
            long contentLength = Long.parseLong(contentLengthValue);
            int size = 8 * 1024;
            byte[] buf = new byte[size];
            int count = 0;
            int total = 0;
            do {
                if (aborted) {
                    throw new IOException("tranfer aborted");
                }
                // Each read is capped at the bytes still expected, so nothing past the body is
                // consumed. Example: with contentLength 10000 the first read takes at most 8192
                // bytes and the next at most 1808; the loop stops when total reaches 10000 or the
                // stream ends.
                if ( ( count = inputStream.read(buf, 0, (int) Math.min( size, contentLength - total ) ) ) != -1) {
                	out.write(buf, 0, count);
                    total += count;
                    notifyProgress(count, total, (int) contentLength);
                }
            } while (count != -1 && total < contentLength);
         } finally {
            // Closes writer, reader and socket in that order; a failed close is logged and does
            // not stop the later ones.
            if (ps != null) {
                ps.close();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    log.logWithThrowable("inputStream.close", ex);
                }
            }
            if (streamConnection != null) {
                try {
                    streamConnection.close();
                } catch (IOException ex) {
                    log.logWithThrowable("streamConnection.close", ex);
                }
            }
            
        }
    }

    private static String findHeaderValue(String text, String headerName)
            throws IOException {
        // The whole header block is lowercased, so headerName must be given in lowercase and the
        // value comes back lowercased.
        text = text.toLowerCase();
        int pos = text.indexOf(headerName);
        if (pos == -1) {
            throw new IOException("content length not found");
        }
        String value = text.substring(pos + headerName.length());
        // The value runs to the end of its line, and trim drops the space after the colon and the
        // trailing '\r'. Example: 'Content-Length: 512\r\n' gives '512'.
        value = value.substring(0, value.indexOf('\n')).trim();
        return value;
    }

    private static String readHeaders(InputStream is) throws IOException {
        // Collects header bytes until \r\n\r\n or end of stream, growing the buffer by 1024 bytes
        // each time it fills.
        int pos = 0;
        byte[] buffer = new byte[1024];
        int read;
        // Sliding window of the last four bytes read; it starts as zeros, so no match is possible
        // before four bytes arrive.
        int[] lastFour = new int[4];
        do {
            if (pos == buffer.length) {
                byte[] b = new byte[pos + 1024];
                System.arraycopy(buffer, 0, b, 0, buffer.length);
                buffer = b;
            }
            read = is.read();
            if (read == -1) {
                break;
            }
            buffer[pos] = (byte) read;
            
            // check \r\n\r\n sequence:
            lastFour[0] = lastFour[1];
            lastFour[1] = lastFour[2];
            lastFour[2] = lastFour[3];
            lastFour[3] = buffer[pos];
            if ( lastFour[0] == '\r'
                  && lastFour[1] == '\n'
                  && lastFour[2] == '\r'
                  && lastFour[3] == '\n') {
                // Breaking before pos++ leaves the final '\n' out of the result, so the returned
                // text ends with '\r\n\r'.
                break;
            }
            pos++;
        } while (read != -1);
        // Trims the buffer to the bytes kept; at end of stream that is everything read.
        byte[] b = new byte[pos];
        System.arraycopy(buffer, 0, b, 0, pos);
        buffer = b;
        return new String(buffer, "UTF-8");
    }

    public final byte[] fetchBytes(String url) throws IOException {
    	return fetchBytesFrom(url);
    }

    /**
     * true ends the running transfer and refuses later ones; false lets transfers run again.
     */
    public final synchronized void setAborted(boolean aAborted) {
        // Setting true also closes the current HttpConnection and its streams. Only the download
        // loops read the flag; the fetch and post paths do not check it.
        aborted = aAborted;
        if (aAborted) {
            closeResources();
        }
    }

    public final void release() {
    }

    public final String getProtocol() {
       return "Http";
    }

    private byte[] fetchBytesFrom(String urlString) throws IOException {
        try {
            // Same status check as download; readResponse then reads the body and closes, and this
            // finally closes again on the error path.
            connection = (HttpConnection) Connector.open(urlString);
            int responseCode;
            if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            return readResponse();
        } finally {
            closeResources();
        }
    }

    
    
    public final String postString(String url, String content) throws IOException {
        // The response bytes are decoded with the platform default charset, unlike fetchString,
        // which uses UTF-8.
        return new String(postForBytes(url, content, null));
    }


	/**
	 * POSTs the bytes as they are (no length prefix) and returns the response like postString.
	 */
	public final String postData(String url, byte[] data) throws IOException {
		return new String(postForBytes(url, null, data));
	}
    

	public final void addListener(EventListener listener) {		
		eventDispatcher.addListener(listener);
	}
	
	public final void removeListener(EventListener listener) {
		eventDispatcher.removeListener(listener);
	}

	public final void negotiate() throws IOException {
		// Three attempts by default.
		negotiatePeer(3);
	}
    
	/**
	 * Fetches the peer address ("host:port") from the server and stores it in the settings.
	 * @param retriesCount - maximum number of attempts to get the peer address.
	 * @throws IOException - if all attempts failed.
	 */
	public final void negotiatePeer(int retriesCount) throws IOException {
		// Does nothing when peer negotiation is disabled in Settings.
		if (Settings.isPeerNegotiationEnabled()) {
			//get the peer from the server if needed
			String url = RequestUrls.peerAddressQuery();
			int retries = 0;
			
			// Attempts run while retries < retriesCount. A failure on the last attempt is
			// rethrown, and earlier failures only count up. With retriesCount 3 the third failure
			// is thrown; with 0 or less no request is made and nothing is thrown.
			while (retries < retriesCount) {
				try {
					String peerAddressUrl = fetchString(url).trim();
					if (peerAddressUrl != null) {
						String ip = null;
						String port = null;
						
						int ipSeperatorIndex = peerAddressUrl.indexOf(":");
						if ( ipSeperatorIndex != -1 ) {
							ip = peerAddressUrl.substring(0, ipSeperatorIndex);
							port = peerAddressUrl.substring(peerAddressUrl.indexOf(":") + 1);
							
							Settings.setProperty("peerHost", ip);
							Settings.setProperty("peerPort", port);
						}
						else {
							throw new IOException("illegal response: "+peerAddressUrl);
						}
						
						break;
					}
					else {
						throw new IOException("illegal response (null)");
					}
				}
				catch (IOException e) {
					if (retries == retriesCount - 1) {
						throw e;
					}
					else {
						retries++;
					}
				}
			}
		}
	}
	
	public final void shutdown() {
		//nothing to do, each request uses and releases its resources separatly
	}
	
    private byte[] postForBytes(String url, String value, byte[] data) throws IOException {
        try {
            // Request method and headers are set before openOutputStream; after the body is
            // written, getResponseCode completes the request and reads the status.
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            outputStream = new DataOutputStream(connection.openOutputStream());
            // writeUTF sends a 2-byte length prefix followed by modified UTF-8, so the body is not
            // plain text. Strings over 65535 encoded bytes throw UTFDataFormatException. Bytes are
            // sent as they are.
            if (data != null) {
                outputStream.write(data);
            } else {
                outputStream.writeUTF(value);
            }
            int responseCode;
            if (( responseCode = connection.getResponseCode() ) != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            return readResponse();
        } finally {
            closeResources();
        }
    }

	private byte[] readResponse() throws IOException {
        // -1 means there is no Content-Length; anything below that or beyond the int range is
        // rejected before a buffer is sized from it.
        long length = connection.getLength();
        if (length < -1 || length > Integer.MAX_VALUE) {
            throw new IOException("invalid content length: " + length);
        }
        int contentLength = (int) length;
        byte[] data = null;
        try {
            byte[] rawData = null;
            //if the server sent content length header
            if (contentLength != -1) {
                inputStream = connection.openDataInputStream();
                // grow the buffer as data actually arrives instead of trusting the header up front
                rawData = new byte[Math.min(contentLength, 8 * 1024)];
                inputStream.readFully(rawData);
                int received = rawData.length;
                // The buffer doubles up to contentLength, each step filled by readFully, which
                // throws EOFException if the stream ends early. Example: 20000 bytes are read as
                // 8192, then up to 16384, then up to 20000. A length of 0 yields an empty array.
                while (received < contentLength) {
                    int newLength = (int) Math.min((long) contentLength, (long) received * 2);
                    byte[] b = new byte[newLength];
                    System.arraycopy(rawData, 0, b, 0, received);
                    rawData = b;
                    inputStream.readFully(rawData, received, newLength - received);
                    received = newLength;
                }
                contentLength = rawData.length;
                data = rawData;
            } else {
                inputStream = new DataInputStream(connection.openInputStream());
                rawData = new byte[8 * 1024];
                int count = 0;
                int total = 0;
                do {				
                    // Keeps room for a full 8192-byte read at offset total before each read.
                    if (rawData.length < total + 8 * 1024) {
                        byte[] b = new byte[total + 8 * 1024];
                        System.arraycopy(rawData, 0, b, 0, rawData.length);
                        rawData = b;
                    }

                    if ( ( count = inputStream.read(rawData, total, 8 * 1024) ) != -1 ) {
                        total += count;

                        // contentLength is -1 on this path, so listeners receive -1 as the total.
                        notifyProgress(count, total, contentLength);
                    }
                } while (count != -1);
                // remove extra bytes at the end of data...
                contentLength = total;
                // Copies out only the bytes received, dropping the spare capacity.
                data = new byte[contentLength];
                System.arraycopy(rawData, 0, data, 0, contentLength);        	
            }
        } finally {
            // Closes here as well as in the callers' finally blocks.
            closeResources();
        }

        return data;
    }

    private void notifyProgress( int bytes, int current, int total ) {
    	// Listeners get the bytes in this chunk, the bytes so far and the expected total, in that
    	// order.
    	eventDispatcher.fireThreeInts( bytes, current, total );
    }

    private void closeResources() {
        // Each handle is closed separately and any Throwable is only logged, so one failing close
        // does not skip the rest; the fields keep their references afterwards.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable t) {
            	log.logWithThrowable("outputStream.close", t);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t) {
            	log.logWithThrowable("inputStream.close", t);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable t) {
            	log.logWithThrowable("connection.close", t);
            }
        }
    }

}
