/*
 * Renders each User as a list row with a name line and a secondary line. getView inflates
 * user_element only when no recycled row is offered, caches its child views in a ViewHolder stored
 * as the row's tag, and then rebinds the text on every call. The list passed to the constructor is
 * both handed to super and kept in Lista, so reverseList and getItemList work on the same list
 * reference the adapter was built with.
 */
package it.ies.mdbdroid.components.login;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.mdbdroid.R;
import it.ies.support.models.User;

import java.util.Collections;
import java.util.List;

public class UsersListAdapter extends ArrayAdapter<User> {

    private static final String TAG = "OPERATORI_ADAPTER";
    /**
     * Holds the same reference given to super, not a copy made here.
     */
    List<User> Lista;
    Context context;

    public UsersListAdapter(Context context, int resourceId, List<User> result) {
        super(context, resourceId, result);
        this.context = context;
        this.Lista = result;
        Log.d(TAG,"OPERATORI ADAPTER CREATED: "+result);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UsersListAdapter.ViewHolder holder;
        // A null convertView means there is no row to recycle. The row is inflated with
        // attachToRoot false so the parent only supplies layout params, and its views are cached
        // in the tag; otherwise the cached holder is reused.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new UsersListAdapter.ViewHolder();
            convertView = mInflater.inflate(R.layout.user_element, parent,false);
            holder.mainText = convertView.findViewById(R.id.textMainConsegna);
            holder.secondText = convertView.findViewById(R.id.textSecondaryConsegna);
            holder.iconView = convertView.findViewById(R.id.imageIconType);
            holder.ll_elementi = convertView.findViewById(R.id.ll_elementi);

            convertView.setTag(holder);
        }
        else {
            holder = (UsersListAdapter.ViewHolder) convertView.getTag();
        }

        // Null names become empty strings. For example, LastName null and FirstName "Anna" give "
        // Anna", with a leading space.
        holder.mainText.setText(String.format("%s %s", getEmptyIfNull(Lista.get(position).LastName), getEmptyIfNull(Lista.get(position).FirstName)));
        // The flag is read on every bind. When true the row shows the operatore's SocietaName,
        // otherwise the user's Name.
        if(LoginUserManager.isFilterOpertori()){
            holder.secondText.setText(getEmptyIfNull(Lista.get(position).operatore.SocietaName));
        }
        else
            holder.secondText.setText(getEmptyIfNull(Lista.get(position).Name));

        holder.iconView.setImageResource(R.drawable.icon_select_operatore);
        // The icon is set but hidden with GONE, so it takes no space in the row.
        holder.iconView.setVisibility(View.GONE);

        // Width 0 with weight 3 lets the parent's weights size this block. The 40 px start margin
        // and vertical orientation are reapplied on every bind, whether the row is new or
        // recycled.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,3);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(40);
        holder.ll_elementi.setLayoutParams(params);
        holder.ll_elementi.setOrientation(LinearLayout.VERTICAL);

        return convertView;
    }

    /**
     * Reverses the list in place without calling notifyDataSetChanged, so the caller must trigger
     * a redraw to see the new order.
     */
    public void reverseList() {
        Collections.reverse(Lista);
    }

    public User getItemList(int position){
        return Lista.get(position);
    }

    /**
     * Keeps String.format from printing "null" for missing fields.
     */
    private String getEmptyIfNull(String string) {
        return (string == null) ? "" : string;
    }

    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        ImageView iconView;
        LinearLayout ll_elementi;
    }
}
