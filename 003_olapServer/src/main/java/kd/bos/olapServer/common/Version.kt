/*
 * Represents a major.minor version parsed from text. Comparison and equality use only the two
 * numbers, and the original text is kept for display. The companion works out the running version
 * once, when the class loads. It reads the jar manifest's implementation version first, then falls
 * back to a version.gradle file found relative to the classpath root, and yields null if neither
 * works. Callers combine parsing, comparison and max to pick the newer of two versions that may be
 * absent.
 */
package kd.bos.olapServer.common

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.URL
import java.nio.file.Paths
import java.util.regex.Pattern

import kd.bos.olapServer.tools.Res

class Version private constructor(
        val majorVersion: Int,
        val minorVersion: Int,
        private val _stringValue: String?) : Comparable<Version> {
    constructor(majorVersion: Int, minorVersion: Int) : this(majorVersion, minorVersion, null) {
    }

    /**
     * Returns the text given to createVersion unchanged, or builds "major.minor" for versions made
     * through the public constructor.
     */
    val stringValue: String
        get() {
            return _stringValue ?: "${majorVersion}.${minorVersion}"
        }

    /**
     * Orders by major first and looks at minor only when the majors tie, so 2.9 < 3.0 and 3.1 <
     * 3.10.
     */
    override fun compareTo(other: Version): Int {
        if (majorVersion > other.majorVersion) {
            return 1
        } else if (majorVersion < other.majorVersion) {
            return -1;
        } else if (minorVersion > other.minorVersion) {
            return 1
        } else if (minorVersion < other.minorVersion) {
            return -1;
        }
        return 0
    }

    /**
     * XOR agrees with equals because equal versions share both numbers; 1.2 and 2.1 get the same
     * hash but stay unequal.
     */
    override fun hashCode(): Int {
        return majorVersion xor minorVersion
    }

    override fun equals(other: Any?): Boolean {
        // Ignores the stored text, so createVersion("3.12.5") equals createVersion("3.12.7") even
        // though their toString results differ.
        return other is Version && compareTo(other) == 0
    }

    override fun toString(): String {
        return stringValue
    }

    val isEmpty: Boolean
        get() = majorVersion == 0 && minorVersion == 0

    companion object {
        /**
         * Computed once when the companion initialises; it is null when no version source could be
         * read.
         */
        val currentVersion: kd.bos.olapServer.common.Version? = getCurVersion()

        /**
         * Tracing "3.12.5": the digit 3 builds major up to the first dot, then 1 and 2 build minor
         * 12 up to the second dot, and the rest is ignored. Any character other than a digit or
         * dot before that point throws. An empty string yields 0.0, which isEmpty reports as true.
         */
        fun createVersion(value: String): Version {
            var majorVersion = 0;
            var minorVersion = 0;
            var i = 0;
            val vLen = value.length;
            while (i < vLen) {
                val c = value[i++];
                if (c >= '0' && c <= '9') {
                    majorVersion = majorVersion * 10 + (c - '0');
                } else {
                    if (c != '.')
                        throw Res.getNotSupportedException(Res.VersionException_1, value);
                    break;
                }
            }
            while (i < vLen) {
                val c = value[i++];
                if (c >= '0' && c <= '9') {
                    minorVersion = minorVersion * 10 + (c - '0');
                } else {
                    if (c != '.')
                        throw Res.getNotSupportedException(Res.VersionException_1, value);
                    break;
                }
            }

            return Version(majorVersion, minorVersion, value);
        }

        private fun getCurVersion(): kd.bos.olapServer.common.Version? {
            val p = Version::class.java.`package`;
            val versionFromJar = p.implementationVersion;
            try {
                if (versionFromJar != null)
                    return createVersion(versionFromJar);
                // Not running from a jar: read the version from version.gradle in the project root
                val resource: URL = javaClass.getResource("/");
                // Goes four directory levels up from the classpath root to the folder where
                // version.gradle is expected.
                var parentFile: File = File(resource.path).getParentFile();
                parentFile = parentFile.parentFile;
                parentFile = parentFile.parentFile;
                parentFile = parentFile.parentFile;
                val configDirPath = parentFile.path;
                val configPath = Paths.get(configDirPath, "version.gradle").toString()
                val configFile = File(configPath);
                if (configFile.exists() && configFile.isFile) {
                    // Finds a line such as version = "..."; the value is then cut from the first
                    // quote after the match start up to the next quote.
                    val pt = Pattern.compile("version *= *\"*\"");
                    BufferedReader(FileReader(configPath)).use { reader ->
                        var line = reader.readLine();
                        while (line != null) {
                            val mt = pt.matcher(line);
                            if (mt.find()) {
                                val start = line.indexOf("\"", mt.start()) + 1;
                                val end = line.indexOf("\"", start)
                                var versionStr = line.substring(start, end);
                                return createVersion(versionStr);
                            }
                            line = reader.readLine();
                        }
                    }
                }
            } catch (ignored: Exception) {
                // Any failure, such as no root resource or a line createVersion rejects, yields
                // null instead of propagating.
                return null;
            }
            return null;
        }

        /**
         * A null argument counts as lower than any version, and when both are equal b is returned.
         */
        fun max(a: kd.bos.olapServer.common.Version?, b: kd.bos.olapServer.common.Version?): kd.bos.olapServer.common.Version? {
            if (a == null)
                return b;
            if (b == null)
                return a;
            return if (a > b) a else b;
        }
    }
}
