package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.Questionnaire.Answer;
import de.ixririo.gesundernaehrt.model.Questionnaire.Question;

/**
 * One page of the questionnaire pager: the intro, a question whose answers report their points
 * through PointSetCallback, or the result page showing the text of the applying rule.
 */
public class QuestionPageFragment extends BaseFragment {

	private static final String ARG_QUESTION = "question";

	/**
	 * Implemented by the host, which keeps the points per page; nr is the page position.
	 */
	public interface PointSetCallback {
		public void setPoints(int nr, int points);
	}

	public Question question;
	public PointSetCallback callback;
	/**
	 * Points of the chosen answer; -1 while the question is unanswered.
	 */
	public int points = -1;

	private View mFragmentView;

	public static QuestionPageFragment newInstance(Question question) {
		QuestionPageFragment fragment = new QuestionPageFragment();
		// Set directly as well, since the host reads question before the fragment is created and
		// changes the result text of this very object.
		fragment.question = question;
		Bundle args = new Bundle();
		args.putSerializable(ARG_QUESTION, question);
		fragment.setArguments(args);
		return fragment;
	}

	public QuestionPageFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Pages the system recreates get neither callback nor question from the host.
		if (callback == null && activity instanceof PointSetCallback) {
			callback = (PointSetCallback) activity;
		}
		if (question == null && getArguments() != null) {
			question = (Question) getArguments().getSerializable(ARG_QUESTION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		delegateLinkHandlingToMain = true;
		mFragmentView = inflater.inflate(R.layout.fragment_question_page, container, false);
		fillView(mFragmentView);
		return mFragmentView;
	}

	@Override
	public void onDestroyView() {
		mFragmentView = null;
		super.onDestroyView();
	}

	/**
	 * Works before the view exists (only stores); with a view the page is drawn again, which is
	 * how a new result text reaches the result page.
	 */
	public void setQuestion(Question q) {
		question = q;
		if (mFragmentView != null) {
			fillView(mFragmentView);
		}
	}

	/**
	 * The host calls these on page changes, on the pages it shows and leaves.
	 */
	public void onResumeFragment() {
	}

	public void onPauseFragment() {
	}

	private void fillView(View fragmentView) {
		if (question == null) return;

		styleAllTextChildren((ViewGroup) fragmentView, UIHelper.getRegularTypeface(), true);
		TextView headerLabel = (TextView) fragmentView.findViewById(R.id.question_header_label);
		headerLabel.setText(question.title);
		headerLabel.setTypeface(UIHelper.getSemiBoldTypeface());

		fragmentView.findViewById(R.id.btnPrev).setVisibility(question.isIntroPage ? View.INVISIBLE : View.VISIBLE);
		fragmentView.findViewById(R.id.btnNext).setVisibility(question.isResultPage ? View.INVISIBLE : View.VISIBLE);

		String text = question.text;
		if (text == null && question.isResultPage) {
			text = "Zu Ihren Antworten liegt noch kein Ergebnis vor.";
		}
		showText((WebView) fragmentView.findViewById(R.id.questionnaire_webview), text);

		RadioGroup answersGroup = (RadioGroup) fragmentView.findViewById(R.id.question_answers);
		answersGroup.removeAllViews();
		boolean isQuestion = !question.isIntroPage && !question.isResultPage && question.answerList != null;
		fragmentView.findViewById(R.id.question_answers_scroller).setVisibility(isQuestion ? View.VISIBLE : View.GONE);
		if (isQuestion) {
			// Only points are kept per page, so the first answer with these points is checked.
			boolean checked = false;
			for (final Answer a : question.answerList) {
				RadioButton rb = new RadioButton(getActivity());
				rb.setText(a.text);
				rb.setTypeface(UIHelper.getRegularTypeface());
				answersGroup.addView(rb);
				if (!checked && points != -1 && a.punkte == points) {
					answersGroup.check(rb.getId());
					checked = true;
				}
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						points = a.punkte;
						if (callback != null) {
							callback.setPoints(question.questionNr, a.punkte);
						}
					}
				});
			}
		}
	}

	private void showText(WebView webView, String text) {
		String template = null;
		try {
			template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
		} catch (Exception e) {
			Log.e("QuestionPageFragment", "Error opening content template!", e);
		}
		if (template == null) template = "##CONTENT##";

		String html = template.replace("##CONTENT##", text != null ? text : "")
				.replace("##WIDTH##", "" + webView.getWidth());
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setWebViewClient(getDefaultWebViewClient());
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}
}
