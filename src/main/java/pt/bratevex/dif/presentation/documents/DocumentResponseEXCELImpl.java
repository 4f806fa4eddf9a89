/*
 * Wraps an Excel document as a downloadable response. It forces the file name to end in .xls, sets
 * the Excel MIME type, and writes the document's exported bytes as the body.
 */
package pt.bratevex.dif.presentation.documents;

import java.io.IOException;
import java.io.OutputStream;

import pt.bratevex.utils.documents.DocumentFactory;
import pt.bratevex.utils.documents.excel.ExcelDocument;

public class DocumentResponseEXCELImpl extends AbstractDocumentResponse {

    /**
     * Runs after super() has stored the file name and before the constructor body, so the document
     * gets the suffixed name.
     */
    ExcelDocument document = DocumentFactory.getExcelDocument(getFileName());




    public DocumentResponseEXCELImpl(String fileName) {
        // The check ignores case, so "report.XLS" is kept as it is and "report" becomes
        // "report.xls". The second constructor repeats the check and finds the suffix already
        // present.
        this(fileName.toLowerCase().endsWith(".xls") ? fileName : fileName + ".xls", false);
    }


    public DocumentResponseEXCELImpl(String fileName, Boolean usePlainText) {
        super(fileName.toLowerCase().endsWith(".xls") ? fileName : fileName + ".xls");

        setDocumentType("application/vnd.ms-excel");

        document.setUsePlainText(usePlainText);
    }


    public ExcelDocument getDocument() {
        return document;
    }


    public void setUsePlainText(Boolean usePlainText) {
        this.document.setUsePlainText(usePlainText);
    }


    @Override
    public void writeData(OutputStream out) throws IOException {
        // The whole export is built in memory before it is written.
        out.write(document.exportAsOutputStream().toByteArray());
    }
}
