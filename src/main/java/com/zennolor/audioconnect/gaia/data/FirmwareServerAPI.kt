/*
 * Reads a release index from the firmware server to learn the newest version and an accompanying
 * text value. It then fetches, decrypts and caches firmware in the app's private files.
 * downloadFirmwareIfNeeded returns a cached decrypted file when one exists, and otherwise runs
 * downloadFirmware and then decrypt. Files are named with FILE_NAME, so the encrypted download and
 * its decrypted copy differ only by the decrypted_ prefix, and the encrypted one is deleted after
 * decryption. Index and download failures are logged and surface as null.
 */
package com.zennolor.audioconnect.gaia.data

import android.content.Context
import android.util.Log
import com.zennolor.audioconnect.gaia.util.CryptHelper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node

object FirmwareServerAPI {
    private const val TEST_SERVER = "http://192.168.86.24:8000/"
    private const val PRODUCT_SERVER = "https://firmware.example/releases/"
    private const val SERVER = PRODUCT_SERVER

    /**
     * Used in milliseconds for both the connect and read timeouts, and also as the
     * BufferedInputStream buffer size.
     */
    private const val TIMEOUT = 10000
    private const val DECRYPTED_FILE_PREFIX = "decrypted_"
    // Local file name: "<version>_<last path segment of the URL>"
    private val FILE_NAME = {firmwareUrl:String, version: String ->
        val temp = firmwareUrl.substring(firmwareUrl.lastIndexOf('/') + 1, firmwareUrl.length)
        "${version}_${temp}"
    }
    private const val TAG = "FirmwareServerAPI"

    /**
     * Returns the first Release element's parsed version and text content, or null when the index
     * can't be read or has no Release element. Every call also sets DeviceModel.setConnectionMode
     * to false, before any network work is done.
     */
    fun fetchLatestVersionFromServer(): Pair<FirmwareVersion, String>? {
        DeviceModel.setConnectionMode = false
        Log.d(TAG, "fetchLatestVersionFromServer")
        try {
            val dbFactory = DocumentBuilderFactory.newInstance()
            // Keep the downloaded index from resolving external entities
            dbFactory.isExpandEntityReferences = false
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
                // Not every parser supports these features
            }
            val dBuilder = dbFactory.newDocumentBuilder()
            val xmlResource = "${SERVER}index.xml"
            // When parse is given a String, it treats it as a URI, so this fetches the index over
            // the network on the calling thread.
            val doc = dBuilder.parse(xmlResource)
            doc.documentElement.normalize()
            doc.getElementsByTagName("Release").let { nodeList ->
                (0 until nodeList.length).forEach { index ->
                    val node = nodeList.item(index)
                    if (node.nodeType == Node.ELEMENT_NODE) {
                        val eElement = node as Element
                        // Takes whichever attribute the DOM lists first, rather than one chosen by
                        // name. FirmwareVersion.from expects exactly four hex digits, so "0A12"
                        // becomes 10.1.2.
                        val versionString = eElement.attributes.item(0).nodeValue
                        val version = eElement.textContent
                        FirmwareVersion.from(versionString).run {
                            // An attribute that cannot be parsed still produces a result, with
                            // NONE as its version.
                            val latestVersion = this ?: FirmwareVersion.NONE
                            Log.d(TAG, "latest version: $versionString")
                            Log.d(TAG, "url: $version")
                            // forEach is inline, so this return leaves the whole function, and
                            // only the first Release element is ever used.
                            return Pair(latestVersion, version)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchLatestVersionFromServer failed", e)
        }
        return null
    }

    fun downloadFirmwareIfNeeded(context: Context, firmwareUrl: String, version: FirmwareVersion): File? {
        Log.d(TAG, "downloadFirmwareIfNeeded")
        // The cache name is decrypted_ followed by the FILE_NAME result; a URL ending in fw.bin at
        // version 1.2.3 gives decrypted_1.2.3_fw.bin. decrypt writes to that same name, so a later
        // call with the same URL and version finds the file here.
        val fileName: String = "$DECRYPTED_FILE_PREFIX${context.getFileStreamPath(FILE_NAME(firmwareUrl, version.toString())).name}"
        context.getFileStreamPath(fileName).run {
            if (exists()) {
                Log.d(TAG, "already exists")
                return this
            }
        }
        val downloadedFile: File? = downloadFirmware(context, firmwareUrl, version)
        return if (downloadedFile == null) {
            null
        } else {
            // The encrypted copy is deleted once decryption has returned, which leaves the
            // decrypted file as the cached copy.
            decrypt(context, downloadedFile).also {
                downloadedFile.delete()
            }
        }
    }

    /**
     * The bytes returned by CryptHelper.decrypt are written next to the input file under the
     * decrypted_ prefix. writeBytes replaces any existing file of that name.
     */
    private fun decrypt(context: Context, downloadedFile: File): File {
        val bytes = CryptHelper.decrypt(downloadedFile)
        return context.getFileStreamPath("$DECRYPTED_FILE_PREFIX${downloadedFile.name}").also {
            it.writeBytes(bytes)
        }
    }

    /**
     * Deletes any earlier encrypted file for the same URL and version, then streams the response
     * body into that file. Returns the File, or null if the connection or any read or write
     * throws.
     */
    private fun downloadFirmware(context: Context, firmwareUrl: String, version: FirmwareVersion): File? {
        var inputStream: BufferedInputStream? = null
        var outputStream: FileOutputStream? = null
        context.getFileStreamPath(FILE_NAME(firmwareUrl, version.toString())).apply {
            if (exists()) {
                Log.d(TAG, "already exists $path delete")
                delete()
            }
        }.run outside@{
            try {
                URL(firmwareUrl).run {
                    openConnection().apply {
                        readTimeout = TIMEOUT
                        connectTimeout = TIMEOUT
                        connect()
                    }.run impl@{
                        // this@impl is the URLConnection, so this reads the connection's stream
                        // rather than the local inputStream variable.
                        inputStream = BufferedInputStream(this@impl.inputStream, TIMEOUT)
                        val length = contentLength.apply {
                            Log.d(TAG, "length: $this")
                        }
                        val input = inputStream as BufferedInputStream
                        // openFileOutput with MODE_PRIVATE creates or truncates the same file that
                        // getFileStreamPath named above.
                        val output = context.openFileOutput(this@outside.name, Context.MODE_PRIVATE)
                        outputStream = output
                        val data = ByteArray(1024)
                        var total = 0
                        var readLength = 0
                        var previousProgress = 0
                        Log.d(TAG, "Start download")
                        // Each pass writes the chunk read on the previous pass and then reads the
                        // next one. The first pass writes zero bytes, and a read that returns -1
                        // ends the loop before anything is written for it.
                        while (readLength != -1) {
                            total += readLength
                            (total * 100 / length).apply {
                                if (previousProgress != this) {
                                    previousProgress = this
                                    Log.d(TAG, "Progress: $previousProgress")
                                }
                            }
                            output.write(data, 0, readLength)
                            readLength = input.read(data)
                        }
                        Log.d(TAG, "Finish download")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            } finally {
                // Runs on both success and failure, so both streams are closed even when null is
                // returned.
                Log.d(TAG, "Close")
                outputStream?.run {
                    flush()
                    close()
                }
                inputStream?.close()
            }
            return this@outside
        }
    }
}
