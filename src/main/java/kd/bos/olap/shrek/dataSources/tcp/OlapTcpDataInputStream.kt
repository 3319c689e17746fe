/*
 * Presents the DATA messages taken from a queue as one byte stream. read walks each message's
 * bytes, pulls the next message when they run out, and returns -1 after EOF. An ERROR message
 * marks the stream closed and throws. close drains the queue up to EOF, so a half-read response
 * leaves no messages behind.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.InputStream

import kd.bos.olap.common.toIntNoNegative

class OlapTcpDataInputStream(private val queue: OneToOneQueue<RequestMessageInfo.MessageInfo>) : InputStream() {
    private var _currentBytes: Iterator<Byte> = emptyArray<Byte>().iterator()
    private var _isClose = false

    override fun read(): Int {

        if (_isClose) return -1

        var current = _currentBytes
        // Loops because a DATA message may carry no bytes, in which case the empty one is skipped
        // and the next message is taken.
        while (!current.hasNext()) {
            val nextBytes = nextBytes()
            if (nextBytes == null) {
                _isClose = true
                return -1
            } else
                current = nextBytes
            _currentBytes = current
        }
        return current.next().toIntNoNegative()

    }

    private fun nextBytes(): Iterator<Byte>? {
        val take = queue.take()
        return when (take.type) {
            RequestMessageInfo.Type.EOF -> null
            RequestMessageInfo.Type.ERROR -> {
                _isClose = true
                throw OlapTcpClient.dealException(take)
            }
            RequestMessageInfo.Type.DATA -> take.data.bytes.iterator()
            else -> throw RuntimeException("非法指令 ${take.type}")
        }

    }

    override fun close() {
        if (_isClose) return
        var take = queue.take()
        while (take.type != RequestMessageInfo.Type.EOF) {
            if (take.type == RequestMessageInfo.Type.ERROR) {
                _isClose = true
                throw OlapTcpClient.dealException(take)
            } else {
                take = queue.take()
            }
        }
        _isClose = true
    }
}
