/*
 * Shows a panel of group actions and reports every click to the host activity as the clicked
 * view's String tag, together with the location last given to setLocation. The host chooses which
 * actions are active through setButtonVisibility. Those flags are stored first and applied by
 * setVisbility, which acts only once the flags exist and onCreateView has looked up the views, so
 * the two calls may come in either order. Inactive photo, note and document buttons are greyed and
 * retagged, while the georeference and contract-info entries are removed from the layout.
 * Horizontal swipes on the container are only detected and logged.
 */
package it.ies.mdbdroid.fragments;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;

public class OtherGroupActivityFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "OTHER_GROUP_FRAGMENT";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so clicks that arrive after detaching are silently
     * dropped.
     */
    private OnOtherGroupActivityFragmentListener mListener;

    private View viewNote;
    private View viewDocument;
    private View viewInfoContratto;
    private View viewGeorefernce;
    private View viewFotografie;
    private LinearLayout otherLayout;
    /**
     * Stays false until setButtonVisibility runs, so setVisbility does not restyle the layout
     * using the default false flags.
     */
    private boolean visibilitySetted=false;
    /**
     * Holds View.VISIBLE or View.GONE, ready for setVisibility, while the boolean flags below mean
     * enabled or disabled instead of shown or hidden.
     */
    private int geoVisibility;
    private int infoVisibility;
    private boolean noteVisibility;
    private boolean documentButton;
    private boolean fotoVisibility;
    /**
     * Stays null until setLocation is called, and is passed unchanged with every click, so
     * listeners must accept a null location.
     */
    private Location currentLocation;

    /**
     * Keeps the X of the last touch events between calls of checkSwipe, because each event arrives
     * in a separate call.
     */
    private float downX;
    private float upX;

    private Button buttonFotografie;
    private Button buttonGeorefernce;
    private Button buttonInfoContratto;
    private Button buttonNote;
    private Button buttonDocument;

    private ImageView img_btn1;
    private ImageView img_btn2;
    private ImageView img_btn4;
    private ImageView img_btn5;

    private TextView tv_btn1;
    private TextView tv_btn2;
    private  TextView tv_btn4;
    private TextView tv_btn5;


    public OtherGroupActivityFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment OtherGroupActivityFragment.
     */
    public static OtherGroupActivityFragment newInstance() {
        // The argument bundle stays empty because this fragment takes no parameters.
        OtherGroupActivityFragment fragment = new OtherGroupActivityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public void setButtonVisibility(boolean visibilityFoto,boolean visibilityGeo,boolean visibilityInfo,boolean visibilityNote,boolean visibilityContratto){
        fotoVisibility=visibilityFoto;
        // For geo and info, false removes the entry from the layout (GONE) instead of disabling
        // it. The setVisbility call below applies the flags at once if the views exist; otherwise
        // onCreateView applies them later.
        geoVisibility=visibilityGeo?View.VISIBLE:View.GONE;
        infoVisibility=visibilityInfo?View.VISIBLE:View.GONE;
        noteVisibility=visibilityNote;
        documentButton=visibilityContratto;
        visibilitySetted=true;
        setVisbility();
    }

    public void setLocation(Location theLocation){
        currentLocation=theLocation;
    }

    /**
     * Disabling only swaps the button tag to "DISABILITATO", so a click still reaches the listener
     * with that tag. Enabling recolours and puts the original tag back.
     */
    private void setVisbility(){
        String disable="DISABILITATO";
        // Both guards are needed: flags must have been set, and viewFotografie being non-null
        // shows that onCreateView has already found every view used below.
        if(visibilitySetted){
            if(viewFotografie!=null) {
                    // The same grey is used for the label text and, through screen, as the tint of
                    // the icon.
                    int disableColor=0xFFA0A0A0;
                    if(!fotoVisibility) {
                        buttonFotografie.setTag(disable);
                        img_btn2.getDrawable().setColorFilter(screen(disableColor));
                        tv_btn2.setTextColor(disableColor);
                    } else {
                        buttonFotografie.setTag("FOTOGRAFIE");
                        // screen(0xFF000000) is an identity filter, so it restores the icon's own
                        // colours after an earlier disable, since a filter set on the drawable
                        // otherwise stays.
                        img_btn2.getDrawable().setColorFilter(screen(0xFF000000));
                        tv_btn2.setTextColor(0xFF000000);
                    }
                    if(!noteVisibility) {
                        buttonNote.setTag(disable);
                        img_btn4.getDrawable().setColorFilter(screen(disableColor));
                        tv_btn4.setTextColor(disableColor);
                    } else {
                        buttonNote.setTag("NOTE");
                        img_btn4.getDrawable().setColorFilter(screen(0xFF000000));
                        tv_btn4.setTextColor(0xFF000000);
                    }
                    if(!documentButton) {
                        buttonDocument.setTag(disable);
                        img_btn5.getDrawable().setColorFilter(screen(disableColor));
                        tv_btn5.setTextColor(disableColor);
                    } else {
                        buttonDocument.setTag("DOCUMENTI");
                        img_btn5.getDrawable().setColorFilter(screen(0xFF000000));
                        tv_btn5.setTextColor(0xFF000000);
                    }
                // Georeference and contract info are hidden through their container views and are
                // never retagged.
                viewGeorefernce.setVisibility(geoVisibility);
                viewInfoContratto.setVisibility(infoVisibility);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_other_group_activity, container, false);
        otherLayout=(LinearLayout)rootView.findViewById(R.id.otherLayout);
        // The listener returns the result of checkSwipe; returning true consumes the touch event.
        otherLayout.setOnTouchListener((View view,MotionEvent motionEvent)->{return (checkSwipe(motionEvent));});
        buttonFotografie=(Button)rootView.findViewById(R.id.buttonFotografie);
        buttonGeorefernce=(Button)rootView.findViewById(R.id.buttonGeorefernce);
        buttonInfoContratto=(Button)rootView.findViewById(R.id.buttonInfoContratto);
        buttonNote=(Button)rootView.findViewById(R.id.buttonNote);
        buttonDocument=(Button)rootView.findViewById(R.id.buttonDocument);
        viewFotografie=rootView.findViewById(R.id.viewFoto);
        viewGeorefernce=rootView.findViewById(R.id.viewGeo);
        viewInfoContratto=rootView.findViewById(R.id.viewInfo);
        viewNote=rootView.findViewById(R.id.viewNote);
        viewDocument=rootView.findViewById(R.id.viewDocument);
        // These tags are what onClick forwards. Each container and its button carry the same tag,
        // so a click on either one reports the same action.
        viewNote.setTag("NOTE");
        viewFotografie.setTag("FOTOGRAFIE");
        viewGeorefernce.setTag("GEOREFERENCE");
        viewInfoContratto.setTag("INFO_CONTRATTO");
        viewDocument.setTag("DOCUMENTI");
        buttonNote.setTag("NOTE");
        buttonFotografie.setTag("FOTOGRAFIE");
        buttonGeorefernce.setTag("GEOREFERENCE");
        buttonInfoContratto.setTag("INFO_CONTRATTO");
        buttonDocument.setTag("DOCUMENTI");

        // The fragment itself handles the clicks of all ten views through onClick.
        viewNote.setOnClickListener(this);
        viewInfoContratto.setOnClickListener(this);
        viewGeorefernce.setOnClickListener(this);
        viewFotografie.setOnClickListener(this);
        viewDocument.setOnClickListener(this);
        buttonNote.setOnClickListener(this);
        buttonInfoContratto.setOnClickListener(this);
        buttonGeorefernce.setOnClickListener(this);
        buttonDocument.setOnClickListener(this);

        img_btn1 = (ImageView) rootView.findViewById(R.id.img_btn1);   //icon
        tv_btn1 = (TextView) rootView.findViewById(R.id.tv_btn1);   //text description
        buttonFotografie.setOnClickListener(this);

        img_btn2 = (ImageView) rootView.findViewById(R.id.img_btn2);   //icon
        tv_btn2 = (TextView) rootView.findViewById(R.id.tv_btn2);   //text description

        img_btn4 = (ImageView) rootView.findViewById(R.id.img_btn4);   //icon
        tv_btn4 = (TextView) rootView.findViewById(R.id.tv_btn4);   //text description

        img_btn5 = (ImageView) rootView.findViewById(R.id.img_btn5);   //icon
        tv_btn5 = (TextView) rootView.findViewById(R.id.tv_btn5);   //text description

        // Applies any flags set through setButtonVisibility before the view existed.
        setVisbility();
        return rootView;
    }

    /**
     * deltaX is downX minus upX. For example, down at 300 and up at 120 gives 180, which logs
     * RIGHT. The method returns true only when the event's X differs from the stored downX, with
     * no minimum distance, so any horizontal movement counts.
     */
    private boolean checkSwipe(MotionEvent motionEvent){
        boolean result=false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getX();
            }
            case MotionEvent.ACTION_UP:{
                upX = motionEvent.getX();
                float deltaX = downX - upX;
                if( Math.abs(deltaX)>0 ){
                    result=true;
                    if (deltaX >= 0) {
                        Log.d(TAG,"RIGHT");
                    } else {
                        Log.d(TAG,"LEFT");
                    }
                }
            }
        }
        return result;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching throws a
        // RuntimeException.
        if (context instanceof OnOtherGroupActivityFragmentListener) {
            mListener = (OnOtherGroupActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOtherGroupActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // The tag is cast to String; a disabled button reports "DISABILITATO" instead of its
        // action name.
        String tagName=(String)v.getTag();
        if (mListener != null) {
            mListener.otherGroupClicked(tagName,currentLocation);
        }
    }

    // This interface must be implemented by activities that contain this
    // fragment to allow an interaction in this fragment to be communicated
    // to the activity and potentially other fragments contained in that
    // activity.
    public interface OnOtherGroupActivityFragmentListener {
        void otherGroupClicked(String tag, Location currentLocation);
    }

    /**
     * LightingColorFilter multiplies each RGB channel by mul/255 and then adds add. With color
     * 0xFFA0A0A0, mul is 0x5F per channel, so black becomes 0xA0 and white becomes 0x5F+0xA0 =
     * 0xFF, squeezing the icon into light grey. With 0xFF000000, mul is 0xFF and add is 0, so
     * colours are unchanged.
     */
    static ColorFilter screen(int color){
        ColorFilter filter = new LightingColorFilter( 0xFFFFFFFF-color,color);
        return filter;
    }
}
