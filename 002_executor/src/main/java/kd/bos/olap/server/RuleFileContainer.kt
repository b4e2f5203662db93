/*
 * Keeps the automatic backup jobs both in a properties file and on a single-thread scheduler. The
 * constructor schedules every saved rule, add and delete change the file before the schedule, and
 * each job calls OlapServer.backupOlap once per period. With one thread, backups never overlap and
 * a long one delays the next.
 */
package kd.bos.olap.server

import java.io.Closeable
import java.nio.file.Paths
import java.time.Duration
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.replication.BackupType
import kd.bos.olapServer.server.OlapServer

import org.slf4j.LoggerFactory

/**
 * The automatic backup jobs, kept in <root>/autoBackupRules.properties as jobName=backupType,rule. A rule is
 * an ISO-8601 period (PT1H: every hour); the job named "<backupType>-<rule>" runs OlapServer.backupOlap on it.
 */
class RuleFileContainer(rootPath: String, private val server: OlapServer) : Closeable {
    private val file = Paths.get(rootPath, "autoBackupRules.properties").toFile()
    private val rules = Properties()
    private val jobs = HashMap<String, ScheduledFuture<*>>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val logger = LoggerFactory.getLogger("autoBackup")

    init {
        if (file.exists()) file.reader().use { rules.load(it) }
        rules.stringPropertyNames().forEach { schedule(it) }
    }

    @Synchronized
    fun addAutoBackupRule(backupType: BackupType, rule: String) {
        // Checked before anything is stored: Duration.parse throws on bad text, and a zero period
        // kept in the file would make scheduleAtFixedRate throw in init at the next start.
        require(Duration.parse(rule).toMillis() > 0) { "The period of an automatic backup must be at least one millisecond: $rule." }
        val jobName = "$backupType-$rule"
        rules.setProperty(jobName, "$backupType,$rule")
        save()
        schedule(jobName)
    }

    @Synchronized
    fun deleteAutoBackupRule(jobName: String) {
        // remove returns null for an unknown name, which turns into the error; cancel(false) lets
        // a backup already running finish.
        rules.remove(jobName) ?: throw IllegalArgumentException("No automatic backup job named $jobName.")
        save()
        jobs.remove(jobName)?.cancel(false)
    }

    private fun schedule(jobName: String) {
        val (type, rule) = rules.getProperty(jobName).split(',')
        val period = Duration.parse(rule).toMillis()
        // Cancelling a job of the same name first makes a repeated add replace the job instead of
        // running it twice.
        jobs.remove(jobName)?.cancel(false)
        // The first run waits one full period: PT1H gives 3600000 ms, so the first backup comes an
        // hour after scheduling.
        jobs[jobName] = scheduler.scheduleAtFixedRate({
            // The catch keeps the job alive, since an exception escaping a fixed-rate task would
            // stop all its later runs.
            try {
                server.backupOlap(BackupType.valueOf(type))
                logger.info("Automatic backup {} done.", jobName)
            } catch (ex: Exception) {
                logger.error("Automatic backup $jobName failed.", ex)
            }
        }, period, period, TimeUnit.MILLISECONDS)
    }

    private fun save() = file.writer().use { rules.store(it, null) }

    override fun close() {
        // Running backups are interrupted and pending runs dropped; the rules stay in the file for
        // the next start.
        scheduler.shutdownNow()
    }
}
