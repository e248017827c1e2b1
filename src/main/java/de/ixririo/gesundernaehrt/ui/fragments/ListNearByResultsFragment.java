/*
 * Lets the user search by postcode for entries of one NearByResult.Type, lists the hits, and on a
 * tap opens a detail screen or a pre-filled proposal mail. The type, fixed at creation through the
 * arguments, chooses the minimum query length, the endpoint, the row labels, the info text and
 * whether a trailing proposal row is added. onCreateView builds the view once and caches it, wires
 * the listeners, and renders an HTML info block into a WebView after the first layout.
 * performSearch removes that WebView, sends the HTTP request and hands the parsed list to
 * updateList on the UI thread. searchRunning and the static DataManager.cancelSearch flag
 * coordinate overlapping searches, and lastResult is kept for onSaveInstanceState.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.NearByResult;
import de.ixririo.gesundernaehrt.service.HttpService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be created through newInstance, because onCreate reads the type only from the arguments;
 * without them type stays null, no type branch matches, and the first-row label is never set.
 */
public class ListNearByResultsFragment extends BaseFragment {

	private ListView mListView;

	private EditText mSearchQueryInput;

	private ProgressBar mProgressBar;

	/**
	 * Chosen once in onCreate and read by almost every branch below; Amt is the only type with no
	 * proposal row and a two-character minimum.
	 */
	private NearByResult.Type type;

	/**
	 * True from the start of a request until its callback runs on the UI thread; while it is set,
	 * another performSearch only raises the cancel flag.
	 */
	private boolean searchRunning = false;

	/**
	 * Guards the WebView setup so it runs only once, even if the layout listener fires again.
	 */
	private boolean layoutApplied;

	/**
	 * Cached so that a later onCreateView, for example after returning from the detail fragment,
	 * reuses the same views with their list and input intact instead of inflating again.
	 */
	private View mFragmentView;

	/**
	 * The "type" key written here must match the one read in onCreate.
	 */
	public static ListNearByResultsFragment newInstance(NearByResult.Type type) {
		ListNearByResultsFragment fragment = new ListNearByResultsFragment();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// type is serializable, so it survives the fragment being recreated by the system.
		if (getArguments() != null) {
			type = (NearByResult.Type) getArguments().getSerializable("type");
		}
	}

	/**
	 * The list last handed to updateList by a search, including the appended proposal row, so a
	 * restored list shows that row again without adding it twice; a failed request sets it to
	 * null, and then nothing is saved.
	 */
	private ArrayList<NearByResult> lastResult = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On reuse none of the setup below runs again, so listeners, stats and the info text are
		// applied only for the first view.
		if (mFragmentView != null) {
			return mFragmentView;
		} else {
			mFragmentView = inflater.inflate(R.layout.fragment_nearby_search, container, false);
			generateStaticElements(mFragmentView, true, false, false);

			mListView = (ListView) mFragmentView.findViewById(R.id.searchResultListView);

			mSearchQueryInput = (EditText) mFragmentView.findViewById(R.id.searchQueryInput);
			mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progressBarSearch);
			mProgressBar.setVisibility(View.GONE);

			styleAllTextChildren((ViewGroup) mFragmentView, UIHelper.getRegularTypeface(), true);
			mFragmentView.findViewById(R.id.btnStartSearch).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSearch();
				}
			});

			// The id given here is what onEditorAction receives as actionId, so the listener below
			// compares against the same KEYCODE_ENTER value.
			mSearchQueryInput.setImeActionLabel("Suchen", KeyEvent.KEYCODE_ENTER);

			mSearchQueryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				// search on enter...
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Any other action is left unhandled, so the system performs its default
					// behaviour.
					if (actionId == KeyEvent.KEYCODE_ENTER) {
						startSearch();
						handled = true;
					}
					return handled;
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					StatsWriter.writeStats(getActivity(), "nearby_open_detail");
					// For every type except Amt the last row is the proposal entry added in
					// serviceSucceeded, so tapping it builds a mail instead of opening a detail.
					// For example, with 5 results plus the proposal row, count is 6 and position 5
					// is that row.
					if (type != NearByResult.Type.Amt && position == parent.getCount() - 1) {
						String subject = "Vorschlag zur Aufnahme ";

						StringBuilder template = new StringBuilder();
						template.append("Liebes App-Team,").append('\n').append('\n')
								.append("folgender Eintrag fehlt in Ihrer Datenbank:").append('\n')
								.append('\n');

						// Each type gets its own subject suffix and field list; a type without a
						// branch would get only the greeting and closing.
						if (type == NearByResult.Type.Doktor) {
							subject += " eines Frauenarztes oder einer Frauenärztin";
							template.append("Vorname:").append('\n');
							template.append("Nachname:").append('\n');
							template.append("Berufsbezzeichnung (z.B. Gynaköloge):").append('\n');
							template.append("Straße:").append('\n');
							template.append("PLZ, Ort:").append('\n');
							template.append("Telefon:").append('\n');
							template.append("E-Mail:").append('\n');
						} else if (type == NearByResult.Type.Hebamme) {
							subject += " einer Hebamme";
							template.append("Vorname:").append('\n');
							template.append("Nachname:").append('\n');
							template.append("Straße:").append('\n');
							template.append("PLZ, Ort:").append('\n');
							template.append("Telefon:").append('\n');
							template.append("E-Mail:").append('\n');
							template.append("Angebot:").append('\n');
						} else if (type == NearByResult.Type.Kurs) {
							subject += " eines Kurses";
							template.append("Kursbezeichnung:").append('\n');
							template.append("Wochentag:").append('\n');
							template.append("Name des Anbieters/der Anbieterin:").append('\n');
							template.append("E-Mail:").append('\n');
							template.append("Telefon:").append('\n');
							template.append("Mobiltelefon:").append('\n');
							template.append("Straße:").append('\n');
							template.append("PLZ, Ort:").append('\n');
							template.append("Kursbeginn/-ende:").append('\n');
							template.append("Uhrzeit Beginn:").append('\n');
							template.append("Uhrzeit Ende:").append('\n');
							template.append("Kursort:").append('\n');
							template.append("Anmeldedaten:").append('\n');
							template.append("Status:").append('\n');
						}

						// The closing blank lines leave room for the user to fill in the fields
						// before the signature.
						template.append('\n').append('\n').append("Mit freundlichen Grüßen, ").append('\n');

						StatsWriter.writeStats(getActivity(), "nearby_send_proposal");

						// ACTION_SEND through a chooser lets the user pick any app that accepts
						// the content; the recipient, subject and text only pre-fill it.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/html");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						sendIntent.putExtra(Intent.EXTRA_TEXT, template.toString());
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@app-team.example" });

						startActivity(Intent.createChooser(sendIntent, "Teilen mit:"));
					} else {
						// getItemAtPosition returns the adapter element, here a NearByResult from
						// the list passed to updateList.
						NearByResult item = (NearByResult) ((ListView) parent).getItemAtPosition(position);
						// Midwife rows need a second request for their full record; the other
						// types already carry everything the detail screen shows.
						if (type == NearByResult.Type.Hebamme) {
							loadDetail(item.user_id, item.lokal);
						} else {
							showResultDetail(item);
						}
					}
				}
			});

			mFragmentView.findViewById(R.id.legalHint).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.frauenaerzte-im-netz.de"));
					StatsWriter.writeStats(getActivity(), "nearby_open_fin_portal");
					startActivity(browserIntent);
				}
			});

			// A saved list takes priority over the stored postcode, so a recreated fragment shows
			// its previous results at once.
			if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("lastResult") != null) {
				lastResult = savedInstanceState.getParcelableArrayList("lastResult");
				updateList(lastResult);
			} else {
				// MainApplication.zipCode holds the query of the last search in any instance,
				// because performSearch writes it back there.
				if (MainApplication.zipCode != null) {
					mSearchQueryInput.setText(MainApplication.zipCode);
					// Putting the cursor at the end lets the user keep typing after the prefilled
					// postcode.
					int textLength = mSearchQueryInput.getText().length();
					mSearchQueryInput.setSelection(textLength, textLength);
				}
			}

			TextView legal = (TextView) mFragmentView.findViewById(R.id.legalHint);

			// The "min. 2 Stellen" hint matches the length of 2 that startSearch accepts for Amt.
			if (type == NearByResult.Type.Amt) {
				legal.setVisibility(View.INVISIBLE);
				mSearchQueryInput.setHint("min. 2 Stellen");
			}

			if (type == NearByResult.Type.Amt) {
				legal.setText("");
				legal.setVisibility(View.INVISIBLE);
			} else if (type == NearByResult.Type.Hebamme || type == NearByResult.Type.Kurs) {
				legal.setText("Mit freundlicher Unterstützung von www.babyclub.de");
			}

			final WebView webview = (WebView) mFragmentView.findViewById(R.id.webview);

			// Runs only after the first layout pass, because the template needs the WebView's real
			// width, which is 0 before layout.
			mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed at once so later layout passes on this view do not run the setup
					// again.
					mFragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					if (!layoutApplied) {
						layoutApplied = true;

						String htmlContent = "";
						if (type == NearByResult.Type.Amt) {
							htmlContent = "Hier finden Sie Angebote für die Zeit nach der Geburt und für Geschwisterkinder im Alter von bis zu sechs Jahren. Das Netzwerk „Junge Eltern/Familien“ bietet an den 47 Ämtern für Ernährung, Landwirtschaft und Forsten Veranstaltungen zu den Themen Ernährung und Bewegung an und fördert damit einen gesunden Lebensstil von Beginn an. Die Ämter sind Einrichtungen des Bayerischen Staatsministeriums für Ernährung, Landwirtschaft und Forsten.<br/>";
							htmlContent += "Die Suche basiert auf einem Abgleich der eingegebenen Postleitzahl (PLZ) mit den Postleitzahlen der Datenbank. Wenn Sie am Rand eines Postleitzahlgebietes wohnen (z.B. nahe der Grenze der PLZ-Gebiete 7 und 8), kann es vorkommen, dass nicht alle Einträge in Ihrer Nähe direkt gefunden werden. Bitte geben Sie in diesen Fällen auch eine PLZ des angrenzenden Gebiets ein.";
						} else {
							htmlContent = "Die Suche basiert auf einem Abgleich der eingegebenen Postleitzahl (PLZ) mit den Postleitzahlen der Datenbank. Wenn Sie am Rand eines Postleitzahlgebietes wohnen (z.B. nahe der Grenze der PLZ-Gebiete 7 und 8), kann es vorkommen, dass nicht alle Einträge in Ihrer Nähe direkt gefunden werden. Bitte geben Sie in diesen Fällen auch eine PLZ des angrenzenden Gebiets ein.<br/><br/>";
							htmlContent += "<b>Sie kennen weitere Angebote? Informieren Sie uns darüber per Mail! Tippen Sie einfach den letzten Eintrag der Suchergebnisliste an. Wir prüfen Ihren Vorschlag und nehmen passende Einträge in unsere Datenbank auf. Vielen Dank für Ihre Mithilfe!</b>";
						}

						// Stays null if the asset cannot be opened or read; the error is only
						// logged.
						String template = null;

						try {
							template = FileHelper.loadTextFile(getActivity().getAssets().open(
									"templates/content_template.html"));
						} catch (Exception e) {
							Log.e("SubPageFragment", "Error opening content template!", e);
						}

						String content = "";
						if (template != null) {
							// replace is literal, so '$' or '\' in htmlContent are inserted as
							// they are. If the template failed to load, content stays empty and
							// the WebView shows nothing.
							content = template.replace("##CONTENT##", htmlContent);
						}

						// Inserts the measured pixel width, e.g. 720 for a 720-pixel WebView; when
						// the template failed, content is empty and this changes nothing.
						content = content.replaceAll("##WIDTH##", "" + webview.getWidth());

						// The layout background shows through.
						webview.setBackgroundColor(Color.TRANSPARENT);

						// The WebView is drawn in software on its own layer, together with the
						// transparent background set just above.
						webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
						webview.setWebViewClient(getDefaultWebViewClient());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						}

						// The asset base URL lets the template refer to files under assets by
						// relative paths.
						webview.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
					}
				}
			});

			// Maps the type to a label for the stats event; for a null type the label stays null.
			String typeStr = null;
			if (type == NearByResult.Type.Doktor) {
				typeStr = "Frauenaerzte";
			} else if (type == NearByResult.Type.Hebamme) {
				typeStr = "Hebammen";
			} else if (type == NearByResult.Type.Kurs) {
				typeStr = "Kurse";
			} else if (type == NearByResult.Type.Amt) {
				typeStr = "Aemter";
			}
			StatsWriter.writeStats(getActivity(), "show_nearby_search", typeStr);
		}

		return mFragmentView;
	}

	/**
	 * Ignores queries that are too short. For example "80" starts a search for Amt, where the
	 * minimum is 2, but not for the other types, which need 3.
	 */
	public void startSearch() {
		// Length is counted in characters, not digits, so any text of that length passes.
		int len = type == NearByResult.Type.Amt ? 2 : 3;
		if (mSearchQueryInput.getText().length() >= len) {
			performSearch();
		}
	}

	/**
	 * Can also be called again from the success callback when a newer search was requested while
	 * one was running, so it always reads the current input text.
	 */
	public void performSearch() {
		((ViewGroup) mFragmentView).removeView(mFragmentView.findViewById(R.id.webview));

		try {
			// Hiding the keyboard is best effort; any failure, for example with no activity
			// attached, is swallowed so the search still starts.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchQueryInput.getWindowToken(), 0);
		} catch (Exception e) {
			// ignore..
		}

		// Stored before the request is sent, so a new fragment pre-fills this postcode even if the
		// request fails.
		MainApplication.zipCode = mSearchQueryInput.getText().toString();

		// Only one request runs at a time: a second call just flags the running one, and its
		// callback then discards the result and calls this method again. For example, a search for
		// "801" followed quickly by "8033" ends with a single list for "8033".
		if (searchRunning) {
			DataManager.cancelSearch = true;
		} else {
			// Cleared here, before the request, so the flag set for an earlier search does not
			// cancel this one.
			searchRunning = true;
			DataManager.cancelSearch = false;
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			// The Doktor endpoint is the default, so any type not matched below also queries it.
			String url = "https://backend.example/external/search_frauenaerzte_by_zip.php?searchLocal=true&client=android&apikey=YOUR_API_KEY&zip="
					+ mSearchQueryInput.getText();
			if (type == NearByResult.Type.Hebamme) {
				url = "https://backend.example/external/search_hebammen_by_zip.php?searchLocal=true&client=android&apikey=YOUR_API_KEY&zip="
						+ mSearchQueryInput.getText() + "&type=hebammen";
			} else if (type == NearByResult.Type.Kurs) {
				url = "https://backend.example/external/search_hebammen_by_zip.php?searchLocal=true&client=android&apikey=YOUR_API_KEY&zip="
						+ mSearchQueryInput.getText() + "&type=kurse";
			} else if (type == NearByResult.Type.Amt) {
				url = "https://backend.example/external/search_aemter_by_zip.php?searchLocal=true&client=android&apikey=YOUR_API_KEY&zip="
						+ mSearchQueryInput.getText();
			}

			StatsWriter.writeStats(getActivity(), "nearby_perform_search");

			// The callbacks may run off the UI thread, so each one changes views only inside
			// runOnUiThread and checks getActivity() first.
			new HttpService().getJsonFromUrl(url, getActivity(), "doctores", new HttpService.HttpServiceCallback() {
				@Override
				public void serviceFailed(String identifier, Exception exception) {
					Log.e("AroundMapActivity", "Error!", exception);
					// Clearing the result means nothing is saved on rotation after a failed
					// search, though the list keeps showing its old adapter.
					lastResult = null;
					if (getActivity() == null) return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setVisibility(View.GONE);
							searchRunning = false;
							mListView.setVisibility(View.VISIBLE);
						}
					});
				}

				@Override
				public void serviceSucceeded(String identifier, String jsonString, String filename) {
					Log.d("searchresult", jsonString);
					// A TypeToken is needed because a plain class literal cannot carry the List
					// element type for Gson.
					Type collectionType = new TypeToken<List<NearByResult>>() {
					}.getType();
					final ArrayList<NearByResult> nearByResults = (ArrayList<NearByResult>) CommonHelper.getGson()
							.fromJson(jsonString, collectionType);
					// The same list object is shown and saved, so the proposal row added below
					// appears in both.
					lastResult = nearByResults;

					// because there is the extra "propose" entry, we will add a
					// hardcoded entry to the very end of the list...
					if (type != NearByResult.Type.Amt) {
						// A placeholder row: the label is set in each field that updateList reads
						// for one of the types, and the street line becomes the second row text.
						NearByResult d1 = new NearByResult();
						d1.name = "Fehlenden Eintrag vorschlagen";
						d1.Name = "Fehlenden Eintrag vorschlagen";
						d1.label_course = "Fehlenden Eintrag vorschlagen";
						d1.street = "per Mail senden...";

						lastResult.add(d1);
					}

					// The HTTP callback can arrive off the UI thread, so view changes are posted
					// to it. Once the fragment has been detached, nothing is shown.
					if (getActivity() == null) return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again because the fragment may have been detached between
							// posting and running this runnable.
							if (getActivity() == null) return;
							mProgressBar.setVisibility(View.GONE);
							searchRunning = false;
							// A raised cancel flag means another search was requested meanwhile,
							// so this result is dropped and performSearch starts the newer one.
							if (!DataManager.cancelSearch) {
								updateList(nearByResults);
								mListView.setVisibility(View.VISIBLE);
							} else {
								performSearch();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Restores list visibility first, because loadDetail hides the list while the detail request
	 * is running.
	 */
	private void showResultDetail(NearByResult item) {
		mProgressBar.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		// The detail fragment receives the type through the item, since the JSON results do not
		// set it here.
		item.type = type;

		NearByResultDetailFragment detailFragment = NearByResultDetailFragment.newInstance(item);
		((BaseActivity) getActivity()).showFragment(this, detailFragment);
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchQueryInput.getWindowToken(), 0);
		} catch (Exception e) {
			// ignore..
		}
	}

	/**
	 * Queries the midwife endpoint in detail mode; isLocal is passed through from the tapped row
	 * as "true" or "false".
	 */
	private void loadDetail(String id, boolean isLocal) {
		String url = "https://backend.example/external/search_hebammen_by_zip.php?searchLocal=true&client=android&apikey=YOUR_API_KEY&hebammenId="
				+ id + "&type=detail&isLocal=" + (isLocal ? "true" : "false");

		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		// Unlike performSearch, this request does not set searchRunning, so a search can start
		// while it runs.
		new HttpService().getJsonFromUrl(url, getActivity(), "detail", new HttpService.HttpServiceCallback() {
			@Override
			public void serviceFailed(String identifier, Exception exception) {
				Log.e("AroundMapActivity", "Error!", exception);
				lastResult = null;
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void serviceSucceeded(String identifier, String jsonString, String filename) {
				// Without an activity, neither the alert nor the view reset below can run, so the
				// response is dropped.
				if (getActivity() == null) return;
				boolean success = false;
				try {
					Type collectionType = new TypeToken<List<NearByResult>>() {
					}.getType();
					final ArrayList<NearByResult> nearByResults = (ArrayList<NearByResult>) CommonHelper.getGson()
							.fromJson(jsonString, collectionType);

					// Only the first element is used; an empty or null list counts as failure, as
					// does any exception while parsing, which the catch below swallows.
					if (nearByResults != null && nearByResults.size() > 0) {
						final NearByResult res = nearByResults.get(0);

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null) showResultDetail(res);
							}
						});

						success = true;
					} else {
						success = false;
					}
				} catch (Exception e) {

				}

				// On failure the user sees an alert and the list comes back, so the screen never
				// stays stuck on the progress bar.
				if (!success) {
					alert("Fehler", "Beim Laden der Details ist ein Fehler aufgetreten.", " OK");
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
	}

	/**
	 * Replaces the adapter on each call, so the list always shows exactly the given results in
	 * their order.
	 */
	private void updateList(List<NearByResult> nearByResults) {
		mListView.setAdapter(new ArrayAdapter<NearByResult>(getActivity(), R.layout.list_doctor_item,
				android.R.id.text1, nearByResults) {

			private Typeface tfLine1 = UIHelper.getSemiBoldTypeface();

			private Typeface tfLine2 = UIHelper.getRegularTypeface();

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter inflates or reuses the row and fills text1 from toString(); the
				// first line is then overwritten with the field that belongs to the type.
				View v = super.getView(position, convertView, parent);
				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				TextView textView2 = (TextView) v.findViewById(android.R.id.text2);

				textView.setTypeface(tfLine1);
				NearByResult d = getItem(position);

				if (type == NearByResult.Type.Doktor) {
					textView.setText(d.name);
				} else if (type == NearByResult.Type.Hebamme) {
					textView.setText(d.getComposedName());
				} else if (type == NearByResult.Type.Kurs) {
					textView.setText(d.label_course);
				} else if (type == NearByResult.Type.Amt) {
					textView.setText(d.Name);
				}

				View bg = v.findViewById(R.id.list_navigation_item_background);
				// The last row is the proposal entry for every type except Amt, so it gets an
				// accent background; rows are recycled, so the normal colour must be set
				// explicitly on the others.
				if (position == getCount() - 1 && type != NearByResult.Type.Amt) {
					bg.setBackgroundColor(getResources().getColor(R.color.accent_color_16));
				} else {
					bg.setBackgroundColor(getResources().getColor(R.color.list_navigation_item_background_color));
				}

				textView2.setTypeface(tfLine2);

				// The comma follows a non-blank street only if zip or city is present. For example
				// street S with zip Z and no city gives "S, Z "; with neither zip nor city it
				// gives "S " plus a space.
				String tmp = (d.street != null && d.street.trim().length() > 0) ? d.street
						+ ((d.zip == null && d.city == null) ? "" : ", ") : "";
				textView2.setText(tmp + (d.zip != null ? d.zip : "") + " " + (d.city != null ? d.city : ""));

				return v;
			}
		});
	}

	/**
	 * Only the result list is saved; the query text and any open request are not stored here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Parcelable storage requires NearByResult to be Parcelable, and the restored list still
		// contains the proposal row.
		if (lastResult != null) {
			outState.putParcelableArrayList("lastResult", lastResult);
		}

		super.onSaveInstanceState(outState);
	}
}
