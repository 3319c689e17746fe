/*
 * Splits a byte stream into chunks sent as DATA messages over a Netty channel. write fills a chunk
 * of chunkLen bytes (default 262144), and flush or close sends the partial chunk. Only single-byte
 * write is overridden, so array writes arrive one byte at a time through OutputStream.
 */
package kd.bos.olap.shrek.dataSources.tcp

import com.google.protobuf.ByteString
import io.netty.channel.Channel
import java.io.OutputStream
import kd.bos.olap.common.safeWriteAndFlush

class TcpDataWriter(private val channel: Channel,private val chunkLen:Int=64*4*1024) : OutputStream() {
    private var _current:ByteArray?=null
    private var _index=0


    override fun write(b: Int) {
        if(_current==null){
            _current=ByteArray(chunkLen)
            _index=0
        }
        // A full chunk is sent only when the next byte arrives, so exactly chunkLen bytes stay
        // held until flush.
        if(_index==chunkLen){
            safeWrite()
            _index=0
        }
        _current!![_index++]=b.toByte()
    }

    override fun flush() {
        if(_index!=0){
            safeWrite()
            _index=0
        }
    }

    override fun close() {
        // OutputStream.close does nothing itself; the following flush sends the remaining bytes.
        super.close()
        flush()
    }

    private fun safeWrite() {
        channel.safeWriteAndFlush(
            RequestMessageInfo.MessageInfo.newBuilder()
                .setType(RequestMessageInfo.Type.DATA)
                .setData(
                    RequestMessageInfo.Data.newBuilder()
                        .setBytes(ByteString.copyFrom(_current, 0, _index))
                        .build()
                )
                .build()
        )
    }
}
