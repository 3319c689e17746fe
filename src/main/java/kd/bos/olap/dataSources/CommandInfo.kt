/*
 * Serves as the polymorphic base for OLAP commands: Jackson writes a type property naming the
 * subtype and reads it back to choose the subclass. Subclasses add their own fields and override
 * getMinServerVersion to build on the base result. extProperties is kept out of JSON, and toString
 * renders the command as JSON.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.io.Serializable
import kd.bos.olap.common.Version
import kd.bos.olap.util.JsonHelper

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = SelectCommandInfoV1::class, name = "select.v1"),
    JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select.v3"),
    JsonSubTypes.Type(value = DistinctSelectCommandInfo::class, name = "distinctSelect.v1"),
    JsonSubTypes.Type(value = SaveCommandInfoV1::class, name = "save.v1"),
    JsonSubTypes.Type(value = SaveCommandInfoV2::class, name = "save.v2"),
    JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save.v3"),
    JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "updateMetadata.v1"),
    JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing.v1"),
    JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup.v1"),
    JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery.v1"),
    JsonSubTypes.Type(value = FunctionCommandInfo::class, name = "function.v1"),
    JsonSubTypes.Type(value = BatchCommandInfo::class, name = "batch.v1")
)
abstract class CommandInfo : Serializable {
    private companion object {

        @Deprecated("")
        private val ver6_2 = Version(6, 2);

        @Deprecated("")
        private val ver_fixed = Version(5, 0);
    }

    @JsonIgnore
    var extProperties: Map<String,String>? = null;

    override fun toString(): String {
        // Falls back to the default object string if serialization throws an exception, so
        // toString itself does not fail on that path.
        return try {
            JsonHelper.objectToJson(this)
        } catch (ex: Exception) {
            super.toString()
        };
    }

    @JsonIgnore
    internal open fun getMinServerVersion(): Version?{
        // Without extra properties the floor is 5.0, and a non-empty map raises it to 6.2.
        return if (this.extProperties.isNullOrEmpty()) ver_fixed
        else maxOf(ver6_2, ver_fixed);
    }
}
