/*
 * Jackson reads the "type" property to pick the concrete subclass: "smb.v1" gives SMBBackupFile
 * and "direct.v1" gives DirectFile.
 */
package kd.bos.olapServer.backup

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(SMBBackupFile::class, name = "smb.v1"), JsonSubTypes.Type(DirectFile::class, name = "direct.v1"))
abstract class BackupFile
