package kd.bos.olapServer.metadata

/**
 * 度量值集合
 *
 * @param elements 数组集合
 * @param parentName 父级名称
 */
class MeasureCollection(
    elements: Array<Measure>,
    private val cubeName: String
) : ArrayMetadataCollection<Measure>(elements) {

    /**
     * Label of the owning cube, e.g. parentName "sales" gives "Cube[sales]".
     */
    override val parentName: String get() {
        return "Cube[${this.cubeName}]"
    }
}
