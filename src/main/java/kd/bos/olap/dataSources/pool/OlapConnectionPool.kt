/*
 * Hands out OLAP connections from an idle queue and tracks the lent ones in a work queue. The
 * constructor opens minPoolSize connections. CreateConnection takes an idle connection if there is
 * one, otherwise opens a new one while the count stays within maxPoolSize, otherwise waits for
 * one. Each lent connection is a clone, wrapped in a pooled connection whose Close hands it back
 * through recycle.
 */
package kd.bos.olap.dataSources.pool

import java.io.Closeable
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.IOlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.util.Res

internal class OlapConnectionPool(private val conBuilder: OlapPooledStringBuilder) : IOlapConnectionFactory, Closeable {
    /**
     * Counts every connection ever created, starting with the minPoolSize opened in init; only
     * applyIndex grows it, and a creation that fails takes its count back.
     */
    private val poolSize: AtomicInteger = AtomicInteger(conBuilder.minPoolSize)
    private val workQueue: BlockingQueue<IOlapConnection> = LinkedBlockingQueue()
    private val idleQueue: BlockingQueue<IOlapConnection> = LinkedBlockingQueue()

    init {
        try {
            for (i in 0 until conBuilder.minPoolSize) {
                putIdleConnection(createConnection())
            }
        } catch (ex: Throwable) {
            // Closes the connections already queued before the failure, then rethrows.
            close()
            throw ex
        }
    }

    private fun createConnection(): IOlapConnection {
        val connection: IOlapConnection = OlapConnectionFactory.CreateConnection(conBuilder)
        with(connection) {
            // Credentials come from the pool's builder and are set before Open.
            userName = conBuilder.userName
            password = conBuilder.password
            Open()
        }
        return connection
    }

    private fun applyIndex(): Int {
        val index: Int = poolSize.incrementAndGet()
        // Example with maxPoolSize 5 and a count of 5: the count goes to 6 and is taken back to 5,
        // and -1 tells the caller the pool is full.
        return if (index <= conBuilder.maxPoolSize) {
            index
        } else {
            poolSize.decrementAndGet()
            -1
        }
    }
    override fun close() {
        idleQueue.forEach { it.Close() }
        workQueue.forEach { it.Close() }
    }
    private fun putIdleConnection(conn: IOlapConnection): Boolean {
        return idleQueue.offer(conn)
    }

    fun recycle(conn: IOlapConnection): Boolean {
        // Only a connection still in the work queue moves back, so recycling the same connection a
        // second time returns false.
        return if (workQueue.remove(conn)) {
            idleQueue.offer(conn)
        } else false
    }

    private fun reuse(conn: IOlapConnection, newConBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // The work queue tracks the clone, not the passed connection, and recycle later looks for
        // that clone.
        return conn.clone(newConBuilder).also {
            require(workQueue.offer(it))
        }
    }

    override fun CreateConnection(conBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // The parameter shadows the field, so this is needed to read the wait time from the pool's
        // own builder.
        val waitTime: Long = this.conBuilder.maxWaitTime
        val conn: IOlapConnection? = idleQueue.poll()
        val newConn: IOlapConnection = if (conn != null) {
            reuse(conn, conBuilder)
        } else if (applyIndex() != -1) {
            // A connection that fails to open gives its slot back.
            val created = try {
                createConnection()
            } catch (ex: Throwable) {
                poolSize.decrementAndGet()
                throw ex
            }
            reuse(created, conBuilder)
        } else {
            // The pool is full, so this waits up to maxWaitTime milliseconds for an idle
            // connection and throws if none arrives.
            val idleConn = idleQueue.poll(waitTime, TimeUnit.MILLISECONDS)
                ?: throw Res.getRuntimeException(Res.OlapConnectionPoolException_1)
            reuse(idleConn, conBuilder)
        }
        return OlapPooledConnection(this, newConn)
    }
}
