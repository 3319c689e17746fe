/*
 * Describes a connection that opens and closes, creates commands from CommandInfo, controls
 * commits and can be cloned with another connection string builder.
 */
package kd.bos.olap.dataSources

import java.io.Closeable

interface IOlapConnection {
	@Throws(Exception::class)
	fun Open()

	fun Close()

	fun isClosed(): Boolean

	fun CreateCommand(commandInfo: CommandInfo): IOlapCommand

	fun commit()

	fun rollback()

	fun setAutoCommit(value: Boolean)

	var userName: String

	var password: String

	/**
	 * Defaults to false unless an implementation overrides it.
	 */
	val isSandboxEnv: Boolean
		get() = false

	fun createSandbox(): Closeable

	fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection
}
