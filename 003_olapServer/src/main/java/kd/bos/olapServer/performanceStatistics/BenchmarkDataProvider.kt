/*
 * Builds a throwaway benchmark cube on disk and the commands that run against it. The init block
 * generates member names for thirteen dimensions and writes index.json and the cube JSON under
 * benchmarkPath. It then reads that metadata back and opens the OLAP and cube workspaces. The
 * three getters each build a fixed set of select, aggregation or formula commands from those
 * member arrays on first call and cache it, so later calls return the same list. close disposes
 * the workspaces and deletes the written files, and a flag makes repeated calls do nothing.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools

class BenchmarkDataProvider(val benchmarkPath: String) : Closeable {
    /**
     * Serves as the cube name in index.json, in the cube JSON and as the directory name, so
     * getCubeWorkspace and deleteCubeData depend on all three matching.
     */
    private val _cubeName = "cubeBenchmarkTest"
    val olapWorkspace: OlapWorkspace
    val cubeWorkspace: CubeWorkspace
    val cube: Cube

    /**
     * These arrays feed both the generated JSON and the command builders, so changing one alters
     * the cube and the queries together.
     */
    val accounts: Array<String>
    val entities: Array<String>
    val years: Array<String>
    val periods: Array<String>
    val scenarios: Array<String>
    val process: Array<String>
    val currencies: Array<String>
    val auditTrails: Array<String>
    val changeTypes: Array<String>
    val internalCompanys: Array<String>
    val multiGAAPs: Array<String>
    val dataSorts: Array<String>
    val versions: Array<String>
    private val _mainMeaName: String
    private val _selectCommandInfos: MutableList<SelectCommandInfo>
    private val _computingCommandInfos: MutableList<ComputingCommandInfo>
    private val _computingFelCommandInfos: MutableList<ComputingCommandInfo>
    /**
     * Becomes true only at the end of init; close clears it so a second call skips disposal and
     * deletion.
     */
    private var _closeProvider: Boolean

    init {
        // The getters slice fixed ranges from these arrays: accounts up to index 4020 and entities
        // up to index 49. Shrinking either below that makes those slices throw.
        accounts = Array(10000) { "account${it}" }
        entities = Array(1000) { "entity${it}" }
        years = arrayOf("FY2018", "FY2019", "FY2020", "FY2021", "FY2022")
        // Produces M_M0 through M_M11.
        periods = Array(12) { "M_M${it}" }
        scenarios = arrayOf("QRpt", "FRpt")
        process = arrayOf("CC", "EJE", "EICA", "EIT")
        currencies = arrayOf("EC", "PC", "CNY", "HKD", "USD")
        auditTrails = arrayOf("ATTotal", "DataCollection", "EntityInput", "ADJE", "CWP")
        changeTypes = arrayOf("EndingBalance", "YTD", "CurrentPeriod", "BBOY", "BFLY")
        internalCompanys = Array(5000) { "internalCompany${it}" }
        multiGAAPs = arrayOf("PRCGAAP", "HKGAAP")
        dataSorts = arrayOf("Budget", "CRate")
        versions = arrayOf("V1", "V2")

        // Builds the JSON member list, giving every member a random id
        fun joinMembers(memberArray : Array<String>): String {
            // Each run draws fresh UUIDs, so two providers built on the same path give the same
            // names different ids. Names are inserted unescaped, so the output stays valid JSON
            // only while they contain no quote or backslash.
            val sb = StringBuilder()
            for (name in memberArray) {
                // The comma goes before every entry but the first, so an empty array yields an
                // empty string and therefore "members":[].
                if (sb.isNotEmpty()) sb.append(",")
                sb.append("{\"name\": \"${name}\",\"id\": \"${UUID.randomUUID()}\"}")
            }
            return sb.toString()
        }

        // Names the single cube that OlapMetadata.ReadFrom is expected to find under
        // benchmarkPath.
        val indexJson = """
            {
                "cubes":["${_cubeName}"]
            }
            """

        // The dimension blocks differ only in name, continuousData, dataFormat and members. Year,
        // Period, Scenario and Currency use true with "rk", and every other dimension uses false
        // with "dk".
        val accountsJson = """{
            "name": "Account",
            "defaultMemberName": "",
            "continuousData": false,
            "dataFormat": "dk",
            "indexFormat": "mv3",
            "allowNull": false,
            "members":[${joinMembers(accounts)}]
        }"""

        val entityJson = """{
		"name": "Entity",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(entities)}]
	}"""

        val yearJson = """{
		"name": "Year",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(years)}]
	}"""

        val periodJson = """{
		"name": "Period",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(periods)}]
	}"""

        val scenarioJson = """{
		"name": "Scenario",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(scenarios)}]
	}"""
        val processJson = """{
		"name": "Process",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(process)}]
	}"""
        val currencyJson = """{
		"name": "Currency",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(currencies)}]
	}"""
        val auditTrailJson = """{
		"name": "AuditTrail",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(auditTrails)}]
	}"""
        val changeTypeJson = """{
		"name": "ChangeType",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(changeTypes)}]
	}"""
        val internalCompanyJson = """{
		"name": "InternalCompany",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(internalCompanys)}]
	}"""
        val multiGAAPJson = """{
		"name": "MultiGAAP",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(multiGAAPs)}]
	}"""
        val dataSortJson = """{
		"name": "DataSort",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(dataSorts)}]
	}"""
        val versionJson = """{
		"name": "Version",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(versions)}]
	}"""

        // This fragment starts at the "measures" key and has no braces of its own, so totalJson
        // must place it inside the cube object after the dimensions array. FMONEY matches
        // _mainMeaName.
        val measureJson = """
       "measures": [{
		"name": "FMONEY",
		"dataType": "object",
		"allowNull": true,
		"dataFormat": "object",
		"isList": false
	}]"""

        // The leading comma lets this fragment follow measureJson directly. It partitions the cube
        // on Year and Period.
        val partitionsJson = """,
            "partition":{
            "type" : "dimensionPartition.v1",
            "dimensions" : ["Year", "Period"]
        }
        """
        // Builds the cube object by plain string concatenation, and nothing in this class
        // validates the result.
        val totalJson = """
		   {
			"name": "${_cubeName}",
			"dimensions":[${accountsJson},
			${entityJson},
			${yearJson},
			${periodJson},
			${scenarioJson},
			${processJson},
			${currencyJson},
			${auditTrailJson},
			${changeTypeJson},
			${internalCompanyJson},
			${multiGAAPJson},
			${dataSortJson},
			${versionJson}
			],
			${measureJson}
            ${partitionsJson}
		   }
		"""
        // Write the benchmark cube definition to disk, then open it as a workspace
        Files.write(Paths.get(benchmarkPath, "index.json"), listOf(indexJson))
        // index.json is written before this, so benchmarkPath itself must already exist; mkdirs
        // only has to create the cube subdirectory.
        val cubePaths = Paths.get(benchmarkPath, _cubeName)
        cubePaths.toFile().mkdirs()
        // Uses IMetadataDatabase.CubeJsonFileName as the file name so the metadata reader looks up
        // the same file.
        Files.write(Paths.get(cubePaths.toString(), IMetadataDatabase.CubeJsonFileName), listOf(totalJson))

        // The order must be kept: files first, then metadata, then the workspace that is built
        // from that metadata.
        val olapMetadata = OlapMetadata.ReadFrom(benchmarkPath)
        olapWorkspace = OlapWorkspace(olapMetadata, benchmarkPath)

        // cube comes from the parsed workspace metadata, so cube.dimensions and cube.measures
        // reflect what was read back rather than the arrays.
        cubeWorkspace = olapWorkspace.getCubeWorkspace(_cubeName)
        cube = cubeWorkspace.metadata
        _mainMeaName = "FMONEY"
        _selectCommandInfos = mutableListOf()
        _computingCommandInfos = mutableListOf()
        _computingFelCommandInfos = mutableListOf()
        // Set last, so close only acts on a fully constructed provider.
        _closeProvider = true
    }

    /**
     * Builds 50 queries on first call, one for each of the first 50 entities. Each returns
     * Process, Account and InternalCompany, restricted to account100 through account199 and a
     * single entity. The cached mutable list itself is returned, so changes a caller makes persist
     * for later callers.
     */
    fun getSelectCommandInfos(): MutableList<SelectCommandInfo> {
        if (_selectCommandInfos.isEmpty()) {
            // The definition declares only FMONEY, so this picks the single measure.
            val measureName = cube.measures[0].name
            for (entityMember in entities.slice(0 until 50)) {
                val selectCommand = SelectCommandInfo()
                selectCommand.addDims("Process", "Account", "InternalCompany")
                // Fixes each of the remaining nine dimensions (Year, Period, Scenario, Currency,
                // AuditTrail, ChangeType, MultiGAAP, DataSort and Version) to its first member in
                // cube order.
                for (dim in cube.dimensions) {
                    if (dim.name != "Account"
                        && dim.name != "Process"
                        && dim.name != "Entity"
                        && dim.name != "InternalCompany") {
                        selectCommand.addFilter(dim.name, dim.members[0].name)
                    }
                }
                // Slice 100 until 200 gives 100 account names, from account100 to account199.
                selectCommand.addFilter("Account", *accounts.slice(100 until 200).toTypedArray())
                selectCommand.addFilter("Entity", entityMember)
                selectCommand.addMeasures(measureName)
                _selectCommandInfos.add(selectCommand)
            }
        }
        return _selectCommandInfos
    }

    /**
     * Builds five aggregation commands that all hold the same filter list instance. Each covers 21
     * consecutive accounts. For example, account1000 receives the aggregate of account1001 through
     * account1020. The filter restricts ten entities, Year FY2018, Periods M_M0 and M_M1, and the
     * first member of seven other dimensions.
     */
    fun getComputingCommandInfos(): MutableList<ComputingCommandInfo> {
        if (_computingCommandInfos.isEmpty()) {
            val filter = mutableListOf<DimensionFilterItem>()
            // addFilter is resolved through the DimensionFilterItem receiver that with supplies.
            with(DimensionFilterItem) {
                filter.addFilter("Entity", *entities.slice(0 until 10).toTypedArray())
                filter.addFilter("Year", years[0])
                // Period takes two members here, while the formula commands use only M_M0.
                filter.addFilter("Period", periods[0], periods[1])
                filter.addFilter("Scenario", scenarios[0])
                filter.addFilter("Currency", currencies[0])
                filter.addFilter("AuditTrail", auditTrails[0])
                filter.addFilter("ChangeType", changeTypes[0])
                filter.addFilter("MultiGAAP", multiGAAPs[0])
                filter.addFilter("DataSort", dataSorts[0])
                filter.addFilter("Version", versions[0])
            }
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.slice(0 until 21).toTypedArray(), filter))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.slice(1000 until 1021).toTypedArray(), filter))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.slice(2000 until 2021).toTypedArray(), filter))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.slice(3000 until 3021).toTypedArray(), filter))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.slice(4000 until 4021).toTypedArray(), filter))
        }
        return _computingCommandInfos
    }

    /**
     * Builds three formula commands on first call. They use a 20-entity filter that, unlike the
     * aggregation filter, leaves Scenario unrestricted, and all three commands share that one
     * filter list.
     */
    fun getComputingFelCommandInfos(): MutableList<ComputingCommandInfo> {
        if (_computingFelCommandInfos.isEmpty()) {
            val filter = mutableListOf<DimensionFilterItem>()
            with(DimensionFilterItem) {
                filter.addFilter("Entity", *entities.slice(0 until 20).toTypedArray())
                filter.addFilter("Year", years[0])
                filter.addFilter("Period", periods[0])
                filter.addFilter("Currency", currencies[0])
                filter.addFilter("AuditTrail", auditTrails[0])
                filter.addFilter("ChangeType", changeTypes[0])
                filter.addFilter("MultiGAAP", multiGAAPs[0])
                filter.addFilter("DataSort", dataSorts[0])
                filter.addFilter("Version", versions[0])
            }
            // For n = 10 the expression is
            // v('Account.account11')==0?0:v('Account.account12')/v('Account.account11'), assigned
            // to account10. The guard returns 0 rather than dividing by zero. The \' escapes are
            // plain single quotes.
            _computingFelCommandInfos.add(createFelComputingCommand("Account", accounts[10],
                "v(\'Account.${accounts[11]}\')==0?0:v(\'Account.${accounts[12]}\')/v(\'Account.${accounts[11]}\')",
                filter))
            _computingFelCommandInfos.add(createFelComputingCommand("Account", accounts[20],
                "v(\'Account.${accounts[21]}\')==0?0:v(\'Account.${accounts[22]}\')/v(\'Account.${accounts[21]}\')",
                filter))
            _computingFelCommandInfos.add(createFelComputingCommand("Account", accounts[30],
                "v(\'Account.${accounts[31]}\')==0?0:v(\'Account.${accounts[32]}\')/v(\'Account.${accounts[31]}\')",
                filter))
        }

        return _computingFelCommandInfos
    }

    /**
     * Wraps a single FelLambdaExpression in one command. The filter list is stored by reference,
     * not copied here.
     */
    private fun createFelComputingCommand(mainDimension: String, left: String, expression: String,
                                          filterList: MutableList<DimensionFilterItem>): ComputingCommandInfo {
        val cmd = ComputingCommandInfo()
        cmd.mainDimName = mainDimension
        cmd.mainMeaName = _mainMeaName
        cmd.filter = filterList
        val exp = FelLambdaExpression()
        exp.expressLeft = left
        exp.expression = expression
        cmd.addExpression(exp)
        return cmd
    }

    // The first member receives the aggregate of the remaining members
    private fun createAggComputingCommand(aggDimension: String, memberArray: Array<String>,
                                           filterList: MutableList<DimensionFilterItem>): ComputingCommandInfo
    {
        // memberArray[0] throws on an empty array. A one-element array gives a target with no
        // source members.
        val command = ComputingCommandInfo()
        command.mainDimName = aggDimension
        command.mainMeaName = _mainMeaName
        command.filter = filterList
        val expressionItem = AggExpression()
        expressionItem.expressLeft = memberArray[0]
        for (i in 1 until memberArray.size)
            expressionItem.add(memberArray[i])
        command.expressionItems.add(expressionItem)
        return command
    }

    /**
     * Removes only the cube directory and index.json; the benchmarkPath directory itself is left
     * in place.
     */
    private fun deleteCubeData() {
        FileTools.deleteDir(File(Paths.get(benchmarkPath, _cubeName).toString()))
        File(Paths.get(benchmarkPath, "index.json").toString()).delete()
    }

    /**
     * The cube workspace closes before the OLAP workspace, and files are deleted only after both
     * are closed. If a close throws, the flag stays true and deletion is skipped.
     */
    override fun close() {
        if (_closeProvider) {
            cubeWorkspace.close()
            olapWorkspace.close()
            deleteCubeData()
            _closeProvider = false
        }
    }
}
