/*
 * Moves scans from the old layout, the ScanItAll folder under the app's files directory, into the
 * current storage tree. importLegacy turns each subfolder into a new document under
 * StorageManager's root item, and each plain file inside it into a page. For each page it copies
 * the matching original image and applies the per-image JSON settings that readConfig parses from
 * the hidden .config subfolder. After the walk it deletes the legacy folder if no subfolder
 * failed, then reloads the root's children.
 */
package com.alvalio.scanitallpro.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports items from the legacy storage structure.
 */
public class LegacyImporter {

    /**
     * Reads the whole file as one string, dropping line breaks, which JSON allows. It maps pageNum
     * to nPage and copies the other integer fields and the crop points. A missing key or a
     * malformed value raises JSONException, and the method then returns null rather than a partly
     * filled config; read errors reach the caller as IOException.
     */
    private static FileConfig readConfig(File configFile) throws IOException {

        FileInputStream fIn = new FileInputStream(configFile);
        InputStreamReader isr = new InputStreamReader(fIn);

        BufferedReader buffreader = new BufferedReader(isr);

        StringBuilder stringBuilder = new StringBuilder();

        String readString;

        while ((readString = buffreader.readLine()) != null) {
            stringBuilder.append(readString);
        }


        buffreader.close();
        isr.close();
        fIn.close();

        FileConfig fileConfig = new FileConfig();
        try {
            JSONObject json = new JSONObject(stringBuilder.toString());
            fileConfig.nPage = json.getInt("pageNum");
            fileConfig.rotate = json.getInt("rotate");
            fileConfig.flip =  json.getInt("flip");
            fileConfig.filterMode =json.getInt("filterMode") ;
            fileConfig.brightness = json.getInt("brightness") ;
            fileConfig.contrast = json.getInt("contrast");
            fileConfig.saturation = json.getInt("saturation") ;

            // extract crop points for image
            JSONArray cropPointsJSONArray = json.getJSONArray("cropPoints");
            // Each array element must be an object with integer x and y, and the points keep their
            // array order.
            for (int i = 0; i < cropPointsJSONArray.length(); i++){
                JSONObject pointJSONObject = cropPointsJSONArray.getJSONObject(i);
                FileConfig.Vec2D cropPoint = new FileConfig.Vec2D();
                cropPoint.x = pointJSONObject.getInt("x");
                cropPoint.y = pointJSONObject.getInt("y");
                fileConfig.cropPoints.add(cropPoint);
            }

        } catch (JSONException er) {
            er.printStackTrace();
            return null;
        }

        return fileConfig;
    }

    /**
     * Little legacy importer function.
     * @param context app context
     */
    public static void importLegacy(Context context){
        // The File's string form is its path, so this is the files directory plus a separator and
        // ScanItAll.
        String legacyFolderPath =  context.getFilesDir() + File.separator + "ScanItAll";
        File legacyFolder = new File(legacyFolderPath);
        if (legacyFolder.exists()){
            ScanItem rootItem = StorageManager.getInstance().getRootItem();
            File[] legacyFolderFiles = legacyFolder.listFiles();
            boolean importFailed = false;
            if (legacyFolderFiles != null){
                for (File legacyFolderFile:legacyFolderFiles){
                    // Only subfolders become documents; plain files at the top level are ignored.
                    if (legacyFolderFile.isDirectory()){
                        try {
                            // The document is created under the root before its pages are read, so
                            // a subfolder that fails partway still leaves a partial document
                            // behind.
                            ScanItem newDocument = rootItem.addChild(BaseFile.DOC_TYPE, null, null, null);
                            // The legacy folder name becomes the document's display name and
                            // replaces the generated one.
                            newDocument.setName(legacyFolderFile.getName());

                            File[] documentFiles = legacyFolderFile.listFiles();
                            if (documentFiles != null) {
                                for (File imageFile : documentFiles) {
                                    // The isFile check keeps the .config subfolder itself from
                                    // becoming a page.
                                    if (imageFile.isFile()) {
                                        ScanItem imageItem = newDocument.addChild(BaseFile.PAGE_TYPE, null, null, null);
                                        BaseFile.copyFile(imageFile, imageItem.getFile());
                                        // Side files are found by name: for page1.jpg the original
                                        // is .config/original_page1.jpg and the settings are
                                        // .config/config_page1.json.
                                        File originalImageFile = new File(legacyFolderFile.getPath() + File.separator + ".config" + File.separator + "original_" + imageFile.getName());
                                        if (originalImageFile.exists()) {
                                            BaseFile.copyFile(originalImageFile, imageItem.getOriginalFile());
                                        }

                                        File imageConfig = new File(legacyFolderFile.getPath() + File.separator + ".config" + File.separator + "config_"
                                                + org.apache.commons.io.FilenameUtils.getBaseName(imageFile.getName()) + ".json");
                                        if (imageConfig.exists()) {
                                            // A config file that exists but cannot be parsed still
                                            // gives the page its base name. A page with no config
                                            // file gets no name.
                                            FileConfig fileConfig = readConfig(imageConfig);
                                            if (fileConfig != null) {
                                                // The config passed on carries the legacy pageNum,
                                                // not the page number addChild assigned.
                                                fileConfig.name = org.apache.commons.io.FilenameUtils.getBaseName(imageFile.getName());
                                                imageItem.saveConfig(fileConfig);
                                            } else {
                                                imageItem.setName(org.apache.commons.io.FilenameUtils.getBaseName(imageFile.getName()));
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (IOException er){
                            er.printStackTrace();
                            // One failing subfolder does not stop the walk; later subfolders are
                            // still imported, but the legacy folder is kept.
                            importFailed = true;
                        }
                    }
                }
            }


            // The legacy folder is deleted only when every import succeeded, so a later call finds
            // nothing to import and a failed one loses no scans. The root then reloads from disk
            // so the new documents appear.
            if (!importFailed) {
                BaseFile.deleteRecursive(legacyFolder);
            }
            rootItem.loadChildren();
        }
    }
}
