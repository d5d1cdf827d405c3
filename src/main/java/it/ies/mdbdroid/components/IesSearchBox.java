package it.ies.mdbdroid.components;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.ies.mdbdroid.R;

/**
 * Search field whose text changes go to the given watcher.
 */
public class IesSearchBox extends LinearLayout {

    private EditText searchText;

    public IesSearchBox(Context context) {
        super(context);
        init(context);
    }

    public IesSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSearchBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ies_mdb_search_box, this, true);
        searchText = findViewById(R.id.mdbSearchText);
    }

    public void addSearchTextChangedListener(TextWatcher watcher) {
        // Each call adds one more watcher. None is removed here, so repeated calls run the search
        // several times.
        searchText.addTextChangedListener(watcher);
    }

    public void setTextSearch(String text) {
        // setText also fires the registered watchers, so set text goes through the same search.
        // null becomes "".
        searchText.setText(text == null ? "" : text);
    }
}
