package kd.bos.olapServer.metadata.builds

/**
 * A metadata builder found by its name, as in MetadataBuilderCollection and NamedMap.
 */
interface INamedBuilder {
    var name: String
}
