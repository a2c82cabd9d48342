package font

/** A font file's style: weight (100 to 900) and slant. */
class FontInfo(val weight: Int, val italic: Boolean)
