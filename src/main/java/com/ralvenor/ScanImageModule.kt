/*
 * Exposes a React Native method that reads a 2D code from an image URI and settles the promise
 * once: with the first non-blank raw value, with NO_CODE when none is found, or with SCAN_FAILED
 * on a load or processing error.
 */
package com.ralvenor

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class ScanImageModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "ScanImageModule"

  @ReactMethod
  fun scan(uri: String, promise: Promise) {
    try {
      val image = InputImage.fromFilePath(reactContext, Uri.parse(uri))
      // Only QR, Aztec, PDF417 and Data Matrix formats are searched.
      val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
          Barcode.FORMAT_QR_CODE,
          Barcode.FORMAT_AZTEC,
          Barcode.FORMAT_PDF417,
          Barcode.FORMAT_DATA_MATRIX,
        )
        .build()
      val scanner = BarcodeScanning.getClient(options)
      scanner.process(image)
        .addOnSuccessListener { barcodes ->
          val text = barcodes.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue
          if (text.isNullOrBlank()) promise.reject("NO_CODE", "未识别到二维码")
          else promise.resolve(text)
        }
        .addOnFailureListener { error -> promise.reject("SCAN_FAILED", error.message ?: "图片识别失败", error) }
        .addOnCompleteListener { scanner.close() }
    } catch (error: Exception) {
      promise.reject("SCAN_FAILED", error.message ?: "图片读取失败", error)
    }
  }
}
