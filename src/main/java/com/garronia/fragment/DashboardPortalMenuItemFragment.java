/*
 * Renders one page of the portal dashboard grid with the same layout and tile logic as
 * DashboardMenuItemFragment, up to six DashboardMenuView tiles per page. A factory sets the tab
 * list and page number directly on the new instance, and saved state can restore the list in
 * onCreate. onCreateView decides the powered-by logo by page and white-label flag, applies the
 * theme's tile background, and reveals only the tiles that have a matching entry. Only the list is
 * written to saved state, so after recreation mPage falls back to 0.
 */
package com.garronia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.component.DashboardMenuView;
import com.garronia.model.ThemeSpecTab;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns off lint's API-level check for this whole class.
 */
@SuppressLint("NewApi") 
public class DashboardPortalMenuItemFragment extends Fragment {
    /**
     * Key for the tab list in the saved-state bundle.
     */
    private static final String KEY_MENUS = "DashboardPortalMenuItemFragment:MENUS";
    
    DashboardMenuView menu1,menu2,menu3,menu4,menu5,menu6;
    
    /**
     * Read with size() in onCreateView, so it must be set by newInstance or restored before the
     * view is built.
     */
    public List <ThemeSpecTab> mMenus;
    private int mPage 	= 0; 
    
    public static DashboardPortalMenuItemFragment newInstance(List <ThemeSpecTab> menus, int page) {
    	DashboardPortalMenuItemFragment DashboardPortalMenuItemFragment = new DashboardPortalMenuItemFragment();
    	// Assigned as plain fields rather than a Bundle, so the page number is lost if the system
    	// recreates this fragment.
    	DashboardPortalMenuItemFragment.mMenus 	= menus;
    	DashboardPortalMenuItemFragment.mPage 	 = page;
    	return DashboardPortalMenuItemFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the list only when the bundle actually holds the key; otherwise the factory's
        // list stays.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_MENUS)) {
        	mMenus = savedInstanceState.getParcelableArrayList(KEY_MENUS);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mLayout = (ViewGroup)inflater.inflate(R.layout.fragment_dashboard_menu_item, container, false);
        
        ImageView mImgPoweredBy 	= (ImageView)mLayout.findViewById(R.id.viewWhiteLabel);
        menu1 = (DashboardMenuView) mLayout.findViewById(R.id.menu1);
        menu2 = (DashboardMenuView) mLayout.findViewById(R.id.menu2);        
        menu3 = (DashboardMenuView) mLayout.findViewById(R.id.menu3);
        menu4 = (DashboardMenuView) mLayout.findViewById(R.id.menu4);        
        menu5 = (DashboardMenuView) mLayout.findViewById(R.id.menu5);
        menu6 = (DashboardMenuView) mLayout.findViewById(R.id.menu6);
        
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
		// Set Logo        
        if (myApplication.shop.is_white_label != 1 && mPage < 1){
        	mImgPoweredBy.setVisibility(View.VISIBLE);
			mImgPoweredBy.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.poweredby.example"));
			        startActivity(browserIntent);						
				}
			});
		}else{
			mImgPoweredBy.setVisibility(View.GONE);
		}
        
        // Background
        if (myApplication.themeManager.spec.menu_background_active == 0){
        	menu1.setBackgroundColor(Color.TRANSPARENT);            	
    		menu2.setBackgroundColor(Color.TRANSPARENT);
    		menu3.setBackgroundColor(Color.TRANSPARENT);
    		menu4.setBackgroundColor(Color.TRANSPARENT);
    		menu5.setBackgroundColor(Color.TRANSPARENT);
    		menu6.setBackgroundColor(Color.TRANSPARENT);            	
        }else{
        	// Turns the alpha fraction into a hex byte, e.g. 0.25 gives round(63.75) = 64, which
        	// is "40"; 1.0 gives 255, which is "ff".
        	String alphahex = Integer.toHexString((int) Math.round(255 * myApplication.themeManager.spec.menu_background_alpha));            	
        	if (alphahex.length() == 0){
        		alphahex = "00";
        	}else if (alphahex.length() == 1){
        		// Small alphas give a single hex digit, e.g. 10 gives "a", padded here to "0a" so
        		// the colour keeps eight digits.
        		alphahex = "0" + alphahex; 
        	}
        	// Combined with a six-digit theme colour this forms #AARRGGBB, e.g. "40" and "00FF00"
        	// give "#4000FF00"; a malformed result makes Color.parseColor throw.
        	String colorStringHex = "#" + alphahex + myApplication.themeManager.spec.menu_background_color;
        	menu1.setBackgroundColor(Color.parseColor(colorStringHex));            	
    		menu2.setBackgroundColor(Color.parseColor(colorStringHex));
    		menu3.setBackgroundColor(Color.parseColor(colorStringHex));
    		menu4.setBackgroundColor(Color.parseColor(colorStringHex));
    		menu5.setBackgroundColor(Color.parseColor(colorStringHex));
    		menu6.setBackgroundColor(Color.parseColor(colorStringHex));
        }
        
        // Hiding every tile first, with INVISIBLE so layout space is kept, means only tiles with
        // an entry become visible below.
        menu1.setVisibility(View.INVISIBLE);
        menu2.setVisibility(View.INVISIBLE);
        menu3.setVisibility(View.INVISIBLE);
        menu4.setVisibility(View.INVISIBLE);
        menu5.setVisibility(View.INVISIBLE);
        menu6.setVisibility(View.INVISIBLE);
        
        int menuSize = mMenus.size();
        Log.i("TAG", "MENU SIZE: " + menuSize);
        // Each tile is filled only if the list reaches its position, e.g. two entries fill menu1
        // and menu2, and any beyond six are left out.
        if (menuSize >= 1){
            menu1.setVisibility(View.VISIBLE);
            menu1.setMenu(mMenus.get(0));
        }
        if (menuSize >= 2){
        	menu2.setVisibility(View.VISIBLE);
        	menu2.setMenu(mMenus.get(1));
        }
        if (menuSize >= 3){
        	menu3.setVisibility(View.VISIBLE);
        	menu3.setMenu(mMenus.get(2));
        }
        if (menuSize >= 4){
        	menu4.setVisibility(View.VISIBLE);
        	menu4.setMenu(mMenus.get(3));
        }
        if (menuSize >= 5){
        	menu5.setVisibility(View.VISIBLE);
        	menu5.setMenu(mMenus.get(4));
        }
        if (menuSize >= 6){
        	menu6.setVisibility(View.VISIBLE);
        	menu6.setMenu(mMenus.get(5));
        }
        return mLayout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast succeeds only when mMenus is an ArrayList; another List type fails with
        // ClassCastException while saving.
        outState.putParcelableArrayList(KEY_MENUS, (ArrayList<ThemeSpecTab>) mMenus);
    }

}
