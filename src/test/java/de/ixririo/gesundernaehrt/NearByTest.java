package de.ixririo.gesundernaehrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.model.NearByResult;
import de.ixririo.gesundernaehrt.standin.StandInServer;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.fragments.NearByResultDetailFragment;
import de.ixririo.gesundernaehrt.ui.views.AroundMapActivity;

@RunWith(RobolectricTestRunner.class)
public class NearByTest {

    /**
     * Set by search() only; tapRow, detailView and openLink use it and need a search to have run
     * first.
     */
    private Activity layer;

    @Before
    public void setUp() throws Exception {
        // zipCode is static and is filled both by searches and by the location lookup, so it would
        // otherwise carry over into the next test.
        MainApplication.zipCode = null;
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void doctorsAreFoundByZipAndTheDetailShowsMapAndLinks() throws Exception {
        List<String> rows = search("aerzte://", "812");
        assertEquals("Frauenärzte/-innen", ((TextView) layer.findViewById(R.id.lblLayerTitle)).getText().toString());
        // Each result gives two texts, name then address, and for doctors the list ends with one
        // proposal item giving two texts.
        assertEquals(List.of("Dr. Lena Beispiel", "Lindenweg 4, 81231 Musterstadt", "Dr. Jonas Probe",
                "Ahornplatz 12, 81239 Musterstadt", "Fehlenden Eintrag vorschlagen", "per Mail senden... "), rows);
        // The typed zip is kept in MainApplication.zipCode.
        assertEquals("812", MainApplication.zipCode);

        WebView detail = tapRow(0);
        String html = shadowOf(detail).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Dr. Lena Beispiel") && html.contains("Montag: 8-12 Uhr")
                && html.contains("https://maps.googleapis.com/maps/api/staticmap?zoom=13&size="));
        assertEquals("mailto:praxis-beispiel@example.org", openLink(detail, html, "mailto:"));
        assertEquals("https://www.example.org/fin/a1", openLink(detail, html, "https://www.example.org/"));

        // a new view of the kept detail (as back from a later screen) shows the detail again
        android.app.Fragment shown = ((BaseActivity) layer).getActiveFragment();
        // Detaching and attaching again destroys and recreates the fragment's view, which must
        // then load the same HTML.
        layer.getFragmentManager().beginTransaction().detach(shown).commitNow();
        layer.getFragmentManager().beginTransaction().attach(shown).commitNow();
        RunApp.settle(500);
        assertEquals(html, shadowOf(detailView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void midwivesShowTheirFetchedDetail() throws Exception {
        List<String> rows = search("hebammen://", "812");
        // Rows 0, 2 and 4 are the names and the proposal; rows 1 and 3 are not checked.
        assertEquals(List.of("Greta Muster", "Ida Platzhalter", "Fehlenden Eintrag vorschlagen"), List.of(rows.get(0), rows.get(2), rows.get(4)));

        String html = shadowOf(tapRow(1)).getLastLoadDataWithBaseURL().data;
        // Tapping the second result fetches its detail from the server with hebammenId=h2.
        assertTrue(StandInServer.requests.toString(), StandInServer.requests.stream()
                .anyMatch(r -> r.endsWith("hebammenId=h2&type=detail&isLocal=true")));
        assertTrue(html, html.contains("Ida Platzhalter") && html.contains("<li") && html.contains("Rückbildungsgymnastik")
                && html.contains("manuell vom Musterzentrum"));
        assertEquals("tel:0123 456712", openLink(detailView(), html, "tel:"));
    }

    @Test
    public void coursesListTheirTitleAndTheLastRowProposesAnEntryByMail() throws Exception {
        List<String> rows = search("kurse://", "8123");
        assertEquals(List.of("Beikost-Kochkurs", "Schulgasse 2, 81233 Musterstadt", "Fehlenden Eintrag vorschlagen", "per Mail senden... "), rows);

        ListView list = layer.findViewById(R.id.searchResultListView);
        // Adapter position 1 is the proposal item: item 0 gave the course's two texts and item 1
        // the two proposal texts.
        shadowOf(list).performItemClick(1);
        Intent chooser = shadowOf(layer).getNextStartedActivity();
        // The mail intent is wrapped in a chooser and sits in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is matched exactly, including its double space.
        assertEquals("Vorschlag zur Aufnahme  eines Kurses", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Kursbezeichnung:"));
    }

    @Test
    public void officesNeedTwoDigitsAndHaveNoProposalRow() throws Exception {
        // Two digits are enough for offices, and their list has no proposal item.
        List<String> rows = search("aemter://", "81");
        assertEquals(List.of("Amt für Ernährung Musterstadt", "Rathausplatz 5, 81234 Musterstadt"), rows);

        WebView detail = tapRow(0);
        String html = shadowOf(detail).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("im Browser öffnen") && html.contains("tel:0123 456731"));
        assertEquals("https://www.example.org/amt-musterstadt", openLink(detail, html, "https://www.example.org/"));
    }

    @Test
    public void queriesShorterThanTheMinimumSendNothing() throws Exception {
        // "81" is too short for doctors (three digits work) and "8" too short for offices, so no
        // request with "_by_zip" may be sent.
        search("aerzte://", "81");
        search("aemter://", "8");
        for (String request : StandInServer.requests) assertFalse(request, request.contains("_by_zip"));
    }

    @Test
    public void anEmptyAnswerLeavesOnlyTheProposalRowAndAnEmptyDetailShowsTheAlert() throws Exception {
        assertEquals(List.of("Fehlenden Eintrag vorschlagen", "per Mail senden... "), search("aerzte://", "999"));
        // A search started while one loads waits for it, then sends the input of that moment once.
        EditText input = layer.findViewById(R.id.searchQueryInput);
        // With the 999 search already sent, the click for "812" and the two for "81239" must add
        // only two requests, for three in total. The last two clicks merge into one request sent
        // with the newer input.
        input.setText("812");
        layer.findViewById(R.id.btnStartSearch).performClick();
        input.setText("81239");
        layer.findViewById(R.id.btnStartSearch).performClick();
        layer.findViewById(R.id.btnStartSearch).performClick();
        RunApp.settle(3000);
        // The first result belongs to "81239", so the merged request used the input as it stood
        // when it was sent.
        assertEquals("Dr. Jonas Probe", ((NearByResult) ((ListView) layer.findViewById(R.id.searchResultListView)).getItemAtPosition(0)).name);
        assertEquals(3, StandInServer.requests.stream().filter(r -> r.contains("_by_zip")).count());
        // one whose screen closes while it loads ends quietly
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Catches exceptions thrown on any thread while the search finishes after its fragment has
        // been removed; the handler is reset right afterwards.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        layer.findViewById(R.id.btnStartSearch).performClick();
        layer.getFragmentManager().beginTransaction().remove(((BaseActivity) layer).getActiveFragment()).commitNow();
        RunApp.settle(1500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);

        List<String> rows = search("hebammen://", "834");
        assertEquals("Hebammenpraxis am Markt", rows.get(0));
        // The first midwife for 834 has an empty detail, so an alert shows and the list stays
        // visible.
        shadowOf((ListView) layer.findViewById(R.id.searchResultListView)).performItemClick(0);
        RunApp.settle(1500);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Beim Laden der Details ist ein Fehler aufgetreten.", shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, layer.findViewById(R.id.searchResultListView).getVisibility());
    }

    @Test
    public void aFailedRequestShowsNoResultsAndKeepsTheList() throws Exception {
        search("hebammen://", "812");
        // With the server stopped, the detail request fails: no detail fragment opens and the list
        // stays.
        StandInServer.stop();
        shadowOf((ListView) layer.findViewById(R.id.searchResultListView)).performItemClick(0);
        RunApp.settle(1500);
        assertFalse(((BaseActivity) layer).getActiveFragment() instanceof NearByResultDetailFragment);
        assertEquals(View.VISIBLE, layer.findViewById(R.id.searchResultListView).getVisibility());

        // A search that fails hides its progress bar again and keeps the list.
        layer.findViewById(R.id.btnStartSearch).performClick();
        RunApp.settle(1500);
        assertEquals(View.GONE, layer.findViewById(R.id.progressBarSearch).getVisibility());
        assertEquals(View.VISIBLE, layer.findViewById(R.id.searchResultListView).getVisibility());
    }

    @Test
    public void theMapAroundAsksForEachCameraPositionAndAddsMarkers() throws Exception {
        // The permission is granted and the fix set before the launch, so the map can use them at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setFix(48.105, 11.51);
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink("karte://");
        Activity map = RunApp.start(shadowOf(main).getNextStartedActivity());
        assertTrue(map instanceof AroundMapActivity);
        RunApp.settle(2000);
        // Private fields are read by reflection; the markers field's toString holds the marker
        // texts.
        GoogleMap googleMap = ReflectionHelpers.getField(map, "map");
        String markers = ReflectionHelpers.getField(googleMap, "markers").toString();
        assertTrue(markers, markers.contains("Dr. Lena Beispiel") && markers.contains("Dr. Jonas Probe"));
        // Dr. Mira Vorlage lies outside the first camera area and must appear only after the
        // camera moves there.
        assertFalse(markers, markers.contains("Dr. Mira Vorlage"));
        // the first fix moves the camera again over the same area; each doctor still shows once
        assertEquals(markers, 1, markers.split("Dr. Lena Beispiel", -1).length - 1);
        // The request carries the fix's latitude, 48.105, which begins with 48.10.
        assertTrue(StandInServer.requests.toString(), StandInServer.requests.toString().contains("search_frauenaerzte.php?&lat=48.10"));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.81, 12.09), 13));
        RunApp.settle(1500);
        markers = ReflectionHelpers.getField(googleMap, "markers").toString();
        assertTrue(markers, markers.contains("Dr. Mira Vorlage, Bachstraße 7, 83410 Bergdorf"));
    }

    @Test
    public void theStartAsksForTheLocationAndItsZipCodePrefillsTheSearch() throws Exception {
        Activity main = RunApp.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // At start the app asks for coarse location only.
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting alone does not notify the activity, so the result is delivered by hand.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        setFix(48.0991, 11.4979);
        RunApp.settle(1500);
        // The fix at 48.0991, 11.4979 must put 81232 into MainApplication.zipCode.
        assertEquals("81232", MainApplication.zipCode);
        // With a null zip, search() only opens the screen, whose input must show the zip found
        // from the location.
        search("hebammen://", null);
        assertEquals("81232", ((EditText) layer.findViewById(R.id.searchQueryInput)).getText().toString());
    }

    /**
     * Enables both the GPS and the network provider and simulates a GPS fix stamped with the
     * current time.
     */
    private static void setFix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    /** Opens the link from the home screen as a content link does, then searches (when zip is given) and returns the rows' texts. */
    private List<String> search(String link, String zip) throws Exception {
        // Every call launches the app anew and replaces layer.
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink(link);
        layer = Robolectric.buildActivity(LayeredActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RunApp.settle(500);
        // Returns null when no zip is given, before typing or searching.
        if (zip == null) return null;
        ((EditText) layer.findViewById(R.id.searchQueryInput)).setText(zip);
        layer.findViewById(R.id.btnStartSearch).performClick();
        RunApp.settle(1500);
        ListView list = layer.findViewById(R.id.searchResultListView);
        List<String> rows = new ArrayList<>();
        // The adapter is null before any result arrives. Each item's view is built fresh with
        // getView, so one item can add several texts.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            rows.addAll(RunApp.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private WebView tapRow(int position) throws Exception {
        shadowOf((ListView) layer.findViewById(R.id.searchResultListView)).performItemClick(position);
        RunApp.settle(1500);
        // Returns the WebView of the fragment active after the tap.
        return detailView();
    }

    private WebView detailView() {
        return ((BaseActivity) layer).getActiveFragment().getView().findViewById(R.id.webview);
    }

    /** Follows the page's first link starting with prefix as a tap would and returns the opened address. */
    private String openLink(WebView page, String html, String prefix) {
        // Adding 6, the length of "href='", makes start point at the prefix itself; the link ends
        // at the next single quote.
        int start = html.indexOf("href='" + prefix) + 6;
        // Html.fromHtml turns entities in the attribute, such as &amp;, back into plain
        // characters.
        String url = Html.fromHtml(html.substring(start, html.indexOf('\'', start))).toString();
        // Calls the WebViewClient as the WebView would on a tap; the app's handling must start an
        // ACTION_VIEW intent, which is read back.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        Intent view = shadowOf(layer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData().toString();
    }
}
