package kd.bos.olap.backup

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Where a backup is written to or a recovery is read from. The JSON carries a "type" property
 * holding the subtype name below.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DirectFile::class, name = "directFile"),
    JsonSubTypes.Type(value = SMBBackupFile::class, name = "smbFile")
)
abstract class BackupFile
