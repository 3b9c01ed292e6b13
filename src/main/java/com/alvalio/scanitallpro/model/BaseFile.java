/*
 * Wraps one file on disk that stands for a folder, a document or a page, and keeps two sidecar
 * files beside it in the same parent directory: a JSON config holding a display name and a page
 * count, and an "original_" copy of the image at full JPEG quality. The name and page-count
 * accessors all go through readConfig and saveConfig, which use Gson, and each setter reads the
 * whole config, changes one field and writes it back. The type is derived from the file name's
 * prefix. Subclasses must assign the protected file field, since the constructor leaves it null
 * and every instance method uses it.
 */
package com.alvalio.scanitallpro.model;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BaseFile {

    public final static int FOLDER_TYPE = 1;
    public final static int DOC_TYPE = 2;
    public final static int PAGE_TYPE = 3;
    protected File file;

    protected BaseFile() {
    }

    /**
     * Compresses into memory only to count the bytes, so the size at a given quality is known
     * without writing a file.
     */
    static int jpegSize(Bitmap source, int quality) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        int size = baos.size();
        baos.close();
        return size;
    }

    /**
     * FilenameUtils drops any path and the last extension, e.g. "DOC_1.jpg" gives "DOC_1".
     */
    private String getBaseName() {
        return org.apache.commons.io.FilenameUtils.getBaseName(file.getName());
    }

    /**
     * The file is overwritten, and the stream is closed even if compress throws.
     */
    protected static void saveJpeg(File file, Bitmap source, int quality) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        }
    }

    /**
     * A missing source is silently ignored and nothing is thrown, while an existing destination is
     * truncated and overwritten.
     */
    protected static void copyFile(File from, File to) throws IOException {
        if (from.exists()) {
            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read reports the end of the stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Children are deleted before their directory, since a directory must be empty to delete. Once
     * one deletion fails, && skips the remaining children and the directory itself. A directory
     * that cannot be listed is not emptied, so deleting it fails.
     */
    public static boolean deleteRecursive(File file) {
        boolean result = true;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                result = result && deleteRecursive(child);
        return result && file.delete();
    }


    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // Files
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

    private String getConfigPath() {
        // The config sits beside the file, not inside it, e.g. "/x/DOC_1.jpg" gives
        // "/x/config_DOC_1.json", with the extension replaced by ".json".
        return file.getParent() + File.separator + "config_" + getBaseName() + ".json";
    }

    private String getOriginalPath() {
        // Unlike the config path, the full name is kept with its extension, e.g. "/x/PAGE_2.jpg"
        // gives "/x/original_PAGE_2.jpg".
        return file.getParent() + File.separator + "original_" + file.getName();
    }


    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // Getter & Setter
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

    public void saveOriginal(Bitmap bitmap) throws IOException {
        // Written to the sidecar at quality 100, while saveThumbnail overwrites the main file
        // itself at quality 50.
        saveJpeg(getOriginalFile(), bitmap, 100);
    }

    public void saveThumbnail(Bitmap bitmap) throws IOException {
        saveJpeg(file, bitmap, 50);
    }

    /**
     * Returns null when there is no config file or when reading or parsing fails; such errors are
     * printed, not thrown, so callers treat null as "no config".
     */
    public FileConfig readConfig() {
        FileConfig result = null;
        File config = getConfigFile();
        if (config.exists()) {

            try (FileInputStream fis = new FileInputStream(config);
                 InputStreamReader isr = new InputStreamReader(fis);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line breaks, which JSON does not need, so the joined text
                    // still parses.
                    sb.append(line);
                }
                result = new Gson().fromJson(sb.toString(), FileConfig.class);
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void saveConfig(FileConfig fileConfig) throws IOException {
        File config = getConfigFile();
        // FileWriter truncates the file, so the whole config is replaced by the serialized object.
        try (FileWriter fileWriter = new FileWriter(config)) {
            fileWriter.write(new Gson().toJson(fileConfig, FileConfig.class));
            fileWriter.flush();
        }
    }

    public int getType() {
        String name = file.getName();
        // The prefix must sit at index 0, e.g. "DOC_3" gives DOC_TYPE and "MYDOC" gives -1, as
        // does any unmatched name.
        return name.indexOf("FOLDER") == 0 ? FOLDER_TYPE : (name.indexOf("DOC") == 0 ? DOC_TYPE : (name
                .indexOf("PAGE") == 0 ? PAGE_TYPE : -1));
    }

    public String getDisplayName() {
        String result = null;
        FileConfig fileConfig = readConfig();
        if (fileConfig != null) {
            result = fileConfig.name;
        } else {
            // Without a config, the file's base name serves as the display name.
            result = getBaseName();
        }
        return result;
    }

    public void setName(String name) throws IOException {
        // Reads first so that other stored fields, such as nPage, survive when only the name is
        // rewritten.
        FileConfig fileConfig = readConfig();
        if (fileConfig == null)
            fileConfig = new FileConfig();
        fileConfig.name = name;
        saveConfig(fileConfig);
    }

    public int getPageCount() {
        // A missing or unreadable config counts as zero pages.
        int result = 0;
        FileConfig fileConfig = readConfig();
        if (fileConfig != null) {
            result = fileConfig.nPage;
        }
        return result;
    }

    public void setPageCount(int nPage) throws IOException {
        // Same read-modify-write as setName, so the stored name is kept.
        FileConfig fileConfig = readConfig();
        if (fileConfig == null)
            fileConfig = new FileConfig();
        fileConfig.nPage = nPage;
        saveConfig(fileConfig);
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return file.lastModified();
    }

    public void deleteAll() throws IOException {
        File configFile = getConfigFile();
        File originalFile = getOriginalFile();
        // An absent file counts as deleted. Every step is attempted before the error is raised, so
        // a failure can leave some of the three removed. The sidecars live in the parent
        // directory, so deleteRecursive on the file does not reach them.
        boolean configResult = !configFile.exists() || configFile.delete();
        boolean originalResult = !originalFile.exists() || originalFile.delete();
        boolean targetResult = !file.exists() || deleteRecursive(file);
        if (!(configResult && originalResult && targetResult)) {
            throw new IOException("DELETE_ERROR");
        }
    }

    public String getPath() {
        return file.getPath();
    }

    File getConfigFile() {
        return new File(getConfigPath());
    }

    public File getOriginalFile() {
        return new File(getOriginalPath());
    }

    protected String getExtension() {
        // The extension has no dot, e.g. "jpg", and is empty when the name has none.
        return org.apache.commons.io.FilenameUtils.getExtension(file.getName());
    }

    /**
     * For example, level = 3 gives 2 + 36 = 38.
     */
    public static int qualityForLevel(int level) {
        // Each level adds 12: level 0 gives 2 and level 8 gives 98, so only levels 0 to 8 stay
        // within JPEG's 0 to 100 range.
        return 2 + 12 * level;
    }

}
