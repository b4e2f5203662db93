/*
 * Batch command carrying Level entries serialized as "levels"; addLevel appends in call order and
 * returns the command for chaining.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 用于批量计算命令。
 *
 */
class BatchCommandInfo : CommandInfo() {
    /**
     * 获取指定批量的信息。
     *
     */
    @JsonProperty("levels")
    val levels: MutableList<Level> = arrayListOf()

    /**
     * 添加计算层级。
     *
     * @param level 计算层级。
     * @return 返回当前命令。
     */
    fun addLevel(level: Level): BatchCommandInfo {
        this.levels.add(level)
        return this
    }

}
