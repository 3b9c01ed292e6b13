/*
 * Turns a list of image file paths into PDF output in two ways: through the Android print
 * framework, and by writing a PDF file with the com.lowagie library. printImages gives
 * PrintManager a PdfPrintAdapter; the framework calls onLayout, which stores the page size in
 * points and reports one page per image, then onWrite, which starts a WriteThread that draws each
 * requested image fitted and centred via drawScaledImage and writes the document to the given
 * descriptor. exportPdf reads the page size from the "pref_doc_size" preference and either fits
 * each image on a fixed page or sizes each page to its image. The adapter's printAttributes and
 * page dimensions are set in onLayout and read on the write thread, so a write relies on an
 * earlier layout.
 */
package com.alvalio.scanitallpro.control.logging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfExporter {

    public static class PdfPrintAdapter extends PrintDocumentAdapter {

        private Context context;
        private PrintedPdfDocument pdfDocument;
        private PrintAttributes printAttributes;
        /**
         * Page size in points, 72 to the inch, used both as each page's size and as the area the
         * image is fitted into.
         */
        private int pageHeight;
        private int pageWidth;
        private ArrayList<String> imagePaths;
        private int pageCount;
        private String title;

        public PdfPrintAdapter(Context context, ArrayList<String> imagePaths, String title) {
            this.context = context;
            this.imagePaths = imagePaths;
            // The list is kept as given, but the page count is fixed here from its size at
            // construction.
            this.pageCount = imagePaths.size();
            this.title = title;
            // An empty or null title becomes a single space, so the PrintDocumentInfo.Builder in
            // onLayout always gets a non-empty name.
            if(TextUtils.isEmpty(title)) {
                this.title = " ";
            }
        }

        /**
         * If reading the image fails, the trace is printed and the page is left blank, yet the
         * caller still finishes it and it is written.
         */
        private void drawPage(PdfDocument.Page page, int pagenumber) {
            try {
                drawScaledImage(page.getCanvas(), imagePaths.get(pagenumber), pageWidth, pageHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Ranges include both ends, so 0–2 holds pages 0, 1 and 2, and PageRange.ALL_PAGES, which
         * runs from 0 to Integer.MAX_VALUE, matches every page.
         */
        private boolean containsPage(PageRange[] pageRanges, int page) {
            for (PageRange pageRange : pageRanges) {
                if (page >= pageRange.getStart() && page <= pageRange.getEnd())
                    return true;
            }
            return false;
        }

        @Override
        public void onLayout(PrintAttributes oldPrintAttributes,
                             PrintAttributes newPrintAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback layoutResultCallback,
                             Bundle bundle) {
            // When no media size is given, the previous attributes and page dimensions are kept.
            if(newPrintAttributes != null && newPrintAttributes.getMediaSize() != null) {
                printAttributes = newPrintAttributes;
                // 1000 mils are 72 points, and the fraction of a point is dropped: 11690 mils
                // gives 841.
                pageHeight =
                        newPrintAttributes.getMediaSize().getHeightMils() * 72 / 1000;
                pageWidth =
                        newPrintAttributes.getMediaSize().getWidthMils() * 72 / 1000;
            }

            // Cancellation is checked only after the new attributes are stored, so a cancelled
            // layout still changes the page size used by a later write.
            if (cancellationSignal.isCanceled() ) {
                layoutResultCallback.onLayoutCancelled();
                return;
            }

            // A list with no images makes the layout fail; otherwise the document reports one page
            // per image and passes false, meaning the laid-out content did not change.
            if (pageCount > 0) {
                // Return print information to print framework
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(title)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                // Content layout reflow is complete
                layoutResultCallback.onLayoutFinished(info, false);
            } else {
                // Otherwise report an error to the print framework
                layoutResultCallback.onLayoutFailed("Page count calculation failed.");
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges,
                            ParcelFileDescriptor parcelFileDescriptor,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback writeResultCallback) {
            // The framework calls onWrite on the main thread, so decoding and drawing run on a new
            // thread and the result callbacks are made from that thread.
            new WriteThread(pageRanges, parcelFileDescriptor, cancellationSignal, writeResultCallback).start();
        }

        class WriteThread extends Thread {
            ParcelFileDescriptor descriptor;
            PageRange[] pages;
            CancellationSignal signal;
            WriteResultCallback callback;

            public WriteThread(PageRange[] pageRanges,
                               ParcelFileDescriptor parcelFileDescriptor,
                               CancellationSignal cancellationSignal,
                               WriteResultCallback writeResultCallback) {
                pages = pageRanges;
                descriptor = parcelFileDescriptor;
                callback = writeResultCallback;
                signal = cancellationSignal;
            }

            public void run() {
                // Each write makes its document from the last layout's attributes.
                pdfDocument = new PrintedPdfDocument(context, printAttributes);
                // Page numbers are image indexes, so image i is drawn only when i lies in one of
                // the requested ranges.
                for (int i = 0; i < pageCount; i++) {
                    if (containsPage(pages, i)) {
                        PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
                        PdfDocument.Page page = pdfDocument.startPage(newPage);

                        // On cancellation the page already started is finished, the document
                        // closed and cleared, and nothing is written to the descriptor.
                        if(signal.isCanceled()) {
                            callback.onWriteCancelled();
                            pdfDocument.finishPage(page);
                            pdfDocument.close();
                            pdfDocument = null;
                            return;
                        }

                        drawPage(page, i);
                        pdfDocument.finishPage(page);
                    }
                }
                try {
                    pdfDocument.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));
                } catch(IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    // The document is closed and cleared on both success and failure, so the next
                    // write starts a new one.
                    pdfDocument.close();
                    pdfDocument = null;
                }

                // Reports the requested ranges as given, not a list of the pages actually drawn.
                callback.onWriteFinished(pages);
            }
        }
    }

    /**
     * The preference is stored as a string of digits; "1", and any number without a case, return
     * null, which exportPdf takes to mean that each page follows its image's size, while text that
     * is not a number makes Integer.valueOf throw NumberFormatException.
     */
    private static Rectangle getPageSize() {
        switch (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ScanItAllApplication.getAppContext())
                .getString("pref_doc_size",
                        "1"))
                ) {
            case 2:
                return PageSize.A4;
            case 3:
                return PageSize.LETTER;
            case 4:
                return PageSize.LEGAL;
            case 5:
                return PageSize.A3;
            case 6:
                return PageSize.A5;
            case 1:
            default:
                return null;
        }
    }

    /**
     *  Prints images stored in imagePaths list.
     *
     * @param context Application context
     * @param imagePaths List of paths that point to image files
     * @param title Title of print dialog
     */
    public static void printImages(Context context, ArrayList<String> imagePaths, String title) {
        // The print job is named from the app_name string followed by " Document".
        String jobName = context.getString(R.string.app_name) + " Document";
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PdfPrintAdapter(context,
                imagePaths,
                title), null);
    }

    /**
     * With all four margins set to zero, the drawable area is the whole page.
     */
    public static void exportPdf(ArrayList<String> imagePaths, String path) throws DocumentException, IOException {
        Document doc;
        float pageWidth;
        float pageHeight;

        Rectangle pageSize = getPageSize();

        if(pageSize == null) {
            doc = new Document(PageSize.A4,
                    0,
                    0,
                    0,
                    0);
        } else {
            doc = new Document(pageSize,
                    0,
                    0,
                    0,
                    0);
        }
        // For A4, 595 by 842 points, the fit area is 595 by 842 since no margins are subtracted.
        pageWidth = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin();
        pageHeight = doc.getPageSize().getHeight() - doc.topMargin() - doc.bottomMargin();

        PdfWriter.getInstance(doc, new FileOutputStream(path));
        doc.open();

        for (String imagePath : imagePaths) {
            Image image = Image.getInstance(imagePath);
            // Every image is rotated by 270 degrees before it is placed.
            image.setRotation(270);
            if(pageSize == null) {
                // setPageSize applies to pages made after it, so it must come before the newPage
                // call below for this image's page to take its size.
                doc.setPageSize(new Rectangle(image.getWidth(),
                        image.getHeight()));
                image.setAbsolutePosition(doc.leftMargin(),
                        doc.topMargin());
            } else {
                image.scaleToFit(pageWidth,
                        pageHeight);
                // Centres the scaled image: a scaled width of 400 on a 595-wide page gives x =
                // 97.5.
                image.setAbsolutePosition((pageWidth - image.getScaledWidth()) / 2,
                        (pageHeight - image.getScaledHeight()) / 2);
            }
            doc.newPage();
            doc.add(image);
        }
        doc.close();
    }

    /**
     * Decodes the file twice, first reading only its bounds, then reading a subsampled bitmap, and
     * draws it into a rectangle that keeps its aspect ratio and is centred on the canvas with
     * padding on one axis.
     */
    private static void drawScaledImage(Canvas canvas, String imagePath, int maxWidth, int maxHeight) throws IOException {
        int paddingX = 0;
        int paddingY = 0;
        int newWidth;
        int newHeight;

        File file = new File(imagePath);

        // Find dimensions of image and calculate aspect ratio
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap image;
        try (FileInputStream in = new FileInputStream(file)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        // With inJustDecodeBounds set, only the out dimensions are filled in: a 3000 by 4000 image
        // gives a ratio of 0.75.
        float imageRatio = options.outWidth / (float) options.outHeight;

        // Calculate aspect ratio of canvas
        float canvasRatio = maxWidth / (float) maxHeight;

        boolean fitToHeight;
        // fitToHeight picks the axis that limits the size: on a Letter page, 612 by 792 points or
        // ratio 0.773, the 0.75 image has a smaller ratio and fits to height, giving width 4000 to
        // 792 scaled as 3000 * 792 / 4000 = 594 and paddingX (612 - 594) / 2 = 9.
        if (imageRatio > 1) {
            fitToHeight = !(canvasRatio < 1) && imageRatio < canvasRatio;
        } else {
            fitToHeight = !(canvasRatio < 1) || imageRatio < canvasRatio;
        }
        // Find new dimensions based on image and canvas aspect ratios
        if (fitToHeight) {
            newWidth = (int) (maxHeight / (float) options.outHeight * options.outWidth);
            newHeight = maxHeight;
            paddingX = (maxWidth - newWidth) / 2;
        } else {
            newWidth = maxWidth;
            newHeight = (int) (maxWidth / (float) options.outWidth * options.outHeight);
            paddingY = (maxHeight - newHeight) / 2;
        }

        // Scale image to new found dimensions
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        // The sample size is the smaller whole shrink factor, here min(3000 / 594, 4000 / 792) =
        // 5, and BitmapFactory rounds it down to a power of two, 4; values of 0 or 1 decode at
        // full size, and drawBitmap scales the result into the target rectangle.
        options2.inSampleSize = Math.min(
                options.outWidth / newWidth,  // reqWidth
                options.outHeight / newHeight // reqHeight
        );
        try (FileInputStream in = new FileInputStream(file)) {
            image = BitmapFactory.decodeStream(in, null, options2);
        }

        // Draw new image onto the canvas
        canvas.drawBitmap(image,
                null,
                new Rect(paddingX, paddingY, newWidth + paddingX, newHeight + paddingY),
                null);

        // The bitmap is only needed for this one draw, so its pixels are released at once.
        image.recycle();
        System.gc();
    }
}
