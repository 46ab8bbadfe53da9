package com.ibm.rmi.iiop;

import java.util.ArrayDeque;

/**
 * A pool of byte buffers of one size, keeping at most a given number of free buffers.
 */
public class BufferPool
{
    private final String name;
    private final int bufferSize;
    private final int capacity;
    private final ArrayDeque<byte[]> free = new ArrayDeque<>();

    /** Creates an empty pool of buffers of bufferSize, keeping at most capacity free ones. */
    public BufferPool(String name, int bufferSize, int capacity)
    {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    /** Returns the size of the pool's buffers. */
    public int getBufferSize()
    {
        return bufferSize;
    }

    /** Returns a free buffer of the pool, or a new one. */
    public synchronized byte[] getBuffer()
    {
        byte[] b = free.poll();
        // A reused buffer is not cleared and may hold an earlier user's bytes.
        return b != null ? b : new byte[bufferSize];
    }

    /** Gives a buffer back to the pool; buffers of another size, or beyond its capacity, are dropped. */
    public synchronized void returnBuffer(byte[] buf)
    {
        // Only buffers of the pool's size are kept, so getBuffer always hands out bufferSize
        // bytes. Once capacity free buffers are held, further ones are dropped.
        if (buf != null && buf.length == bufferSize && free.size() < capacity)
            free.push(buf);
    }

    /** Returns the pool's name. */
    public String toString()
    {
        return name;
    }
}
