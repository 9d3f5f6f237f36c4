// Stand-in for ML Kit's BarcodeScanning: ML Kit's decoder is a native library built for Android
// devices and can't load here, so the decoding is handed to ZXing, for the chosen formats only.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : AutoCloseable {
  fun process(image: InputImage): Task<List<Barcode>> =
    try {
      val formats = options.formats.mapNotNull { ZXING_FORMATS[it] }
      val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true))
      }
      val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image.image)))
      val barcodes = try {
        // ZXing yields at most one barcode per image, while ML Kit returns every barcode it finds.
        listOf(Barcode(reader.decodeWithState(bitmap).text))
      } catch (_: NotFoundException) {
        emptyList()
      }
      Task.succeeded(barcodes)
    } catch (error: Exception) {
      Task.failed(error)
    }

  /**
   * Does nothing in this stub, unlike ML Kit, where closing releases the detector.
   */
  override fun close() = Unit

  private companion object {
    val ZXING_FORMATS = mapOf(
      Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
      Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
      Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
      Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
    )
  }
}

object BarcodeScanning {
  @JvmStatic
  fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
