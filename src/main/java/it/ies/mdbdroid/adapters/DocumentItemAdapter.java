/*
 * Builds one list row per DBClassDocuments attachment of a DBClass, showing its file name,
 * document type and category chips. Each row also has a popup menu to download the attachment or
 * read its notes. Category and type identifiers stored on each document are resolved to names by
 * scanning the lists held by the DBClass. Downloads are handed to the hosting screen, so the
 * adapter's context must be an MDBDocumentActivity.
 */
package it.ies.mdbdroid.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.components.MDBDocumentActivity;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.nachos.NachoTextView;

import java.util.ArrayList;
import java.util.List;

public class DocumentItemAdapter extends ArrayAdapter<DBClassDocuments>
{
	private final DBClass dbClass;
	/**
	 * Supplies the dialog theme and the divider styling for the notes dialog.
	 */
	private final IesThemeInfo themeInfo;
	private final Context ctx;

	public DocumentItemAdapter(Context contest, int rowRes, List<DBClassDocuments> objects, DBClass dbClass, IesThemeInfo themeInfo)
	{
		super(contest, rowRes, objects);

		this.dbClass = dbClass;
		this.themeInfo = themeInfo;
		this.ctx = contest;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = null;
		// A new row is inflated on every call and convertView is not reused, so no state from an
		// earlier binding carries over.
		rowView = inflater.inflate(R.layout.document_row, null);


		final DBClassDocuments item = getItem(position);

		TextView noteText = (TextView) rowView.findViewById(R.id.noteText);
		
		// Tapping the file name downloads directly, the same as the popup's download entry.
		noteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{

				((MDBDocumentActivity) ctx).downloadDocument(item);
			}
		});
		
        TextView documentType = (TextView) rowView.findViewById(R.id.textDocumentType);
		
		TextView btnMore = (TextView) rowView.findViewById(R.id.textMore);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popup = new PopupMenu(ctx, view);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.document_menu_entries, popup.getMenu());
			
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						final int itemId = menuItem.getItemId();
						if(itemId == R.id.documentDownload)
						{

								((MDBDocumentActivity) ctx).downloadDocument(item);
						}
						if(itemId == R.id.showDescription)
						{

							String msg="";
							// Empty notes give a toast instead of an empty dialog.
							if(item.getNotes().length()==0)
							{

								IesToast.ShowIesToast(getContext(), "nessuna descrizione per questo allegato", Toast.LENGTH_LONG).show();
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(ctx,themeInfo.getDialogTheme());
								builder.setTitle("Descrizione allegato");
								msg = item.getNotes().length() > 0 ? item.getNotes() : "Nessuna Descrizione";
								builder.setMessage(msg);

								builder.setPositiveButton("OK", null);

								AlertDialog dialog = builder.show();
								themeInfo.getDialogDivider(dialog, ctx);
							}
						}
						// Returning false reports the click as not consumed; the handling above
						// has already run.
						return false;
					}
				});

				popup.show();

			}
		});
		NachoTextView categories = (NachoTextView) rowView.findViewById(R.id.textCategories);
		categories.setEnabled(false);
		// A semicolon ends a chip, matching the " ;" separator appended below.
		categories.addChipTerminator(';', 2);
		
		String elenco ="";
		List<DBDocumentCategories> docCat = dbClass.getDocumentsCategories();
		// Each category id is matched against every known category. For ids 2 and 5 named A and B,
		// the text becomes "A ;B ;", and an unknown id adds nothing.
		for (Integer idCategoria : item.getCategories())
		{
			for(DBDocumentCategories categoria : docCat)	
			{
				if(categoria.getID() == idCategoria)
					elenco+=categoria.getName()+" ;";
			}
			
		}
		List<DBDocumentTypes> docTypes = dbClass.getDocumentsTypes();
		// If several types share the id, the last one wins; if none match, the type view keeps its
		// layout text.
		for(DBDocumentTypes tipo : docTypes)
		{
			if(tipo.getID() == item.getTypeID())
				documentType.setText(tipo.getDescription());
		}
		categories.setText(elenco);
		List<String> replaceable = new ArrayList<>(); 

		replaceable.add("NONE");
		// The chip field's dropdown offers only the single NONE suggestion.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line, replaceable);
		noteText.setText(item.getFileName());
		categories.setAdapter(adapter);
		
		return rowView;
	}

	

}
