package com.itextpdf.text.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for iText's PdfReader: opens the file with Apache PDFBox.
 */
public class PdfReader {
    private final PDDocument mDocument;

    public PdfReader(String filename) throws IOException {
        mDocument = Loader.loadPDF(new File(filename));
    }

    public int getNumberOfPages() {
        return mDocument.getNumberOfPages();
    }

    /** The plain text of one page (numbered from 1); used by PdfReaderContentParser. */
    public String getPageText(int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(mDocument);
    }

    public void close() {
        try {
            mDocument.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
