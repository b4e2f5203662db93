/*
 * Backs up every measure of a cube workspace after its keys. Construction registers a decimal or
 * object backup for each measure and throws NotSupportedException for any other type. init copies
 * and flushes the keys first and checks their row count. It then gathers all measure copy tasks,
 * runs them in parallel, and checks every measure against the same selector context.
 */
package kd.bos.olapServer.backup

import java.util.ArrayList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

internal class MeasuresBackup(
        private val keysItem: KeysBackup,
        private val cubeWorkspace: AbstractCubeWorkspace,
        rootPath: String)
    : DistributedBackup<IBackupItem>() {
    val cubeName: String = cubeWorkspace.metadata.name;

    init {
        cubeWorkspace.metadata.measures.forEach { measure ->
            when (measure.dataType) {
                OlapDataTypes.decimal -> registerProxy(MeasureDecimalBackup(cubeWorkspace, rootPath, measure));
                OlapDataTypes.`object` -> registerProxy(MeasureObjectBackup(cubeWorkspace, rootPath,measure));
                else -> throw NotSupportedException();
            }
        }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val checkContext = SelectorContext();
        val rowCount = keysItem.copyRowsToTempFile();
        checkContext.checkRowCount(rowCount, "keys");
        keysItem.flush();


        val tasks = ArrayList<()->Unit>();
        super.init(tasks);
        // forEach returns only after every task has run, so check sees all copied temp files.
        tasks.parallelStream().forEach{ it();}
        check(checkContext);
    }
}
