/*
 * Computes a body mass index from a height field in centimetres and a weight field in kilograms,
 * and shows it with an assessment text. Every text change or key event in either field calls
 * updateView. updateView parses both inputs, writes the value with one decimal in German style to
 * the label, and asks getTextForBMI for the matching category text. That text comes from the
 * stored "bmi_results" content, a JSON map of Base64 strings, and is inserted into an HTML
 * template from the assets before it is loaded into the WebView. Taps on the layout hide the
 * keyboard, and the close button ends the hosting activity.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.Locale;

public class BmiFragment extends BaseFragment {

    EditText mTxtBodyheight, mTxtWeight;

    TextView mBMI,mLblCalcBmi;
    WebView mResultText;

    public static BmiFragment newInstance() {
        BmiFragment fragment = new BmiFragment();
        return fragment;
    }

    public BmiFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        delegateLinkHandlingToMain = true;
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_bmi, container, false);

        Typeface tf = UIHelper.getRegularTypeface();
        styleAllTextChildren(fragmentView, tf, true);

        mTxtBodyheight = (EditText) fragmentView.findViewById(R.id.txtBodyheight);
        mTxtWeight = (EditText) fragmentView.findViewById(R.id.txtWeight);
        // Only the weight field gets a numeric decimal input type here; the height field keeps
        // whatever its layout declares.
        mTxtWeight.setInputType(InputType.TYPE_CLASS_NUMBER  | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        mLblCalcBmi = (TextView) fragmentView.findViewById(R.id.lblCalculatedBMI);
        mResultText = (WebView) fragmentView.findViewById(R.id.lblBMIResultText);
        mBMI = (TextView) fragmentView.findViewById(R.id.lblCalculatedBMI);

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes after every edit, so the result follows the input as it is typed; a
                // half-typed or empty value ends up in updateView's catch branch.
                updateView();
            }
        };

        mTxtBodyheight.addTextChangedListener(tw);
        mTxtWeight.addTextChangedListener(tw);

        // Key events also trigger a recompute; returning false leaves the event to normal
        // handling, so the character still reaches the field.
        mTxtBodyheight.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                updateView();
                return false;
            }
        });


        mTxtWeight.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                updateView();
                return false;
            }
        });

        View.OnClickListener closeKBListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        };

        fragmentView.findViewById(R.id.bmi_wrapper_view).setOnClickListener(closeKBListener);

        mResultText.setOnClickListener(closeKBListener);
        // The WebView is kept unfocusable so it cannot take focus away from the input fields.
        mResultText.setFocusable(false);
        mResultText.setFocusableInTouchMode(false);

        // tapping anywhere in the layout closes the keyboard
        addTouchListenerToChildren(fragmentView, closeKBListener,0);

        // Ends the whole hosting activity, not just this fragment.
        fragmentView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        StatsWriter.writeStats(getActivity(), "show_bmi_calculator", null);

        return fragmentView;
    }


    /**
     * Sets the listener on the given group and recursively on nested groups, stopping at level 8,
     * so groups at levels 0 to 7 below the root are covered; child views that are not groups get
     * no listener here.
     */
    private void addTouchListenerToChildren(ViewGroup currentViewGroup, View.OnClickListener t, int level) {
        if (level == 8) return;
        currentViewGroup.setOnClickListener(t);

        for (int i = 0; i < currentViewGroup.getChildCount(); i++) {
            View v = currentViewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                addTouchListenerToChildren((ViewGroup) v, t, level + 1);
            }
        }

    }

    private void updateView() {
        float weight;
        try {
            // Commas are turned into periods, so input such as "72,5" parses as 72.5; an empty or
            // non-numeric field throws NumberFormatException, which the catch at the end handles.
            weight = Float.parseFloat(mTxtWeight.getText().toString().replaceAll(",", "."));
            // Height is entered in centimetres and converted to metres. Example: 175 cm input
            // gives 1.75 m; with 70 kg the index is 70 / 3.0625 = 22.857.
            float bodyHeight = Float.parseFloat(mTxtBodyheight.getText().toString().replaceAll(",","."))  / 100;
            // Float division does not throw, so a height of 0 gives an infinite or NaN index
            // instead of reaching the catch; both fall through to the last category in
            // getTextForBMI.
            float bmi = weight / (bodyHeight * bodyHeight);
            
            // German format with exactly one decimal, so 22.857 is shown as "22,9"; the label text
            // is later reused as the value inserted into the result text.
            NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);

            mLblCalcBmi.setText( nf.format(bmi) );

            String contentString = getTextForBMI(bmi);
            // Without category text the label is updated, but the WebView keeps whatever it showed
            // before.
            if(contentString == null) {
                return;
            }

            String template = null;
            try {
                template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
            } catch (Exception e) {
                Log.e("SubPageFragment", "Error opening content template!", e);
            }

            if (contentString != null && template != null) {
                // The "[Ergebnis]" placeholder in the category text is replaced by the formatted
                // value, and then the whole text fills the template's ##CONTENT## slot.
                contentString = contentString.replaceAll("\\[Ergebnis\\]", mLblCalcBmi.getText() + "");
                contentString = template.replace("##CONTENT##", contentString);
                mResultText.setBackgroundColor(Color.TRANSPARENT);

                mResultText.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                mResultText.setWebViewClient(getDefaultWebViewClient());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                }

                // Using the asset folder as base URL lets relative references in the template
                // resolve to files under assets.
                mResultText.loadDataWithBaseURL("file:///android_asset/", contentString, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            // Parse failures, such as an empty field, show "--" and load an empty result page.
            if (mLblCalcBmi != null) {
                mLblCalcBmi.setText("--");
                mResultText.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Picks one of four categories by the index and returns its decoded text, or null when the
     * content is missing, parses to nothing or lacks the key. Up to 18.5 is cat_1, above 18.5 and
     * below 25 is cat_2, and 25 up to below 30 is cat_3. Everything else, including 30, infinity
     * and NaN, is cat_4; so 22.9 selects cat_2.
     */
    private String getTextForBMI(float bmi) {
        String bewertungText = null;

        String tmp = DataManager.loadCompleteContent(getActivity(),"bmi_results");

        if (tmp != null) {
            // A TypeToken keeps the generic map type that erasure would drop, so Gson builds a map
            // from string to string.
            Type collectionType = new TypeToken<StringMap<String>>() {
            }.getType();
            Gson gson = new Gson();
            StringMap<String> categories = gson.fromJson(tmp, collectionType);

            String base64String = null;
            if (categories != null) {
                if (bmi <= 18.5) {
                    base64String = categories.get("cat_1");
                } else if (bmi > 18.5 && bmi < 25) {
                    base64String = categories.get("cat_2");
                } else if (bmi >= 25 && bmi < 30) {
                    base64String = categories.get("cat_3");
                } else {
                    base64String = categories.get("cat_4");
                }
            }


            if (base64String != null) {
                // The calculation is counted in the stats only when a category text was found.
                StatsWriter.writeStats(getActivity(), "calculate_bmi", null);

                bewertungText = Base64Helper.decodeBase64(base64String);
            }
        }

        return bewertungText;
    }
}
