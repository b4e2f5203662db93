/*
 * Runs a cube write whose UTF-8 body has a JSON SaveCommandInfo on its first line and data lines
 * after it. When the transaction log or tracing is on, the whole body is buffered and becomes the
 * command string; otherwise the rest stays streamed and only the first line is the command string.
 * executeCore parses the first line, hands the remaining lines to server.write, then logs the
 * command text.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.dataSources.SaveCommandInfo

class HttpWriteCommandExecutor(request: HttpServletRequest, response: HttpServletResponse,  currentServer: HttpOlapServer, inputStream: InputStream = request.inputStream) :

    HttpCommandExecutor(request, response , currentServer) {

    private val br :BufferedReader
    private val line : String
    private val _cmdStr : String

    init {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))

        // An empty body makes readLine return null, which fails the non-null assignment when the
        // executor is built.
        line = bufferedReader.readLine()
        if (currentServer.isTransactionLogEnabled || getOlapTrace().isEnabled(cubeName)) {
            //需要写事务日志或跟踪
            //读全部输入
            val allValues = this.readValues(bufferedReader)
            // Both branches leave br just past the first line, so server.write sees only the data
            // lines.
            br = BufferedReader(StringReader(allValues))
            //读掉第一行，它已保存在 line 中
            br.readLine()

            _cmdStr = allValues
        } else {
            br = bufferedReader

            _cmdStr = line
        }
    }

    override fun getAction(): String {
        return "cube:write"
    }

    override fun getCommandStr() = _cmdStr

    override fun getCmdName(): String? {
        return "HttpWriteCommandExecutor"
    }

    override fun isSupportedCancel(): Boolean {
        return true
    }

    override fun executeCore() : String{
        checkReadOnlyMode()

        val saveCommandInfo = JsonHelper.mapper.readValue(line, SaveCommandInfo::class.java)

        server.write(saveCommandInfo, br, session)


        // The log entry is written only after server.write returns, so a write that throws is not
        // logged.
        if (currentServer.isTransactionLogEnabled) {
            //Output Transaction Log
            currentServer.getTransactionLog().write(cubeName, transactionVersion, _cmdStr)
        }

        return "true"
    }

    private fun readValues(bufferedReader: BufferedReader):String{
        var line : String? = bufferedReader.readLine()
        // this.line is the property holding the first line; the local line shadows it.
        val sb = StringBuilder().append(this.line).appendln()
        while(line != null){
            sb.append(line).appendln()
            line = bufferedReader.readLine()
        }

        return sb.toString()
    }
}
