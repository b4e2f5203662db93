package kd.bos.olapServer.storages

// =====================================================================================================================
inline fun <T> ICubeDataLock.enterQuery(body: () -> T): T
        = readLock.use { body() }
