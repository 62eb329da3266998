/*
 * A three-part firmware version that prints as major.minor.maintenance and compares equal on those
 * three numbers. It parses from either comma-separated decimals or a four-digit hex code.
 * isGreaterThan orders versions field by field, but only when both versions are valid. Validity
 * needs the settable flag to be true and at least one part to be non-zero.
 */
package com.zennolor.audioconnect.gaia.data

data class FirmwareVersion(
    val major: Int,
    val minor: Int,
    val maintenance: Int
) {
    override fun toString(): String =
        intArrayOf(major, minor, maintenance).joinToString(".")

    override fun equals(other: Any?): Boolean {
        val version = other as FirmwareVersion
        return major == version.major && minor == version.minor && maintenance == version.maintenance
    }

    private var isValid: Boolean = true
    fun setValid(isValid: Boolean) {
        this.isValid = isValid
    }
    /**
     * NONE has all three parts at zero, so it is never valid, whatever the flag says.
     */
    fun isValid(): Boolean {
        return this.isValid && (major != 0 || minor != 0 || maintenance != 0)
    }
    companion object {
        /**
         * Needs exactly three comma-separated decimal integers. "1,2,3" gives 1.2.3, while "1.2.3"
         * splits into a single part and gives null.
         */
        fun fromString(version: String): FirmwareVersion? {
            version.split(",").run {
                if (size != 3) return null
                return FirmwareVersion(
                        major = this[0].toIntOrNull() ?: return null,
                        minor = this[1].toIntOrNull() ?: return null,
                        maintenance = this[2].toIntOrNull() ?: return null
                )
            }
        }
        /**
         * Two hex digits go to major and one each to minor and maintenance, so minor and
         * maintenance range from 0 to 15. "0A12" gives 10.1.2, and any input that is not four
         * characters long gives null.
         */
        fun from(version: String): FirmwareVersion? {
            if (version.length != 4) return null
            return FirmwareVersion(
                    major = version.substring(0, 2).toIntOrNull(16) ?: return null,
                    minor = version.substring(2, 3).toIntOrNull(16) ?: return null,
                    maintenance = version.substring(3, 4).toIntOrNull(16) ?: return null
            )
        }
        val NONE = FirmwareVersion(0, 0, 0)
    }

    /**
     * Compares major, then minor, then maintenance. For example, 1.3.0 is greater than 1.2.9, and
     * equal versions give false.
     */
    fun isGreaterThan(comp: FirmwareVersion): Boolean {
        if (!isValid() or !comp.isValid()) return false
        if (major > comp.major) return true
        if (major == comp.major) {
            if (minor > comp.minor) return true
            if (minor == comp.minor) {
                if (maintenance > comp.maintenance) return true
            }
        }
        return false
    }
}
