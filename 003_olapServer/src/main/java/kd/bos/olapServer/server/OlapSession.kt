/*
 * Holds a session's cube name and optional command context; currentLocale returns the Locale
 * stored in OlapContext, or the JVM default locale when none is set.
 */
package kd.bos.olapServer.server

import java.util.Locale

import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.performanceStatistics.ICommandContext

open class OlapSession(val cubeName: String) {
    var context: ICommandContext? = null

    companion object {

        val currentLocale: Locale
            get() {
                var locale: Locale? = OlapContext.tryGetContext(Locale::class.java)
                if (locale == null) {
                    locale = Locale.getDefault()
                }
                return locale!!
            }
    }
}
