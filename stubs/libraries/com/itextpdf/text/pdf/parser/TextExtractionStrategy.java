package com.itextpdf.text.pdf.parser;

/**
 * Stand-in for iText's TextExtractionStrategy: gives the text a PdfReaderContentParser found.
 */
public interface TextExtractionStrategy {
    String getResultantText();
}
