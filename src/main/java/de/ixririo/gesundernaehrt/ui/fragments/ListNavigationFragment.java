/*
 * Shows one level of a navigation tree of IndexObject nodes: a header with the node's image and
 * names, then a list of its published children, optionally narrowed to one time index. Arguments
 * written by newInstance are read back in onCreate, so item is set before onCreateView
 * dereferences it. Tapping a child opens a DetailFragment, follows the child's direct link, or
 * pushes another instance of this fragment for the child. The two fragments it creates receive the
 * current time index. When an update arrives, the group is looked up again by itemId and the list
 * is rebuilt.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.IndexObject;

import java.util.ArrayList;
import java.util.Arrays;

public class ListNavigationFragment extends BaseFragment
{
	private static final String ARG_ITEM = "item";
    private static final String ARG_ITEM_ID = "itemId";
    private static final String ARG_TIMEINDEX = "timeindex";
    
    private IndexObject item;
    private String itemId;
    
    /**
     * A value of -1 disables the time filter in fillView, so every published child is listed
     * whatever its zeitraum holds.
     */
    private int timeIndex = -1;
    
    /**
     * Values go into the arguments bundle rather than fields, so the system can restore them when
     * it recreates the fragment; item is stored via putSerializable.
     */
    public static ListNavigationFragment newInstance(String itemId, IndexObject item, int timeIndex) 
    {
    	ListNavigationFragment fragment = new ListNavigationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_TIMEINDEX, timeIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public ListNavigationFragment() 
    {
    	super();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View fragmentView = inflater.inflate(R.layout.fragment_list_navigation, container, false);
    	    	
        generateStaticElements(fragmentView, true, true, true);

    	ImageView imgView = (ImageView) fragmentView.findViewById(R.id.list_navigation_header_image);
        // The circle image wins over smallImg when both exist. The path is resolved under the data
        // directory with every "data/" replaced by "/", so "data/img/a.png" becomes the data
        // directory plus "/img/a.png".
        String circleImgPath = item.smallImg;
        if (item.smallImgCircle != null) {
            circleImgPath = item.smallImgCircle;
        }
        if (circleImgPath != null) {
            Bitmap bm = BitmapFactory.decodeFile(FileHelper.getDataDirectory(getActivity()) + circleImgPath.replaceAll("data/", "/"));
            // If decoding fails the image view keeps its layout default; only a missing path hides
            // it.
            if (bm != null)
            {
            	imgView.setImageBitmap(bm);
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    	
            	
    	TextView headerLabel = (TextView) fragmentView.findViewById(R.id.list_navigation_header_label);
    	// Unlike fillView, this line has no null guard, so item must have been supplied as an
    	// argument.
    	headerLabel.setText(item.names.toString());
        headerLabel.setTypeface(UIHelper.getRegularTypeface());

    	fillView(fragmentView);
    	   	
    	// Records a view_group statistic for this group each time the view is created.
    	StatsWriter.writeStats(getActivity(), "view_group", itemId);
    	
    	return fragmentView;
    }


	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.itemId = getArguments().getString(ARG_ITEM_ID);
            this.item = (IndexObject) getArguments().getSerializable(ARG_ITEM);
            this.timeIndex = getArguments().getInt(ARG_TIMEINDEX);
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    private void fillView(View fragmentView)
    {
    	if ((item != null) && (item.items != null)) {
    		// nicht publizierte rausfiltern!
    		ArrayList<IndexObject> filteredItems = new ArrayList<IndexObject>();
    		for (IndexObject i : item.items) {
    			if (i.isPublished()) {
    				if (i.zeitraum != null) {
                        // zeitraum is a "#"-separated list of time indices. With "1#3", a
                        // timeIndex of 3 keeps the child and 2 drops it, because the index is
                        // compared as the string "3".
                        ArrayList<String> zeitraeume = new ArrayList<String>(Arrays.asList(i.zeitraum.split("#")));
                        if ((timeIndex == -1) || (i.zeitraum == null) || zeitraeume.contains(timeIndex + "")) {
                            filteredItems.add(i);
                        }
                    } else {
                        // Published children without any zeitraum are listed for every time index.
                        filteredItems.add(i);
                    }
    			}
    		}
    		
	    	ListView listView = (ListView) fragmentView.findViewById(android.R.id.list);
	        
	    	// ArrayAdapter fills text1 from each IndexObject's toString, and each call sets a new
	    	// adapter, replacing the one from a previous fill.
	    	listView.setAdapter(new ArrayAdapter<IndexObject>(getActivity(), R.layout.list_navigation_item, android.R.id.text1, filteredItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
				    View v = super.getView(position, convertView, parent);

				    TextView textView = (TextView) v.findViewById(android.R.id.text1);
			        textView.setTypeface(UIHelper.getRegularTypeface());

				    return v;
				}
			});
	    	
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {
	                ListNavigationFragment.this.onListItemClick((ListView) parent, view, position, id);
	            }
	        });
    	}
    	else {
    		// Without item or its children no adapter is set, so the list keeps whatever it showed
    		// before.
    		Log.d("ListNavigationFragment", "ITEM OR ITEM.ITEMS IS EMPTY!!!");
    	}
    }
    
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    }
    
    public void onDetach()
    {
    	super.onDetach();
    }
    
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // This local item shadows the field and is taken from the adapter, so position refers to
        // the filtered list, not item.items.
        IndexObject item = (IndexObject) l.getItemAtPosition(position);
        if (item.isDetail())
        {
            DetailFragment detailFragment = DetailFragment.newInstance(item.detailId, item, this.timeIndex);

            ((BaseActivity) getActivity()).showFragment(this, detailFragment);
        }
        else
        {
            // A direct link counts only when it is non-blank after trimming; otherwise a
            // non-detail child is opened as a subgroup keyed by its groupId.
            if (item.directLink != null && item.directLink.trim().length() > 0)
            {
                handleLink(item.directLink);
            }
            else
            {
                ListNavigationFragment navFragment = ListNavigationFragment.newInstance(item.groupId, item, this.timeIndex);

                ((BaseActivity) getActivity()).showFragment(this, navFragment);
            }
        }
    }
    
    protected void updateReceived() 
    {            	
    	super.updateReceived();
    	
    	try
    	{	
	    	// The group is fetched again by itemId; a null result keeps the current item and list
	    	// unchanged. Any exception from the lookup or the rebuild is caught and ignored.
	    	IndexObject tmpItem = DataManager.getInstance().findGroupById(this.itemId, null);
	    	
	    	if (tmpItem != null)
	    	{
	    		item = tmpItem;
	    		fillView(getView());
	    	}    	
    	} catch (Exception e) {
    		
    	}
    }
}
