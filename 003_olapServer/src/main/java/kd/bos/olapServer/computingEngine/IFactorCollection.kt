/*
 * Iterable set of factors, looked up by name or by override data.
 */
package kd.bos.olapServer.computingEngine

interface IFactorCollection:Iterable<Factor>
{
    fun getFactor(name: String): Factor

    fun getFactor(data: OverrideData): Factor
}
