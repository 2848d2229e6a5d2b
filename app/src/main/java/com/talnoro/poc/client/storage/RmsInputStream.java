/*
 * Reads back a resource that is stored as a block table record, whose bytes are a run of four-byte
 * big-endian record ids, each naming one data record. The constructor loads the whole table once.
 * read() then hands out the bytes of each data block in table order, fetching the next block only
 * when the current one is used up. Each block fetch opens and closes the store through the owning
 * RmsStorage. deleteBlocks reuses the same table to remove the listed data records.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.util.memory.MemoryUtil;

import java.io.IOException;
import java.io.InputStream;

public final class RmsInputStream extends InputStream {
	/**
	 * Every four bytes hold one data record id, so a 12-byte table lists three blocks.
	 */
	private byte[] blockTable;

	/**
	 * Set to -1 until the first block is loaded; read() checks for -1 to know it must fetch the
	 * first block.
	 */
	private int currentBlockIndex;
	private byte[] currentBlock;
	private int currentBlockPos;
	private int total;
	private final RmsStorage owner;

	public RmsInputStream(final RmsStorage storage, String url)
			throws ClientException {
		owner = storage;

		blockTable = owner.getBytes(url);
		RmsStorage.log
				.debug("block table length:" + String.valueOf(blockTable.length));
		currentBlockIndex = -1;
	}

	/**
	 * Returns the loaded block's length, or -1 once the index passes the table end (with a 12-byte
	 * table, index 3 gives 12 >= 12) or the record comes back as null, which is what ends the
	 * stream at the empty trailing block RmsOutputStream leaves.
	 */
	private int readNextBlock() throws ClientException {
		currentBlockIndex++;
		RmsStorage.log.debug("reading block #" + currentBlockIndex);
		if (currentBlockIndex * 4 >= blockTable.length) {
			// end of stream
			RmsStorage.log
					.debug("finished RMSIS. (currentBlockIndex * 4 == blockTable.length) total="
							+ total);
			return -1;
		}
		int value = readBlockIndex(blockTable, currentBlockIndex * 4);
		currentBlock = owner.readRecordById(value, true, true);
		if (currentBlock == null) {
			// end of stream
			RmsStorage.log
					.debug("finished RMSIS (currentBlock == null) total=" + total);
			return -1;
		}

		RmsStorage.log.debug("current block size=" + currentBlock.length);
		MemoryUtil.collect();
		return currentBlock.length;
	}

	public final int read() throws IOException {
		// On the first call, a table with no entries or a first block with no data raises
		// IOException instead of returning -1.
		if (currentBlockIndex == -1) {

			int i;
			try {
				i = readNextBlock();
			} catch (ClientException ex) {
				throw new IOException(
						"can't initialize stream no data blocks available (total="
								+ total + ")");
			}
			if (i == -1) {
				// no data block available
				throw new IOException(
						"can't initialize stream no data blocks available (total="
								+ total + ")");
			}
		}
		if (currentBlock != null && currentBlockPos < currentBlock.length) {
			// still data in current block, read from it
			int i = 0xff & currentBlock[currentBlockPos];
			currentBlockPos++;
			total++;
			return i;
		}

		try {
			int i = readNextBlock();
			if (i == -1) {
				// end of stream
				return -1;
			}
		} catch (RuntimeException ex) {
			RmsStorage.log.error("RMSIS err (total=" + total + ")", ex);
			throw ex;
		} catch (ClientException ex) {
			RmsStorage.log.error("RMSIS err (total=" + total + ")", ex);
			throw new IOException(ex.getMessage());
		}
		// The position is reset before recursing, so the recursive call returns the first byte of
		// the newly loaded block.
		currentBlockPos = 0;
		return read();
	}

	public final void close() throws IOException {
		super.close();
		RmsStorage.log.debug("closing RMSIS. total=" + total);
	}

	// reads a big-endian four byte record id
	private static int readBlockIndex(byte[] bytea, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Example: bytes 00 00 01 02 give (1 << 8) + 2 = 258.
			value += (0xff & bytea[offset + i]) << 8 * (3 - i);
		}
		return value;
	}

	public final void deleteBlocks() throws ClientException {
		// Each id is deleted with its own open and close; a failing id throws and leaves the later
		// blocks in place.
		for (int i = 0; i * 4 < blockTable.length; i++) {
			int id = readBlockIndex(blockTable, i * 4);
			owner.deleteRecordById(id);
		}
		MemoryUtil.collect();
	}
}
