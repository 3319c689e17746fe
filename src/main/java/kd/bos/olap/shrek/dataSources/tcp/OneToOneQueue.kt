/*
 * Passes items between one producer and one consumer through a fixed 1024-slot array. A slot's
 * null or non-null state decides who may act: put waits for its slot to empty, and take waits for
 * its slot to fill. Waits are 10 ms timed awaits on one shared condition, so a missed signal only
 * delays a side. endPut stops new puts, and take still drains what is left.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// Ring buffer for a single producer and a single consumer; empty slots hold null.
class OneToOneQueue<E> {
    private val buffer=arrayOfNulls<Any>(DEFAULT_PIPE_SIZE)

    /**
     * Only put writes putIndex and only take or tryTake writes takeIndex; volatile lets the other
     * thread see each change.
     */
    @Volatile
    private var putIndex=0
    @Volatile
    private var takeIndex=0
    @Volatile
    var isClosed=false
        private set
    private val lock=ReentrantLock()
    private val condition=lock.newCondition()
    fun getSize():Int{
        // Equal indices mean empty, or full when the slot to take is occupied.
        val size=Math.floorMod(putIndex-takeIndex, DEFAULT_PIPE_SIZE)
        return if(size==0&&buffer[takeIndex]!=null) DEFAULT_PIPE_SIZE else size
    }

    fun put(item:E){
        if(isClosed)
            throw RuntimeException("Queue is closed.")
        // The slot is still held by an item the consumer has not taken, meaning the ring is full.
        while(buffer[putIndex]!=null){
            lock.withLock {
                condition.await(10, TimeUnit.MILLISECONDS)
            }
        }
        buffer[putIndex]=item
        // Equal indices with an empty slot mean the queue was empty, so the consumer may be
        // waiting.
        if(putIndex==takeIndex){
            lock.withLock {
                condition.signal()
            }
        }
        putIndex= nextIndex(putIndex)
    }

    fun take(): E{
        var obj: Any? = buffer[takeIndex]
        while (true) {
            if(obj!=null){
                buffer[takeIndex]=null
                break
            }
            else if(isClosed&&buffer[takeIndex]==null)
                throw RuntimeException("Queue is closed.")
            else{
                lock.withLock {
                    condition.await(10, TimeUnit.MILLISECONDS)
                }
                obj=buffer[takeIndex]
            }
        }
        // Equal indices here mean the ring was full before this take, so the producer may be
        // waiting.
        if(putIndex==takeIndex){
            lock.withLock {
                condition.signal()
            }
        }
        takeIndex = nextIndex(takeIndex)
        @Suppress("UNCHECKED_CAST")
        return obj as E
    }
    @Suppress("UNCHECKED_CAST")
    fun tryTake(): E?{
        return buffer[takeIndex]?.run {
            buffer[takeIndex]=null
            takeIndex = nextIndex(takeIndex)
            this
        } as E
    }

    /**
     * Later puts throw, and take throws once the remaining items are gone.
     */
    fun endPut() {
        isClosed=true
    }

    private fun nextIndex(current:Int):Int{
        return if(current== DEFAULT_PIPE_SIZE -1){
            0
        } else
            current+1
    }


    companion object{
        private const val DEFAULT_PIPE_SIZE=1024;
    }
}
