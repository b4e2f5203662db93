/*
 * A concrete workspace that adds nothing to AbstractCubeWorkspace's shared storage behavior.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube

class BasicCubeWorkspace(metadata: Cube, path: String) : AbstractCubeWorkspace(metadata, path)
