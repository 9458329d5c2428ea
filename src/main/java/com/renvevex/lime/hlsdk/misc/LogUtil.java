/*
 * Packs the app's current log files into a gzip-compressed tar archive and returns its bytes. The
 * log directory, file name prefix, suffix and archive name come from PropertiesUtil. createTarGzip
 * writes the archive under the files directory, and getLogArchiveData reads it into memory and
 * deletes it. Entry names are paths relative to the files directory, so the archive keeps the log
 * directory layout.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

import timber.log.Timber;

public class LogUtil {
    private static final String FILE_DELIMITER = "/";
    private static final String EXTENSION_DELIMITER = ".";

    /**
     * The archive is read fully into memory before deletion; a failed delete is only logged, and
     * the same path is truncated and rewritten on the next call.
     */
    public static byte[] getLogArchiveData(Context context) throws IOException {
        URI logArchiveUri = createTarGzip(context);
        File logArchiveFile = new File(logArchiveUri);
        byte[] logArchiveData = FileUtils.readFileToByteArray(logArchiveFile);
        if (!logArchiveFile.delete())
            Timber.w("failed to delete log archive");
        return logArchiveData;
    }

    // private methods
    private static URI createTarGzip(Context context) throws IOException {
        // get the logging directory
        String logDirectoryPath =
                PropertiesUtil.getProperty("logging.directory", context);
        // With prefix hl and archive name tar.gz, for example, the archive is written to
        // filesDir/hl.tar.gz; the prefix and suffix also build the file filter below.
        String logFilePrefix =
                PropertiesUtil.getProperty("logging.prefix", context);
        String logPostfix =
                PropertiesUtil.getProperty("logging.suffix", context);
        String logArchiveFilename =
                PropertiesUtil.getProperty("logging.archive", context);
        // obtain a Java File reference for the logging directory
        File logDirectory = new File(context.getFilesDir() + FILE_DELIMITER + logDirectoryPath);

        // create the log archive file into which we'll write the .tar.gz data
        File logArchiveFile = new File(context.getFilesDir() + FILE_DELIMITER +
                                               logFilePrefix + EXTENSION_DELIMITER +
                                               logArchiveFilename);

        // create the FOS and GZIP streams which the TarOutputStream will write to
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        GzipCompressorOutputStream gzipOutputStream = null;
        TarArchiveOutputStream tarArchiveOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(logArchiveFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            gzipOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
            // Streams chain tar into gzip into buffer into file, so tar bytes are compressed
            // before they reach disk.
            tarArchiveOutputStream = new TarArchiveOutputStream(gzipOutputStream);
            // enable support for long file and big number mode
            tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // POSIX big-number mode allows entries past the classic 8 GiB size limit, and GNU
            // long-file mode allows names longer than 100 characters.
            tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            // collect a list of all of the _current_ logs
            ArrayList<File> files = new ArrayList<>(
                    FileUtils.listFiles(
                            logDirectory,
                            new RegexFileFilter(
                                    "^" + logFilePrefix +
                                            "(.*?)" +
                                            logPostfix +
                                            "(.*?)"),
                            DirectoryFileFilter.DIRECTORY)
            );
            // walk each file and add it to the compressed tarball
            for (int i = 0; i < files.size(); i++) {
                // Files come from the log directory and its subdirectories and must match prefix,
                // anything, suffix, anything; with prefix hl and suffix .log, hl-1.log.2 matches,
                // and a dot in either value matches any character.
                File file = files.get(i);
                Timber.d("found log `" + file.getAbsolutePath() +
                                 "' (size=" + FileUtils.byteCountToDisplaySize(file.length()) +
                                 ")");
                TarArchiveEntry archiveEntry;
                FileInputStream fileInputStream;
                /* get the URIs for the file and base directory */
                String fileURI = context.getFilesDir().toURI().relativize(new File(file.getAbsolutePath()).toURI()).getPath(); // relative to the `filesDirectory`
                /* create the TAR entry */
                archiveEntry = new TarArchiveEntry(file, fileURI);
                // The entry name relativizes against the files directory, so filesDir/logs/hl.log
                // becomes logs/hl.log; the size goes into the header that putArchiveEntry writes,
                // so the bytes written next must match it.
                archiveEntry.setSize(file.length());
                tarArchiveOutputStream.putArchiveEntry(archiveEntry);
                fileInputStream = new FileInputStream(file);
                try {
                    tarArchiveOutputStream.write(IOUtils.toByteArray(fileInputStream));
                } finally {
                    IOUtils.closeQuietly(fileInputStream);
                }
                // Each entry must be closed, which pads it to the tar block size, before the next
                // putArchiveEntry.
                tarArchiveOutputStream.closeArchiveEntry();
            }
        } catch (IOException ioe) {
            // Failures are logged, not thrown, so the caller still gets the URI of whatever was
            // written.
            Timber.e(ioe, "exception while creating log archive");
        } finally {
            IOUtils.closeQuietly(tarArchiveOutputStream);
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(bufferedOutputStream);
            IOUtils.closeQuietly(gzipOutputStream);
        }

        return logArchiveFile.toURI();
    }
}
