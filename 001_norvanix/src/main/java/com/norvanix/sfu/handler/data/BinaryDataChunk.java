/*
 * Builds one chunk of a binary transfer as a 3-byte header followed by payload bytes in a
 * ByteBuffer sized for both. setHeader and addData each write at the buffer's current position, so
 * the header goes in first, then the data, and getData reads the result.
 */
package com.norvanix.sfu.handler.data;

import java.nio.ByteBuffer;

/**
 * Binary data transfer message chunk
 */
public class BinaryDataChunk {

    private byte[] header = new byte[3];
    private ByteBuffer buffer;
    private int capacity;

    public BinaryDataChunk(int dataSize) {
        buffer = ByteBuffer.allocate(header.length + dataSize);
        capacity = header.length + dataSize;
    }

    public void addData(byte[] data) {
        buffer.put(data);
    }

    public byte[] getData() {
        buffer.flip();
        byte[] array = buffer.array();
        // Trims the output only after setCapacity has shrunk the size: with dataSize 100 the
        // buffer holds 103 bytes, and setCapacity(40) makes getData copy out just the first 43.
        if (buffer.capacity() > capacity) {
            buffer.limit(capacity);
            array = new byte[capacity];
            buffer.get(array, 0, array.length);
        }
        return array;
    }

    public void setHeader(boolean isLast) {
        if (isLast) {
            //Mark this as the last chunk
            header[2] = 1;
        }
        buffer.put(header);
    }

    public void clear() {
        buffer.clear();
    }

    public void setCapacity(int dataSize) {
        capacity = dataSize + header.length;
    }

}
