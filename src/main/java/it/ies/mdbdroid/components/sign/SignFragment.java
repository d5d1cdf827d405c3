/*
 * Shows a signature screen built from a SignModel passed through the arguments Bundle: a header,
 * an optional HTML info text whose size the options menu changes, a name field and a FirmaView
 * drawing area. The model and theme are read in onCreate, the views are bound in onCreateView, and
 * the hosting activity is captured in onAttach; the activity must implement both IesBase and
 * OnNewFirmaListener. The two buttons share one click handler that tells them apart by their view
 * tags. Confirming stores the FirmaView's Base64 image and the name into the model and hands that
 * same model to the listener.
 */
package it.ies.mdbdroid.components.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IesBase;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.FirmaView;
import it.ies.support.components.IesHeader;

public class SignFragment extends Fragment implements SignFragmentInterface, View.OnClickListener {

    private static final String ARG_SECTION = "section";
    private static final String ARG_MODEL = "model";
    private static final String ARG_THEME = "theme";

    Button buttonAnnulla,buttonConferma;
    IesHeader iesHeader;
    private TextView tv_testo;
    FirmaView firmaView;
    EditText editIntestario;
    /**
     * Read from the arguments in onCreate, so a fragment recreated by the system gets its own again.
     */
    private SignModel signModel;
    private IesThemeInfo themeInfo;
    private static final String TAG = "FIRMA_FRAGMENT";
    private ImageView imageFirma;

    /**
     * Tags stored on the two buttons so onClick can tell them apart; the values only have to
     * differ from each other.
     */
    private static final int BUTTON_ANNULLA = 1234;
    private static final int BUTTON_CONFERMA = 1235;

    /**
     * The hosting activity, set in onAttach; it receives the model when a signature is confirmed.
     */
    OnNewFirmaListener mListener;


    public SignFragment() {
        // Required empty public constructor
    }

    /**
     * The model and theme go into the arguments Bundle; pIsFirmaDipendente is not used.
     */
    public static SignFragment newInstance(SignModel pSignModel, IesThemeInfo pThemeInfo, boolean pIsFirmaDipendente) {
        SignFragment fragment = new SignFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_THEME, pThemeInfo);
        args.putSerializable(ARG_MODEL, pSignModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs because onCreate calls setHasOptionsMenu(true); the items handled in
     * onOptionsItemSelected come from this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_size_text,menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Each item sets a fixed size of 14, 18 or 22 sp and scrolls the text back to its start,
        // so the reader begins again at the top of the resized text.
        if (id == R.id.text_100) {

            tv_testo.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tv_testo.scrollTo(0,0);

        } else if (id == R.id.text_120) {

            tv_testo.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            tv_testo.scrollTo(0,0);

        }
        else if (id == R.id.text_150) {

            tv_testo.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
            tv_testo.scrollTo(0,0);

        }

        // Returning false lets the selection go on to other handlers, including items not matched
        // here.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null unless setArguments was called, so the fragment must be created
        // through newInstance.
        signModel = (SignModel) getArguments().getSerializable(ARG_MODEL);
        themeInfo = (IesThemeInfo) getArguments().getSerializable(ARG_THEME);

        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG,"BUTTON CLICK: "+v);
        // Only the two buttons wired in onCreateView use this listener, and both carry an Integer
        // tag; a tag matching neither case does nothing.
        int buttonType = (int) v.getTag();
        AlertDialog dialogSignInfo;
        switch (buttonType){
            case BUTTON_ANNULLA:
                dialogSignInfo = new AlertDialog.Builder(getContext(),themeInfo.getDialogTheme()).setMessage("Sicuro di voler cancellare la firma?").setTitle("Rimozione firma").
                        setPositiveButton("Si",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                // Calls FirmaView's restart, gives it the stroke Paint from
                                // initCanvas again, then a new bitmap, and invalidates so it
                                // redraws; the placeholder image hidden by putFirmaPhoto is shown
                                // again.
                                firmaView.restartFirma();
                                initCanvas();
                                firmaView.putANewBitmap();
                                firmaView.invalidate();
                                imageFirma.setVisibility(View.VISIBLE);
                                dialog.cancel();
                            }

                        }).setNegativeButton("No", null).show();
                themeInfo.getDialogDivider(dialogSignInfo,getContext());
                break;
            case BUTTON_CONFERMA:

                // The name check comes first and applies only while the field is enabled, which
                // onCreateView allows only when the model had no firmatario; a preset name is
                // never checked.
                if(editIntestario.isEnabled() && editIntestario.getText().toString().equals("")){
                    dialogSignInfo = new AlertDialog.Builder(getContext(),themeInfo.getDialogTheme()).setTitle("Mancanza intestatario").setMessage("Per procedere è necessario indicare l'intestatario").setPositiveButton("OK",null).show();
                    themeInfo.getDialogDivider(dialogSignInfo,getContext());

                } else if(firmaView.isDrawed()) {

                    // Reached only when a name is available and something has been drawn; the name
                    // appears in the confirmation message.
                    dialogSignInfo = new AlertDialog.Builder(getContext(), themeInfo.getDialogTheme()).setMessage("Sicuro di voler concludere la consegna a " + editIntestario.getText().toString() + " ?").setTitle("Termina consegna").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {

                            signModel.firmImg = firmaView.GetBase64Bitmap();
                            // A preset firmatario is kept and only a missing one is filled from
                            // the field; a model arriving with a name ignores the field, which is
                            // disabled in that case anyway.
                            if (signModel.firmatario == null) {
                                signModel.firmatario = editIntestario.getText().toString();
                            }
                            // The listener receives the same model instance that came through the
                            // arguments, now carrying firmImg; each accepted confirmation calls it
                            // again.
                            mListener.onNewFirmaResponseOperation(signModel);
                            dialog.cancel();
                        }
                    }).setNegativeButton("No", null).show();
                    themeInfo.getDialogDivider(dialogSignInfo, getContext());

                }else{
                    dialogSignInfo = new AlertDialog.Builder(getContext(),themeInfo.getDialogTheme()).setTitle("Mancanza firma").setMessage("Per procedere è necessario firmare il modulo nello spazio").setPositiveButton("OK",null).show();
                    themeInfo.getDialogDivider(dialogSignInfo, getContext());

                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity){
        // Arguments are read here, before onCreate, which works because newInstance sets them
        // before the fragment is attached.
        super.onAttach(activity);
        ((IesBase) activity).sectionAttached(getArguments().getInt(ARG_SECTION));
        // The host must also implement OnNewFirmaListener; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try{
            mListener = (OnNewFirmaListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity + " must implement OnNewKitListener");
        }
    }

    /**
     * Loads an existing bitmap into the drawing area and hides the placeholder image, which a
     * later reset shows again; does nothing before onCreateView has bound the views.
     */
    public void putFirmaPhoto(Bitmap pBitmap){

        if(firmaView!=null){

            imageFirma.setVisibility(View.GONE);

            firmaView.putBitmap(pBitmap);
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign, container, false);

        firmaView = (FirmaView) v.findViewById(R.id.firmaView);
        imageFirma = (ImageView) v.findViewById(R.id.imageFirma);

        // The stroke Paint is applied as soon as the FirmaView is found, the same step a reset
        // repeats.
        initCanvas();


        editIntestario = (EditText) v.findViewById(R.id.editIntestario);

        // A preset firmatario locks the field, which also turns off the empty-name check in
        // onClick.
        if(signModel.firmatario!=null) {
            editIntestario.setText(signModel.firmatario);
            editIntestario.setEnabled(false);
        }else {
            editIntestario.setEnabled(true);
        }

        iesHeader = (IesHeader) v.findViewById(R.id.headerFirma);

        buttonAnnulla = (Button) v.findViewById(R.id.buttonFirmaAnnulla);
        buttonAnnulla.setTag(BUTTON_ANNULLA);
        buttonAnnulla.setOnClickListener(this);
        buttonConferma = (Button) v.findViewById(R.id.buttonFirmaConferma);
        buttonConferma.setTag(BUTTON_CONFERMA);
        buttonConferma.setOnClickListener(this);
        // signInfoText must not be null, since equals is called on it; an empty string hides the
        // text view, and any other value is rendered as HTML.
        String info_new = signModel.signInfoText;

        tv_testo = (TextView)v.findViewById(R.id.tv_testo);
        if(info_new.equals("")) tv_testo.setVisibility(View.GONE);
        else tv_testo.setText(Common.fromHtml(info_new));
        // Lets the text scroll inside its own view; onOptionsItemSelected resets this scroll after
        // resizing.
        tv_testo.setMovementMethod(new ScrollingMovementMethod());

        iesHeader.setHeaderText(true,signModel.signHeaderText,"");

        return v;
    }

    /**
     * Builds the stroke Paint for FirmaView: anti-aliased, dark gray, 12 px wide with round joins
     * and caps. It runs on view creation and again after every reset, so both start with the same
     * pen.
     */
    private void initCanvas(){
        Paint mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);
        mBackgroundPaint.setColor(Color.DKGRAY);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setStrokeWidth(12);

        firmaView.setmPaint(mBackgroundPaint);
    }


    /**
     * Implemented by the hosting activity, checked in onAttach, and called with the filled model
     * each time a confirmation dialog is accepted.
     */
    public interface OnNewFirmaListener{
        void onNewFirmaResponseOperation(SignModel pSignModel);
    }

}
