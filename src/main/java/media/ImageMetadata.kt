package media

/** Size of a decoded image and the size and rotation it is shown at. */
class ImageMetadata(val decodedWidth: Int, val decodedHeight: Int) {
    var width = decodedWidth
    var height = decodedHeight
    var rotationDegrees = 0
}
