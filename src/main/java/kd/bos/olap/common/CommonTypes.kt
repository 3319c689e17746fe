package kd.bos.olap.common

import io.netty.channel.Channel

/**
 * Returns true for the same instance, false for anything not of type T, and otherwise defers to
 * equalOther.
 */
inline fun <reified T> T.equalsIt(other: Any?, equalOther: (T) -> Boolean): Boolean {
    if (this === other)
        return true
    if (other is T)
        return equalOther.invoke(other)
    else
        return false
}

/**
 * Masks off sign extension, so a byte of -1 yields 255.
 */
fun Byte.toIntNoNegative() = this.toInt() and 0xFF
fun Byte.toLongNoNegative() = this.toLong() and 0xFF

/**
 * write with safety (means always wait for channel writable unless inactive)
 */
fun <T> Channel.safeWrite(message: T) {
    writeCore(message) {
        write(message)
    }
}

/**
 * write and flush with safety (means always wait for channel writable unless inactive)
 */
fun <T> Channel.safeWriteAndFlush(message: T) {
    writeCore(message) {
        writeAndFlush(message)
    }
}

/**
 * waits until the channel is writable, then runs writeFunc; fails once the channel is inactive
 */
fun <T> Channel.writeCore(message: T, writeFunc: Channel.(T) -> Unit) {
    while (true) {
        if (isWritable) {
            writeFunc(message)
            return
        }
        if (!isActive)
            throw RuntimeException("channel is inactive!")
        // Blocks the calling thread, polling every 10 ms until the channel is writable or goes
        // inactive.
        Thread.sleep(10)
    }
}
