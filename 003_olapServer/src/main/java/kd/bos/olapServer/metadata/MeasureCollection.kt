package kd.bos.olapServer.metadata

/**
 * 度量值集合
 *
 * @param elements 数组集合
 * @param parentName 父级名称
 */
class MeasureCollection(
    elements: Array<Measure>,
    private val parentName: String
) : ArrayMetadataCollection<Measure>(elements) {

    /**
     * Label of the owning cube, e.g. parentName "sales" gives "Cube[sales]".
     */
    override fun getParentName(): String {
        return "Cube[${this.parentName}]"
    }
}
