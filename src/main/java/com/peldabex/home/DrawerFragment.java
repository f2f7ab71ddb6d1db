/*
 * Inflates the drawer layout and fills its menu ListView from a MenuListAdapter built with the
 * application context.
 */
package com.peldabex.home;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldabex.R;

public class DrawerFragment extends Fragment {

    private ListView menuList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_layout, container, false);
        menuList = (ListView) view.findViewById(R.id.menuListView);
        menuList.setAdapter(new MenuListAdapter(getActivity().getApplicationContext()));
        return view;
    }

    /**
     * menuList is assigned in onCreateView, so call this only after the view is created; before
     * that, menuList is null.
     */
    public void setMenuItemClickListener(AdapterView.OnItemClickListener listener) {
        menuList.setOnItemClickListener(listener);
    }
}
