/*
 * Runs a paged food check: page definitions are read as JSON from the stored food_manager content
 * into FoodManagerPage objects, and a FoodManagerPageFragment shows each page inside a ViewPager
 * with a PageControl indicator. Fragments report and read portion counts through the
 * PortionCountSetCallback methods, which keep them in foodManagerPortions by pager position. The
 * static fields resultOnly and openFoodManagerItem must be set before launch: they decide whether
 * only the result page (stepNr 99) and the page after it are shown, and whether the pager opens on
 * the result page. Closing asks whether to save; saving either reuses the open item's date or asks
 * for a date, checking for an entry already on that day.
 */
package de.ixririo.gesundernaehrt.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.FoodManagerPage;
import de.ixririo.gesundernaehrt.model.diary.DiaryItem;
import de.ixririo.gesundernaehrt.model.diary.FoodManagerItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.fragments.FoodManagerPageFragment;
import de.ixririo.gesundernaehrt.ui.views.PageControl;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FoodManagerActivity extends BaseActivity implements FoodManagerPageFragment.PortionCountSetCallback {

    /**
     * Read in onCreate and by the adapter; when true the pager has two pages starting at the
     * result page, and storeInDiary deletes instead of saving.
     */
    public static boolean resultOnly = false;
    /**
     * When non-null, the pager opens on the result page, saving keeps this item's date, and
     * removeFromDiary deletes this item.
     */
    public static FoodManagerItem openFoodManagerItem;
    /**
     * Last date picked in the date dialog; the overwrite button captures it when the alert is
     * built.
     */
    public static Date overWriteDate;
    private ViewPager mViewPager;
    private FoodManagerPagerAdapter mPagerAdapter;
    private PageControl mPageControl;

    /**
     * Static because the adapter's getCount reads it; it must be set before the adapter is built,
     * since the adapter sizes its fragment array from getCount.
     */
    static int pageCount;
    /**
     * Index in pages of the first page with stepNr 99; in resultOnly mode it is added to each
     * pager position to find the page. It is recomputed only when openFoodManagerItem is set.
     */
    static int resultPageIndex;

    List<FoodManagerPage> pages;

    /**
     * One portion count per pager position; null until supplied by the intent or created on the
     * first setPortionCount.
     */
    public List<Integer> foodManagerPortions = null;

    private DatePickerDialog datePickerDialog;
    /**
     * Starts at the current time and gives the date dialog its initial day.
     */
    Calendar dateSelected = Calendar.getInstance();

    public boolean wroteResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while building the pages, for example unreadable JSON, shows an alert whose
        // button closes the activity; the date dialog below is built outside this try either way.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_food_manager);
            initTitle();
            currentBackButtonListener = this;

            // Portions passed in by the caller prefill the pages; without them the list stays
            // null.
            if (getIntent().getIntegerArrayListExtra("foodManagerPortions") != null) {
                foodManagerPortions = getIntent().getIntegerArrayListExtra("foodManagerPortions");
            }

            TextView layerTitle = (TextView) findViewById(R.id.lblLayerTitle);
            if (layerTitle != null) {
                layerTitle.setText(getString(R.string.food_manager_title));
                layerTitle.setTypeface(UIHelper.getSemiBoldTypeface());
            }

            TextView headerLabel = (TextView) findViewById(R.id.foodmanager_header_label);
            headerLabel.setText(getString(R.string.food_manager_title));

            String pagesStr = DataManager.loadCompleteContent(this, "food_manager");
            // A TypeToken is needed because the element type of a generic List is erased at
            // runtime, so Gson could not otherwise build FoodManagerPage objects.
            Type collectionType = new TypeToken<List<FoodManagerPage>>() {
            }.getType();
            pages = new Gson().fromJson(pagesStr, collectionType);

            // Must come before the adapter is created. In resultOnly mode only two positions
            // exist: with the result page at index 6, positions 0 and 1 map to pages 6 and 7.
            pageCount = resultOnly ? 2 : pages.size();

            mPagerAdapter = new FoodManagerPagerAdapter(this.getFragmentManager(), pages);

            mViewPager = (ViewPager) findViewById(R.id.foodManagerPager);
            mViewPager.setAdapter(mPagerAdapter);
            // Only the neighbours of the current page are kept alive; farther pages are destroyed
            // and rebuilt through getItem, which refreshes pageFragments.
            mViewPager.setOffscreenPageLimit(1);

            mPageControl = (PageControl) findViewById(R.id.pagecontrol);
            mPageControl.setPageCount(pageCount);

            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mPageControl.setCurrentPage(position);

                    // stepNr 99 marks the result page. It is refreshed on selection so it reflects
                    // portions set on the other pages; a page not made yet fills itself when made.
                    if (pages.get(resultOnly ? resultPageIndex + position : position).stepNr == 99 && mPagerAdapter.pageFragments[position] != null) {
                        mPagerAdapter.pageFragments[position].updateResult();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            if (openFoodManagerItem != null) {
                int i = 0;
                resultPageIndex = 0;
                // Linear scan for the first result page; if no page has stepNr 99, the index stays
                // 0.
                for (FoodManagerPage p : pages) {
                    if (p.stepNr == 99) {
                        resultPageIndex = i;
                        break;
                    }
                    i++;
                }
                // In resultOnly mode the result page is pager position 0.
                mViewPager.setCurrentItem(resultOnly ? 0 : resultPageIndex);
            }
        } catch (Exception e) {
            // Setup errors are not rethrown; the user sees the alert, and the activity finishes
            // once it is confirmed.
            UIHelper.alert(FoodManagerActivity.this, "Fehler!", "Fehler beim Aufbauen des Ernährungs-Checks!", "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FoodManagerActivity.this.finish();
                }
            });
        }

        // The dialog is shown only through openModal, which runs after storeInDiary has created
        // fi, so fi is set when this listener fires.
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateSelected.set(year, monthOfYear, dayOfMonth, 0, 0); // Set the date according to user's selection.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    // The date is rebuilt from text so it falls on midnight. monthOfYear is
                    // zero-based, hence the +1.
                    Date date = sdf.parse(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                    overWriteDate = date;
                    // A free day stores the result and closes; a day that already has an entry
                    // leads to the overwrite-or-other-date alert instead.
                    if (!isDayExistInPages(date)) {
                        fi.date = date;
                        fi.results = foodManagerPortions;
                        DiaryItemProvider.storeItem(FoodManagerItem.class, fi);
                        finish();
                    } else {
                        displayErrorAlert();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }, dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH), dateSelected.get(Calendar.DAY_OF_MONTH));
        // Days after today cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
    }

    /**
     * Called from the overwrite button: stores fi with the given date and the current portions
     * without a same-day check, then closes.
     */
    public void overWriteDate(Date date) {
        fi.date = date;
        fi.results = foodManagerPortions;
        DiaryItemProvider.storeItem(FoodManagerItem.class, fi);
        finish();
    }

    public void displayErrorAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Achtung!");
        alertDialog.setMessage("Es gibt bereits einen Eintrag an diesem Tag. Wollen Sie den Eintrag überschreiben oder ein anderes Datum wählen?");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Überschreiben",
                new DialogInterface.OnClickListener() {
                    // Captured when the dialog is built, so a later pick cannot change which date
                    // this button stores.
                    final Date date = overWriteDate;

                    public void onClick(DialogInterface dialog, int which) {
                        overWriteDate(date);
                        dialog.dismiss();
                    }
                });

        // The second button reopens the date dialog so the user can choose another day.
        alertDialog.setButton2("Anderes Datum", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openModal();
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * The result being saved. It is created in storeInDiary and filled by the date listener or
     * overWriteDate, so both of those need storeInDiary to have run first.
     */
    FoodManagerItem fi;

    /**
     * True if any stored FoodManagerItem falls on the same calendar day, whatever its time of day.
     */
    public boolean isDayExistInPages(Date date) {
        List<FoodManagerItem> items = DiaryItemProvider.getAllItems(FoodManagerItem.class);
        // Stops at the first match; an empty store returns false.
        for (DiaryItem item : items) {

            if (item.isOnSameDay(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one page forward, clamped to the last index of pages; with 8 pages, position 7 stays
     * at 7.
     */
    public void nextPage(View sender) {
        int curr = mViewPager.getCurrentItem();

        if (++curr >= pages.size()) {
            curr = pages.size() - 1;
        }

        mViewPager.setCurrentItem(curr);
    }

    /**
     * Moves one page back and never below 0; at position 0 the decrement gives -1, which is reset
     * to 0.
     */
    public void prevPage(View sender) {
        int curr = mViewPager.getCurrentItem();

        if (--curr <= 0)
            curr = 0;

        mViewPager.setCurrentItem(curr);
    }

    /**
     * Keeps each fragment it creates in pageFragments, indexed by pager position, so the
     * page-change listener can refresh the result page.
     */
    public class FoodManagerPagerAdapter extends FragmentStatePagerAdapter {

        FoodManagerPageFragment[] pageFragments;
        List<FoodManagerPage> pages;

        public FoodManagerPagerAdapter(FragmentManager fm, List<FoodManagerPage> pages) {
            super(fm);
            this.pages = pages;
            pageFragments = new FoodManagerPageFragment[getCount()];
        }

        /**
         * POSITION_NONE makes the pager recreate the result-page fragment whenever the data set is
         * reported changed; other pages keep the default handling.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof FoodManagerPageFragment) {
                FoodManagerPageFragment fpf = (FoodManagerPageFragment) object;
                if (fpf.page.stepNr == 99)
                    return FragmentStatePagerAdapter.POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            FoodManagerPageFragment fragment = pageFragments[position];

            // Pager positions are shifted in resultOnly mode; with resultPageIndex 6, position 1
            // loads pages.get(7).
            int tmpPosition = position;
            if (resultOnly)
                tmpPosition = resultPageIndex + position;

            FoodManagerPage page = pages.get(tmpPosition);

            FoodManagerPageFragment tf = FoodManagerPageFragment.newInstance(page);

            // Portions are looked up by pager position, the same index setPortionCount writes, and
            // only when a list exists.
            if (foodManagerPortions != null && position >= 0 && position <= 99)
                tf.portionsCount = foodManagerPortions.get(position);

            tf.resultOnly = resultOnly;
            // The fragment reports portion changes back to this activity through the callback.
            tf.callback = FoodManagerActivity.this;
            // Replaces any earlier fragment at this position, so the array holds the most recent
            // one.
            pageFragments[position] = tf;

            return tf;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            FoodManagerPage page = pages.get(position);

            return page.title;
        }

    }

    /**
     * Ignores positions outside 0 to 98. The first call creates a list of pageCount zeros: with
     * pageCount 8, setPortionCount(3, 2) gives [0,0,0,2,0,0,0,0].
     */
    @Override
    public void setPortionCount(int pos, int portion) {
        if (pos >= 0 && pos < 99) {
            if (foodManagerPortions == null) {
                foodManagerPortions = new ArrayList<Integer>(pageCount);
                for (int i = 0; i < pageCount; i++) {
                    foodManagerPortions.add(0);
                }
            }

            foodManagerPortions.set(pos, portion);
        }
    }

    @Override
    public int getPortionCount(int pos) {
        // Returns 0 for every position until a list exists.
        return foodManagerPortions != null ? foodManagerPortions.get(pos) : 0;
    }

    /**
     * The two branches differ only in wording: yes saves through storeInDiary, and no closes
     * without saving.
     */
    public void close(View sender) {
        if (openFoodManagerItem != null) {
            UIHelper.confirm(this, "Änderungen speichern?", "Haben Sie Änderungen an Ihrem Ernährungs-Check vorgenommen, die gespeichert werden sollen?", "Ja", "Nein",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storeInDiary(null);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            UIHelper.confirm(this, "Ergebnis speichern?", "Soll Ihr Ergebnis in Ihrem Tagebuch gespeichert werden?", "Ja", "Nein",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storeInDiary(null);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    private void openModal() {
        datePickerDialog.show();
    }

    public void storeInDiary(View sender) {
        wroteResult = true;
        // In resultOnly mode the save action becomes a delete confirmation.
        if (resultOnly) {
            removeFromDiary(sender);
        } else {
            fi = new FoodManagerItem();

            // An opened item keeps its date, or the current time if it had none, and is saved at
            // once; a new result first needs a date from the dialog.
            if (FoodManagerActivity.openFoodManagerItem != null) {
                if (FoodManagerActivity.openFoodManagerItem.date == null) {
                    fi.date = new Date();
                } else {
                    fi.date = openFoodManagerItem.date;
                }
                fi.results = foodManagerPortions;

                DiaryItemProvider.storeItem(FoodManagerItem.class, fi);

                finish();
            } else {
                openModal();
            }
        }
    }

    public void removeFromDiary(View sender) {
        if (FoodManagerActivity.openFoodManagerItem != null) {
            // Only a confirming answer deletes the opened item and closes; no listener is given
            // for the other answer.
            UIHelper.confirm(this, "Eintrag löschen", "Soll das Ergebnis des Ernährungs-Checks aus dem Tagebuch gelöscht werden?", "Ja", "Nein",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DiaryItemProvider.removeItem(FoodManagerItem.class, FoodManagerActivity.openFoodManagerItem);
                            finish();
                        }
                    });
        } else {
            // With nothing to delete, the activity just closes.
            finish();
        }
    }

    @Override
    public void backButtonPressed() {
        close(null);
    }

    public void onBackPressed() {
        close(null);
    }

    @Override
    public List<Integer> getAllPortions() {
        return foodManagerPortions;
    }
}
