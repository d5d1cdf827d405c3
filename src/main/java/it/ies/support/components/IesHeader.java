/*
 * Header bar that inflates a layout with an up arrow, a bold title and a normal title.
 * setHeaderText shows or hides each piece, and tapping the arrow sends a back press to the hosting
 * Activity.
 */
package it.ies.support.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ies.support.R;

/**
 *  layout header bar.
 */
public class IesHeader extends RelativeLayout implements View.OnClickListener {

    private final LayoutInflater mInflater;

    private ImageView backImage;
    private TextView boldTitle;
    private TextView normalTitle;


    public IesHeader(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    public IesHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        loadViews();

    }

    public IesHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    private void loadViews() {
        this.mInflater.inflate(R.layout.header_bar,this);

        backImage = (ImageView) findViewById(R.id.header_image_up_button);
        // The header handles the arrow click itself.
        backImage.setOnClickListener(this);
        boldTitle = (TextView) findViewById(R.id.textHeader);
        normalTitle = (TextView) findViewById(R.id.textHeaderSection);

    }

    public void setHeaderText(boolean showBackArrow,  String boldTitle, String normalTitle) {

        // The parameters shadow the TextView fields, so the views are reached through this.
        String boldTitle_ = boldTitle;
        String normalTitle_ = normalTitle;

        // INVISIBLE keeps the arrow's space when it is hidden, so the titles do not shift.
        int  backVisibility = showBackArrow ? View.VISIBLE: View.INVISIBLE;
        // Visibility depends on the bold TextView field, not on the argument. The bold text is
        // therefore shown whenever that view was found, and a null argument is set as its text.
        int boldVisibility = this.boldTitle != null ? View.VISIBLE : View.GONE;
        // A null normal title removes that text with GONE and leaves its old content untouched.
        int normalVisibility = normalTitle != null ? View.VISIBLE : View.GONE;

        backImage.setVisibility(backVisibility);
        this.boldTitle.setVisibility(boldVisibility);
        this.normalTitle.setVisibility(normalVisibility);



        if (boldVisibility == View.VISIBLE)
            this.boldTitle.setText(boldTitle_);

        if (normalVisibility == View.VISIBLE)
            this.normalTitle.setText(normalTitle_);

    }

    @Override
    public void onClick(View v) {
        // Only an Activity context gets the back press. With any other root context the tap does
        // nothing.
        if(getRootView().getContext() instanceof Activity) {
            ((Activity)(getRootView().getContext())).onBackPressed();
        }
    }
}
