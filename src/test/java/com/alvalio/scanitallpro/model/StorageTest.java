/*
 * Tests StorageManager's tree of folders, documents and pages on disk under Robolectric: naming,
 * deleting and renumbering, copying, sorting, searching, and export to images and PDF. setUp
 * mounts external storage, initialises StorageManager, and adds a fresh folder under the root
 * item. doc creates documents in that folder and appends one blank page for each width and height
 * pair. Page numbers are read with getPageCount after the pages are sorted by name.
 */
package com.alvalio.scanitallpro.model;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private ScanItem folder;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager.initStorage(RuntimeEnvironment.getApplication());
        // Each test works in its own new folder under the root, so generated names inside it are
        // counted from scratch.
        folder = StorageManager.getInstance().getRootItem().addChild(BaseFile.FOLDER_TYPE, null, null, null);
    }

    /**
     * sizes holds width and height pairs, so an odd count would read past the end. A null name
     * keeps the generated one.
     */
    private ScanItem doc(String name, int... sizes) throws IOException {
        ScanItem doc = folder.addChild(BaseFile.DOC_TYPE, null, null, null);
        if (name != null) doc.setName(name);
        for (int i = 0; i < sizes.length; i += 2)
            doc.addChild(BaseFile.PAGE_TYPE, Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888), null, null);
        return doc;
    }

    private static List<String> labels(List<ScanItem> items) {
        List<String> result = new ArrayList<>();
        for (ScanItem item : items) result.add(item.getLabel());
        return result;
    }

    private static List<Integer> numbers(ScanItem doc) {
        // Sorts a copy of the pages by name before reading their numbers, so the result does not
        // depend on the order getChildren returns.
        List<ScanItem> pages = new ArrayList<>(doc.getChildren());
        Collections.sort(pages, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));
        List<Integer> result = new ArrayList<>();
        for (ScanItem page : pages) result.add(page.getPageCount());
        return result;
    }

    @Test
    public void newItemsTakeTheFirstFreeNameAndKeepRenames() throws IOException {
        assertEquals(StorageManager.rootDir, folder.getFile().getParent());
        ScanItem first = doc(null);
        // Names take the first free number: with Document 1 taken, the next document is Document
        // 2. Folders are counted on their own, so the first subfolder is Folder 1.
        assertEquals("Document 2", doc(null).getDisplayName());
        assertEquals("Folder 1", folder.addChild(BaseFile.FOLDER_TYPE, null, null, null).getDisplayName());
        first.setName("Receipts");
        // The rename is written to the item's config, so it is read back from there.
        assertEquals("Receipts", first.readConfig().name);
        // After the rename frees the name Document 1, the next new document reuses it.
        assertEquals("Document 1", doc(null).getDisplayName());
    }

    @Test
    public void deletingAPageDeletesItsFilesAndRenumbersTheRest() throws IOException {
        // Creates three 10 by 10 pages numbered 1 to 3. Page 2 is found by its number and deleted
        // by file name, which must remove both its image and its config file.
        ScanItem doc = doc(null, 10, 10, 10, 10, 10, 10);
        ScanItem second = null;
        for (ScanItem page : doc.getChildren()) if (page.getPageCount() == 2) second = page;
        doc.deleteChildren(new ArrayList<>(Arrays.asList(second.getFileName())));
        assertFalse(second.getFile().exists() || second.getConfigFile().exists());
        // The old page 3 is renumbered to 2, leaving 1 and 2.
        assertEquals(Arrays.asList(1, 2), numbers(doc));
    }

    @Test
    public void copiedPagesAreNumberedAfterTheTargetsLastPage() throws IOException {
        ScanItem source = doc(null, 10, 10, 10, 10);
        ScanItem target = doc(null, 10, 10);
        // Two source pages copied into a one-page target become pages 2 and 3, and equal file
        // lengths show the first image was copied unchanged.
        List<ScanItem> copies = target.copyChildren(source.getChildren());
        assertEquals(Arrays.asList(1, 2, 3), numbers(target));
        assertEquals(source.getChildren().get(0).getFile().length(), copies.get(0).getFile().length());
    }

    @Test
    public void sortOrdersAndSearch() throws IOException {
        long now = System.currentTimeMillis();
        String[] names = {"beta", "Charlie", "alpha"};
        for (int i = 0; i < 3; i++)
            doc(names[i], 10, 10).getChildren().get(0).getFile().setLastModified(now - 100000 * (3 - i));
        // a fresh tree reads the modification times from disk, as on the next start
        ArrayList<ScanItem> docs = new StorageManager().getRootItem().findChildByName(folder.getFileName()).getChildren();
        // orders[sort - 1] is the expected order for each constant from MODIFIED_ASC to
        // ALPHA_DESC, so those constants must be consecutive starting at 1. The alphabetic orders
        // ignore case, which puts Charlie between beta and alpha.
        String[][] orders = {{"beta", "Charlie", "alpha"}, {"alpha", "Charlie", "beta"},
                {"alpha", "beta", "Charlie"}, {"Charlie", "beta", "alpha"}};
        for (int sort = FileSorter.MODIFIED_ASC; sort <= FileSorter.ALPHA_DESC; sort++) {
            Collections.sort(docs, FileSorter.comparatorFor(sort));
            assertEquals("sort " + sort, Arrays.asList(orders[sort - 1]), labels(docs));
        }
        folder.setName("Old invoice");
        StorageManager.getInstance().getRootItem().addChild(BaseFile.DOC_TYPE, null, null, null).setName("Invoice May");
        // Search ignores case and matches inside the name, for folders and documents alike, and
        // must return these two in this order.
        assertEquals(Arrays.asList("Invoice May", "Old invoice"), labels(StorageManager.getInstance().searchByName("INVOICE")));
    }

    @Test
    public void exportsPagesAsImagesInPageOrder() throws IOException {
        ScanItem doc = doc("Trip", 30, 20, 20, 40);
        // Exports the pages as images into the cache directory, with the first page landing at
        // Trip/1.jpg.
        List<String> paths = doc.exportTo(RuntimeEnvironment.getApplication().getCacheDir().getPath(), 98);
        assertEquals(2, paths.size());
        assertTrue(paths.get(0).endsWith("Trip" + File.separator + "1.jpg"));
        // The second page is 20 by 40, so a decoded height of 40 shows page order is kept.
        assertEquals(40, BitmapFactory.decodeFile(paths.get(1)).getHeight());
    }

    private List<String> pdfPageSizes(ScanItem doc, String docSize) throws IOException {
        // Stores the page-size value with commit, so it is written before exportSelf reads it. The
        // method then returns each PDF page's width x height in points.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_doc_size", docSize).commit();
        PdfReader reader = new PdfReader(doc.exportSelf(RuntimeEnvironment.getApplication().getCacheDir().getPath(), 98));
        List<String> sizes = new ArrayList<>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            sizes.add(reader.getPageSize(i).getWidth() + "x" + reader.getPageSize(i).getHeight());
        return sizes;
    }

    @Test
    public void pdfPagesTakeTheImageSizeOrA4() throws IOException {
        ScanItem doc = doc("Trip", 300, 200, 200, 400);
        // Value "1" sizes each page to its image at one point per pixel, and value "2" makes every
        // page A4, 595 by 842 points.
        assertEquals(Arrays.asList("300.0x200.0", "200.0x400.0"), pdfPageSizes(doc, "1"));
        assertEquals(Arrays.asList("595.0x842.0", "595.0x842.0"), pdfPageSizes(doc, "2"));
    }

    @Test
    public void pdfOfNoPagesIsASaveError() {
        try {
            // A document with no pages cannot be exported as PDF: exportSelf must throw an
            // IOException whose message is SAVE_ERROR.
            doc("Empty").exportSelf(RuntimeEnvironment.getApplication().getCacheDir().getPath(), 50);
            fail();
        } catch (IOException e) {
            assertEquals("SAVE_ERROR", e.getMessage());
        }
    }
}
