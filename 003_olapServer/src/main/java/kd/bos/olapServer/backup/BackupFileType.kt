/*
 * Integer codes that tag each backed-up file by kind.
 */
package kd.bos.olapServer.backup

enum class BackupFileType(val value: Int) {
    MetaData(0),
    Keys(1),
    MeasureMain(2),
    OtherFile(3)
}
