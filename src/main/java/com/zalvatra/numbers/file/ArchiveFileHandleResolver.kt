/*
 * Lets libGDX asset loaders resolve file names to ArchiveFileHandle objects that all share one
 * ZipFile.
 */
package com.zalvatra.numbers.file

import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle

import java.util.zip.ZipFile

class ArchiveFileHandleResolver(private val archive: ZipFile) : FileHandleResolver {
    override fun resolve(fileName: String): FileHandle = ArchiveFileHandle(archive, fileName)
}
