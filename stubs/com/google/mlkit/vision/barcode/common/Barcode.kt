// Stand-in for ML Kit's Barcode: ML Kit's decoder is a native library built for Android devices
// and can't load here.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
  companion object {
    const val FORMAT_QR_CODE = 1
    const val FORMAT_AZTEC = 2
    const val FORMAT_PDF417 = 4
    const val FORMAT_DATA_MATRIX = 8
  }
}
