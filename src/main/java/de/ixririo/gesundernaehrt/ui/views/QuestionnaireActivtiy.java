/*
 * Shows one questionnaire as swipeable pages. It loads all questionnaires from JSON, picks the one
 * whose id came in the intent, and wraps its questions with an intro page in front and a result
 * page at the end. Answers are kept in a points list that runs parallel to the pages. When a page
 * reports points through setPoints, the applying rule is looked up, its text is put on the result
 * page, and the adapter re-binds it. A PageControl mirrors the pager's position, and the static
 * lists and page count are shared state set up in onCreate.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.Questionnaire.Question;
import de.ixririo.gesundernaehrt.model.Questionnaire.Questionnaire;
import de.ixririo.gesundernaehrt.model.Rule;
import de.ixririo.gesundernaehrt.ui.fragments.QuestionPageFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class QuestionnaireActivtiy extends BaseActivity implements QuestionPageFragment.PointSetCallback {

	/**
	 * Pages and their points share indices. Index 0 is the intro, the last index is the result
	 * page, and points of -1 mark a question not yet answered.
	 */
	public static List<Question> questions = null;
	public static List<Integer> answerPoints = null;

	public static Question openQuestion;

	static int pageCount;

	private PageControl mPageControl;
	private QuestionPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;

	private Questionnaire questionnaire;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while building ends up in the catch, which shows an alert and closes the
		// activity. Examples are a missing qId extra or no questionnaire with that id.
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.activity_questionnaire);
			initTitle();
			TextView layerTitle = (TextView) this.findViewById(R.id.lblLayerTitle);

			// read all questionnaires and pick the requested one
			String allQuestionnairesStr = DataManager.loadCompleteContent(this, "fragebogen");
			Type collectionType = new TypeToken<List<Questionnaire>>() {
			}.getType();
			List<Questionnaire> allQuestionnaires = new Gson().fromJson(allQuestionnairesStr, collectionType);
			String qId = this.getIntent().getStringExtra("qId");
			for (Questionnaire q : allQuestionnaires) {
				if (qId.equals(q.id)) {
					this.questionnaire = q;
					q.transferStringData();
					break;
				}
			}
			questions = this.questionnaire.questionList;
			answerPoints = new ArrayList<Integer>(pageCount);
			int i = 0;
			// Questions are numbered from 1 before the intro page is inserted, so each number
			// matches its later pager index: question 1 sits at index 1.
			for (Question q : questions) {
				i++;
				q.title = "Frage " + i;
				q.questionNr = i;
				answerPoints.add(-1);
			}
			// add the title page
			Question introQuestion = new Question();
			introQuestion.title = "Einleitung";
			introQuestion.text = questionnaire.einleitung;
			introQuestion.isIntroPage = true;
			questions.add(0, introQuestion);
			answerPoints.add(0, 0);

			// add the result page
			Question resultQuestion = new Question();
			resultQuestion.title = "Ergebnis";
			resultQuestion.text = null;
			resultQuestion.isResultPage = true;
			questions.add(resultQuestion);
			answerPoints.add(0);

			// This must be set before the adapter is built, because the adapter sizes its fragment
			// array from getCount, which returns this value.
			pageCount = questions.size();

			if (layerTitle != null) {
				layerTitle.setText(this.questionnaire.titel);
				layerTitle.setTypeface(UIHelper.getSemiBoldTypeface());
			}

			TextView headerLabel = (TextView) this.findViewById(R.id.questionnaire_header_label);
			headerLabel.setText(questionnaire.titel);

			mPagerAdapter = new QuestionPagerAdapter(this.getFragmentManager(), questions);
			mViewPager = (ViewPager) findViewById(R.id.questionnairePager);
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setOffscreenPageLimit(1);
			this.mPageControl = (PageControl) findViewById(R.id.pagecontrol);
			this.mPageControl.setPageCount(pageCount);

			this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				int currentPosition = 0;

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int newPosition) {
					mPageControl.setCurrentPage(newPosition);
					// The pages the pager made last for these positions; none for pages it restored.
					QuestionPageFragment fragmentToShow = mPagerAdapter.pageFragments[newPosition];
					if (fragmentToShow != null) fragmentToShow.onResumeFragment();

					QuestionPageFragment fragmentToHide = mPagerAdapter.pageFragments[currentPosition];
					if (fragmentToHide != null) fragmentToHide.onPauseFragment();

					currentPosition = newPosition;
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			StatsWriter.writeStats(this, "open_questionnaire", this.questionnaire.id);
		} catch (Exception e) {
			UIHelper.alert(this, "Fehler!", "Fehler beim Aufbauen des Fragebogens!", "Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					QuestionnaireActivtiy.this.finish();
				}
			});
		}
	}

	public void nextPage(View sender) {
		int curr = mViewPager.getCurrentItem();
		curr++;
		// Clamps to the last page, so a tap on the result page stays there. prevPage below clamps
		// to the first page the same way.
		if (curr >= questions.size()) {
			curr = questions.size() - 1;
		}
		mViewPager.setCurrentItem(curr);
	}

	public void prevPage(View sender) {
		int curr = mViewPager.getCurrentItem();
		curr--;
		if (curr <= 0) {
			curr = 0;
		}
		mViewPager.setCurrentItem(curr);
	}

	public void close(View sender) {
		finish();
	}

	public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

		List<Question> pages;
		QuestionPageFragment[] pageFragments;

		public QuestionPagerAdapter(FragmentManager fm, List<Question> pages) {
			super(fm);
			this.pages = pages;
			this.pageFragments = new QuestionPageFragment[getCount()];
		}

		@Override
		public int getItemPosition(Object object) {
			if (object instanceof QuestionPageFragment) {
				QuestionPageFragment qf = (QuestionPageFragment) object;
				// Runs for each live fragment after notifyDataSetChanged. The result-page fragment
				// is re-bound to the last question so it picks up the text just set in setPoints.
				// Returning the default keeps every page in place.
				if (qf.question.isResultPage) {
					qf.setQuestion(questions.get(pageCount - 1));
				}
			}
			return super.getItemPosition(object);
		}

		@Override
		public Fragment getItem(int position) {
			Question page = this.pages.get(position);
			QuestionPageFragment tf = QuestionPageFragment.newInstance(page);
			tf.callback = QuestionnaireActivtiy.this;
			tf.points = answerPoints.get(position);
			tf.setQuestion(questions.get(position));
			// Remembers the fragment by position so the page-change listener can resume and pause
			// it.
			pageFragments[position] = tf;
			return tf;

		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Question page = this.pages.get(position);
			return page.id;
		}
	}

	@Override
	public void setPoints(int nr, int points) {
		answerPoints.set(nr, points);
		String log = "Points: ";
		for (int i = 0; i < pageCount; i++) {
			log += String.valueOf(answerPoints.get(i)) + " | ";
		}
		Log.d("Questionnaire", log);
		Rule r = getApplyingRule();
		if (r != null) {
			questions.get(pageCount - 1).text = r.inhalt;
		} else {
			questions.get(pageCount - 1).text = null;
		}
		mPagerAdapter.notifyDataSetChanged();
	}

	public Rule getApplyingRule() {
		return this.questionnaire.getApplyingRule(answerPoints);
	}
}
