/*
 * Supplies three pages to a pager: RecentChatsFragment at position 0, ChatUserFragment at 1 and
 * FavoritesFragment at 2.
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dralelor.chatapp.chatapplication.fragments.ChatUserFragment;
import com.dralelor.chatapp.chatapplication.fragments.FavoritesFragment;
import com.dralelor.chatapp.chatapplication.fragments.RecentChatsFragment;

/**
 * The three fragments are created once in the constructor, and getItem(position) returns the same
 * instances on every call.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    FavoritesFragment thirdFragment;
    RecentChatsFragment firstFragment;
    ChatUserFragment secondFragment;

    Activity activity;

    public MainPagerAdapter(FragmentManager fragmentManager, Activity act) {
        // fragmentManager goes to FragmentPagerAdapter, which adds, attaches and detaches the page
        // fragments through it.
        super(fragmentManager);

        this.activity = act;

        firstFragment = new RecentChatsFragment();
        secondFragment = new ChatUserFragment();
        thirdFragment = new FavoritesFragment();

    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = firstFragment;
                break;

            case 1:
                fragment = secondFragment;
                break;

            case 2:
                fragment = thirdFragment;
                break;

            // Any position outside 0 to 2 gets the page-0 fragment instead of null.
            default:
                fragment = firstFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem(position).
        return 3;
    }

}
