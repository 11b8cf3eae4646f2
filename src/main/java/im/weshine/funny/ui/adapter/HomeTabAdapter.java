/*
 * Supplies a two-tab home bar, where each tab has a title and an icon and a fragment is created
 * lazily for each position. getTabView inflates or reuses a tab layout and fills it from the
 * parallel titles and icons arrays. getItem builds the fragment for a position and records it, so
 * that getFragment can hand back the last one built.
 */
package im.weshine.funny.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.ui.custom.slidingtab.SlidingTabAdapter;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.ui.mine.HomeFragment;
import im.weshine.funny.ui.mine.MineFragment;
import im.weshine.funny.ui.mine.WebHomeFragment;

public class HomeTabAdapter extends SlidingTabAdapter.FragmentTabAdapter {
    /**
     * The tab count comes from this array, and getTabView reads titles with the same index, so the
     * two arrays must stay the same length.
     */
    private int[] icons = new int[]{
            R.drawable.home_tab_gif,
            R.drawable.home_tab_mine};
    private String[] titles = new String[]{
            "段子","我的"
    };

    private SparseArray<LazyFragment> fragments;
    private LayoutInflater inflater;
    public HomeTabAdapter(FragmentManager fragmentManager){
        super(fragmentManager);
        this.inflater = LayoutInflater.from(GifApplication.getInstance());
    }

    @Override
    public int getCount() {
        return icons==null?0:icons.length;
    }


    @Override
    public View getTabView(int position, View convertView, ViewGroup parent) {
        View layout = convertView;
        if(layout == null){
            layout = inflater.inflate(R.layout.container_home_tab,parent,false);
        }
        ImageView iconView = layout.findViewById(R.id.image);
        TextView titleText = layout.findViewById(R.id.tab_text);
        titleText.setText(titles[position]);
        iconView.setImageDrawable(GifApplication.getInstance().getResources().getDrawable(icons[position]));
        return layout;
    }

    /**
     * Returns null until getItem has run once, and for positions getItem has not built yet.
     */
    public LazyFragment getFragment(int position) {
        return fragments==null?null:fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        LazyFragment fragment;
        if(fragments==null){
            fragments =new SparseArray<>();
        }
        // Position 0 is HomeFragment and 1 is MineFragment; any other position gets a
        // WebHomeFragment.
        switch (position){
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new MineFragment();
                break;
            default:
                fragment = new WebHomeFragment();
                break;
        }
        // Each call creates a new fragment and replaces the one stored for that position, so
        // getFragment returns only the most recent.
        fragments.put(position,fragment);
        return fragment;
    }

}
