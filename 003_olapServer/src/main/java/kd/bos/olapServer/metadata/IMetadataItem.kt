package kd.bos.olapServer.metadata

internal interface IMetadataItem {
    val name: String
}
