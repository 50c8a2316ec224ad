package com.zalvatra.player.encrypt

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Makes data sources that read a stored episode and decrypt it with the install's AES key and IV.
 */
class EncryptedFileDataSourceFactory(
    private val cipher: Cipher?,
    private val secretKeySpec: SecretKeySpec?,
    private val ivParameterSpec: IvParameterSpec?,
    private val bandwidthMeter: TransferListener<in DataSource>?
) : DataSource.Factory {

    override fun createDataSource(): DataSource =
        EncryptedFileDataSource(cipher, secretKeySpec, ivParameterSpec, bandwidthMeter)
}
