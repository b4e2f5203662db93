/*
 * Handles an HTTP request that removes an automatic backup rule, named by the jobName header, from
 * the server's rule file container. It is built the same way as the add-job executor, with its own
 * fixed command string and action.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpDeleteJobCommandExecutor(request: HttpServletRequest, response: HttpServletResponse,  currentServer: HttpOlapServer) :

    HttpCommandExecutor(request, response , currentServer) {

    override fun getCommandStr(): String {
        val cmdStr = """{"type":"deleteJob.v1"}"""

        return cmdStr
    }

    override fun getCmdName(): String? {
        return "HttpDeleteJobCommandExecutor"
    }
    
    override fun getAction(): String {
        return "olap:deleteJob"
    }

    override fun executeCore(): String {
        val jobName = request.getHeader("jobName")
        
        val fileContainer = currentServer.getRuleFileContainer()

        // A missing header is passed on as null, and deleteAutoBackupRule decides what happens
        // then.
        fileContainer.deleteAutoBackupRule(jobName)
        
        return "true"
    }

}
