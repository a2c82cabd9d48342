package fontresource

/** A font named by a font resource. */
class ResourceFontInfo(val name: String)
