/*
 * Iterates log entries as strings and releases its source when closed.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable

interface ISeqLogReader : Iterator<String>, Closeable
