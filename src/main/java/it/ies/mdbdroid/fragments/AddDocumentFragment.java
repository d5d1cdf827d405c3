/*
 * Collects one or more files plus a document type, optional categories and a note, and hands them
 * to the host activity as Attachment objects. newInstance stores the chosen DBClass, the theme and
 * a fresh URI list in static fields, so every instance reads the latest values and putNewAttach
 * relies on that list. onCreateView wires the type and category pickers, which fill textType,
 * selectedType and categoriesText. okButtonClicked checks those fields, reads every queued URI
 * into bytes, and passes the result to the listener bound in onAttach. The cancel button only asks
 * that listener to close the view.
 */
package it.ies.mdbdroid.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.ImageAttachAdapter;
import it.ies.mdbdroid.components.IesButtonFooter;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.nachos.NachoTextView;
import it.ies.support.components.nachos.chip.Chip;
import it.ies.support.gps.GPSActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddDocumentFragment extends Fragment implements IesButtonFooter.IesBottonButtonWatcher {
    private static final String TAG = "ADD_DOCUMENT";

    private EditText noteText;
    private EditText textType;
    private View layoutCat;
    private View layoutType;

    private GridView gridAttach;

    private IesHeader documentHeader;

    /**
     * Shared by every instance of the fragment; newInstance resets it to an empty list,
     * putNewAttach adds to it and long clicks on the grid remove from it.
     */
    private static ArrayList<Uri> fileList;

    private ImageAttachAdapter attachAdapter;

    /**
     * Index into latestClassChecked.getDocumentsTypes(); it stays 0 until the user taps a type,
     * and okButtonClicked uses it only once textType is non-empty.
     */
    private int selectedType;

    private NachoTextView categoriesText;
    private TextView categoriesRequired;
    /**
     * When true, at least one category must be entered before OK succeeds; set through
     * setDocumentiObbligatori.
     */
    private boolean docObbligatori = false;

    private OnAddDocumentFragmentInteractionListener mListener;

    private ArrayList<String> categoriesList;
    /**
     * Parallel to categoriesList: entry i records whether the category at index i is checked in
     * the multi-choice dialog.
     */
    private boolean[] categoriesListStatus;

    private static IesThemeInfo themeInfo;

    private static DBClass latestClassChecked;

    public AddDocumentFragment() {
        // Required empty public constructor
    }


    public static AddDocumentFragment newInstance(DBClass classChecked, IesThemeInfo theme) {
        AddDocumentFragment fragment = new AddDocumentFragment();
        Bundle args = new Bundle();
        // The class, a new empty file list and the theme go into static fields rather than the
        // arguments bundle, so creating another instance replaces what an existing one reads.
        latestClassChecked = classChecked;
        fileList = new ArrayList<Uri>();
        themeInfo = theme;

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_document, container, false);

        Button buttonOk;
        Button buttonCancel;


        documentHeader=view.findViewById(R.id.addDocumentHeader);

        textType = view.findViewById(R.id.typeText);
        textType.setOnClickListener(v -> showTypeChoices());

        layoutType = view.findViewById(R.id.layoutType) ;
        layoutType.setOnClickListener(v -> showTypeChoices());

        layoutCat = view.findViewById(R.id.layoutCat);
        layoutCat.setOnClickListener(v -> showCategoriesChoices());

        gridAttach = view.findViewById(R.id.gridAttach);

        documentHeader.setHeaderProperty(false, false, null);
        documentHeader.SetHeaderText("NUOVO ALLEGATO", 0, false, null);

        noteText = view.findViewById(R.id.noteText);

        prepareGrid();

        buttonOk = view.findViewById(R.id.buttonFooterOk);
        buttonOk.setOnClickListener(v -> okButtonClicked());

        buttonCancel = view.findViewById(R.id.buttonFooterCancel);
        buttonCancel.setOnClickListener(v -> cancelButtonClicked(0));

        this.categoriesText=view.findViewById(R.id.catText);
        this.categoriesText.addChipTerminator(';', 2);
        categoriesText.setOnClickListener(v -> showCategoriesChoices());

        this.categoriesRequired=view.findViewById(R.id.singleCheckedTextViewRequiredCat);
        // docObbligatori may have been set before the view existed, so the label visibility is
        // applied here as well as in setDocumentiObbligatori.
        if(docObbligatori){
            categoriesRequired.setVisibility(View.VISIBLE);
        }else{
            categoriesRequired.setVisibility(View.GONE);
        }

        // Rebuilt on every view creation in the class's category order, and the flags below start
        // all false, so earlier checks in the dialog are cleared.
        categoriesList=new ArrayList<>();

        for(DBDocumentCategories cat : latestClassChecked.getDocumentsCategories()){
            categoriesList.add(cat.getDescription());
        }
        categoriesListStatus=new boolean[categoriesList.size()];

        return view;
    }

    private void showCategoriesChoices() {
        CharSequence[] chars = categoriesList.toArray(new CharSequence[categoriesList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme());

        // The flag is written as soon as an item is toggled, so choices survive a dialog closed
        // without OK, while the text field only changes on OK.
        builder.setMultiChoiceItems(chars, categoriesListStatus, (dialog, which, isChecked) -> {
            categoriesListStatus[which]=isChecked;
        });

        builder.setTitle("Seleziona categorie");
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Joins the checked descriptions, each followed by " ;"; with categories A, B and C
            // and only A and C checked, the text becomes "A ;C ;".
            StringBuilder value=new StringBuilder();
            for(int j=0;j<categoriesList.size();j++){
                if(categoriesListStatus[j]){
                    value.append(categoriesList.get(j));
                    value.append(" ;");
                }
            }
            categoriesText.setText(value.toString());
        });

        AlertDialog alert = builder.create();
        alert.show();
        themeInfo.getDialogDivider(alert, getActivity());
    }

    private void showTypeChoices() {
        List<String> types = new ArrayList<>();

        // Built in the same order as getDocumentsTypes(), so the position chosen in the dialog is
        // a valid index into that list for okButtonClicked.
        for(DBDocumentTypes type : latestClassChecked.getDocumentsTypes()){
            types.add(type.getDescription());
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme());
        CharSequence[] array = (CharSequence[]) types.toArray(new CharSequence[types.size()]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_single_choice, android.R.id.text1, types.toArray(new String[types.size()]));

        // Item 0 is highlighted but its callback does not run, so textType stays empty until an
        // item is tapped and the required-field check in okButtonClicked still applies.
        builder.setSingleChoiceItems(array, 0, (dialog, which) -> {
            selectedType = which;
            textType.setText(types.get(which));
        });


        // No handler is needed because the choice is already stored by the item callback.
        builder.setPositiveButton("OK", null);

        builder.setTitle("Tipo allegato");

        AlertDialog alert = builder.show();
        themeInfo.getDialogDivider(alert, getActivity());
    }

    private void prepareGrid() {

        attachAdapter = new ImageAttachAdapter(getActivity(), fileList, true, false);
        gridAttach.setAdapter(attachAdapter);

        //rimozione item
        gridAttach.setOnItemLongClickListener((parent, view, position, id) -> {
            // Positions at or past the end of fileList are ignored, but the long click is still
            // reported as consumed.
            if (position < fileList.size()) {
                fileList.remove(position);
                attachAdapter.putList(fileList);
                IesToast.ShowIesToast(getActivity(), "Elemento eliminato", 0).show();
            }
            return true;
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnAddDocumentFragmentInteractionListener) {
            mListener = (OnAddDocumentFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddDocumentFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void putNewAttach(android.net.Uri uri) {
        // fileList is null until newInstance has run; attachAdapter is created in prepareGrid, so
        // this expects the view to exist.
        if (fileList != null) {
            fileList.add(uri);
            attachAdapter.putList(fileList);
        }
    }

    @Override
    public void okButtonClicked() {
        List<Attachment> returnFiles = new ArrayList<>();

        // A type is always required, categories only when docObbligatori is true, and the file
        // list is checked only after both pass.
        if (textType.length() < 1 || ( docObbligatori && categoriesText.length() < 1)) {
            AlertDialog alert = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                    .setTitle("Attenzione")
                    .setMessage("Ci sono campi obbligatori non compilati, ricontrollare i dati inseriti")
                    .setPositiveButton("Ok", null)
                    .create();
            alert.show();
            themeInfo.getDialogDivider(alert, getActivity());
        } else {

            if (fileList.size() == 0) {
                AlertDialog alert = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                        .setTitle("Attenzione")
                        .setMessage("Non è stato inserito alcun allegato")
                        .setPositiveButton("Ok", null)
                        .create();
                alert.show();
                themeInfo.getDialogDivider(alert, getActivity());
            } else {

                // Every queued file gets the same type, categories, note and current location; the
                // files differ only in name, bytes and URI string.
                for(android.net.Uri  file : fileList){

                    try {

                        List<DBDocumentTypes> temp = latestClassChecked.getDocumentsTypes();
                        List<DBDocumentCategories> cats = latestClassChecked.getDocumentsCategories();

                        InputStream inputStream = getActivity().getContentResolver().openInputStream(file);

                        DBDocumentTypes type = temp.get(selectedType);

                        List<Chip> catsChip = categoriesText.getAllChips();

                        List<Integer> selectedCats = new ArrayList<>();

                        // Each chip's string form is compared with every category description, and
                        // every match adds that category's ID, so two categories with the same
                        // description are both added.
                        for(Chip chip : catsChip){
                            String cat = chip.toString();

                            for(DBDocumentCategories obj : cats){
                                if(obj.getDescription().equals(cat)){
                                    selectedCats.add(obj.getID());
                                }
                            }
                        }

                        byte[] data = getBytes(inputStream);
                        // getBytes leaves the stream open, so it is closed here after reading.
                        inputStream.close();

                        // The host must also be a GPSActivity; a failed cast, like any other
                        // failure for this file, is caught below and the file is left out.
                        Location l=((GPSActivity)getActivity()).getCurrentLocation();
                        // file.getPath() becomes the sanitized file name, and file.toString()
                        // becomes both the full path and the uri.
                        Attachment newFile = new Attachment(file.getPath(),
                                data,
                                type.getID(),
                                selectedCats,
                                noteText.getText().toString(),
                                file.toString(), l );

                        returnFiles.add(newFile);

                    }catch (Exception e){
                        // The trace is printed and the loop moves on to the next URI without
                        // adding this one.
                        e.printStackTrace();
                    }
                }

                // Called even when every file failed, in which case the list is empty.
                mListener.addNewAttachment(returnFiles);


            }

        }
    }

    /**
     * Copies the stream in reads of up to 1024 bytes until read returns -1; a 2500-byte stream is
     * written as 1024, 1024 and 452 bytes.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public void cancelButtonClicked(int pag) {
        // pag is not used; cancelling only notifies the listener.
        mListener.closeAddDocumentView();
    }

    public interface OnAddDocumentFragmentInteractionListener {
        void addNewAttachment(List<Attachment> AttList);

        void closeAddDocumentView();
    }

    /**
     * Can run before or after onCreateView; the null check covers the case where the label does
     * not exist yet.
     */
    public void setDocumentiObbligatori() {
        this.docObbligatori=true;
        if(categoriesRequired!=null){
            this.categoriesRequired.setVisibility(View.VISIBLE);
        }
    }


}
