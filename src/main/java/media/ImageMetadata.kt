package media

/** An image's decoded size and, once read, its displayed size and rotation. */
class ImageMetadata(
    var decodedWidth: Int,
    var decodedHeight: Int,
    var width: Int = decodedWidth,
    var height: Int = decodedHeight,
    var rotationDegrees: Int = 0
)
