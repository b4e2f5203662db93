package kd.bos.olap.server

import org.slf4j.LoggerFactory

/** Traces the commands run on the cubes named in the olapTrace setting (comma separated) to the "olapTrace" log. */
class OlapTrace(cubeNames: String) {
    private val cubes = cubeNames.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    private val logger = LoggerFactory.getLogger("olapTrace")

    fun isEnabled(cubeName: String): Boolean = cubes.contains(cubeName)

    fun write(cubeName: String, action: String, commandStr: String) {
        logger.info("{} {}\n{}", cubeName, action, commandStr)
    }
}
