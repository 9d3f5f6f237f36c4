// Stand-in for ML Kit's BarcodeScannerOptions: ML Kit's decoder is a native library built for
// Android devices and can't load here.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
  class Builder {
    private val formats = mutableSetOf<Int>()

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
      formats.clear()
      formats.add(format)
      formats.addAll(moreFormats.toList())
      return this
    }

    fun build() = BarcodeScannerOptions(formats.toSet())
  }
}
