/*
 * Writes a resource in the layout RmsInputStream reads. Bytes gather in a 128 KiB buffer, and a
 * full buffer is appended to the current data record. Each new data record's id is encoded as four
 * big-endian bytes and appended to the block table record at the stream's url. flush writes the
 * partial buffer and then always starts another block, so after close the table ends with an empty
 * block.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.util.exceptions.IllegalAddressException;

import java.io.IOException;
import java.io.OutputStream;

public final class RmsOutputStream extends OutputStream {

	private byte[] buffer;
	/**
	 * Count of buffered bytes that are in no record yet.
	 */
	private int bufferPos;
	private String tableUrl;
	private String blockUrl;
	/**
	 * Read only by the log line in startNextBlock.
	 */
	private int blockIndex;
	/**
	 * A scratch array reused for every id; reuse works because appendResource copies the bytes
	 * into a new record array before returning.
	 */
	private final byte[] lengthBuf;
	private final RmsStorage owner;

	private int total;

	/**
	 * The url must name an existing record, because appending the first block id reads it and
	 * readRecord throws for a missing record.
	 */
	RmsOutputStream(final RmsStorage storage, String url) throws ClientException {
		owner = storage;
		lengthBuf = new byte[4];

		tableUrl = url;
		allocateBuffer();

	}

	public final void write(byte[] b) throws java.io.IOException {
		write(b, 0, b.length);
	}

	public final void write(byte[] b, int offset, int len)
			throws java.io.IOException {
		try {
			// Each byte goes through write(int); any exception, runtime ones included, surfaces as
			// an IOException that carries only the message.
			for (int i = offset; i < offset + len; i++) {
				write(b[i]);
			}
		} catch (Exception ex) {
			RmsStorage.log.error("RMSOS err", ex);
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Every flush ends the current block, so the bytes that follow go to a new record. With
	 * nothing buffered, putRange writes nothing, yet a new empty block is still listed.
	 */
	public final void flush() throws java.io.IOException {
		try {
			RmsStorage.log.debug("flushing RMOS (" + bufferPos + " bytes)");

			owner.putRange(blockUrl, buffer, 0, bufferPos);
			bufferPos = 0;
			allocateNextBlock();
		} catch (ClientException ex) {
			RmsStorage.log.error("flush err (total=" + total + ")", ex);
			throw new java.io.IOException(ex.getMessage());
		}
	}

	public final void close() throws java.io.IOException {
		// a second close (the stream's connection closes it again) has nothing left to write
		if (buffer == null) {
			return;
		}
		RmsStorage.log.debug("closing RMSOS");
		// After this flush the table's last entry is an empty block, which RmsInputStream reads as
		// end of stream.
		flush();
		try {
			// A close failure is only logged, so the fields are still cleared and any later close
			// returns early.
			owner.closeStore("close");
		} catch (ClientException ex) {
			RmsStorage.log.error("RMSOS err (total=" + total + ")", ex);
		}
		buffer = null;
		tableUrl = null;
		blockUrl = null;
		RmsStorage.log.debug("closed RMSOS. total:" + total
				+ ". bytes in last block:" + bufferPos);
	}

	private void allocateBuffer() throws ClientException {
		try {
			// 0x20000 is 131072 bytes per block.
			buffer = new byte[0x20000];
			bufferPos = 0;
			allocateNextBlock();
		} catch (java.io.IOException ex) {
			RmsStorage.log.error("RMSOS err (total=" + total + ")", ex);
			throw new ClientException(ex.getMessage());
		}
	}

	private void allocateNextBlock() throws ClientException,
			java.io.IOException {
		// With both flags true, each record call opens and closes the store itself.
		startNextBlock(true, true);
	}

	// creates a new data record and appends its id to the block table
	private void startNextBlock(boolean open, boolean close)
			throws ClientException, java.io.IOException {
		RmsStorage.log.debug("RMSOS allocating next block. block=" + blockIndex);
		blockIndex++;

		// The new empty record becomes the current block, and its id then grows the table by four
		// bytes.
		blockUrl = owner.createEmptyRecordUrl(open, close);
		byte[] data = encodeBlockUrl(blockUrl);
		owner.appendResource(tableUrl, data, 0, data.length, open, close);
	}

	private byte[] encodeBlockUrl(String url) throws ClientException,
			java.io.IOException {
		int id = 0;
		try {
			id = RmsStorage.getRecordId(url);
		} catch (IllegalAddressException e) {
			RmsStorage.log.error("RMSOS err (total=" + total + ")", e);
			throw new java.io.IOException("RMSOS err");
		}
		return encodeLength(id, lengthBuf, 0);
	}

	public final void write(int b) throws java.io.IOException {
		total++;

		// A full buffer is written lazily when the next byte arrives; exactly 131072 bytes
		// followed by close leave the full buffer for flush.
		if (bufferPos == buffer.length) {
			try {
				RmsStorage.log.debug("RMSOS written " + bufferPos
						+ " bytes to block");
				// The store is opened once here for the append and for the new block, which both
				// pass false flags; the finally closeStore balances it even when a step fails.
				owner.openStore();
				owner.appendResource(blockUrl, buffer, 0, buffer.length, false,
						false);
				bufferPos = 0;
				startNextBlock(false, false);
			} catch (Exception ex) {
				RmsStorage.log.error("RMSOS write err. total=" + total + ")", ex);
				throw new IOException(ex.getMessage());
			} finally {
				try {
					owner.closeStore("write");
				} catch (ClientException e) {
				}
			}
		}
		buffer[bufferPos] = (byte) b;
		bufferPos++;
	}

	// writes the value big-endian into four bytes
	private static byte[] encodeLength(int value, byte[] bytea, int offset) {
		for (int i = 0; i < 4; i++) {
			// bytea.length is 4 here, so the shifts are 24, 16, 8 and 0; id 258 becomes 00 00 01
			// 02.
			bytea[offset + i] = (byte) (value >>> (bytea.length - 1 - i) * 8
					& (1 << 8) - 1);
		}
		return bytea;
	}
}
