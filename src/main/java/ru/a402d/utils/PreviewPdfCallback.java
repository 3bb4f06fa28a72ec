/*
 * Lets PreviewTaskPDF open the document and report its title and page count.
 */
package ru.a402d.utils;

import android.content.ContentResolver;

public interface PreviewPdfCallback {
    ContentResolver _getContentResolver();
    void afterPdfPreview(String title, int pageCount);
}
