/*
 * Packs a YUV_420_888 frame into one NV21 array byte by byte, using absolute reads so the planes'
 * buffer positions stay unchanged.
 */
package com.ixrerex.camerax

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy

/**
 * Copies a YUV_420_888 image into NV21: the Y plane, then V and U interleaved, each read through
 * its plane's row and pixel stride. Returns null for any other format.
 */
fun ImageProxy.getNv21Bytes(): ByteArray? {
    if (format != ImageFormat.YUV_420_888 || planes.size < 3) {
        return null
    }
    val chromaWidth = width / 2
    val chromaHeight = height / 2
    // For 4x2 the array holds 8 luma bytes plus 2*2*1 = 4 chroma bytes, 12 in all; for odd sizes
    // the halves round down.
    val nv21 = ByteArray(width * height + 2 * chromaWidth * chromaHeight)
    var index = 0

    val y = planes[0]
    for (row in 0 until height) {
        for (column in 0 until width) {
            nv21[index++] = y.buffer.get(row * y.rowStride + column * y.pixelStride)
        }
    }
    val u = planes[1]
    val v = planes[2]
    for (row in 0 until chromaHeight) {
        for (column in 0 until chromaWidth) {
            // V comes before U, as NV21 orders them; row 1, column 3 with rowStride 1920 and
            // pixelStride 2 reads offset 1926.
            nv21[index++] = v.buffer.get(row * v.rowStride + column * v.pixelStride)
            nv21[index++] = u.buffer.get(row * u.rowStride + column * u.pixelStride)
        }
    }
    return nv21
}
