package fontresource

/** A font that an app resource holds. */
class ResourceFontInfo
