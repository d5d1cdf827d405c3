/*
 * Shows IIdDescrizioneCheckbox items as checkbox rows and stores each selection flag in the item
 * object itself. Two lists hold the same element objects. list is what getCount and getView show,
 * and itemsCopy is the full set that filter narrows list from, so a flag toggled through
 * setCheckBox is seen in both. setCheckBox toggles one item and, in radio mode, clears the others.
 * setNewList replaces both lists, and each change calls notifyDataSetChanged to redraw.
 */
package it.ies.support.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.R;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxAdapter extends ArrayAdapter<IIdDescrizioneCheckbox>
{
    private final Context ctx;
    private List < IIdDescrizioneCheckbox > list;
    /**
     * Full set kept apart from list so that filter can rebuild list after narrowing it.
     */
    private List < IIdDescrizioneCheckbox > itemsCopy;
    /**
     * Colour resource id used to tint the checkbox; -1 leaves the default tint.
     */
    private final int checkTint;


    @SuppressWarnings("unchecked")
    public CheckBoxAdapter(Context ctx, int simpleListItem1, List<? extends IIdDescrizioneCheckbox> lista, int checkTint)
    {
        // ArrayAdapter receives the caller's list, but rows come from the private copies through
        // the overridden getCount and getView.
        super(ctx, simpleListItem1, (List<IIdDescrizioneCheckbox>) lista);
        this.ctx=ctx;
        this.list=new ArrayList<>();
        this.itemsCopy=new ArrayList<>();
        for(IIdDescrizioneCheckbox elemento:lista)
        {
            this.list.add(elemento);
            this.itemsCopy.add(elemento);
        }
        this.checkTint=checkTint;

    }


    @Override
    public int getCount()
    {
        return list.size();
    }

    /**
     * Returns null for every position, so item data must come from getList or from the value
     * setCheckBox returns.
     */
    @Override
    public IIdDescrizioneCheckbox getItem(int i)
    {
        return null;
    }

    /**
     * Returns 0 for every row, so rows cannot be told apart by id.
     */
    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int posizione, View vista, ViewGroup viewGroup)
    {
        LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as it is. A new row is inflated only if the inflater service is
        // available; otherwise null is returned.
        if (vista == null && null!=mInflater)
        {
            vista = mInflater.inflate(R.layout.ies_simple_check_box, viewGroup, false);
        }
        if(null!=vista)
        {
            TextView descrspec = vista.findViewById(R.id.singleCheckedTextView);
            CheckBox check = vista.findViewById(R.id.singleCheckedCheckBox);
            if(checkTint!=-1)
            {
                check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, checkTint)));
            }
            TextView checkLongDescr = vista.findViewById(R.id.singleHintCheckedTextView);
            // The hint line shows the long description only when it differs from the short one.
            // Otherwise the line is cleared so a recycled row does not keep old text.
            if(!list.get(posizione).getLongDescription().equals(list.get(posizione).getDescription()))
            {
                checkLongDescr.setText(list.get(posizione).getLongDescription());
            }
            else
            {
                checkLongDescr.setText("");
            }

            descrspec.setText(list.get(posizione).getDescription());
            check.setChecked(list.get(posizione).getSelected());
        }
        return vista;
    }

    /**
     * Toggles the item at position and returns it. With isRadio set and the item now selected,
     * every other item in the shown list is deselected: if A is selected and B is not,
     * setCheckBox(1, true) leaves B selected and A not. Toggling a radio item off leaves nothing
     * selected. Items hidden by filter are not touched.
     */
    public IIdDescrizioneCheckbox setCheckBox(int position, boolean isRadio)
    {
        list.get(position).setSetSelected(!list.get(position).getSelected());

        if(list.get(position).getSelected()&&isRadio)
        {
            for (int i=0;i<list.size();i++)
            {
                if(i!=position)
                {
                    list.get(i).setSetSelected(false);
                }
            }
        }
        notifyDataSetChanged();
        return list.get(position);
    }

    public void setNewList(List<? extends IIdDescrizioneCheckbox> lista)
    {
        // Creates new list objects, so a list obtained earlier from getList no longer follows the
        // adapter.
        this.list=new ArrayList<>();
        this.itemsCopy=new ArrayList<>();
        for(IIdDescrizioneCheckbox elemento:lista)
        {
            this.list.add(elemento);
            this.itemsCopy.add(elemento);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live shown list, not a copy, so filter and setCheckBox change what the caller
     * holds.
     */
    public List<IIdDescrizioneCheckbox> getList()
    {
        return list;
    }

    /**
     * Inner and non-static so it can read ctx. It is a placeholder item with id "-1", an empty
     * long description and the Seleziona_Tutti string as its text. Its selection is a plain field.
     */
    class DummyElement implements IIdDescrizioneCheckbox{

        boolean selected;
        @Override
        public String getUniqueId()
        {
            return "-1";
        }

        @Override
        public String getLongDescription()
        {
            return "";
        }

        @Override
        public boolean getSelected()
        {
            return selected;
        }

        @Override
        public String getDescription()
        {
            return ctx.getString(R.string.Seleziona_Tutti);
        }

        @Override
        public void setSetSelected(boolean selected)
        {
                this.selected=selected;
        }

        public String getId()
        {
            return "-1";
        }
    }


    /**
     * Rebuilds list from itemsCopy in place. Empty text restores every item. Otherwise it keeps
     * items whose description or long description contains text, ignoring case in the default
     * locale: "ab" keeps "Cabina" and "ABC".
     */
    public void filter(String text)
    {
        list.clear();
        if(text.isEmpty())
        {
            list.addAll(itemsCopy);
        }
        else
        {
            text=text.toLowerCase();
            for(IIdDescrizioneCheckbox item: itemsCopy)
            {
                if(item.getDescription().toLowerCase().contains(text)||item.getLongDescription().toLowerCase().contains(text))
                {
                    list.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }
}
