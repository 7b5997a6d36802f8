package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.annotations.Expose
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.FormatUtil

class ColorPalette {
    @JvmField
    @Expose
    var block: String? = null

    @JvmField
    @Expose
    var blockAccent: String? = null

    @JvmField
    @Expose
    var primary: String? = null

    @JvmField
    @Expose
    var primaryAccent: String? = null

    @JvmField
    @Expose
    var secondaryAccent: String? = null

    /**
     * Two palettes are equal when all five strings match, with null equal to null. This is kept
     * consistent with hashCode below.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        } else if (obj == null) {
            return false
        } else if (obj !is ColorPalette) {
            return false
        } else {
            val colorPalette = obj
            var equals = true
            equals = equals and FormatUtil.equalsNullSafe(this.primary, colorPalette.primary)
            equals = equals and FormatUtil.equalsNullSafe(this.block, colorPalette.block)
            equals = equals and FormatUtil.equalsNullSafe(this.blockAccent, colorPalette.blockAccent)
            equals = equals and FormatUtil.equalsNullSafe(this.secondaryAccent, colorPalette.secondaryAccent)
            equals = equals and FormatUtil.equalsNullSafe(this.primaryAccent, colorPalette.primaryAccent)
            return equals
        }
    }

    /**
     * Each colour getter parses the string again on every access. Missing or unparsable values
     * give ColorUtil's default colour.
     */
    val blockAccentColor: Int
        /**
         * Returns the blockAccent as a color.
         *
         * @return the block accent as a color
         */
        get() = ColorUtil.parseColorOrDefault(this.blockAccent)

    val blockColor: Int
        /**
         * Returns the block as a color.
         *
         * @return the block as a color
         */
        get() = ColorUtil.parseColorOrDefault(this.block)

    val primaryAccentColor: Int
        /**
         * Returns the primaryAccent as a color.
         *
         * @return the primary accent as a color
         */
        get() = ColorUtil.parseColorOrDefault(this.primaryAccent)

    val primaryColor: Int
        /**
         * Returns the primary as a color.
         *
         * @return the primary as a color
         */
        get() = ColorUtil.parseColorOrDefault(this.primary)

    val secondaryAccentColor: Int
        /**
         * Returns the secondaryAccent as a color.
         *
         * @return the secondaryAccent as a color
         */
        get() = ColorUtil.parseColorOrDefault(this.secondaryAccent)

    /**
     * Hashes the same five fields that equals compares, with null counting as 0, so equal palettes
     * produce equal hashes.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + (if ((this.primary == null)) 0 else this.primary.hashCode())
        result = prime * result + (if ((this.block == null)) 0 else this.block.hashCode())
        result = prime * result + (if ((this.blockAccent == null)) 0 else this.blockAccent.hashCode())
        result = prime * result + (if ((this.secondaryAccent == null)) 0 else this.secondaryAccent.hashCode())
        result = prime * result + (if ((this.primaryAccent == null)) 0 else this.primaryAccent.hashCode())
        return result
    }
}
