/*
 * Describes a backup command aimed at a BackupFile, with an optional time and ignore-ids string
 * kept in nullable backing fields that are the serialized properties. When unset, reading time
 * yields -1 and ignoreIds yields an empty string, and setting either raises the minimum server
 * version to 8.7.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.backup.BackupFile
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

class BackupCommandInfo @JsonCreator
constructor(@JsonProperty("target") var target: BackupFile) : CommandInfo() {
    private companion object {
        @Deprecated("")
        private val ver8_7 = Version(8, 7)
    }

    constructor(target: BackupFile, time: Long) : this(target) {
        this.time = time
    }

    constructor(target: BackupFile, time: Long, ignoreIds: String) : this(target) {
        this.time = time
        this.ignoreIds = ignoreIds
    }

    @JsonProperty("time")
    private var _time: Long? = null

    @JsonProperty("ignoreIds")
    private var _ignoreIds: String? = null

    @get:JsonIgnore
    var time: Long
        get() = if (this._time == null) -1 else this._time!!
        set(value) {
            this._time = value
        }

    @get:JsonIgnore
    var ignoreIds: String
        get() = this._ignoreIds ?: ""
        set(value) {
            this._ignoreIds = value
        }

    override fun getMinServerVersion(): Version? {
        // Any explicit set, even to -1 or an empty string, makes the backing field non-null and so
        // requires 8.7.
        return super.getMinServerVersion().ifThen(_time != null || _ignoreIds != null, ver8_7)
    }
}
