/*
 * Groups commands into ordered levels for a batch run. copyAndConvert rebuilds each level with the
 * same name and dependencies and converts each of its commands for the sandbox; the minimum server
 * version is the highest that any contained command reports.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.util.Res

class BatchCommandInfo() : CommandInfo(), IPSandboxCommand<BatchCommandInfo> {

    @JsonProperty("levels")
    val levels: MutableList<Level> = ArrayList()

    fun addLevel(level: Level): BatchCommandInfo {
        levels.add(level)
        return this
    }

    override fun copyAndConvert(sandboxName: String): BatchCommandInfo {
        return BatchCommandInfo().also {
            this.levels.forEach { oldLevel ->
                val level = Level(oldLevel.name).also { lv ->
                    lv.dependencies = oldLevel.dependencies
                    // A command that does not implement IPSandboxCommand aborts the whole
                    // conversion with an exception, so no partial batch is returned.
                    oldLevel.commands.forEach { oldCommandInfo ->
                        if (oldCommandInfo is IPSandboxCommand<*>)
                            lv.addCommand(oldCommandInfo.copyAndConvert(sandboxName))
                        else
                            throw Res.getRuntimeException(
                                Res.UnsupportedPSandboxCommandInfoException,
                                oldCommandInfo
                            )
                    }
                }
                it.levels.add(level)
            }
            it.extProperties = this.extProperties
        }
    }

    override fun getMinServerVersion(): Version? {
        // No levels, no commands, or only null results give null; for example, commands needing
        // 5.0 and 8.7 give 8.7.
        return levels.asSequence()
            .flatMap { level ->
                level.commands
            }
            .mapNotNull({ it.getMinServerVersion() })
            .maxOrNull()
    }

}
