/*
 * Holds a SegmentIterator spanning the whole text, index 0 to its length, for the given locale.
 */
package app.text

import java.util.Locale

class TextSegmenter(locale: Locale, text: CharSequence) {
    private val mItr: SegmentIterator = SegmentIterator(text, 0, text.length, locale)
}
