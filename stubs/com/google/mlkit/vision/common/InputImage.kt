// Stand-in for ML Kit's InputImage: ML Kit's decoder is a native library built for Android devices
// and can't load here. The image is read through the content resolver and decoded on this host.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.IOException
import javax.imageio.ImageIO

class InputImage private constructor(val image: BufferedImage) {
  companion object {
    @JvmStatic
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to open $uri")
      val image = input.use { ImageIO.read(it) } ?: throw IOException("Unable to decode $uri")
      return InputImage(image)
    }
  }
}
