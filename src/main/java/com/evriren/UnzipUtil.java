/*
 * Extracts zip archives with ZipInputStream, either one named entry or the whole archive. Both
 * public methods walk the entries in order and hand the stream, positioned at an entry's data, to
 * the private extractFile, which copies that entry out.
 */
package com.evriren;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Stops at the first non-directory entry whose name equals pFileToFind exactly and writes it
     * straight into destDirectory under its last path segment; for example, data/a.bin becomes
     * destDirectory/a.bin where the separator is '/'. If no entry matches, nothing is written.
     */
    public static void extractFile(String pZipFile, String pFileToFind, String destDirectory) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(pZipFile));
        ZipEntry entry = zipIn.getNextEntry();

        while (entry != null) {
            if (!entry.isDirectory() && pFileToFind.equals(entry.getName())) {
                String fileName = entry.getName();
                int idx = fileName.lastIndexOf(File.separator);
                String outName = (idx > -1 ? fileName.substring(idx + 1, fileName.length()) : fileName);
                String filePath = destDirectory + File.separator + outName;
                extractFile(zipIn, filePath);
                break;
            } else {
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }

        zipIn.close();
    }

    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        // read returns -1 at the end of the current entry, not of the whole archive, so only that
        // entry is copied.
        try {
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    public static void unzip(String pZipFile, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        // The trailing separator makes the prefix test exact, so a sibling such as destDirectory2
        // does not pass as being inside destDirectory.
        String destPrefix = new File(destDirectory + File.separator).getCanonicalPath();
        if (!destPrefix.endsWith(File.separator)) {
            destPrefix += File.separator;
        }

        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(pZipFile));
        ZipEntry entry = zipIn.getNextEntry();

        while (entry != null) {
            String filePath = destDirectory + File.separator + entry.getName();
            String entryPath = new File(filePath).getCanonicalPath();
            // Any entry whose canonical path leaves the destination, for example one named ../x,
            // aborts the whole unzip with an IOException. The second test admits an entry that
            // resolves to the destination directory itself.
            if (!entryPath.startsWith(destPrefix) && !(entryPath + File.separator).equals(destPrefix)) {
                zipIn.close();
                throw new IOException("Entry is outside of the target directory: " + entry.getName());
            }
            // Archives often list no entry for a folder, so the folders on the way are made here.
            if (!entry.isDirectory()) {
                new File(filePath).getParentFile().mkdirs();
                extractFile(zipIn, filePath);
            } else {
                File dir = new File(filePath);
                dir.mkdirs();
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }

        zipIn.close();
    }
}
