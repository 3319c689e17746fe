/*
 * Wraps a pooled connection so callers use it like a plain one, while Close returns it to the pool
 * instead of ending it. Commands, transactions, sandboxes and cloning pass straight to the real
 * connection.
 */
package kd.bos.olap.dataSources.pool

import java.io.Closeable

import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.OlapConnectionStringBuilder

internal class OlapPooledConnection(private val pool: OlapConnectionPool, private val realConnection: IOlapConnection)
    : IOlapConnection {
    private var _isClosed: Boolean = false
    /**
     * Does nothing because the pool has already opened the real connection.
     */
    override fun Open() {

    }

    override fun Close() {
        // The flag makes Close recycle only once per wrapper.
        if (!_isClosed) {
            pool.recycle(realConnection)
            _isClosed = true
        }
    }

    override fun isClosed(): Boolean {
        return _isClosed
    }

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand {
        return realConnection.CreateCommand(commandInfo)
    }

    override fun commit() {
        realConnection.commit()
    }

    override fun rollback() {
        realConnection.rollback()
    }

    override fun setAutoCommit(value: Boolean) {
        realConnection.setAutoCommit(value)
    }


    /**
     * Credentials belong to the pool, so both setters throw and the password getter returns a
     * fixed mask.
     */
    override var userName: String
        get() = realConnection.userName
        set(value) {
            throw UnsupportedOperationException();
        }

    override var password: String
        get() = "******"
        set(value) {
            throw UnsupportedOperationException()
        }

    override val isSandboxEnv: Boolean
        get() = realConnection.isSandboxEnv

    override fun createSandbox(): Closeable {
        return realConnection.createSandbox()
    }
    override fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // The returned clone is not wrapped in a pooled connection and is not placed in the pool's
        // work queue.
        return realConnection.clone(newBuilder)
    }
}
