package com.zalvatra.player.encrypt

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener

import java.io.EOFException
import java.io.IOException
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.GeneralSecurityException

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads a local file encrypted with AES in counter mode (StorageUtils.AES_TRANSFORMATION) and
 * returns the plain bytes, starting at whatever position the DataSpec asks for.
 */
class EncryptedFileDataSource(
    private val cipher: Cipher?,
    private val secretKeySpec: SecretKeySpec?,
    private val ivParameterSpec: IvParameterSpec?,
    private val listener: TransferListener<in DataSource>?
) : DataSource {

    private var file: RandomAccessFile? = null
    private var uri: Uri? = null
    private var bytesRemaining: Long = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        if (cipher == null || secretKeySpec == null || ivParameterSpec == null) {
            throw IOException("No cipher to decrypt ${dataSpec.uri}")
        }
        uri = dataSpec.uri
        val path = dataSpec.uri.path ?: throw IOException("Not a file: ${dataSpec.uri}")
        val input = RandomAccessFile(path, "r")
        file = input
        input.seek(dataSpec.position)
        try {
            initCipherAt(cipher, Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec, dataSpec.position)
        } catch (e: GeneralSecurityException) {
            throw IOException(e)
        }
        bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length
        else input.length() - dataSpec.position
        if (bytesRemaining < 0) {
            throw EOFException()
        }
        opened = true
        listener?.onTransferStart(this, dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) {
            return 0
        }
        if (bytesRemaining == 0L) {
            return C.RESULT_END_OF_INPUT
        }
        val read = file!!.read(buffer, offset, minOf(bytesRemaining, readLength.toLong()).toInt())
        if (read == -1) {
            return C.RESULT_END_OF_INPUT
        }
        // Counter mode turns every input byte into one output byte, so the update fills exactly
        // the bytes just read, in place.
        cipher!!.update(buffer, offset, read, buffer, offset)
        bytesRemaining -= read
        listener?.onBytesTransferred(this, read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        try {
            file?.close()
        } finally {
            file = null
            if (opened) {
                opened = false
                listener?.onTransferEnd(this)
            }
        }
    }

    companion object {
        private const val BLOCK_SIZE = 16

        /**
         * Initialises an AES/CTR cipher so that its next byte en- or decrypts the byte at position
         * of the stream that starts at iv: the counter is the IV plus the number of whole blocks
         * before position, and the bytes of the partial block are skipped.
         */
        fun initCipherAt(cipher: Cipher, mode: Int, key: SecretKeySpec, iv: IvParameterSpec, position: Long) {
            val counter = BigInteger(1, iv.iv).add(BigInteger.valueOf(position / BLOCK_SIZE))
            val bytes = counter.toByteArray()
            // The counter wraps at 16 bytes, as the cipher's own counter does.
            val counterBlock = ByteArray(BLOCK_SIZE)
            val length = minOf(bytes.size, BLOCK_SIZE)
            System.arraycopy(bytes, bytes.size - length, counterBlock, BLOCK_SIZE - length, length)
            cipher.init(mode, key, IvParameterSpec(counterBlock))
            val skip = (position % BLOCK_SIZE).toInt()
            if (skip > 0) {
                cipher.update(ByteArray(skip))
            }
        }
    }
}
