package it.ies.mdbdroid.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.ImageAttachAdapter;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

/**
 * Form row of an attachment column (data type 99): the element's attachments in a grid.
 */
public class IesAttachEdit extends LinearLayout implements IesDynamicElement {

    private TextView label;
    private TextView elementRequired;
    private GridView grid;
    private DBClassColumns colInfo;
    private DBClassElement element;

    public IesAttachEdit(Context context) {
        super(context);
        init(context);
    }

    public IesAttachEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ies_mdb_attach_edit, this, true);
        label = findViewById(R.id.singleCheckedTextView);
        elementRequired = findViewById(R.id.elementRequired);
        grid = findViewById(R.id.gridAttach);
        // The required mark starts hidden until setElementRequired(true).
        elementRequired.setVisibility(GONE);
    }

    /**
     * isNew and columnType are not used by this row.
     */
    public void setElementInfo(DBClassColumns info, DBClassElement el, boolean isNew, int columnType) {
        colInfo = info;
        element = el;
        label.setText(info.getLabel());
        // The grid shows the attachments as they are now. Call updateAttachElements again after
        // they change.
        updateAttachElements();
    }

    public void updateAttachElements() {
        ArrayList<Uri> uris = new ArrayList<>();
        if (element != null && element.getAttachments() != null)
            for (Attachment a : element.getAttachments())
                if (a.getFullPath() != null) uris.add(Uri.fromFile(new File(a.getFullPath())));
        grid.setAdapter(new ImageAttachAdapter(getContext(), uris, true, true));
    }

    @Override
    public void setElementRequired(boolean required) {
        elementRequired.setVisibility(required ? VISIBLE : GONE);
    }

    @Override
    public String getCurrentValue() {
        // The value is the attachment count as text: "0" for an empty list, "" when there is no
        // element or no list.
        return element == null || element.getAttachments() == null ? "" : String.valueOf(element.getAttachments().size());
    }

    @Override
    public Boolean canProceed() {
        // The row passes when no column info was set or the column is optional. A required column
        // needs at least one attachment.
        return colInfo == null || !colInfo.isRequired() || (element != null && element.getAttachments() != null && !element.getAttachments().isEmpty());
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }
}
