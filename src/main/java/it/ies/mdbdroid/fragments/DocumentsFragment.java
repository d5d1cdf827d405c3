/*
 * Shows the documents linked to one element of a DBClass as a list, with a header that displays
 * their count and a back control, plus a button for adding a new document. The host activity must
 * implement OnFragmentInteractionListener, since onAttach throws otherwise; the button forwards to
 * its openNewDocument and the header's back control to the activity's back handling. Data arrives
 * through loadElement, which fetches the documents by the element's id, while the views exist only
 * after onCreateView. Both paths call initInfo, so the list fills whichever of the two runs last.
 */
package it.ies.mdbdroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.DocumentItemAdapter;
import it.ies.mdbdroid.components.IesInnerHeader;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.common.IesThemeInfo;

import java.util.List;

public class DocumentsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, IesInnerHeader.OnClickBackListener {

    private static final String TAG = "DOCUMENT_FRAGMENTS";
    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick checks it for null so a
     * click arriving after detach does nothing.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Static, so it is shared by every instance, and the last newInstance call wins. It is not
     * stored in the arguments Bundle, so it is null unless newInstance has run in this process.
     */
    private static IesThemeInfo themeInfo;
    private ListView filterList;
    private View documentEmpty;
    private IesInnerHeader documentsHeader;
    private DBClassElement element;
    private DBClass elementClass;
    /**
     * Set only by loadElement, together with elementClass, so initInfo treats a non-null
     * elementClass as proof that this list has been fetched.
     */
    private List<DBClassDocuments> documentsList;
    private DocumentItemAdapter adapter;
    private Button buttonNewDocument;



    /**
     * The theme goes into the shared static field rather than the Bundle, so the arguments hold
     * nothing.
     */
    public static DocumentsFragment newInstance(IesThemeInfo tinfo) {

        themeInfo = tinfo;
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DocumentsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_documents, container, false);
        documentsHeader = (IesInnerHeader) v.findViewById(R.id.documentsHeader);

        // A missing theme or a zero secondary color means there is none, so the header falls back
        // to red instead of resolving resource id 0.
        if (themeInfo == null || themeInfo.getSecondaryColor() == 0) {
            documentsHeader.setHeaderProperty(true, true, "\uf0c6", Color.RED);
        } else {
            documentsHeader.setHeaderProperty(true, true, "\uf0c6", getResources().getColor(themeInfo.getSecondaryColor()));
        }
        // Starts with a count of zero; initInfo replaces it with the real document count once an
        // element is loaded.
        documentsHeader.SetHeaderText("Allegati", 0, true, null);
        documentsHeader.setOnClickBackListener(this);

        documentEmpty = v.findViewById(R.id.documentEmpty);

        filterList = v.findViewById(R.id.documentList);
        filterList.setEmptyView(documentEmpty);
        // Registering the list makes a long press on a row open a context menu through this
        // fragment.
        registerForContextMenu(filterList);
        filterList.setOnItemClickListener(this);
        
        // Only this button is registered with onClick, so every onClick call means a new document
        // was requested.
        buttonNewDocument = (Button) v.findViewById(R.id.buttonNewDocument);
        buttonNewDocument.setOnClickListener(this);

        // Covers the case where loadElement ran before the view existed: the fetched list is shown
        // as soon as the views are found.
        initInfo();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here means later uses of mListener can assume a host that implements the
        // interface, apart from the null period after detach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Can be called before or after onCreateView. The documents are fetched right away by the
     * element's id, so an element with id 42 asks elementClass for the documents of object 42, and
     * initInfo shows them if the views exist yet.
     */
    public void loadElement(DBClass elementClass, DBClassElement el) {
        this.elementClass = elementClass;
        this.element = el;
        documentsList = elementClass.getObjectDocuments(element.getId());
        initInfo();
    }

    private void initInfo() {
        // Before onCreateView the header is null, so only the fields are kept and onCreateView
        // calls this again; before loadElement, elementClass is null and the list stays as it is.
        if ((elementClass != null) && (documentsHeader != null)) {
            documentsHeader.SetHeaderText("Allegati", documentsList.size(), true, null);
            // With zero documents the adapter is cleared, so the empty view is shown.
            if (documentsList.size() > 0) {
                // A fresh adapter is built on each call, so a second loadElement replaces the rows
                // instead of appending; it also gets the shared theme, which may be null.
                adapter = new DocumentItemAdapter(getActivity(), R.layout.document_row, documentsList, elementClass, themeInfo);
                filterList.setAdapter(adapter);
            } else {
                adapter = null;
                filterList.setAdapter(null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View item, int position, long id) {
        Log.d(TAG, "CIAO");
    }

    /**
     * Implemented by the host activity; openNewDocument is its only callback and is triggered by
     * the new-document button.
     */
    public interface OnFragmentInteractionListener {
        void openNewDocument();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null)
            mListener.openNewDocument();
    }

    @Override
    public void onBackClick() {
        // Forwards the header's back tap to the activity, so it behaves like the system back
        // button.
        Activity a = getActivity();
        a.onBackPressed();
    }

}
