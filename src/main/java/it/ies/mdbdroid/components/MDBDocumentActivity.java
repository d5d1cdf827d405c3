/*
 * Actions a host screen implements: pick a document, take a camera photo, or download a stored
 * document.
 */
package it.ies.mdbdroid.components;

import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;

public interface MDBDocumentActivity {
    void selectDocument();
    void selectFromCamera();
    void downloadDocument(DBClassDocuments doc);
}
