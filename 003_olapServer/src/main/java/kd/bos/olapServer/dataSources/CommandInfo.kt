/*
 * Root of all command payloads. Jackson writes and reads the concrete class through the "type"
 * property, which maps names such as "select.v3", "save.v1" or "batch.v1" to subclasses. Several
 * versions of the select and save commands are registered side by side under distinct names.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.io.Serializable

import kd.bos.olapServer.tools.JsonHelper

/**
 * 用于描述命令基础的类。
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = SelectCommandInfoV1::class, name = "select.v1"),
        JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select.v3"),
        JsonSubTypes.Type(value = DistinctSelectCommandInfo::class,name = "distinctSelect.v1"),
        JsonSubTypes.Type(value = SaveCommandInfoV1::class,name = "save.v1" ),
        JsonSubTypes.Type(value = SaveCommandInfoV2::class,name = "save.v2" ),
        JsonSubTypes.Type(value = SaveCommandInfo::class,name = "save.v3" ),
        JsonSubTypes.Type(value = MetadataCommandInfo::class,name = "updateMetadata.v1" ),
        JsonSubTypes.Type(value = ComputingCommandInfo::class,name = "computing.v1" ),
        JsonSubTypes.Type(value = BackupCommandInfo::class,name = "backup.v1" ),
        JsonSubTypes.Type(value = RecoveryCommandInfo::class,name = "recovery.v1" ),
        JsonSubTypes.Type(value = FunctionCommandInfo::class,name = "function.v1" ),
        JsonSubTypes.Type(value = ExportCommandInfo::class,name = "export.v1" ),
        JsonSubTypes.Type(value = ImportCommandInfo::class, name = "import.v1"),
        JsonSubTypes.Type(value = BatchCommandInfo::class, name = "batch.v1")
)
abstract class CommandInfo : Serializable {
    /**
     * 返回当前对象的 JSON 格式文本。
     *
     */
    override fun toString(): String {
        // Renders the command as JSON through the shared JsonHelper mapper. If serialization
        // throws, it falls back to the default class-and-hash text, so a command that cannot be
        // serialized still yields a string.
        return try {
            JsonHelper.mapper.writeValueAsString(this)
        } catch (ex: Exception) {
            super.toString()
        }
    }
}
