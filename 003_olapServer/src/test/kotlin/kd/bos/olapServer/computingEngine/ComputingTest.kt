package kd.bos.olapServer.computingEngine

import java.math.BigDecimal
import java.nio.file.Path

import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.server.TestCubes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Computing commands as a client sends them, run through OlapServer.computing and read back with OlapServer.query. */
class ComputingTest {
    @TempDir
    lateinit var root: Path
    private var runs = 0

    /** Runs one computing.v1 command on the test cube (Account a1, a2 plus a3; Year FY2020, FY2021 plus FYALL) and returns its cells.
     *  Each run gets a new root folder; [metadata] commands run after the members are created. */
    private fun compute(commandJson: String, extraMembers: List<String> = emptyList(), metadata: List<String> = emptyList()): Map<String, BigDecimal> {
        OlapServer(root.resolve("olap${runs++}").toString()).use { server ->
            TestCubes.createCube(server, "c")
            TestCubes.metadata(server, "c",
                    """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"c.Account","items":[{"name":"a3"}${extraMembers.joinToString("") { ",{\"name\":\"a$it\"}" }}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"c.Year","items":[{"name":"FYALL"}${extraMembers.joinToString("") { ",{\"name\":\"y$it\"}" }}]}""")
            TestCubes.metadata(server, "c", *metadata.toTypedArray())
            TestCubes.write(server, "c", """["FY2020","a1",12.5]""", """["FY2020","a2",3]""", """["FY2021","a1",1]""", """["FY2021","a2",2]""")
            server.computing(TestCubes.command<ComputingCommandInfo>(commandJson), OlapSession("c"))
            val cells = HashMap<String, BigDecimal>()
            val select = TestCubes.command<SelectCommandInfo>("""{"type":"select.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}""")
            server.query(select, OlapSession("c")) { row -> cells["${row[1]}.${row[2]}"] = BigDecimal(row[0].toString()).stripTrailingZeros() }
            return cells
        }
    }

    private fun assertCells(expected: Map<String, String>, cells: Map<String, BigDecimal>) {
        val input = mapOf("FY2020.a1" to "12.5", "FY2020.a2" to "3", "FY2021.a1" to "1", "FY2021.a2" to "2")
        assertEquals((input + expected).mapValues { BigDecimal(it.value).stripTrailingZeros() }, cells)
    }

    @Test
    fun felFormulaOnFilteredScope() {
        val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY",
            "filter":[{"name":"Year","values":["FY2020"]}],
            "expressionItems":[{"type":"felExpress","leftMember":"a3","rightMembers":[],"expression":"a1 * 2 + v(\"Account.a2\")"}]}""")
        assertCells(mapOf("FY2020.a3" to "28"), cells)
    }

    /**
     * The second formula reads the first one's target, so it runs in a later level and sees its results; it also updates
     * the stored FY2021.a2 row. The constant added makes the first formula compute its whole scope, FYALL included.
     */
    @Test
    fun dependentLevelsAndFullMode() {
        val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY",
            "filter":[{"name":"Year","values":["FY2021","FYALL"]}],
            "expressionItems":[{"type":"felExpress","leftMember":"a3","rightMembers":[],"expression":"a1 + 100"},
                {"type":"felExpress","leftMember":"a2","rightMembers":[],"expression":"a3 * 2"}]}""")
        assertCells(mapOf("FY2021.a3" to "101", "FYALL.a3" to "100", "FY2021.a2" to "202", "FYALL.a2" to "200"), cells)
    }

    /** A factor fixed on a member of another dimension (Year.FY2020) is read for the targets of every year. */
    @Test
    fun felFormulaReadingAnotherDimensionMember() {
        val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY",
            "filter":[{"name":"Year","values":["FY2020","FY2021"]}],
            "expressionItems":[{"type":"felExpress","leftMember":"a3","rightMembers":[],"expression":"v(\"Year.FY2020,Account.a1\") + a2"}]}""")
        assertCells(mapOf("FY2020.a3" to "15.5", "FY2021.a3" to "14.5"), cells)
    }

    /** A formula that does not parse, or names no member of the main dimension, fails with a message saying so. */
    @Test
    fun badFelFormulaIsRejected() {
        for ((expression, message) in listOf("a1 * (a2" to "Cannot parse the expression: a1 * (a2", "a9 + a1" to "Dimension Account has no member a9.")) {
            val ex = assertThrows(RuntimeException::class.java) {
                compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY","filter":[],
                    "expressionItems":[{"type":"felExpress","leftMember":"a3","rightMembers":[],"expression":"$expression"}]}""")
            }
            assertEquals(message, ex.message)
        }
    }

    @Test
    fun javaScriptFormula() {
        val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY","filter":[],
            "expressionItems":[{"type":"express","leftMember":"a3","rightMembers":["a1","a2"],"expression":"a1.subtract(a2)"}]}""")
        assertCells(mapOf("FY2020.a3" to "9.5", "FY2021.a3" to "-1"), cells)
    }

    /** A formula on a member whose name ends in v (av): read alone it changes nothing; with a constant added it computes its whole scope. */
    @Test
    fun javaScriptFormulaOnMemberEndingInV() {
        for ((expression, expected) in listOf("av" to emptyMap(),
                "av.add(decimal(100))" to mapOf("FY2020.a3" to "100", "FY2021.a3" to "100", "FYALL.a3" to "100", "yv.a3" to "100"))) {
            val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY","filter":[],
                "expressionItems":[{"type":"express","leftMember":"a3","rightMembers":["av"],"expression":"$expression"}]}""", listOf("v"))
            assertCells(expected, cells)
        }
    }

    @Test
    fun aggregation() {
        val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY","filter":[],
            "expressionItems":[{"type":"aggOprt","expressLeft":"a3","expressRight":[{"name":"a1","aggOprt":"+"},{"name":"a2","aggOprt":"+"}]}]}""")
        assertCells(mapOf("FY2020.a3" to "15.5", "FY2021.a3" to "3"), cells)
    }

    /**
     * The targets are the cross of each axis's formula targets and fixed members: here every Year x Account cell.
     * With 253 more fixed members on each axis the cross exceeds 65535 targets and the many-target tasks compute it.
     */
    @Test
    fun multiDimensionAggregation() {
        for (extra in listOf(emptyList(), (1..253).map { "x$it" })) {
            val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY","filter":[],
                "expressionItems":[{"type":"multiAgg.v1","axes":[
                    {"mainDimName":"Account","expressionItems":[{"type":"aggOprt","expressLeft":"a3","expressRight":[{"name":"a1","aggOprt":"+"},{"name":"a2","aggOprt":"-"}]}],
                     "fixedMembers":["a1","a2"${extra.joinToString("") { ",\"a$it\"" }}]},
                    {"mainDimName":"Year","expressionItems":[{"type":"aggOprt","expressLeft":"FYALL","expressRight":[{"name":"FY2020","aggOprt":"+"},{"name":"FY2021","aggOprt":"+"}]}],
                     "fixedMembers":["FY2020","FY2021"${extra.joinToString("") { ",\"y$it\"" }}]}]}]}""", extra)
            assertCells(mapOf("FY2020.a3" to "9.5", "FY2021.a3" to "-1",
                    "FYALL.a1" to "13.5", "FYALL.a2" to "5", "FYALL.a3" to "8.5"), cells)
        }
    }

    /** A dynamic member (ad = a1 + a2) takes its pair's operator: a3 = a1 - ad is -a2, and a3 = a1 ~ ad leaves ad out. */
    @Test
    fun multiDimensionAggregationOnDynamicMember() {
        for ((operator, expected) in listOf("-" to mapOf("FY2020.a3" to "-3", "FY2021.a3" to "-2"), "~" to mapOf("FY2020.a3" to "12.5", "FY2021.a3" to "1"))) {
            val cells = compute("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY","filter":[],
                "expressionItems":[{"type":"multiAgg.v1","axes":[{"mainDimName":"Account","expressionItems":[
                    {"type":"aggOprt","expressLeft":"a3","expressRight":[{"name":"a1","aggOprt":"+"},{"name":"ad","aggOprt":"$operator"}]}],"fixedMembers":[]}]}]}""",
                    metadata = listOf("""{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"c.Account",
                        "items":[{"name":"ad","properties":{"storageType":"dynamicCalc"}}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"AggFactor","action":"create","ownerUniqueName":"c.Account.ad",
                        "items":[{"type":"aggFactor.v1","name":"a1"},{"type":"aggFactor.v1","name":"a2"}]}"""))
            assertCells(expected, cells)
        }
    }
}
