/*
 * Manages each user's folder in app-private storage. The folder holds the downloaded
 * main_archive.zip and, next to it, the language folders unpacked from it. Paths are built as the
 * translation dir, then the user id, then either the archive or a language folder holding one JSON
 * file. The public functions catch exceptions, log them and return false, null or an empty list
 * instead of throwing. The archive has to be present at getArchiveFile before unzipArchiveFile
 * runs, and the readers find only what unzipping placed in the user folder.
 */
package com.talsatra.translationrepository.util

import android.content.Context
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import timber.log.Timber

internal object StorageUtil {

    private const val TRANSLATION_DIR_NAME = "custom_field_translations"
    private const val ARCHIVE_FILE_NAME = "main_archive.zip"
    private const val READ_BUFFER_SIZE = 4096

    @Throws(IOException::class, SecurityException::class)
    private fun getMainTranslationFolder(context: Context): File {
        // Context.getDir creates the directory if it does not exist yet.
        val folder = context.getDir(TRANSLATION_DIR_NAME, Context.MODE_PRIVATE)
        if (!folder.isDirectory || !folder.exists()) {
            folder.mkdir()
        }
        return folder
    }

    @Throws(IOException::class, SecurityException::class)
    private fun getTranslationDirForUser(context: Context, user: String): File {
        val mainTranslationFolder = getMainTranslationFolder(context)
        // The user id is used as a path segment as given.
        val translationFolderForUser = File(mainTranslationFolder.absolutePath + File.separator + user)
        if (translationFolderForUser.isFile || !translationFolderForUser.exists()) {
            translationFolderForUser.mkdirs()
        }
        return translationFolderForUser
    }

    @Throws(IOException::class, SecurityException::class)
    fun getArchiveFile(context: Context, userId: String): File {
        val dirForUser = getTranslationDirForUser(context, userId)
        return File(dirForUser, ARCHIVE_FILE_NAME)
    }

    /**
     * Any old archive is deleted first, so the result is a fresh empty file. The function returns
     * true when the file exists afterwards and false on any error.
     */
    fun createArchiveFile(context: Context, userId: String) = try {
        val archiveFile = getArchiveFile(context, userId)
        if (archiveFile.exists()) {
            archiveFile.delete()
        }
        createFile(archiveFile)
    } catch (e: Exception) {
        Timber.e(e)
        false
    }

    /**
     * Deletes the whole user folder, archive included. The result is that of the final delete.
     */
    fun cleanTranslationDirForUser(context: Context, userId: String) = try {
        val translationDirForUser = getTranslationDirForUser(context, userId)
        deleteDirectoryWithContents(translationDirForUser)

    } catch (e: Exception) {
        Timber.e(e)
        false
    }

    /**
     * Removes the unpacked language folders of the user and keeps the archive. Errors give false.
     */
    fun cleanExtractedTranslationsForUser(context: Context, userId: String) = try {
        // Every entry except the archive is deleted, whether it is a file or a folder. A null
        // listing deletes nothing and still gives true.
        getTranslationDirForUser(context, userId).listFiles()
            ?.filter { it.name != ARCHIVE_FILE_NAME }
            ?.forEach { deleteDirectoryWithContents(it) }
        true
    } catch (e: Exception) {
        Timber.e(e)
        false
    }

    /**
     * Works depth first and empties folders before deleting them, because File.delete fails on a
     * non-empty folder. The result reflects only the top-level delete. For a plain file, listFiles
     * is null, so the file itself is simply deleted.
     */
    private fun deleteDirectoryWithContents(directoryToBeDeleted: File): Boolean {
        Timber.d("deleting dir: ${directoryToBeDeleted.absolutePath}")

        if (directoryToBeDeleted.exists()) {

            val allContents = directoryToBeDeleted.listFiles()
            allContents?.forEach {
                if (it.isDirectory) {
                    deleteDirectoryWithContents(it)
                } else {
                    Timber.d("deleting file: ${it.absolutePath}")
                    it.delete()
                }
            }
        }
        return directoryToBeDeleted.delete()
    }

     /**
      * ZipInputStream.use in unzip also closes the file stream opened here. The function returns
      * true only when every entry has been read without an exception.
      */
     fun unzipArchiveFile(context: Context, userId: String) = try {
        val archive = getArchiveFile(context, userId)
        val fileInputStream = FileInputStream(archive)
         val destinationDir = getTranslationDirForUser(context, userId)
         unzip(fileInputStream, destinationDir)
         true
    } catch (e: Exception) {
        Timber.e(e)
        false
    }

    @Throws(IOException::class)
    private fun unzip(inputStream: InputStream, destDir: File) {
        ZipInputStream(inputStream).use { zipIn ->
            var entry: ZipEntry? = zipIn.nextEntry
            var filePath: String
            while (entry != null) {
                // The entry name is appended to the destination path, and subfolders in the name
                // are kept.
                filePath = destDir.absolutePath + File.separator + entry.name
                // entries that would end up outside the destination directory are skipped
                val insideDestDir = File(filePath).canonicalPath.startsWith(destDir.canonicalPath + File.separator)
                // For example, an entry named "../x.json" canonicalizes to the parent of destDir
                // and fails the prefix check. The appended separator stops a sibling such as
                // "<dest>2/x" from matching.
                if (insideDestDir) {
                    if (!entry.isDirectory) {
                        // if the entry is a file, extracts it
                        extractFile(zipIn, filePath)
                    } else {
                        // if the entry is a directory, make the directory
                        File(filePath).mkdir()
                    }
                }
                // closeEntry skips any unread data of the current entry, which includes skipped
                // entries, before nextEntry moves on.
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
    }

    @Throws(IOException::class)
    private fun extractFile(zipIn: ZipInputStream, filePath: String) {
        BufferedOutputStream(FileOutputStream(filePath)).use { bos ->
            val bytesIn = ByteArray(READ_BUFFER_SIZE)
            var read = 0
            // read returns -1 at the end of the current entry, not of the whole archive, so each
            // file gets only its own bytes.
            while (zipIn.read(bytesIn).also { read = it } != -1) {
                bos.write(bytesIn, 0, read)
            }
        }
    }

    /**
     * An already existing file counts as success. createNewFile returns false if the file appears
     * in the meantime.
     */
    private fun createFile(file: File) = if (!file.exists()) {
        try {
            file.createNewFile()
        } catch (e: IOException) {
            Timber.e(e)
            false
        }
    } else {
        true
    }

    /**
     * Takes the first entry that listFiles returns for the language folder, and that order is not
     * specified. A missing folder gives null. An empty folder makes get(0) throw, which is caught,
     * so it also returns null.
     */
    fun readTranslationFileForUserAndLang(context: Context, userId: String, lang: String) = try {
        val dirForUser = getTranslationDirForUser(context, userId)
        val langDir = dirForUser.absolutePath + File.separator + lang
        val jsonFile = File(langDir).listFiles()?.get(0)
        jsonFile?.let {
            loadJSONFromInternalStorage(jsonFile)
        }
    } catch (e: Exception) {
        Timber.e(e)
        null
    }

    /**
     * Lines are joined without separators, so "{" and "}" on two lines become "{}". The text is
     * decoded with the platform default charset.
     */
    private fun loadJSONFromInternalStorage(file: File): String? = try {
        val inputStream: InputStream = FileInputStream(file)
        val streamReader = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(streamReader)
        val stringBuilder = StringBuilder()
        var line: String? = ""
        while (bufferedReader.readLine().also { line = it } != null) {
            stringBuilder.append(line)
        }
        inputStream.close()
        stringBuilder.toString()
    } catch (e: Exception) {
        Timber.e(e)
        null
    }

    /**
     * True only when the language folder exists and holds at least one entry.
     */
    fun checkExactTranslationFileExist(
        context: Context,
        userId: String,
        lang: String
    ) = try {
        val dirForUser = getTranslationDirForUser(context, userId)
        val translationDirPath = File(dirForUser.absolutePath + File.separator + lang)
        translationDirPath.exists() && translationDirPath.isDirectory && !translationDirPath.listFiles().isNullOrEmpty()
    } catch (e: Exception) {
        Timber.e(e)
        false
    }

    /**
     * Catches Throwable, so errors as well as exceptions give null.
     */
    fun readTranslationFileForUserFromDirectory(
        context: Context,
        userId: String,
        directoryName: String
    ) = try {
        findTranslationFile(context, userId, directoryName)?.let {
            loadJSONFromInternalStorage(file = it)
        }
    } catch (e:Throwable) {
        Timber.e(e)
        null
    }

    @Throws(IOException::class)
    private fun findTranslationFile(
        context: Context,
        userHashedId: String,
        directoryName: String
    ): File? = getTranslationDirForUser(context, userHashedId).let {

        val candidateDirectory = File(it, directoryName)
        // An empty or missing folder gives null through firstOrNull, without throwing.
        if (candidateDirectory.isDirectory)
            candidateDirectory.listFiles()?.firstOrNull()
        else null
    }

    /**
     * Lists every entry name in the user folder, including the archive file alongside the language
     * folders.
     */
    fun getUsersTranslationDirectories(context: Context, userId: String) = try {
        val translationFolderForUser = getTranslationDirForUser(context, userId)
        getListOfItemsInsideDirectory(translationFolderForUser)
    } catch (e: Exception) {
        Timber.e(e)
        listOf<String>()
    }

    private fun getListOfItemsInsideDirectory(directory: File): List<String> =
        if (directory.exists() && directory.isDirectory) {
            // Only names are returned, not paths. A null listing becomes an empty list.
            directory.listFiles()?.mapTo(ArrayList(),
            transform = File::getName) ?: listOf()
        }
        else {
            listOf()
        }
}
