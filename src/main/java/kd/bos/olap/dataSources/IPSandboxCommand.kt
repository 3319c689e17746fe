/*
 * Produces a CommandInfo of type T converted for the named sandbox.
 */
package kd.bos.olap.dataSources

interface IPSandboxCommand<T : CommandInfo> {
    fun copyAndConvert(sandboxName: String): T
}
