/*
 * Collects bytes in a growable array that starts from one the caller supplies. Callers read the
 * bytes through array and size without a copy, and reset rewinds for reuse. flush hands the array
 * and length to an optional callback. The companion helpers write JSON, a string or custom output
 * into such a stream, seeded from a small cached ByteBuffer, and wrap the result.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.OutputStream
import java.nio.ByteBuffer
import kd.bos.olap.util.JsonHelper
import kotlin.text.Charsets

class RecycledByteArrayOutputStream(private var buf: ByteArray, private val onFlush:((ByteArray,Int)->Unit)?) : OutputStream() {
    var size = 0
        private set

    private fun ensureCapacity(minCapacity: Int) {
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    private fun grow(minCapacity: Int){
        val oldCapacity = buf.size
        // Doubles the capacity, or uses the request if that is larger: 4096 bytes needing 10000
        // gives 8192, too small, so 10000.
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0) newCapacity = hugeCapacity(minCapacity)
        // After growth, buf is a new array; callers must read array again after writing rather
        // than keep an old reference.
        buf = buf.copyOf(newCapacity)
    }

    override fun write(b: Int) {
        ensureCapacity(size + 1)
        buf[size] = b.toByte()
        size += 1
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off < 0 || off > b.size || len < 0 || off + len - b.size > 0) throw IndexOutOfBoundsException()
        ensureCapacity(size + len)
        System.arraycopy(b, off, buf, size, len)
        size += len
    }

    /**
     * Reads up to len bytes straight into buf; at end of stream size advances only by the bytes
     * actually read.
     */
    fun writeFrom(inputStream: InputStream, len:Int){
        if(len<0)
            throw IndexOutOfBoundsException()
        if(len>0){
            ensureCapacity(size+len)
            val readSize=inputStream.readByteArray(buf,size,len)
            if(readSize>0)
                size+=readSize
        }
    }

    fun reset() {
        size = 0
    }

    /**
     * Only the first size bytes are valid; the rest of the array may hold old data.
     */
    val array:ByteArray
        get() = buf

    override fun flush() {
        onFlush?.invoke(buf,size)
    }

    companion object {
        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8
        private fun hugeCapacity(minCapacity: Int): Int {
            // A negative minCapacity means the requested size overflowed Int.
            if (minCapacity < 0) throw OutOfMemoryError()
            return if (minCapacity > MAX_ARRAY_SIZE) Int.MAX_VALUE else MAX_ARRAY_SIZE
        }
        /**
         * Reuses the cached array only when the cache is at most 16 KiB; otherwise a fresh 4 KiB
         * array is used. Once growth happens, the result wraps the new array instead.
         */
        internal fun writeJson(cache:ByteBuffer?, value:Any):ByteBuffer{
            val stream=RecycledByteArrayOutputStream(
                if(cache==null||cache.capacity()>16*1024)
                    ByteArray(4*1024)
                else
                    cache.array(),null)
            JsonHelper.mapper.writeValue(stream,value)
            stream.flush()
            return ByteBuffer.wrap(stream.array,0,stream.size)
        }
        internal fun writeString(cache:ByteBuffer?, value:String):ByteBuffer{
            val stream=RecycledByteArrayOutputStream(
                if(cache==null||cache.capacity()>16*1024)
                    ByteArray(4*1024)
                else
                    cache.array(),null)
            val writer= OutputStreamWriter(stream, Charsets.UTF_8)

            writer.write(value)
            // The writer buffers encoded bytes, so it must flush before size is read.
            writer.flush()
            stream.flush()
            return ByteBuffer.wrap(stream.array,0,stream.size)
        }
        /**
         * The lambda writes into the stream, and the result wraps only bytes 0 until size.
         */
        internal fun writeTo(cache:ByteBuffer?,write:(OutputStream)->Unit):ByteBuffer{
            val stream=RecycledByteArrayOutputStream(
                if(cache==null||cache.capacity()>16*1024)
                    ByteArray(4*1024)
                else
                    cache.array(),null)

            write(stream)
            stream.flush()
            return ByteBuffer.wrap(stream.array,0,stream.size)
        }

        internal fun InputStream.readByteArray(b:ByteArray,off:Int,len:Int):Int{
            var count=0
            // Loops because read may return fewer bytes than asked; with len 100 and 60 bytes
            // left, it returns 60.
            while(count<len){
                val subCount=read(b,off+count,len-count)
                if(subCount<0)
                    return count
                count+=subCount
            }
            return len
        }
    }
}
