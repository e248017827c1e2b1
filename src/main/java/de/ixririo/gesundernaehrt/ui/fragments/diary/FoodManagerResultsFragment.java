/*
 * Lists saved food-manager results by date, each row with a small picture rendered offscreen from
 * the stored portion counts. A touch on the start button opens FoodManagerActivity with no preset
 * item. A row click opens it with that item, passing it through static fields of
 * FoodManagerActivity and its portions as an intent extra. The list is rebuilt in onCreateView and
 * again in every onResume, so results saved in the activity show up on return.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.FoodManagerPage;
import de.ixririo.gesundernaehrt.model.diary.FoodManagerItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.FoodManagerActivity;
import de.ixririo.gesundernaehrt.ui.views.FoodManagerResultView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FoodManagerResultsFragment extends BaseFragment {

	ListView mListView;

	/**
	 * The last clicked result, handed to FoodManagerActivity.
	 */
	FoodManagerItem currentFoodManagerItem;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment FoodManagerResultsFragment.
	 */
	public static FoodManagerResultsFragment newInstance() {
		FoodManagerResultsFragment fragment = new FoodManagerResultsFragment();
		return fragment;
	}

	public FoodManagerResultsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final ViewGroup fragmentView = (ViewGroup) inflater.inflate(
				R.layout.fragment_diary_foodmanager, container, false);

		// Get the typeface
		Typeface typeface = UIHelper.getRegularTypeface();

		styleAllTextChildren(fragmentView, typeface, true);

		LinearLayout listViewHeader = (LinearLayout) fragmentView
				.findViewById(R.id.listview_header);

		TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);

		header1.setText(getString(R.string.diary_lblDate));

		// Define list view
		mListView = (ListView) fragmentView.findViewById(R.id.listView);

		ImageView btnStartFoodManager = (ImageView) fragmentView
				.findViewById(R.id.btnStartFoodManager);
		
		btnStartFoodManager.setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN starts the activity. Returning true for every event consumes
				// the whole gesture, so one press starts one activity.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Start FoodManager
				FoodManagerActivity.resultOnly = false;
				// Clearing the static item drops any result left from an earlier row click, so the
				// activity opens without preset data.
				FoodManagerActivity.openFoodManagerItem = null;
				
				StatsWriter.writeStats(getActivity(),
						"open_food_manager", "from diary");
				
				Intent i = new Intent(getActivity(), FoodManagerActivity.class);
				startActivity(i);}
				
				return true;
			}
		});
		

		updateAdapter();

		// ListView clicking
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				currentFoodManagerItem = (FoodManagerItem) mListView
						.getAdapter().getItem(pos);
				view.setSelected(true);
				// Start FoodManager with predefined data
				FoodManagerActivity.resultOnly = false;
				FoodManagerActivity.openFoodManagerItem = currentFoodManagerItem;
				
				Intent i = new Intent(getActivity(), FoodManagerActivity.class);
				StatsWriter.writeStats(getActivity(),
						"open_food_manager", "from diary");
				// The cast needs results to be an ArrayList at runtime; any other List type throws
				// ClassCastException here.
				i.putIntegerArrayListExtra("foodManagerPortions",
						(ArrayList<Integer>) currentFoodManagerItem.results);
				startActivity(i);

			}
		});
		
		StatsWriter.writeStats(getActivity(), "show_food_manager_results",
				"count " + mListView.getAdapter().getCount());
		// The start button is animated once the view is built.
		UIHelper.animateButton(btnStartFoodManager);
		
		return fragmentView;
	}

	/**
	 * Updates the list view with the new values from database.
	 */
	public void updateAdapter() {
		// Each call reloads all saved results and sets a new adapter. A null result becomes an
		// empty list.
		List<FoodManagerItem> FoodManagerItems = DiaryItemProvider
				.getAllItems(FoodManagerItem.class);
		if (FoodManagerItems == null)
			FoodManagerItems = new ArrayList<FoodManagerItem>();

		ArrayAdapter<FoodManagerItem> adapter = new ArrayAdapter<FoodManagerItem>(
				getActivity(), R.layout.cell_diary_one_column_with_img,
				R.id.text1, FoodManagerItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewGroup v = (ViewGroup) super.getView(position, convertView,
						parent);

				v.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_item_bg));
				TextView t1 = (TextView) v.findViewById(R.id.text1);

				// Get the typeface
				Typeface typeface = UIHelper.getRegularTypeface();
				styleAllTextChildren(v, typeface, true);

				final FoodManagerItem item = this.getItem(position);
				t1.setText(CommonHelper.getDateFormatter().format(item.date));

				// create the result view
				FoodManagerResultView fmrv = new FoodManagerResultView(
						getActivity());
				fmrv.drawWarningSymbols = false;
				// load config
				String pagesStr = DataManager.loadCompleteContent(getActivity(),
						"food_manager");
				Type collectionType = new TypeToken<List<FoodManagerPage>>() {
				}.getType();
				List<FoodManagerPage> pages = new Gson().fromJson(pagesStr,
						collectionType);

				fmrv.allPages = pages;
				// The first page with stepNr 99 supplies the pyramid structure. If no page
				// matches, pyramideStructure is left unset.
				for (FoodManagerPage p : pages) {
					if (p.stepNr == 99) {
						fmrv.pyramideStructure = p.pyramidestructure;
						break;
					}
				}

				// create fake callback
				fmrv.callback = new FoodManagerResultView.FoodManagerResultViewCallback() {

					@Override
					public void showHintForStep(int stepNr, String content,
							String title) {
						// do nothing
					}

					@Override
					public int getPortionCount(int pos) {
						return item.results.get(pos);
					}

					@Override
					public List<Integer> getAllPortions() {
						return item.results;
					}
				};

				// The picture has a fixed size of 100 by 80 dp, converted to pixels by
				// CommonHelper.dipToPixels.
				int dimensionX = (int) CommonHelper.dipToPixels(
						getActivity(), 100);
				int dimensionY = (int) CommonHelper.dipToPixels(
						getActivity(), 80);

				// The view is never attached to a window, so it is measured with EXACTLY specs and
				// laid out by hand at that size before anything is drawn.
				fmrv.measure(View.MeasureSpec.makeMeasureSpec(dimensionX,
						View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
						dimensionY, View.MeasureSpec.EXACTLY));
				fmrv.layout(0, 0, fmrv.getMeasuredWidth(),
						fmrv.getMeasuredHeight());

				// The drawing cache renders the laid-out view into a bitmap, which is then shown
				// in the row's img1.
				fmrv.setDrawingCacheEnabled(true);
				fmrv.buildDrawingCache(true);

				Bitmap b = fmrv.getDrawingCache();

				ImageView img = (ImageView) v.findViewById(R.id.img1);
				img.setImageBitmap(b);

				return v;
			}
		};

		mListView.setAdapter(adapter);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here shows results saved while FoodManagerActivity was in front.
		updateAdapter();
	}

}
