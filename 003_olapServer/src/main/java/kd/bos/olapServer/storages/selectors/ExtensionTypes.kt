package kd.bos.olapServer.storages.selectors

/**
 * The three segment types share "segment", so that extension alone does not tell their formats
 * apart.
 */
object ExtensionTypes {

    // 基础数据格式 .bdat
    val basicDataType = "bdat"

    // Roaring 格式 .rdat
    val roaringDataType = "rdat"

    // Roaring 格式 段文件
    val roaringSegType = "segment"

    // 最小化格式 .mdat
    val minDataType = "mdat"

    // 最小化格式 段文件
    val minSegType = "segment"

    // 最小化 v2 格式 .mv2dat
    val minV2DataType = "mv2dat"

    // 最小化 v2 格式 段文件
    val minV2SegType = "segment"

    // 最小化 v3 格式 .mv3dat
    val minV3Type = "mv3dat"


}
