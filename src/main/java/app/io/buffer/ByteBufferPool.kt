package app.io.buffer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

/**
 * ByteBufferPool
 *
 * Manages a pool of [ByteBuffer]s so that released buffers can be reused instead of
 * allocating new ones.
 *
 * - Buffers use ByteOrder.LITTLE_ENDIAN.
 * - Supports both direct and non-direct byte buffers.
 */
class ByteBufferPool(private val isDirect: Boolean) {

    private val buffers = LinkedBlockingQueue<ByteBuffer>()

    private fun allocate(size: Int): ByteBuffer {
        val buffer = if (isDirect) ByteBuffer.allocateDirect(size) else ByteBuffer.allocate(size)
        return buffer.order(ByteOrder.LITTLE_ENDIAN)
    }

    fun clear() {
        this.buffers.clear()
    }

    // A pooled buffer that is too small is dropped and a new one is allocated.
    fun acquire(size: Int): ByteBuffer {
        // Only the head buffer is tried, and the result may be larger than size, with its limit at
        // full capacity.
        val buffer = buffers.poll()?.takeIf { buffer ->
            buffer.capacity() >= size
        } ?: allocate(size)
        return buffer
    }

    fun release(byteBuffer: ByteBuffer) {
        // Resets position and limit but keeps the old bytes.
        byteBuffer.clear()
        // The queue is unbounded, so this never blocks.
        buffers.put(byteBuffer)
    }

}
