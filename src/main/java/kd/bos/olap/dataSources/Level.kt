/*
 * Holds a named group of commands and the names it depends on, mapped to JSON under name,
 * dependencies and commands.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 节点（级别）
 */
class Level(
    /**
     * 执行组名
     */
    @JsonProperty("name") var name: String? = null
) {
    /**
     * 依赖
     */
    @JsonProperty("dependencies")
    var dependencies: Array<String>? = null

    /**
     * 执行命令
     */
    @JsonProperty("commands")
    val commands: MutableList<CommandInfo> = mutableListOf()

    /**
     * 添加执行命令（支持链式调用）
     */
    fun addCommand(commandInfo: CommandInfo): Level {
        commands.add(commandInfo)
        // Returning this lets calls chain, so level.addCommand(a).addCommand(b) appends a and then
        // b.
        return this
    }
}
