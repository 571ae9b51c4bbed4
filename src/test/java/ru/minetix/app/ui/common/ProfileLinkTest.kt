/*
 * Round-trips a nickname through ProfileLink: the bitmap that qr draws is decoded with ZXing's
 * QRCodeReader and parsed back, and parse takes an @handle but gives null for other links.
 */
package ru.minetix.app.ui.common

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile QR (ProfileScreen) scanned in NewChatScreen gives back the nickname. */
@RunWith(RobolectricTestRunner::class)
class ProfileLinkTest {
    @Test fun qrOfProfileLinkScansBackToNickname() {
        val bmp = ProfileLink.qr(ProfileLink.forNickname("ivan_petrov"))
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertEquals("ivan_petrov", ProfileLink.parse(text))
    }

    @Test fun parseTakesHandlesAndRejectsOtherText() {
        // Mixed case comes back lowercased.
        assertEquals("ivan_petrov", ProfileLink.parse("@Ivan_Petrov"))
        assertNull(ProfileLink.parse("https://example.org/u/ivan_petrov"))
        assertNull(ProfileLink.parse("https://downloads.example/u/ab"))
    }
}
