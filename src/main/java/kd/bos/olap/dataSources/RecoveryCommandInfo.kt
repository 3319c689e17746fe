/*
 * Carries the cube name and the backup file for a recovery command, built by Jackson through the
 * annotated constructor.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.backup.BackupFile

class RecoveryCommandInfo @JsonCreator constructor(
    @JsonProperty("cubeName") @Required val cubeName: String,
    @JsonProperty("source") @Required var source: BackupFile
) : CommandInfo() {
    /**
     * Prints the cube name, then the backup file's own string form.
     */
    override fun toString(): String {
        return "cubeName:" + cubeName + ", " + source
    }
}
