package com.itextpdf.text.pdf.parser;

import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;

/**
 * Stand-in for iText's PdfReaderContentParser: takes one page's text from the reader (Apache
 * PDFBox's text stripper) and hands it to the strategy.
 */
public class PdfReaderContentParser {
    private final PdfReader mReader;

    public PdfReaderContentParser(PdfReader reader) {
        mReader = reader;
    }

    /** Pages are numbered from 1. Only SimpleTextExtractionStrategy is filled. */
    public <E extends TextExtractionStrategy> E processContent(int pageNumber, E strategy)
            throws IOException {
        String text = mReader.getPageText(pageNumber);
        if (strategy instanceof SimpleTextExtractionStrategy) {
            ((SimpleTextExtractionStrategy) strategy).appendText(text);
        }
        return strategy;
    }
}
