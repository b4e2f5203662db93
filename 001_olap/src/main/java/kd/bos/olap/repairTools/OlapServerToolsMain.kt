/*
 * Runs a console toolkit for backing up, restoring, rebuilding and inspecting multidimensional
 * databases. main reads its arguments through CommandLineParser, can refuse to start beside a
 * "database" folder, and then either calls one tool method by reflection or opens a text menu. The
 * menu offers two sets of tools: old-version tools that all go through one OLAPRepairTool bound to
 * a cube name, and new-version tools that call CubeRebuild, CubeTool or ReplicationTool. Each
 * new-version tool takes an optional CommandLineParser; when it is given, values come from
 * positional function parameters, and when it is null, they come from console prompts through
 * getParameter. The cubeName field keeps one cube name for reuse across the prompts of later
 * new-version tools.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olapServer.tools.CubeTool
import kd.bos.olapServer.tools.ReplicationTool

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

/**
 * Because this is an object, its fields last for the whole process, so a cube name cached by one
 * menu choice is still there for the next.
 */
object OlapServerToolsMain {

    /**
     * The working directory at launch; the database check and every old-version tool path are
     * built from it.
     */
    private val rootPath: String = System.getProperty("user.dir")
    /**
     * Null until getCubeName first asks for a name. Only getCubeName writes it, so backup,
     * recovery and transactionLogRedo share one answer in a session. The old-version menu uses its
     * own local name and never fills it.
     */
    private var cubeName: String? = null

    /**
     * Makes main a static JVM method, so the JVM can launch the object as a main class.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val commandLineParser = CommandLineParser(args)
        val databaseFile = File(Paths.get(rootPath, "database").toString())
        val allowRunWithDatabase = commandLineParser.getArg("allowRunWithDatabase")
        // The refusal applies only when the argument is given as "false" (in any case) and a
        // "database" entry exists under the working directory. A missing argument or any other
        // value lets the tool run there.
        if (allowRunWithDatabase != null && allowRunWithDatabase.equals("false", true) && databaseFile.exists()) {
            println("请不要在数据库所在目录运行，请将 bin 目录和相应版本文件夹复制到其他目录运行！")
            return
        }

        // The name must match a method of this object that takes a single CommandLineParser, such
        // as backup or parseRedo. Kotlin compiles each tool's default-argument method to exactly
        // that signature. A name with no such method makes getDeclaredMethod throw
        // NoSuchMethodException.
        val function = commandLineParser.getArg("function")
        if (function != null && function.isNotEmpty()) {
            // Run the tool method named by the "function" argument without entering the menu
            this.javaClass.getDeclaredMethod(function, CommandLineParser::class.java).invoke(this, commandLineParser)
            return
        }
        // Reached when "function" is absent or empty.
        interactiveModel()
    }

    private fun interactiveModel() {

        print(
            """
            |###########################################################
            |欢迎使用示范平台多维数据库工具
            |工作目录为 $rootPath
            |###########################################################
            |
            |***请确认您需要旧版本的工具或者新版本工具 [0：旧版本  1：新版本]（0/1）***
            |""".trimMargin()
        )

        // Only "0" and "1" open a menu. Any other answer, including null at end of input, falls
        // through and the program ends.
        val newVersion = readLine()
        if (newVersion == "0") {
            print(
                """
            |***请输入您需要操作的数据库名称***
            |""".trimMargin()
            )
            val cubeName = readLine()
            // An empty name or end of input ends the session without showing the old-version menu.
            if (!(cubeName == null || cubeName.isEmpty())) {
                // One repair tool is created for the whole session, so every old-version choice
                // works on the same cube name and root path.
                val tool = OLAPRepairTool(rootPath, cubeName)
                while (true) {
                    print(
                        """
            |
            |-----------------------------------------------------------
            |示范平台多维数据库工具
            |1 还原最新备份文件到特定目录
            |2 批量解压缩功能（旧版本使用）
            |3 检查 transactionLog 日志是否完整（旧版本使用）
            |4 transactionLog 搜索（旧版本使用）
            |5 执行命令（旧版本使用）
            |0 退出
            |
            |数据库名称: $cubeName    工作目录: $rootPath
            |-----------------------------------------------------------
            |***请选择您需要的工具编号***
            |""".trimMargin()
                    )
                    // Null means end of input and exits just like "0". Any unknown choice redraws
                    // the menu.
                    when (readLine()) {
                        "1" -> recoveryV1(tool, rootPath, cubeName)
                        "2" -> unzipAndCopy(tool, rootPath)
                        "3" -> judgeTransaction(tool, rootPath)
                        "4" -> search(tool)
                        "5" -> execute(tool, rootPath)
                        "0", null -> return
                        else -> continue
                    }
                }
            }
        } else if (newVersion == "1") {
            while (true) {
                print(
                    """
            |
            |-----------------------------------------------------------
            |示范平台多维数据库工具
            |1 数据库备份
            |2 数据库还原
            |3 事务日志redo
            |4 全量备份，仅对数据库进行全量备份，未涉及控制文件和redo.record
            |5 全量恢复
            |6 指定数据库元数据降级（由 MMF 版本降级为 json 版本）
            |7 所有数据库元数据降级（由 MMF 版本降级为 json 版本）
            |8 解析 lsn.control 文件
            |9 更改 lsn.control 文件
            |10 解析 redo 日志
            |11 数据库脱敏
            |0 退出
            |
            |工作目录: $rootPath
            |-----------------------------------------------------------
            |***请选择您需要的工具编号***
            |""".trimMargin()
                )
                // Same dispatch rule as the old-version menu: null or "0" leaves, and an unknown
                // choice redraws. The tool methods run with a null parser, so each one prompts for
                // its own values.
                when (readLine()) {
                    "1" -> backup()
                    "2" -> recovery()
                    "3" -> transactionLogRedo()
                    "4" -> totalBackup()
                    "5" -> totalRecovery()
                    "6" -> singleDatabaseDowngradeMetadata()
                    "7" -> allDatabaseDowngradeMetadata()
                    "8" -> readLSNControl()
                    "9" -> updateLSNControl()
                    "10" -> parseRedo()
                    "11" -> databaseDesensitization()
                    "0", null -> return
                    else -> continue
                }
            }
        }
    }

    /**
     * When allowNull is false, this asks again until the line is non-empty, and end of input exits
     * the program. A line of spaces still counts as non-empty. When allowNull is true, an empty line
     * or end of input returns "".
     */
    private fun getParameter(message: String, allowNull: Boolean = false): String {
        print(
            """
            |***$message***
            |""".trimMargin()
        )
        var parameter: String? = readLine()
        while (!allowNull && (parameter == null || parameter.isEmpty())) {
            if (parameter == null) exitProcess(1)
            print(
                """
            |输入有误！不能为空，请重新输入：
            |""".trimMargin()
            )
            parameter = readLine()
        }
        // When allowNull is false, the loop above only exits with a non-empty string, so the
        // fallback to "" applies only to the allowNull case.
        return parameter ?: ""
    }

    /**
     * Returns null after printing a message when the text is not a valid Long. Callers use "?:
     * return" to abandon the whole tool. For example, "12a", " 12" (a leading space) and a value
     * beyond the Long range all give null.
     */
    private fun getLongParameter(message: String): Long? {
        val parameter = getParameter(message)
        try {
            return parameter.toLong()
        } catch (ex: NumberFormatException) {
            print(
                """
            |输入有误，不能为转为数值类型！
            |""".trimMargin()
            )
            return null
        }
    }

    private fun getCubeName(): String {
        val currentCubeName = cubeName
        // The first call prompts and stores the answer, and every later call returns the stored
        // name without asking. So the name cannot be changed for the rest of the process.
        return currentCubeName ?: getParameter("请输入您需要操作的数据库名称")
            .also { cubeName = it }
    }

    private fun recoveryV1(tool: OLAPRepairTool, rootPath: String, cubeName: String) {
        print(
            """
            |数据库还原工具：
            |还原最新的完整备份文件到 ${Paths.get(rootPath, "repair", "repairOlap")} 目录
            |请确保备份文件已复制到 ${Paths.get(rootPath, "backup", cubeName)} 目录
            |注意备份文件名格式为 $cubeName-yyyyMMddHHmmss.backup
            |Y/N （Y:已做好准备工作，可以开始还原  N:终止流程）：""".trimMargin()
        )
        // Only "Y" or "y" starts the restore. Any other answer, including end of input, returns
        // without doing anything.
        if (readLine()?.equals("Y", ignoreCase = true) == true) {
            tool.recoveryLatestAndComplete()
        }
    }

    private fun unzipAndCopy(tool: OLAPRepairTool, rootPath: String) {
        print(
            """
            |批量解压缩工具：
            |用于将 $rootPath 目录下的两个子目录 serverLog 和 transactionLog 的日志文件解压缩到 repair 目录下
            |olap_server.log 和 transaction.log 则直接复制
            |请确保相关的 serverLog 复制到 ${Paths.get(rootPath, "serverLog")}
            |相关的 transactionLog 复制到 ${Paths.get(rootPath, "transactionLog")}
            |
            |***输入参数***
            |   1、需要输入开始解压缩的日期，格式为 yyyy-mm-dd
            |""".trimMargin()
        )
        // The date text is passed on as typed. Only an empty line or end of input skips the call.
        readLine()?.takeIf { it.isNotEmpty() }?.let { tool.copyLogToRepairDatabase(it) }
    }

    private fun judgeTransaction(tool: OLAPRepairTool, rootPath: String) {
        print(
            """
            |transactionLog 验证工具工具：
            |验证 ${Paths.get(rootPath, "repair")} 目录下所有 transaction 类型日志是否完整
            |Y/N （Y:打印所有错误行  N:仅打印第一条错误行）：""".trimMargin()
        )
        val sure = readLine()
        // "Y" asks for every bad line and "N" asks for only the first. Any other answer, or end of
        // input, prints the parameter error and stops.
        if (sure != null && (sure.equals("Y", ignoreCase = true) || sure.equals("N", ignoreCase = true))) {
            if (sure.equals("Y", ignoreCase = true)) {
                tool.judgeTransaction(true)
            } else {
                tool.judgeTransaction(false)
            }
        } else {
            println("参数 sure 错误，结束流程")
        }
    }

    private fun search(tool: OLAPRepairTool) {
        print(
            """
            |transactionLog 查找工具：
            |指定要查找的命令所在的 serverLog 文件名，行号
            |将在产生这些命令当天的 transactionLog 进行搜索，显示在 transactionLog 的具体行数
            |注意只支持 Computing、Metadata、Save 类型的命令，因为 transactionLog 只有这三种命令
            |
            |***输入参数***
            |   1、serverLog 文件
            |   2、行号
            |   示例：olap_server_2020-03-13.0.log 1
            |""".trimMargin()
        )
        readLine()?.takeIf { it.isNotEmpty() }?.let { line ->
            val args = line.split(' ')
            // The return from let passes back the Unit of println, so after the error message the
            // search is skipped.
            val lineNumber = args.getOrNull(1)?.toIntOrNull() ?: return@let println("输入参数有误！")
            tool.searchFromTransaction(args[0], lineNumber)
        }
    }

    private fun execute(tool: OLAPRepairTool, rootPath: String) {
        print(
            """
            |执行 transactionLog 工具： 
            |执行 ${Paths.get(rootPath, "repair")} 目录下两个 transactionLog 文件具体行号之间的命令
            |数据库目录：${Paths.get(rootPath, "repair", "repairOlap")}
            |
            |***输入参数*** 
            |   1、开始执行文件 
            |   2、开始执行行数（-1表示从第一行开始） 
            |   3、结束执行文件 
            |   4、结束执行行数（-1表示执行到最后一行）
            |   5、每隔具体行数打印已完成行数
            |   示例：transaction_2020-03-10.0.log -1 transaction_2020-03-10.1.log -1 100
            |""".trimMargin()
        )
        readLine()?.takeIf { it.isNotEmpty() }?.let { line ->
            val args = line.split(' ')
            // At least five space-separated tokens are needed, and the second, fourth and fifth
            // must parse as Int. The file tokens are not checked. For example, "a.log -1 b.log -1
            // 100" becomes executeTransaction("a.log", -1, "b.log", -1, 100), and any extra tokens
            // are ignored.
            if (args.size < 5 || args[1].toIntOrNull() == null || args[3].toIntOrNull() == null || args[4].toIntOrNull() == null) {
                println("输入参数有误！")
                return@let
            }
            tool.executeTransaction(args[0], args[1].toInt(), args[2], args[3].toInt(), args[4].toInt())
        }
    }

    private fun databaseDesensitization(commandLineParser: CommandLineParser? = null) {
        val cubePath: String
        if (commandLineParser != null) {
            // In function mode, parameter 0 is the cube directory. Even in this mode, the
            // confirmation below is still read from standard input.
            cubePath = commandLineParser.getFunctionParameter(0)
        } else {
            print(
                """
            |数据库脱敏工具：
            |将指定的数据库所有度量值置为 null
            |""".trimMargin()
            )
            cubePath = getParameter("请输入您需要操作数据库目录，一般是跟 cube 同名的目录")
        }
        print("数据库脱敏不可逆，请再次确认是否将 $cubePath 所在的数据库进行脱敏？（Y/N）：")
        // Only "Y" or "y" goes ahead. The CubeTool is created only after confirmation, so a
        // refusal touches nothing.
        if (readLine()?.equals("Y", ignoreCase = true) == true) {
            val cubeTool = CubeTool()
            print(
                """
                |开始对 $cubePath 所在的数据库进行脱敏...
                |""".trimMargin()
            )
            cubeTool.databaseDesensitization(cubePath)
            print(
                """
                |已完成脱敏！
                |""".trimMargin()
            )
        } else {
            print(
                """
                |结束流程，未对 $cubePath 所在的数据库进行脱敏！
                |""".trimMargin()
            )
        }
    }

    private fun backup(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val databasePath: String
        val backupPath: String
        if (commandLineParser != null) {
            // Function-mode order: 0 is the cube name, 1 is the database parent directory and 2 is
            // the backup directory.
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupPath = commandLineParser.getFunctionParameter(2)
        } else {
            print(
                """
                |数据库备份工具：
                |对指定数据库进行备份。
                |""".trimMargin()
            )
            cubeName = getCubeName()
            databasePath = getParameter("请输入备份数据库所在的父目录，一般是名称为 “database” 的目录")
            backupPath = getParameter("请输入生成的备份文件存放目录")
        }

        val backupDirectoryFile = File(backupPath)
        if (!backupDirectoryFile.exists()) {
            // The directory is created before CubeRebuild opens, so the file below can be written
            // into it. The result of mkdirs is not checked.
            backupDirectoryFile.mkdirs()
        }

        // use closes the CubeRebuild after the block, even if backup throws.
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            val backupName: String = "" + cubeName + '-' + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".backup"
            print(
                """
                |备份文件名为 $backupName
                |""".trimMargin()
            )
            print(
                """
                |正在对数据库 $cubeName 进行备份...
                |""".trimMargin()
            )
            val backupFile = File(Paths.get(backupPath, backupName).toString())
            cubeRebuild.backup(backupFile)
            print(
                """
                |数据库 $cubeName 备份完成！
                |""".trimMargin()
            )
        }
    }

    private fun recovery(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val databasePath: String
        val backupFilePath: String
        if (commandLineParser != null) {
            // Function-mode order: 0 is the cube name, 1 is the target database parent directory
            // and 2 is the full path of the backup file.
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupFilePath = commandLineParser.getFunctionParameter(2)
        } else {
            print(
                """
                |数据库还原工具：
                |将指定备份文件还原。
                |""".trimMargin()
            )
            cubeName = getCubeName()
            databasePath = getParameter("请输入还原到的目标数据库父目录，一般是名称为 “database” 的目录")
            backupFilePath = getParameter("请输入进行还原的备份文件的绝对路径")
        }
        val backupDirectoryFile = File(backupFilePath)
        // The check runs before CubeRebuild is constructed, so a missing backup file returns
        // without opening the target database.
        if (!backupDirectoryFile.exists()) {
            println("备份文件不存在：$backupFilePath")
            return
        }

        // As in backup, use closes the CubeRebuild whether or not recovery throws.
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            print(
                """
                |正在对数据库 $cubeName 进行还原...
                |""".trimMargin()
            )
            val backupFile = File(backupFilePath)
            cubeRebuild.recovery(backupFile)
            print(
                """
                |数据库 $cubeName 还原完成！
                |""".trimMargin()
            )
        }
    }

    private fun transactionLogRedo(commandLineParser: CommandLineParser? = null) {
        val cubeName: String
        val targetPath: String
        val transactionLogPath: String
        val backupFilePath: String
        if (commandLineParser != null) {
            // Function-mode order: 0 is the cube name, 1 is the target parent directory, 2 is the
            // transaction log directory and 3 is the backup file.
            cubeName = commandLineParser.getFunctionParameter(0)
            targetPath = commandLineParser.getFunctionParameter(1)
            transactionLogPath = commandLineParser.getFunctionParameter(2)
            backupFilePath = commandLineParser.getFunctionParameter(3)
        } else {
            print(
                """
                |事务日志 redo 工具：
                |根据备份文件和事务日志进行重建数据库。
                |""".trimMargin()
            )
            cubeName = getCubeName()
            targetPath = getParameter("请输入新建数据库父目录的绝对路径")
            transactionLogPath = getParameter("请输入事务日志目录绝对路径")
            // allowNull is true, so an empty line or end of input yields "". Per the prompt, that
            // means replaying the logs from the start with no backup.
            backupFilePath = getParameter("请输入备份文件绝对路径（空表示没有备份文件，事务日志从头开始redo）", true)
        }

        print(
            """
            |正在对数据库 $cubeName 进行重建...
            |""".trimMargin()
        )
        val cubeTool = CubeTool()
        // The argument order differs from the prompt order: target, cube name, backup file, then
        // log directory. An exception here propagates and skips the success message.
        cubeTool.transactionLogRedo(targetPath, cubeName, backupFilePath, transactionLogPath)
        print(
            """
            |数据库 $cubeName 已重建成功!
            |""".trimMargin()
        )
    }

    private fun singleDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        val cubePath: String
        if (commandLineParser != null) {
            // In function mode, parameter 0 is the cube directory, and no confirmation is asked.
            cubePath = commandLineParser.getFunctionParameter(0)
        } else {
            print(
                """
            |指定数据库元数据降级（由 MMF 版本降级为 json 版本）工具：
            |执行指定目录下所在的数据库的元数据降级。
            |""".trimMargin()
            )
            cubePath = getParameter("请输入您需要操作数据库目录，一般是跟 cube 同名的目录")
        }

        print(
            """
            |正在对数据库的元数据降级...
            |""".trimMargin()
        )

        val tool = CubeTool()
        // A failure is caught and its stack trace printed. The completion message below is printed
        // whether or not the downgrade threw.
        try {
            tool.downgradeMetadata(cubePath)
        } catch (ex: Exception) {
            print(
                """
            |数据库元数据降级过程中出现问题，报错堆栈信息如下：
            |""".trimMargin()
            )
            ex.printStackTrace()
        }
        print(
            """
            |已完成对数据库的元数据降级！
            |""".trimMargin()
        )
    }

    private fun allDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        val databasePath: String
        if (commandLineParser != null) {
            // In function mode, parameter 0 is the parent directory holding the databases. The Y/N
            // confirmation below is still read from standard input.
            databasePath = commandLineParser.getFunctionParameter(0)
        } else {
            print(
                """
            |所有数据库元数据降级（由 MMF 版本降级为 json 版本）工具：
            |执行指定目录下所有数据库的元数据降级。
            |""".trimMargin()
            )
            databasePath = getParameter("请输入您需要操作所有数据库父目录，一般是名称为 “database” 的目录")
        }

        print("请再次确认是否执行 $databasePath 目录下所有数据库的元数据降级？（Y/N）：")
        if (readLine()?.equals("Y", ignoreCase = true) == true) {
            print(
                """
                |正在对所有数据库的元数据降级...
                |""".trimMargin()
            )
            val tool = CubeTool()
            // listFiles returns null when the path does not exist, is not a directory, or cannot
            // be read. In that case the message is printed and the method returns, skipping the
            // completion message.
            for (file in File(databasePath).listFiles() ?: return println("目录不存在：$databasePath")) {
                // Only subdirectories are treated as databases, and plain files are skipped. Each
                // directory has its own try, so one failure does not stop the rest.
                if (file.isDirectory) {
                    try {
                        tool.downgradeMetadata(file.path)
                    } catch (ex: Exception) {
                        print(
                            """
                            |数据库 ${file.name} 元数据降级过程中出现问题，报错堆栈信息如下：
                            |""".trimMargin()
                        )
                        ex.printStackTrace()
                    }
                }
            }

            print(
                """
                |已完成对所有数据库的元数据降级！
                |""".trimMargin()
            )
        } else {
            print(
                """
                |取消执行元数据降级！
                |""".trimMargin()
            )
        }
    }

    private fun readLSNControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath: String
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
        } else {
            print(
                """
            |解析 lsn.control 文件工具：
            |解析二进制格式的 lsn.control 文件，展示其保存的 recoveryStartLSN 和 recoveryEndLSN。
            |""".trimMargin()
            )
            controlFilePath = getParameter("请输入您需要操作的 lsn.control 文件绝对路径")
        }

        val tool = ReplicationTool()
        // A null result is reported as a missing control file. Otherwise the first element is
        // printed as the start LSN and the second as the end LSN.
        val result = tool.readLSNControl(controlFilePath)
        if (result == null) {
            println("未能找到 control 文件：$controlFilePath")
        } else {
            println("recoveryStartLSN = ${result.first}, recoveryEndLSN = ${result.second}")
        }
    }

    private fun updateLSNControl(commandLineParser: CommandLineParser? = null) {
        val controlFilePath: String
        val recoveryStartLSN: Long
        val recoveryEndLSN: Long
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
            // In function mode, a non-numeric value throws NumberFormatException out of the tool.
            // In interactive mode, the same input only abandons the tool through getLongParameter.
            recoveryStartLSN = commandLineParser.getFunctionParameter(1).toLong()
            recoveryEndLSN = commandLineParser.getFunctionParameter(2).toLong()
        } else {
            print(
                """
            |更改 lsn.control 文件工具：
            |更改 lsn.control 文件，更新为指定的 recoveryStartLSN 和 recoveryEndLSN。
            |""".trimMargin()
            )
            controlFilePath = getParameter("请输入您需要操作的 lsn.control 文件绝对路径")
            // A bad start value returns before the end value is asked for, so the file is never
            // changed with only one of the two.
            recoveryStartLSN = getLongParameter("请输入更新后的 recoveryStartLSN") ?: return
            recoveryEndLSN = getLongParameter("请输入更新后的 recoveryEndLSN") ?: return
        }

        val tool = ReplicationTool()
        tool.updateLSNControl(controlFilePath, recoveryStartLSN, recoveryEndLSN)
        println("完成更新 control 文件！")
    }

    private fun parseRedo(commandLineParser: CommandLineParser? = null) {
        val redoPath: String
        val parseFilePath: String
        val startLSN: Long
        val endLSN: Long
        if (commandLineParser != null) {
            // Function-mode order: 0 is the redo directory, 1 is the output file, 2 is the start
            // LSN and 3 is the end LSN. The call below takes them in a different order.
            redoPath = commandLineParser.getFunctionParameter(0)
            parseFilePath = commandLineParser.getFunctionParameter(1)
            startLSN = commandLineParser.getFunctionParameter(2).toLong()
            endLSN = commandLineParser.getFunctionParameter(3).toLong()
        } else {
            print(
                """
            |解析 redo 日志工具：
            |将指定 LSN 范围的二进制格式的 redo 日志解析为文本格式。
            |""".trimMargin()
            )
            redoPath = getParameter("请输入您需要操作的 redo 日志目录绝对路径")
            parseFilePath = getParameter("请输入解析后文本的存放文件绝对路径")
            startLSN = getLongParameter("请输入 startLSN") ?: return
            endLSN = getLongParameter("请输入 endLSN") ?: return
        }

        val tool = ReplicationTool()
        // ReplicationTool takes the LSN range first, then the redo directory, then the output
        // file.
        tool.parseRedo(startLSN, endLSN, redoPath, parseFilePath)
        println("完成解析 LSN（$startLSN - $endLSN）的 redo 文件！")
    }

    private fun totalBackup(commandLineParser: CommandLineParser? = null) {
        val databasePath: String
        val backupPath: String
        if (commandLineParser != null) {
            // Function-mode order: 0 is the database directory and 1 is the backup target.
            // totalRecovery expects these two the other way round.
            databasePath = commandLineParser.getFunctionParameter(0)
            backupPath = commandLineParser.getFunctionParameter(1)
        } else {
            print(
                """
            |全量备份工具：
            |全量备份，仅对数据库进行全量备份，未涉及控制文件和redo.record。
            |""".trimMargin()
            )
            databasePath = getParameter("请输入您需要操作的数据库目录，一般是名称为 “database” 的目录")
            backupPath = getParameter("请输入备份的目标目录")
        }

        println("开始全量备份...")
        val tool = ReplicationTool()
        tool.totalBackup(databasePath, backupPath)
        println("完成全量备份！")
    }

    private fun totalRecovery(commandLineParser: CommandLineParser? = null) {
        val backupPath: String
        val databasePath: String
        if (commandLineParser != null) {
            // Function-mode order: 0 is the backup file and 1 is the target database directory.
            // This is the reverse of totalBackup's parameter order.
            backupPath = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
        } else {
            print(
                """
            |全量恢复工具：
            |根据全量备份文件进行全量恢复。
            |""".trimMargin()
            )
            backupPath = getParameter("请输入您需要全量恢复的备份文件绝对路径")
            databasePath = getParameter("请输入恢复的目标数据库目录，一般是名称为 “database” 的目录")
        }

        println("开始全量恢复...")
        val tool = ReplicationTool()
        // The completion message is printed only if totalRecovery returns without throwing. The
        // same holds for totalBackup above.
        tool.totalRecovery(backupPath, databasePath)
        println("完成全量恢复！")
    }
}
