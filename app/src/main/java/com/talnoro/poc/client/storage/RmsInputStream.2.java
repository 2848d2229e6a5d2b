/*
 * Reads a resource stored as a block table: a record whose bytes are big-endian 4-byte ids of
 * other records in the same store, each holding one block of the data in order. read() loads
 * blocks one at a time through RmsStorage.readRecordOf, which opens and closes the store for each
 * block, and hands out their bytes. deleteAllBlocks removes the records the table lists.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.util.memory.MemoryUtil;

import java.io.IOException;
import java.io.InputStream;

public final class RmsInputStream extends InputStream {

    private final RmsStorage owner;
    /**
     * Block being read; blockPos is the next byte in it, and blockIndex is its entry in
     * blockTable, or -1 before the first load.
     */
    private byte[] currentBlock;
    private byte[] blockTable;
    private int blockIndex;
    private int lastBlockLength;
    private int blockPos;
    private int totalRead;

    public RmsInputStream(final RmsStorage owner, final String blockTableUrl) throws ClientException {
        this.owner = owner;
        blockTable = owner.getResource(blockTableUrl);
        RmsStorage.logger.log("block table length:" + blockTable.length);
        blockIndex = -1;
    }

    /**
     * Returns the new block's length, or -1 when the table is used up or the block record has no
     * data, since getRecord then gives null.
     */
    private int readNextBlock() throws ClientException {
        int retVal;
        blockIndex++;
        RmsStorage.logger.log("reading block #" + blockIndex);
        // A 12-byte table yields blocks 0 to 2 and ends at index 3 or later. If the length is not
        // a multiple of 4, the last partial entry reads past the array.
        if (blockIndex * 4 < blockTable.length) {
            int id = readBlockIndex(blockTable, blockIndex * 4);
            currentBlock = RmsStorage.readRecordOf(owner, id, true, true);
            if (currentBlock == null) {
                RmsStorage.logger.log("finished RMSIS (currentBlock == null) total=" + totalRead);
                retVal = -1;
            } else {
                retVal = currentBlock.length;
                RmsStorage.logger.log("current block size=" + currentBlock.length);
                MemoryUtil.collectGarbage();
            }
        } else {
            RmsStorage.logger.log("finished RMSIS. (currentBlockIndex * 4 == blockTable.length)" + " total=" + totalRead);
            retVal = -1;
        }
        return retVal;
    }

    @Override
    public final int read() throws IOException {

        // The first read must find a block. An empty table, a first block without data or a
        // ClientException all raise IOException here instead of returning -1.
        if (blockIndex == -1) {
            int nBlocks = 0;
            try {
                nBlocks = readNextBlock();
            } catch (final ClientException t) {
                nBlocks = -1;
            }
            if (nBlocks == -1) {
                throw new IOException("can't initialize stream no data blocks available (total=" + totalRead + ")");
            }
        }

        if (currentBlock != null && blockPos < currentBlock.length) {
            // Masking gives 0..255, so a stored byte -1 is returned as 255 and is not mistaken for
            // end of stream.
            int retVal = currentBlock[blockPos] & 0xff;
            blockPos++;
            totalRead++;
            return retVal;
        }

        // block exhausted - try to fill another from RMS and retry (recursively):
        int retVal;
        try {
            lastBlockLength = readNextBlock();
        } catch (final RuntimeException t) {
            RmsStorage.logger.logWithThrowable("RMSIS err (total=" + totalRead + ")", t);
            throw t;
        } catch (final ClientException t) {
            RmsStorage.logger.logWithThrowable("RMSIS err (total=" + totalRead + ")", t);
            throw new IOException(t.getMessage());
        }
        // A block of length 0 leads to another recursive read, which fetches the following block,
        // using one recursion level per such block.
        if (lastBlockLength == -1) {
            retVal = -1;
        } else {
            blockPos = 0;
            retVal = read();
        }
        return retVal;
    }

    @Override
    public final void close() throws IOException {
        // Only logs: no store is held open between reads, because each block load closes it again.
        super.close();
        RmsStorage.logger.log("closing RMSIS. total=" + totalRead);
    }

    // reads a big-endian 4-byte record id
    private static int readBlockIndex(final byte[] bb, final int offset) {
        int id = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes 00 00 01 02 give (1 << 8) + 2 = 258; a first byte of 0x80 or more gives a
            // negative id.
            id += ((bb[i + offset] & 0xff) << (8 * (3 - i)));
        }
        return id;
    }

    /**
     * Each deleteRecord opens and closes the store; a failing id throws and leaves the later
     * blocks in place.
     */
    public final void deleteAllBlocks() throws ClientException {
        for (int i = 0; i * 4 < blockTable.length; i++) {
            int id = readBlockIndex(blockTable, i * 4);
            owner.deleteRecord(id);
        }
        MemoryUtil.collectGarbage();
    }
}
