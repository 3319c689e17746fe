/*
 * Models a version as a major and minor integer pair, optionally keeping the text it was parsed
 * from for display. Ordering, equality and hashing use only the two numbers, while toString
 * returns the kept text or "major.minor". The companion parses strings with createVersion and,
 * once on first initialization, works out the running version from the jar manifest or else from a
 * version.gradle file found relative to the class path; max and ifThen combine possibly null
 * versions.
 */
package kd.bos.olap.common

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.URLDecoder
import java.util.regex.Pattern

import kd.bos.olap.util.Res

/**
 * Represents an assembly or patch version number.
 */
class Version private constructor(majorVersion:Int, minorVersion:Int, private val _stringValue:String? = null) : Comparable<Version> {
    val majorVersion:Int
    val minorVersion:Int
    val stringValue:String
        get() {
            // Versions built from numbers alone format the text on demand, e.g. Version(9, 4)
            // shows as "9.4".
            return _stringValue ?: "$majorVersion.$minorVersion";
        }

    /**
     * Public entry for numeric versions; the parsed-text slot stays null.
     */
    constructor(major:Int, minor:Int) : this(major, minor, null) {
    }

    init {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion
    }

    //region Comparable<Version> Members
    override fun compareTo(other:Version):Int {
        // Major decides first and minor only breaks a tie, e.g. 9.4 vs 10.0 gives -1 and 9.4 vs
        // 9.3 gives 1.
        return if (this.majorVersion > other.majorVersion)
            1
        else if (this.majorVersion < other.majorVersion)
            -1
        else if (this.minorVersion > other.minorVersion)
            1
        else if (this.minorVersion < other.minorVersion)
            -1
        else
            0
    }
    //endregion

    override fun hashCode(): Int {
        return majorVersion xor minorVersion
    }
    override fun equals(other:Any?): Boolean {
        val version = other as? Version
        // Only the numbers are compared, so createVersion("9.4.1") equals Version(9, 4) although
        // their toString values differ.
        return if (version != null) this.compareTo(version) == 0 else false
    }

    override fun toString(): String {
        return stringValue
    }

    public fun isEmpty(): Boolean {
        // 0.0 counts as empty whatever text it was parsed from.
        return majorVersion == 0 && minorVersion == 0
    }
    companion object {
        public fun getCurrentVersion():Version? {
            return currentVersion;
        }

        /**
         * Parses up to two dot-separated groups of decimal digits and stops at a second dot
         * without checking what follows, so "9.4.1" gives 9 and 4 but keeps "9.4.1" as text; a
         * missing group stays 0, so "7" gives 7.0, and any other character in the first two groups
         * throws VersionException_1.
         */
        public fun createVersion(value:String):Version {
            var majorVersion:Int = 0;
            var minorVersion:Int = 0;
            var i: Int = 0;
            var c:Char = '\u0000';
            val vLen:Int = value.length;
            while (i < vLen) {
                c = value[i++];
                if (c >= '0' && c <= '9') {
                    majorVersion = majorVersion * 10 + (c.toInt() - '0'.toInt());
                }
                else if (c == '.') {
                    break;
                }
                else {
                    throw Res.getRuntimeException(Res.VersionException_1, value);
                }
            }
            // If the first loop found no dot, i already equals vLen and minor stays 0.
            while (i < vLen) {
                c = value[i++];
                if (c >= '0' && c <= '9') {
                    minorVersion = minorVersion * 10 + (c.toInt() - '0'.toInt());
                }
                else if (c == '.') {
                    break;
                }
                else {
                    throw Res.getRuntimeException(Res.VersionException_1, value);
                }
            }
            return Version(majorVersion, minorVersion, value);
        }

        private fun getCurVersion(): Version? {
            // Null when the class is not loaded from a jar whose manifest names an implementation
            // version.
            val versionFromJar = Version::class.java.getPackage().getImplementationVersion()
            try {
                //线上环境：取代码包版本号
                if (versionFromJar != null) {
                    return createVersion(versionFromJar)
                }

                //开发环境：取配置文件（version.gradle）内version值（x.x）
                val path = URLDecoder.decode(javaClass.getResource("/").path, "utf-8")
                // Climbs four directories above the class path root to reach the folder expected
                // to hold version.gradle.
                val configDirPath = File(path).getParentFile().getParentFile()
                    .getParentFile().getParentFile().path
                val configPath = Paths.get(configDirPath, "version.gradle").toString()
                val configFile = File(configPath)
                if (!configFile.exists() or !configFile.isFile()) {
                    return null
                }
                // Matches a line such as version = "1.2", allowing spaces around the equals sign
                // and requiring at least two numeric groups.
                val pt = Pattern.compile("version *= *\"\\d+(\\.\\d+)+\"")
                BufferedReader(FileReader(configPath)).use { reader ->
                    var line = reader.readLine()
                    while (line != null) {
                        val mt = pt.matcher(line)
                        if (mt.find()) {
                            val s = mt.start()
                            // The version text lies between the first quote after the match start
                            // and the next quote.
                            val start = line.indexOf("\"", s)+ 1
                            val end = line.indexOf("\"", start)
                            val versionStr = line.substring(start, end)
                            return createVersion(versionStr)
                        }
                        line = reader.readLine()
                    }
                    return null
                }
            } catch (ex: Exception) {
                // Any failure here, including a parse error from createVersion, gives null instead
                // of propagating.
                return null
            }
        }

        /**
         * Evaluated once when the companion initializes; getCurrentVersion only returns it.
         */
        private val currentVersion:Version? = getCurVersion()
        public fun max(a:Version?, b:Version?):Version? {
            if (a == null)
                return b;
            if (b == null)
                return a;
            // When a and b compare equal, b is returned.
            return if (a.compareTo(b) > 0) a else b;
        }

        /**
         * if(...)then...
         */
        fun Version?.ifThen(ifValue:Boolean, thenVersion:Version):Version? {
            // Raises the receiver to at least thenVersion only when ifValue holds, e.g. a null
            // receiver with true gives thenVersion, and 9.2 with false stays 9.2.
            return if (ifValue) max(this, thenVersion) else this;
        }
    }
}
