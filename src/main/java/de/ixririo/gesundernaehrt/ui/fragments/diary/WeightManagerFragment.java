/*
 * Keeps a diary of body weight entries: a form takes date, weight and body height, and a list
 * shows every stored entry with its weight and a computed BMI. Selecting a list row loads that
 * entry into the form through updateFields, and Save then rewrites it; without a selection Save
 * creates a new entry and Delete does nothing. Every store or delete goes through
 * DiaryItemProvider and is followed by updateAdapter, which rebuilds the list from the stored
 * items. The chart button swaps the list for a chart that a worker thread builds, and swaps back
 * on the next press.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartView;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.ChartProvider;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeightManagerFragment extends BaseFragment{

	AAChartView mChartView;
	ListView mListView;
	ImageButton mFullscreen;
	View mListViewWrapper;
	TextView mWeightHint,mChartWarning;

	/**
	 * Stays true until the chart warning has been shown once, so only the first chart opening of
	 * this fragment instance shows it.
	 */
	boolean firstChartView=true;
	
	EditText mTxtWeight,mTxtDate,mTxtBodyHeight,mTxtBelly;


	/**
	 * Working weight of the form, set when Save parses the field and by updateFields when an entry
	 * is selected or the form is cleared.
	 */
	BigDecimal chosenWeight;

	/**
	 * Starts as the current time, so a first save works without picking a date; once updateFields
	 * clears it to null, a date must be picked before Save succeeds.
	 */
	Date chosenDate=new Date();

	int chosenBellyVal, chosenBodyHeight;
	
	/**
	 * Entry selected in the list, or null while the form describes a new entry; Save rewrites this
	 * object and Delete removes it.
	 */
	WeightItem currentWeightItem;

	public static WeightManagerFragment newInstance() {
		WeightManagerFragment fragment = new WeightManagerFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}
	@Override
	protected void datePicked(Date pickedDate) {
		super.datePicked(pickedDate);
		chosenDate=pickedDate;	
		mTxtWeight.requestFocus();				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_diary_weightmanager, container, false);

		Typeface typeface = UIHelper.getRegularTypeface();
		super.styleAllTextChildren(fragmentView, typeface, true);
		mTxtDate=(EditText) fragmentView.findViewById(R.id.txtDate);



		mTxtDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				showDatePicker(mTxtDate, chosenDate);		
			}
		});
		mTxtWeight=(EditText) fragmentView.findViewById(R.id.txtWeight);
		mTxtBodyHeight=(EditText) fragmentView.findViewById(R.id.txtBodyheight);
		mTxtBelly=(EditText) fragmentView.findViewById(R.id.txtBelly);

		mTxtWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mTxtBodyHeight.setFocusable(true);
		// Digits only, so body height parses as whole centimetres.
		mTxtBodyHeight.setKeyListener(DigitsKeyListener.getInstance("0123456789"));


		LinearLayout listViewHeader = (LinearLayout) fragmentView.findViewById(R.id.listview_header);
		TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);
		TextView header2 = (TextView) listViewHeader.findViewById(R.id.text2);
		TextView header3 = (TextView) listViewHeader.findViewById(R.id.text3);
		header1.setText(getString(R.string.diary_lblDate));
		header2.setText(getString(R.string.diary_lblWeight));
		header3.setText(getString(R.string.diary_lblBMI));
		
		ProfileProvider.loadProfile();

		fragmentView.findViewById(R.id.layoutDiaryBodyHeight).setVisibility(View.VISIBLE);
		// The belly row is hidden, so its text is normally empty and Save stores 0 for it.
		fragmentView.findViewById(R.id.layoutDiaryBelly).setVisibility(View.GONE);

		Button btnSave=(Button) fragmentView.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				hideKeyboard();
				try{
						// A comma becomes a point so "72,5" parses as 72.5; empty or non-numeric
						// text makes the constructor throw, which lands in the outer catch and its
						// alert.
						chosenWeight=new BigDecimal(mTxtWeight.getText().toString().replaceAll(",", "."));
						// Reset before parsing so a field that fails to parse leaves 0, not the
						// value from an earlier save.
						chosenBodyHeight=0;
						chosenBellyVal=0;
						try{
							chosenBellyVal=Integer.parseInt(mTxtBelly.getText().toString());
						}catch(NumberFormatException e){
							
						}
						try{
							chosenBodyHeight=Integer.parseInt(mTxtBodyHeight.getText().toString());
	
						}catch(NumberFormatException e){
							
						}
	
						// After New or a completed save, chosenDate is null, so this rejects the
						// save until a date is picked; a height of 0 or unparseable height is
						// rejected as well.
						if(chosenWeight != null && chosenDate !=null  && chosenBodyHeight>0){
	
							WeightItem w = currentWeightItem!=null?currentWeightItem: new WeightItem();
							// Entries are equal by date, so the selected one is removed under its old date.
							if(currentWeightItem!=null) DiaryItemProvider.removeItem(WeightItem.class, currentWeightItem);
	
							w.date=chosenDate;
							w.bodyheight=chosenBodyHeight;
							w.weight=chosenWeight;
							w.belly=chosenBellyVal;
	
	
							DiaryItemProvider.storeItem(WeightItem.class, w);
	
							// The list is rebuilt first, then the form is cleared with no
							// selection, so the next Save creates a new entry.
							updateAdapter();
							updateWeightHint();
							
							currentWeightItem=null;
							updateFields();
	
							// The count is read after updateAdapter, so it includes the entry just
							// saved.
							StatsWriter.writeStats(getActivity(), "save_weight","count "+mListView.getAdapter().getCount());
	
						}else{
							UIHelper.alert(getActivity(), "Fehler", "Bitte füllen Sie alle Felder aus.", "Ok");
						}

					}catch(Exception e){
						UIHelper.alert(getActivity(), "Fehler", "Bitte füllen Sie alle Felder korrekt aus.", "Ok");
					}
			}
		});
		Button btnNew=(Button) fragmentView.findViewById(R.id.btnNew);
		btnNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				hideKeyboard();
				currentWeightItem=null;
				updateFields();
			}
		});	
		ImageButton btnDelete=(ImageButton) fragmentView.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				hideKeyboard();
				// Without a selected entry the button does nothing.
				if(currentWeightItem!=null){
					UIHelper.confirm(getActivity(), "Gewicht löschen", "Soll das gewählte Gewicht wirklich gelöscht werden?" , "Ja", "Nein", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DiaryItemProvider.removeItem(WeightItem.class, currentWeightItem);
							updateAdapter();
							currentWeightItem=null;
							updateFields();
							StatsWriter.writeStats(getActivity(), "delete_weight","count "+mListView.getAdapter().getCount());
						}
					});
				}
			}
		});	
		mListView=(ListView) fragmentView.findViewById(R.id.listView);
		mChartView=(AAChartView) fragmentView.findViewById(R.id.chartView);
		mListViewWrapper=fragmentView.findViewById(R.id.listview_wrapper);
		mFullscreen=(ImageButton) fragmentView.findViewById(R.id.btnFullscreen);
		mWeightHint=(TextView) fragmentView.findViewById(R.id.lblWeightHint);



		// Must come after mListView is assigned, because updateAdapter sets its adapter, and the
		// stats call at the end reads that adapter's count.
		updateAdapter();
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				view.setSelected(true);
				// The adapter item is the stored WeightItem itself, which updateFields then copies
				// into the form.
				currentWeightItem=(WeightItem) mListView.getAdapter().getItem(position);
				updateFields();
			}
		});

		ImageButton btnChart=(ImageButton) fragmentView.findViewById(R.id.btnChart);
		mChartWarning=(TextView)fragmentView.findViewById(R.id.warningChart);

		btnChart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {	
				// The chart needs the start weight from the profile; without it an alert shows and
				// the view is not switched.
				if(ProfileProvider.getStartWeight() == null){
					alert("Hinweis", "Bitte pflegen Sie im Profil den Entbindungstermin und Ihr Ausgangsgewicht, damit Ihr Gewichtsverlauf grafisch dargestellt werden kann.", "Ok");
					return;	
				}
				// The list wrapper's visibility decides the direction: visible means build and
				// show the chart, otherwise go back to the list.
				if (mListViewWrapper.getVisibility()==View.VISIBLE){
					StatsWriter.writeStats(getActivity(), "show_weight_chart");
					fragmentView.findViewById(R.id.progressBarChart).setVisibility(View.VISIBLE);						
					// build the chart off the UI thread, then swap the list for the chart
					new Thread(){
						@Override
						public void run() {
							// fillChart runs on the worker thread; the views are only touched
							// inside runOnUiThread, and not at all once the fragment has been detached.
							mChartView.chart=ChartProvider.fillChart();
							if (getActivity() == null) return;
							getActivity().runOnUiThread(new Runnable() {						
								@Override
								public void run() {
									mListViewWrapper.setVisibility(View.GONE);
									mChartView.invalidate();
									mChartView.setVisibility(View.VISIBLE);
									mFullscreen.setVisibility(View.VISIBLE);
									fragmentView.findViewById(R.id.progressBarChart).setVisibility(View.GONE);						
									// Set only once the chart is on screen; the delayed warning
									// hider reads it.
									chartVisible=true;
								}
							});

						}
					}.start();
					// Runs on the UI thread right after the worker starts, so the warning can
					// appear before the chart has finished building.
					showWarning();
				}else{
					StatsWriter.writeStats(getActivity(), "hide_weight_chart");
					mListViewWrapper.setVisibility(View.VISIBLE);	
					mChartView.setVisibility(View.GONE);
					chartVisible=false;
					mFullscreen.setVisibility(View.GONE);

				}

			}
		});	
		StatsWriter.writeStats(getActivity(), "view_weight_manager","count "+mListView.getAdapter().getCount());

		updateWeightHint();
		return fragmentView;
	}

	/**
	 * Both paths set the hint to GONE, so each call after view creation, save or field updates
	 * leaves the hint hidden.
	 */
	private void updateWeightHint() {
		try{
			mWeightHint.setVisibility(View.GONE);
		}catch(Exception e){
			mWeightHint.setVisibility(View.GONE);
		}

	}
	public boolean chartVisible=false;

	private void showWarning() {
		// The first call with a warning view shows it and arms both the timed hide and
		// tap-to-hide; every later call just hides it.
		if(mChartWarning!=null && firstChartView){
			firstChartView=false;
			mChartWarning.setVisibility(View.VISIBLE);
			// hide the warning automatically after 10 seconds while the chart is shown
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Hidden only if the chart is still showing when the ten seconds are up.
					if(chartVisible){
						mChartWarning.setVisibility(View.GONE);
					}					
				}
			}, 10000L);
			mChartWarning.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mChartWarning.setVisibility(View.GONE);					
				}
			});			
		}else{
			if(mChartWarning!=null){
				mChartWarning.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Copies the selected entry into the form fields and working values, or clears both when
	 * nothing is selected; the belly field is not touched.
	 */
	private void updateFields() {
		if(currentWeightItem!=null){

			// A stored height of 0 is shown as "0" rather than an empty field.
			if(currentWeightItem.bodyheight>=0)
				mTxtBodyHeight.setText(currentWeightItem.bodyheight+"");
			else
				mTxtBodyHeight.setText("");
			if(currentWeightItem.date!=null)
				mTxtDate.setText(CommonHelper.getDateFormatter().format(currentWeightItem.date));
			else
				mTxtDate.setText("");
			if(currentWeightItem.weight!=null)
				mTxtWeight.setText(CommonHelper.getDefaultNumberFormatter().format(currentWeightItem.weight.doubleValue()));
			else
				mTxtWeight.setText("");

			chosenWeight=currentWeightItem.weight;
			chosenDate=currentWeightItem.date;

		}else{
			// Clearing the date here is what forces a new date pick before the next Save.
			chosenDate=null;
			chosenWeight=null;

			mTxtDate.setText("");
			mTxtBodyHeight.setText("");
			mTxtWeight.setText("");
		}
		updateWeightHint();

	}

	/**
	 * Builds a new adapter on each call from all stored weight items; a null result becomes an
	 * empty list so that callers reading getCount still work.
	 */
	public void updateAdapter() {
		List<WeightItem> weightItems=DiaryItemProvider.getAllItems(WeightItem.class);
		if(weightItems==null)
			weightItems= new ArrayList<WeightItem>();
		ArrayAdapter<WeightItem> adapter = new ArrayAdapter<WeightItem>(getActivity(),R.layout.cell_diary_three_columns,R.id.text1, weightItems){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass inflates or reuses the three-column cell and writes the item's
				// text into text1, which is overwritten below.
				ViewGroup v = (ViewGroup)super.getView(position, convertView, parent);
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_bg));
				TextView t1 = (TextView) v.findViewById(R.id.text1);
				TextView t2 = (TextView) v.findViewById(R.id.text2);
				TextView t3 = (TextView) v.findViewById(R.id.text3);

				Typeface typeface = UIHelper.getRegularTypeface();
				styleAllTextChildren(v, typeface, true);
				WeightItem w = getItem(position);
				t1.setText(CommonHelper.getDateFormatter().format(w.date));
				if(w.weight!=null){
					// BMI = weight (kg) / height (m)^2, body height is stored in cm
					float weightVal=w.weight.floatValue();
					// Example: 70 kg at 175 cm gives 1.75 m, 1.75 × 1.75 = 3.0625, and 70 / 3.0625
					// ≈ 22.86.
					float heightVal=w.bodyheight/100.0f;
					float bmiVal=weightVal/(heightVal*heightVal);
					t2.setText(CommonHelper.getDefaultNumberFormatter().format(w.weight.doubleValue()));
					t3.setText(CommonHelper.getDefaultNumberFormatter().format(bmiVal));
				}else{
					t2.setText("");
				}

				return v;
			}

		};
		// Replacing the adapter drops any row selection, which matches the form being cleared
		// after save and delete.
		mListView.setAdapter(adapter);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
