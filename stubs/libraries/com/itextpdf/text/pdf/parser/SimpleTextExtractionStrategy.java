package com.itextpdf.text.pdf.parser;

/**
 * Stand-in for iText's SimpleTextExtractionStrategy: collects the page text that
 * PdfReaderContentParser (through Apache PDFBox) hands it.
 */
public class SimpleTextExtractionStrategy implements TextExtractionStrategy {
    private final StringBuilder mText = new StringBuilder();

    public SimpleTextExtractionStrategy() { }

    void appendText(String text) {
        mText.append(text);
    }

    @Override
    public String getResultantText() {
        return mText.toString();
    }
}
