package kd.bos.olapServer.dataEntities

/**
 * One value per measure, indexed by the measure's position in the cube.
 */
interface IMeasureValues {
    val count: Int

    operator fun get(measureIndex: Int): Any?
}
