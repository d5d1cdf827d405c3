/*
 * Pages through one element. Page 0 is an OtherGroupActivityFragment given the element's
 * geolocation. Each following page is a SingleGroupItemFragment loaded with the element, its
 * class, one group name and the isNew flag.
 */
package it.ies.mdbdroid.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import it.ies.mdbdroid.fragments.OtherGroupActivityFragment;
import it.ies.mdbdroid.fragments.SingleGroupItemFragment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.util.List;

public class SingleElementPageAdapter extends FragmentPagerAdapter {

    private List<String> groupList;
    private DBClassElement singleElement;
    private DBClass classElement;
    private boolean isNew;
    /**
     * Holds only the fragment most recently created by getItem, not one per page.
     */
    private SingleGroupItemFragment singleGroupItemFragment;
    private OtherGroupActivityFragment otherGroupActivityFragment;
    private boolean noteVisibility, infoVisibility, geoVisibility, fotoVisibility, visibilitySetted;

    public SingleElementPageAdapter(FragmentManager fm, List<String> _groupList, DBClassElement _singleElement, DBClass _classElement, boolean _isNew) {
        super(fm);
        groupList = _groupList;
        singleElement = _singleElement;
        classElement = _classElement;
        isNew = _isNew;
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet for the position, so this
     * setup runs once per page while its fragment is kept.
     */
    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            otherGroupActivityFragment = OtherGroupActivityFragment.newInstance();
            otherGroupActivityFragment.setLocation(singleElement.getGeoLocation());
            return otherGroupActivityFragment;
        } else {
            singleGroupItemFragment = SingleGroupItemFragment.newInstance();
            // Page p shows group p - 1: groups [A, B] give page 0 for the location, page 1 for A
            // and page 2 for B.
            singleGroupItemFragment.loadGroup(singleElement, classElement, groupList.get(position - 1), isNew);
            return singleGroupItemFragment;
        }
    }

    @Override
    public int getCount() {
        // The extra page is the location page at index 0.
        return groupList.size() + 1;
    }

    public void setGroupList(List<String> _groupList) {
        groupList = _groupList;

    }
}
