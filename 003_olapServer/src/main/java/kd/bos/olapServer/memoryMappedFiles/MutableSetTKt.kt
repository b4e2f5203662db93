package kd.bos.olapServer.memoryMappedFiles
