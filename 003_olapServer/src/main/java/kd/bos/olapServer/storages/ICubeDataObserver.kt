package kd.bos.olapServer.storages
