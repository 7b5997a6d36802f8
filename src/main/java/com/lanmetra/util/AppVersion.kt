/*
 * Parses dotted version strings into integer parts and compares them numerically, part by part,
 * with missing trailing parts counted as 0.
 */
package com.lanmetra.util

class AppVersion(versionString: String) : Comparable<AppVersion>
{
    /**
     * Throws NumberFormatException if any part is not an integer, for example "6.2-beta" or an
     * empty string.
     */
    private val parts: List<Int> = versionString.split(".").map(String::toInt)

    companion object {
        @JvmStatic
        fun isAtLeast(version: String, otherVersion: String): Boolean
        {
            return AppVersion(version).compareTo(AppVersion(otherVersion)) >= 0
        }
    }

    override fun compareTo(other: AppVersion): Int
    {
        // "6.2" and "6.2.0" compare equal, and "6.10" is newer than "6.9" because each part is
        // compared as a number.
        val size = maxOf(parts.size, other.parts.size)
        for (i in 0 until size)
        {
            val comparison = (if (i < parts.size) parts[i] else 0).compareTo(
	            (if (i < other.parts.size) other.parts[i] else 0)

            )
            if (comparison != 0)
            {
                return comparison
            }
        }

        return 0
    }
}
