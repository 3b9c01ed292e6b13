/*
 * Models the on-disk tree of folders, documents and pages. Each item wraps a file or directory,
 * loads its children lazily from the directory listing, and caches its type, names, page number,
 * modification time and preview file. These caches use -1 or null to mean "not computed yet".
 * addChild, copyChildren and deleteChildren change both the disk and the cached child list, then
 * call refreshAll so the cached count, time and preview match. The static export helpers write
 * sorted items as image files or a PDF into a target folder or the shared .temp folder, and
 * cleanTempFiles prunes that folder in the background.
 */
package com.alvalio.scanitallpro.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.PdfExporter;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Represents a file item. Folder, document or page.
 * also contains file config meta data about the item
 */
public class ScanItem extends BaseFile {

    private ScanItem parent;
    /**
     * Cache of loaded children. An empty list counts as not loaded, so getChildren rereads the
     * directory on every call for an item that has no children.
     */
    private ArrayList<ScanItem> children = new ArrayList<>();

    /**
     * -1 means not read yet; getType fills it from BaseFile on first use.
     */
    private int type = -1;                          // 1: folder, 2: document, 3: page
    private String displayName = null;
    private String fileName = null;
    /**
     * For folders and documents, the newest child file time; for pages, BaseFile's value. It is -1
     * until computed.
     */
    private long modifiedTime = -1;
    /**
     * Holds the page number for a page and the child count for a folder or document; -1 until
     * computed.
     */
    private int pageOrder = -1;
    private File previewFile = null;                // preview file, set separately


    /**
     * Creates the item on disk. It picks an unused file name of the form PREFIX_timestamp,
     * counting the timestamp up while the name is taken (PAGE_1000.jpg taken gives PAGE_1001.jpg).
     * It makes the directory for folders and documents, then writes the config, the thumbnail and
     * the original image. It does not add itself to the parent's child list; callers do that.
     */
    private ScanItem(ScanItem parent, int type, int nPage, Bitmap preview, Bitmap originalImage, FileConfig fileConfig) throws IOException {
        // The sibling list is only read here, for the name check below.
        ArrayList<ScanItem> parentSubItems = parent.getChildren();
        String prefix = type == FOLDER_TYPE ? "FOLDER_" : type == DOC_TYPE ? "DOC_" : "PAGE_";
        String suffix = type == PAGE_TYPE ? ".jpg" : "";
        long timestamp = System.currentTimeMillis();
        String initialFileName = prefix + timestamp + suffix;
        File finalFile = new File(parent.getPath(), initialFileName);
        while (finalFile.exists()) {
            finalFile = new File(parent.getPath(), prefix + (++timestamp) + suffix);
        }

        this.file = finalFile;
        this.parent = parent;

        // create the self path only if the item type is either document or folder
        // hence make mkdir on the document and folder
        if (type == PAGE_TYPE || finalFile.mkdir()) {
            // try and create the property files

            // determine the new name of the file
            String name = "";
            if (type != PAGE_TYPE) {
                // if item is document or folder,
                // the name should not be empty

                boolean uniqueNameFound = false;

                int increment = 0;
                // Tries counters 1, 2, 3 and so on against the siblings' display names: with
                // Folder 1 and Folder 2 present, the new folder becomes Folder 3. Documents use
                // the document_s string with the same counter.
                while (!uniqueNameFound) {
                    increment++;
                    name = type == DOC_TYPE ?
                            ScanItAllApplication.getAppContext().getString(R.string.document_s, String.valueOf(increment))
                            : "Folder " + increment;

                    uniqueNameFound = true;
                    for (ScanItem subItem : parentSubItems) {
                        if (name.equals(subItem.getDisplayName())) {
                            uniqueNameFound = false;
                            break;
                        }
                    }
                }
            }

            if (fileConfig == null) {
                fileConfig = new FileConfig();
            }
            // A page keeps whatever name a passed config carries; folders and documents always get
            // the generated name.
            if (type != PAGE_TYPE) {
                fileConfig.name = name;
            }
            // The caller's nPage always replaces the config's page number.
            fileConfig.nPage = nPage;
            saveConfig(fileConfig);

            if (preview != null)
                saveThumbnail(preview);
            if (originalImage != null)
                saveOriginal(originalImage);
        } else {
            throw new IOException("NEW_FILE_ERROR");
        }
    }

    private ScanItem(ScanItem parent, File file) {
        this.file = file;
        this.parent = parent;
    }

    // static -> doesn't access parent's fields
    private static ScanItem loadChild(ScanItem parent, File file) {
        // create ScanItem from file
        // return null if file is not a valid scanitem

        ScanItem item = new ScanItem(parent, file);

        // Entries whose BaseFile type is not positive, or whose file is gone, are dropped from the
        // child list.
        if (item.getFile().exists() && item.getType() > 0) {
            return item;
        } else {
            return null;
        }
    }

    /**
     * creates a temporary ScanItem instance which operations can be called
     * that does not need a parent path
     *
     * @return ScanItem instance
     */
    static ScanItem fromPath(String folder, String fileName) {
        // The result has a null parent, which exportSelf, exportTo and print check for.
        return loadChild(null, new File(folder, fileName));
    }

    /**
     * Writes folderPath/pdfFileName.pdf from the items sorted by
     * FileSorter.comparatorFor(FileSorter.ALPHA_ASC); the caller's list is cloned and left
     * unsorted. Quality 50 uses the stored images; any other value first re-encodes them as JPEGs
     * in a temp folder.
     */
    public static String exportPdf(String folderPath, String pdfFileName, ArrayList<ScanItem> items, int quality) throws IOException {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("SAVE_ERROR");
            }
        }

        // copy and sort the items list
        ArrayList<ScanItem> itemsSorted = (ArrayList<ScanItem>) items.clone();
        Collections.sort(itemsSorted, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));

        ArrayList<String> pathList = null;
        // quality 50 keeps the original files
        if (quality == 50) {
            pathList = new ArrayList<>();
            for (ScanItem scanItem : itemsSorted) {
                // Items without a preview file are left out, so the PDF can have fewer pages than
                // there are items.
                if (scanItem.getPreviewFile() != null) {
                    pathList.add(scanItem.getPreviewFile().getPath());
                }
            }
        } else {
            pathList = exportImagesToTemp(itemsSorted, quality);
        }

        // For folder /x and name Receipts, the output is /x/Receipts.pdf.
        String path = folderPath + File.separator + pdfFileName + ".pdf";
        try {
            PdfExporter.exportPdf(pathList, path);
        } catch (DocumentException | ExceptionConverter e) {
            // Both PDF library failures reach the caller as IOException SAVE_ERROR.
            e.printStackTrace();
            throw new IOException("SAVE_ERROR");
        }
        return path;
    }

    public static String exportPdfOfItems(ArrayList<ScanItem> items, int quality) throws IOException {
        // The PDF is named after the first item's parent label, so that item needs a parent. An
        // empty list throws SAVE_ERROR.
        String temporaryFolderPath = tempDir();
        if (items.size() > 0) {
            return exportPdf(temporaryFolderPath, items.get(0).getParent().getLabel(), items, quality);
        } else {
            throw new IOException("SAVE_ERROR");
        }
    }

    /**
     * Each output file is named label + "." + getExtension(). Quality 50 copies the bytes
     * unchanged. Pages that run out of memory while decoding are skipped, so the returned list can
     * be shorter than items.
     */
    public static ArrayList<String> exportImages(String saveFolder, ArrayList<ScanItem> items, int quality) throws IOException {
        File folder = new File(saveFolder);
        if (!folder.exists()) {
            boolean subFoldersCreated = folder.mkdirs();
            if (!subFoldersCreated) throw new IOException("SAVE_ERROR");
        }

        ArrayList<String> pathList = new ArrayList<>();
        for (ScanItem scanItem : items) {
            if (quality == 50) {
                File resultFile = new File(saveFolder + File.separator + scanItem.getLabel() + "." + scanItem.getExtension());
                copyFile(scanItem.getPreviewFile(), resultFile);
                pathList.add(resultFile.getPath());
            } else {
                try {
                    // The whole bitmap is decoded into memory and recycled only after saveJpeg
                    // returns; other quality values re-encode at that quality.
                    Bitmap bm = BitmapFactory.decodeFile(scanItem.getPreviewFile().getAbsolutePath());
                    File resultFile = new File(saveFolder + File.separator + scanItem.getLabel() + "." + scanItem.getExtension());
                    saveJpeg(resultFile, bm, quality);
                    pathList.add(resultFile.getPath());
                    bm.recycle();
                } catch (OutOfMemoryError er) {
                    er.printStackTrace();
                }
            }
        }

        return pathList;
    }

    /**
     * An empty list throws SAVE_ERROR before any folder is made.
     */
    public static ArrayList<String> exportImagesToTemp(ArrayList<ScanItem> items, int quality) throws IOException {
        String temporaryFolderPath = tempDir();
        if (items.size() > 0) {
            String fileName = items.get(0).getParent().getLabel();
            // Each call writes into its own subfolder named label_millis, for example
            // Receipts_1000, so successive exports do not mix their files.
            return exportImages(temporaryFolderPath + File.separator + fileName + "_" + String.valueOf(System.currentTimeMillis()), items, quality);
        } else {
            throw new IOException("SAVE_ERROR");
        }
    }

    /*
    Returns :String = temporary directory's path
     */
    static String tempDir() throws IOException {
        // All temp exports share this folder, and cleanTempFiles prunes it.
        String folderPath = StorageManager.dataDir + File.separator + ".temp";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            boolean subFoldersCreated = folder.mkdirs();
            if (!subFoldersCreated) throw new IOException("SAVE_ERROR");
        }
        return folderPath;

    }

    //cleans the TEMP folder
    public static void cleanTempFiles() throws IOException {
        // in background thread
        //delete old folders: created one day ago
        new Thread() {
            // The thread runs on its own, and cleanTempFiles returns before any deletion happens.
            public void run() {
                String folderPath = StorageManager.dataDir + File.separator + ".temp";
                File folder = new File(folderPath);
                // if a new folder is created, no need to delete old folders
                if (folder.exists() || folder.mkdirs()) {
                    // 1000*3600*24 is 86,400,000 ms, which fits in an int, so the product does not
                    // overflow before it is widened to long.
                    long dateOneDayAgo = System.currentTimeMillis() - 1000 * 3600 * 24;
                    File[] folderItems = folder.listFiles();
                    if (folderItems != null) {
                        for (File item : folderItems) {
                            // Only top-level entries are judged by their own timestamp; a matching
                            // export folder is removed together with everything inside it.
                            if (item.lastModified() <= dateOneDayAgo) {
                                deleteRecursive(item);
                            }
                        }
                    }

                }

            }
        }.start();
    }

    /**
     * Order matters: child count first, then modified time, then the cached preview file
     * recomputed by updatePreviewFile.
     */
    private void refreshAll() {
        updateChildCount();
        updateLastModified();
        updatePreviewFile();
    }

    private void renumberPages() {
        try {
            ArrayList<ScanItem> orderedChildren = sortedChildren();
            // The i-th child in sorted order gets page i, and only changed numbers are written. If
            // sorted order holds pages numbered 1, 3 and 4 after a deletion, the last two become 2
            // and 3.
            for (int i = 1; i <= orderedChildren.size(); i++) {
                if (orderedChildren.get(i - 1).getPageCount() != i) {
                    orderedChildren.get(i - 1).setPageCount(i);
                }
            }
        } catch (IOException e) {
            // An IOException stops the loop, leaving later pages unchanged, and is not passed to
            // the caller.
            e.printStackTrace();
        }
    }

    private void updateChildCount() {
        if (getType() == PAGE_TYPE) {
            // For a page, the cached value is the page number BaseFile stores, not a count.
            pageOrder = super.getPageCount();
        } else {
            ArrayList<ScanItem> entries = getChildren();
            pageOrder = entries.size(); // update child count
        }
    }

    private void updateLastModified() {

        ArrayList<ScanItem> entries = getChildren();
        if (getType() == PAGE_TYPE) {
            modifiedTime = super.getLastModified();
        } else {
            for (ScanItem child : entries) {
                // Keeps the larger of the cached value and each child file's time. Because it
                // starts from the previous cache, the value never goes down; with no children it
                // stays -1, so getLastModified recomputes on every call.
                modifiedTime = modifiedTime > child.file.lastModified() ? modifiedTime : child.file.lastModified();
            }
        }
    }

    public ArrayList<ScanItem> sortedChildren() {
        // Sorting a copy leaves the cached children in their original order.
        ArrayList<ScanItem> orderedChildren = new ArrayList<>(getChildren());
        Collections.sort(orderedChildren, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));
        return orderedChildren;
    }

    public long calcSize(int quality, ArrayList<Boolean> cancelPressed) throws IOException {
        long totalSize = 0;
        ArrayList<ScanItem> items;
        if (getType() == PAGE_TYPE) {
            items = new ArrayList<>();
            items.add(this);
        } else {
            items = new ArrayList<>(getChildren());
        }
        for (ScanItem child : items) {
            // a cancelled calculation reports no size
            if (cancelPressed.get(0)){
                return 0;
            }
            if (quality == 50){
                // Quality 50 sums the stored files' sizes. Other values decode each preview and
                // measure its re-encoded JPEG size, which costs a full decode per page.
                totalSize+=child.getPreviewFile().length();
            } else {
                Bitmap bmp = BitmapFactory.decodeFile(child.getPreviewFile().getAbsolutePath());
                totalSize += jpegSize(bmp, quality);
                bmp.recycle();
            }
        }
        return totalSize;
    }

    /**
     * adds a new folder/document/page to this item
     *
     * @param fileType
     * @return the new item
     * @throws IOException
     */
    public ScanItem addChild(int fileType, Bitmap preview, Bitmap originalImage, FileConfig fileConfig) throws IOException {
        // The children are loaded before the new file exists. This lets the constructor's name
        // check see the siblings and keeps the new item from being listed twice.
        ArrayList<ScanItem> subItems = getChildren();

        // Pages are numbered after the last child: a document with 4 pages gives the new page 5.
        // Folders and documents get 0.
        int nPage = fileType == PAGE_TYPE ? subItems.size() + 1 : 0;
        ScanItem newItem = new ScanItem(this, fileType, nPage, preview, originalImage, fileConfig);
        children.add(newItem);
        refreshAll();
        return newItem;
    }


    /*
    exports the file, and returns the save address
     */

    public String exportSelf(String folderPath, int quality) throws IOException {

        String name;
        ArrayList<ScanItem> items;
        if (getType() == PAGE_TYPE) {
            // A page exports as "parent label _ page label", for example "Receipts _ 03"; without
            // a parent, only its own label is used.
            name = parent != null ? parent.getLabel() + " _ " + getLabel() : getLabel();
            items = new ArrayList<>();
            items.add(this);
        } else {
            name = getLabel();
            items = sortedChildren();
        }

        return exportPdf(folderPath, name, items, quality);
    }

    void loadChildren() {
        // Pages are plain files and have no children. A directory is relisted from scratch,
        // replacing the cache.
        if (!(file.isFile())) {
            children.clear();
            File[] fileArray = file.listFiles(); // may return null
            if (fileArray != null) {
                for (File file : fileArray) {
                    // add subitem, if it is valid

                    ScanItem scanItem = loadChild(this, file);
                    if (scanItem != null) {
                        children.add(scanItem);
                    }
                }
            }
        }
    }


    @Override
    public void setPageCount(int nPage) throws IOException {
        super.setPageCount(nPage);
        // Keeps the cached page number in step with what BaseFile stores.
        this.pageOrder = nPage;
    }

    public void print(Context context) throws IOException {
        String name = "";
        ArrayList<String> pathList = new ArrayList<>();
        // A page prints its own file and a document prints its children in sorted order. Any other
        // type passes an empty path list and an empty name.
        if (getType() == PAGE_TYPE) {
            name = parent != null ? parent.getLabel() + "_" + getLabel() : getLabel();
            pathList.add(getPath());
        } else if (getType() == DOC_TYPE) {
            name = getLabel();

            ArrayList<ScanItem> items = sortedChildren();
            for (ScanItem scanItem : items) {
                pathList.add(scanItem.getPath());
            }
        }

        PdfExporter.printImages(context, pathList, name);
    }

    public void printItems(Context context, ArrayList<ScanItem> items) throws IOException {
        String name = getLabel();
        // Unlike exportPdf, this sorts the caller's list in place.
        Collections.sort(items, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));
        ArrayList<String> pathList = new ArrayList<>();
        for (ScanItem scanItem : items) {
            pathList.add(scanItem.getPath());
        }

        PdfExporter.printImages(context, pathList, name);
    }

    public void printFiles(Context context, ArrayList<ScanItem> itemArrayList, String fileName) throws IOException {
        ArrayList<String> pathList = new ArrayList<>();
        for (ScanItem scanItem : itemArrayList) {
            pathList.add(scanItem.getPath());
        }

        PdfExporter.printImages(context, pathList, fileName);
    }

    @Override
    public void setName(String name) throws IOException {
        super.setName(name);
        // Updates the cache so getDisplayName does not return the old name.
        this.displayName = name;
    }

    public void deleteChildren(ArrayList<String> fileNames) throws IOException {
        ArrayList<ScanItem> subItems = getChildren();
        Iterator<ScanItem> it = subItems.iterator();
        while (it.hasNext()) {
            ScanItem scanItem = it.next();
            for (String name : fileNames) {
                // Matching uses the file name, not the display name. Null or empty entries match
                // nothing, and each child is deleted at most once even if it is listed twice.
                if (name != null && name.length() > 0 && name.equals(scanItem.getFileName())) {
                    // The child is removed through the iterator, so the loop can continue, and it
                    // leaves the cache before its files are deleted.
                    it.remove();
                    scanItem.deleteAll();
                    break;
                }
            }
        }

        // Only documents renumber their pages; folders keep their children's numbers.
        if (getType() == DOC_TYPE) {
            renumberPages();
        }
        refreshAll();
    }

    public ScanItem findChildByName(String fileName) {
        ArrayList<ScanItem> items = getChildren();
        for (ScanItem scanItem : items) {
            // fileName must not be null, since equals is called on it.
            if (fileName.equals(scanItem.getFileName())) {
                return scanItem;
            }
        }
        return null;
    }

    public ArrayList<String> exportTo(String path, int quality) throws IOException {
        ArrayList<ScanItem> items;
        // A page goes into a folder named after its parent document. A document or folder goes
        // into a folder named after itself, for example path/Receipts.
        if (getType() == PAGE_TYPE) {
            if (parent != null)
                path = path + File.separator + parent.getLabel();
            items = new ArrayList<>();
            items.add(this);
        } else {
            path = path + File.separator + getLabel();
            items = sortedChildren();
        }

        return exportImages(path, items, quality);
    }

    public ArrayList<ScanItem> copyChildren(ArrayList<ScanItem> children) throws IOException {
        ArrayList<ScanItem> copiedSubItems = new ArrayList<>();
        if (children != null && children.size() > 0) {
            ArrayList<ScanItem> destinations = getChildren();
            // Copies are numbered after the current count: with 3 items, two copies get 4 and 5.
            int startIndex = getPageCount();
            for (ScanItem child : children) {
                startIndex++;
                // The source's config is reused, so a copied page keeps its name, while a copied
                // folder or document gets a fresh unique name from the constructor.
                ScanItem copiedFile = new ScanItem(this, child.getType(), startIndex, null, null, child.readConfig());
                copyFile(child.getFile(), copiedFile.getFile());
                copyFile(child.getOriginalFile(), copiedFile.getOriginalFile());

                // destinations is the cached child list itself, so the copies appear without a
                // reload.
                destinations.add(copiedFile);
                copiedSubItems.add(copiedFile);
            }
            refreshAll();
        }
        return copiedSubItems;
    }

    public void updatePreviewFile() {
        if (getType() == PAGE_TYPE) {
            previewFile = file;
        } else {
            // Folders and documents take the preview of their first sorted child, recursively, so
            // a folder shows its first document's first page. The preview is null when there are
            // no children.
            ArrayList<ScanItem> orderedChildren = sortedChildren();
            previewFile = orderedChildren.size() > 0 ? orderedChildren.get(0).getPreviewFile() : null;
        }
    }

    /**
     * Sets only the cache; unlike setPageCount, nothing is written to disk.
     */
    public void setPageOrder(int n) {
        pageOrder = n;
    }

    public ScanItem getParent(){
        return parent;
    }

    /**
     * The PDF goes straight into the shared .temp folder under the item's label, so exporting the
     * same item twice writes to the same path.
     */
    public String exportToTemp(int quality) throws IOException {
        String temporaryFolderPath = tempDir();
        return exportSelf(temporaryFolderPath, quality);
    }

    @Override
    public int getType() {
        if (type < 0) {
            type = super.getType();
        }
        return type;
    }

    /**
     * A page exports only itself; other items export their sorted children into a timestamped temp
     * subfolder.
     */
    public ArrayList<String> exportChildrenToTemp(int quality) throws IOException {
        ArrayList<ScanItem> scanItemArrayList;
        if (getType() == PAGE_TYPE) {
            scanItemArrayList = new ArrayList<>();
            scanItemArrayList.add(this);
        } else {
            scanItemArrayList = sortedChildren();
        }
        return exportImagesToTemp(scanItemArrayList, quality);
    }

    // cache displayName, fileName, previewFile in order to increase performance

    //cache displayname instead of reading all data
    @Override
    public String getDisplayName() {
        if (displayName == null) {
            displayName = super.getDisplayName();
        }
        return displayName;
    }

    public String getLabel() {
        if (getType() == PAGE_TYPE) {
            // Page 3 of 12 named Receipt gives "03. Receipt"; an unnamed page gives just "03".
            return !TextUtils.isEmpty(getDisplayName()) ? formatIndex() + ". " + getDisplayName() : formatIndex();
        } else {
            return getDisplayName();
        }
    }

    //cache fileName instead of reading all data from file instance
    public String getFileName() {
        if (fileName == null) {
            fileName = file.getName();
        }
        return fileName;
    }

    //cache page count, since children may have a substantial size
    @Override
    public int getPageCount() {
        // After changes, addChild, deleteChildren, copyChildren and setPageCount keep this cache
        // current.
        if (pageOrder < 0) {
            updateChildCount();
        }
        return pageOrder;
    }

    public String formatIndex() {
        // Pads the page number with zeros to the digit count of the parent's page count: a parent
        // with 12 pages gives %02d, so page 3 becomes 03. It needs a non-null parent.
        return String.format("%0" + String.valueOf(parent.getPageCount()).length() + "d", getPageCount());
    }

    @Override
    public long getLastModified() {
        if (modifiedTime < 0) {
            updateLastModified();
        }
        return modifiedTime;
    }

    //don't need to cache file but cache previewFile
    //function getPath is inherited from BaseFile
    public File getPreviewFile() {
        // A null result, as for an empty folder, is recomputed on each call.
        if (previewFile == null) {
            updatePreviewFile();
        }
        return previewFile;
    }

    //cache children, no need to read entire directories or lists every time a child list is needed
    public ArrayList<ScanItem> getChildren() {
        // An item with no children rereads its directory every time this is called.
        if (children.size() == 0) {
            loadChildren();
        }
        return children;
    }


}
