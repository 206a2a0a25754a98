package ui.text.style

/**
 * Specifies the geometric transformation to the text.
 *
 * @param scaleX the horizontal scale factor.
 * @param skewX the horizontal skew factor.
 */
class TextGeometricTransform(
    val scaleX: Float = 1.0f,
    val skewX: Float = 0.0f
) {

    companion object {
        /**
         * Holds the same values as the constructor defaults, so it equals
         * TextGeometricTransform().
         */
        val Default = TextGeometricTransform(1.0f, 0.0f)
    }

    /**
     * Floats compare by IEEE rules here, so a NaN field makes a transform equal only to itself by
     * reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextGeometricTransform) return false

        if (scaleX != other.scaleX) return false
        if (skewX != other.skewX) return false

        return true
    }

    override fun hashCode(): Int {
        var result = scaleX.hashCode()
        result = 31 * result + skewX.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextGeometricTransform(scaleX=$scaleX, skewX=$skewX)"
    }
}
