/*
 * Handles an HTTP request that adds an automatic backup rule. It reads the backup type and
 * schedule rule from the request headers and passes them to the server's rule file container. The
 * overrides supply the fixed command string, name and action for the base executor.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.replication.BackupType

class HttpAddJobCommandExecutor(request: HttpServletRequest, response: HttpServletResponse , currentServer: HttpOlapServer) :

    HttpCommandExecutor(request, response , currentServer) {

    override fun getCommandStr(): String {
        val cmdStr = """{"type":"addJob.v1"}"""
        return cmdStr
    }

    override fun getCmdName(): String? {
        return "HttpAddJobCommandExecutor"
    }
    
    override fun getAction(): String {
        return "olap:addJob"
    }

    override fun executeCore(): String {
        val backupType = request.getHeader("backupType")
        val scheduleRuleStr = request.getHeader("rule")
        
        val fileContainer = currentServer.getRuleFileContainer()

        // valueOf needs the header to match a BackupType constant name exactly, so a missing or
        // unknown value throws and no rule is added.
        fileContainer.addAutoBackupRule(BackupType.valueOf(backupType), scheduleRuleStr)
        
        return "true"
    }

}
