/*
 * Shows one nearby search result as an HTML page in a WebView. The result comes from the fragment
 * arguments or from saved state under the key "result". Building waits for the first global
 * layout, because the WebView's width is needed for the static map image and the template's
 * ##WIDTH## placeholder. The page is a heading, an escaped address block, an optional map image
 * and then contact fields chosen by the result's type. The helper methods add each field to a
 * shared StringBuilder. The finished fragment is put into the asset template and loaded into the
 * WebView.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.NearByResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NearByResultDetailFragment extends BaseFragment {

    /**
     * Set in onCreate and read only inside the layout callback, so it must be non-null by the time
     * the view is laid out.
     */
    private NearByResult mNearByResult;
    /**
     * Makes sure the page is built at most once per view; onCreateView resets it to false.
     */
    private boolean layoutApplied = false;

    /**
     * Inline style attribute pieces, placed after the tag name, as in "<p " + style + ">".
     */
    static String paragraphStyle = "style = 'line-height: 14px;'";
    static String paragraphDivStyle = "style = 'line-height: 14px; margin-top: 10px;'";
    static String paragraphCenteredStyle = "style = 'text-align: center; line-height: 14px;'";
    static String keyStyle = "style = 'text-align: left; font-weight: bold; font-size: 12px'";
    static String valueStyle = "style = 'text-align: left; font-weight: normal; font-size: 12px; '";

    /**
     * Stores the result under "result", the same key that onSaveInstanceState writes and onCreate
     * reads.
     */
    public static NearByResultDetailFragment newInstance(NearByResult nearByResult) {
        NearByResultDetailFragment fragment = new NearByResultDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("result", nearByResult);
        fragment.setArguments(args);
        return fragment;
    }

    public NearByResultDetailFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred over the arguments, so the instance written in
        // onSaveInstanceState wins after the fragment is recreated.
        if (savedInstanceState != null && savedInstanceState.getParcelable("result") != null) {
            mNearByResult = savedInstanceState.getParcelable("result");
        } else if (getArguments() != null) {
            mNearByResult = getArguments().getParcelable("result");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_nearby_detail, container, false);

        generateStaticElements(fragmentView,true,false,false);

        final WebView webview = (WebView)fragmentView.findViewById(R.id.webview);

        // Each new view gets its content, also when the kept fragment comes back from the back stack.
        layoutApplied = false;
        // Before layout, webview.getWidth() is 0, so the content is built from this listener once
        // real sizes are known.
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // gets called after layout has been done but before display
                        fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (!layoutApplied) {
                            layoutApplied = true;

                            StringBuilder htmlContent = new StringBuilder();

                            // Each part is escaped before it becomes HTML. The final "<br/>" is
                            // always added, so a result with no street, zip or city still gives a
                            // one-line-break block.
                            StringBuilder address = new StringBuilder();
                            if (mNearByResult.street != null) {
                                address.append(escapeHtml(mNearByResult.street)).append("<br/>");
                            }
                            if (mNearByResult.zip != null) {
                                address.append(escapeHtml(mNearByResult.zip)).append(" ");
                            }
                            if (mNearByResult.city != null) {
                                address.append(escapeHtml(mNearByResult.city));
                            }
                            address.append("<br/>");

                            // Picks the heading by type: Amt uses the Name field, Kurs uses
                            // label_course and moves name to the first address line, Hebamme uses
                            // getComposedName(), and every other type keeps name.
                            String name = mNearByResult.name;
                            if (mNearByResult.type == NearByResult.Type.Amt) {
                                name = mNearByResult.Name;
                            } else if (mNearByResult.type == NearByResult.Type.Kurs) {
                                name = mNearByResult.label_course;
                                address.insert(0, escapeHtml(mNearByResult.name) + "<br/>");
                            } else if (mNearByResult.type == NearByResult.Type.Hebamme) {
                                name = mNearByResult.getComposedName();
                            }

                            htmlContent.append("<p style='text-align:center; font-weight:bold'>").append(escapeHtml(name)).append("</p>");

                            htmlContent.append("<p style='text-align:center; font-weight:normal'>").append(address).append("</p>");

                            try {
                                // A map is only added when a street is present together with a
                                // zip, a city or both.
                                if ((mNearByResult.city != null || mNearByResult.zip != null) && mNearByResult.street != null) {
                                    String markerLocation = "";
                                    if (mNearByResult.zip != null && mNearByResult.city != null) {
                                        // Example: zip "10115", city "Berlin", street "Haupt Str.
                                        // 1" gives "10115+Berlin+Haupt Str. 1+DE".
                                        markerLocation = mNearByResult.zip + "+" + mNearByResult.city + "+" + mNearByResult.street + "+DE";
                                    } else if (mNearByResult.zip == null) {
                                        markerLocation += mNearByResult.city + "+" + mNearByResult.street + "+DE";
                                    } else {
                                        markerLocation = mNearByResult.zip + "+" + mNearByResult.street + "+DE";
                                    }
                                    // Continuing the example, spaces become "+" to give
                                    // "10115+Berlin+Haupt+Str.+1+DE". URLEncoder then encodes each
                                    // "+" as "%2B", giving
                                    // "10115%2BBerlin%2BHaupt%2BStr.%2B1%2BDE".
                                    markerLocation = URLEncoder.encode(markerLocation.replaceAll(" ", "+"), "utf-8");

                                    // The map width follows the WebView: its pixel width goes
                                    // through CommonHelper.pixelsToDip, and 16 is taken off. If
                                    // that yields 360, the request size is "344x120" and the img
                                    // is styled 344px wide.
                                    int width = CommonHelper.pixelsToDip(getActivity(), webview.getWidth()) - 16;
                                    int height = 120;
                                    String urlStr = "https://maps.googleapis.com/maps/api/staticmap?zoom=13&size=" + width + "x" + height + "&maptype=roadmap";

                                    // "%7C" is an encoded "|", which separates the marker options
                                    // (size, color) from the location in the markers parameter.
                                    urlStr += "&markers=size:big%7Ccolor:0x9fc400%7C" + markerLocation + "&scale=1";
                                    Log.d("STATIC MAP", urlStr);

                                    // urlStr goes into a single-quoted src without further
                                    // escaping. This holds up because URLEncoder encodes "'" in
                                    // markerLocation as %27.
                                    htmlContent.append("<p style='text-align:center; font-weight:bold'><img style='border: 1px solid white; width:" + width + "px' src='" + urlStr + "'></img></p>");
                                }
                            } catch (UnsupportedEncodingException e) {
                            }

                            // For Doktor results, contact data and opening times appear only for
                            // lokal entries. The url link is shown whenever a url is present.
                            if (mNearByResult.type == NearByResult.Type.Doktor) {
                                if (mNearByResult.lokal) {
                                    appendKeyValueParagraph(mNearByResult.job_title, "Berufsbezeichnung", htmlContent);
                                    appendEmailParagraph(mNearByResult.email, "E-Mail", htmlContent);
                                    appendKeyValueParagraph(mNearByResult.phone, "Telefon", htmlContent);
                                    appendKeyValueParagraph(mNearByResult.mobile, "Mobiltelefon", htmlContent);
                                    appendKeyValueParagraph(mNearByResult.fax, "Fax", htmlContent);

                                    appendOpeningTimesParagraph(mNearByResult, htmlContent);
                                }

                                if (mNearByResult.url != null) {
                                    // The href is the escaped url, but the visible link text is a
                                    // fixed string whatever the url is.
                                    htmlContent.append("<p ").append(paragraphCenteredStyle).append("><span ").append(keyStyle).append(">").append("Weitere Informationen unter<br/><a href='" + escapeHtml(mNearByResult.url) + "'>www.frauenaerzte-im-netz.de</a></span><br/>");
                                }
                            } else if (mNearByResult.type == NearByResult.Type.Hebamme) {
                                appendEmailParagraph(mNearByResult.email, "E-Mail", htmlContent);
                                appendPhoneParagraph(mNearByResult.phone, "Telefon", htmlContent);
                                appendKeyValueParagraph(mNearByResult.mobile, "Mobiltelefon", htmlContent);
                                appendKeyValueParagraph(mNearByResult.fax, "Fax", htmlContent);

                                // Items whose label is null, empty or only whitespace are skipped,
                                // so an offers list with no usable labels renders just the heading
                                // and an empty list.
                                if (mNearByResult.offers != null) {
                                    htmlContent.append("<div ").append(paragraphDivStyle).append("><span ").append(keyStyle).append(">").append("Angebot:</span><ul style='-webkit-margin-before: .2em; -webkit-padding-start: 20px;'>");
                                    for (NearByResult.Offer o : mNearByResult.offers) {
                                        if (o.label != null && o.label.trim().length() > 0) {
                                            htmlContent.append("<li ").append(valueStyle).append(">").append(escapeHtml(o.label)).append("</li>");
                                        }
                                    }
                                    htmlContent.append("</ul></div>");
                                }
                            } else if (mNearByResult.type == NearByResult.Type.Kurs) {

                                appendKeyValueParagraph(mNearByResult.descr,"Kursbeschreibung",htmlContent);
                                appendKeyValueParagraph(mNearByResult.dow,"Wochentag",htmlContent);

                                appendEmailParagraph(mNearByResult.email,"E-Mail",htmlContent);
                                appendPhoneParagraph(mNearByResult.phone, "Telefon", htmlContent);
                                appendKeyValueParagraph(mNearByResult.fax, "Fax", htmlContent);
                                appendPhoneParagraph(mNearByResult.mobile, "Mobiltelefon", htmlContent);


                                // Joins the course dates: start "01.03." with end "15.03." gives
                                // "01.03. - 15.03.". Only a start gives "01.03.", and only an end
                                // gives the end date alone.
                                if (mNearByResult.start_date != null || mNearByResult.end_date != null) {
                                    String val = "";
                                    if (mNearByResult.start_date != null) {
                                        val = mNearByResult.start_date + (mNearByResult.end_date != null ? " - " + mNearByResult.end_date : "");
                                    } else if (mNearByResult.end_date != null) {
                                        val = mNearByResult.end_date;
                                    }
                                    appendKeyValueParagraph(val,"Kursbeginn/-ende",htmlContent);
                                }

                                appendKeyValueParagraph(mNearByResult.start_time,"Uhrzeit Beginn",htmlContent);
                                appendKeyValueParagraph(mNearByResult.end_time,"Uhrzeit Ende",htmlContent);
                                appendKeyValueParagraph(mNearByResult.participant_count,"Max. Teillnehmerzahl",htmlContent);
                                appendKeyValueParagraph(mNearByResult.tobring,"Mitzubringen",htmlContent);
                                appendKeyValueParagraph(mNearByResult.location,"Kursort",htmlContent);
                                appendKeyValueParagraph(mNearByResult.register_data,"Anmeldedaten",htmlContent);
                                appendKeyValueParagraph(mNearByResult.memo,"Bemerkung",htmlContent);
                                appendKeyValueParagraph(mNearByResult.object_state,"Status",htmlContent);

                            } else if (mNearByResult.type == NearByResult.Type.Amt) {
                                appendEmailParagraph(mNearByResult.email,"E-Mail",htmlContent);
                                appendPhoneParagraph(mNearByResult.phone, "Telefon", htmlContent);
                                appendPhoneParagraph(mNearByResult.mobile, "Mobiltelefon", htmlContent);

                                appendLinkParagraph(mNearByResult.Link,"Webseite",htmlContent);
                            }

                            // Any type with lokal set gets this note at the end of its fields.
                            if (mNearByResult.lokal) {
                                htmlContent.append("<br/><p ").append(paragraphStyle).append(">Dieser Eintrag wurde manuell vom Musterzentrum angelegt").append(".</p><br/>");
                            }

                            // If the template asset cannot be read, the error is logged and
                            // content stays "", so the WebView loads an empty page.
                            String template = null;
                            try {
                                template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
                            } catch (Exception e) {
                                Log.e("SubPageFragment", "Error opening content template!", e);
                            }

                            String content = "";
                            if (template != null) {
                                // String.replace swaps the literal placeholder, so the built HTML
                                // is inserted without regex handling of "$" or "\".
                                content = template.replace("##CONTENT##", htmlContent.toString());
                            }

                            // ##WIDTH## gets the raw pixel width of the WebView, unlike the map,
                            // which uses the converted width.
                            content = content.replaceAll("##WIDTH##", "" + webview.getWidth());

                            webview.setBackgroundColor(Color.TRANSPARENT);

                            webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

                            webview.setWebViewClient(getDefaultWebViewClient());

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            }

                            // The asset base URL lets relative references in the template resolve
                            // against the app's assets folder.
                            webview.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
                        }
                    }
                });

        return fragmentView;
    }

    /**
     * Adds nothing when value is null. The key is a fixed label and goes in as is, while the value
     * is escaped.
     */
    private void appendKeyValueParagraph(String value, String key, StringBuilder htmlContent) {
        if (value != null) {
            htmlContent.append("<p ").append(paragraphStyle).append("><span ").append(keyStyle).append(">").append(key).append(":</span><br/>");
            htmlContent.append("<span ").append(valueStyle).append(">").append(escapeHtml(value)).append("</span></p>");
        }
    }

    /**
     * TextUtils.htmlEncode encodes <, >, &, " and ', so escaped values can sit both in text and in
     * single-quoted attributes. Null passes through as null.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * The "Öffnungszeiten" header is written once, just before the first non-null day, and the
     * started flag stops it being written again. With only tue and fri set, the output is the
     * header, then "Dienstag: …", then "Freitag: …". When all days are null, nothing is appended.
     */
    private void appendOpeningTimesParagraph(NearByResult res, StringBuilder htmlContent) {
        boolean started = false;
        String prefix = "<p "+paragraphStyle+"><span "+keyStyle+">Öffnungszeiten:</span><br/>";
        if (res.mon != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Montag: ").append(escapeHtml(res.mon)).append("<br/>");
            started = true;
        }
        if (res.tue != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Dienstag: ").append(escapeHtml(res.tue)).append("<br/>");
            started = true;
        }
        if (res.wed != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Mittwoch: ").append(escapeHtml(res.wed)).append("<br/>");
            started = true;
        }
        if (res.thu != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Donnerstag: ").append(escapeHtml(res.thu)).append("<br/>");
            started = true;
        }
        if (res.fri != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Freitag: ").append(escapeHtml(res.fri)).append("<br/>");
            started = true;
        }
        if (res.sat != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Samstag: ").append(escapeHtml(res.sat)).append("<br/>");
            started = true;
        }
        if (res.sun != null) {
            if (!started) {
                htmlContent.append(prefix);
            }
            htmlContent.append("Sonntag: ").append(escapeHtml(res.sun)).append("<br/>");
        }
    }

    /**
     * The escaped address is used both in the mailto href and as the visible link text.
     */
    private void appendEmailParagraph(String value, String key, StringBuilder htmlContent) {
        if (value != null) {
            htmlContent.append("<p ").append(paragraphStyle).append("><span ").append(keyStyle).append(">").append(key).append(":</span><br/>");
            htmlContent.append("<span ").append(valueStyle).append("><a href='mailto:").append(escapeHtml(value)).append("'>").append(escapeHtml(value)).append("</a></span></p>");
        }
    }

    /**
     * Like appendEmailParagraph, but with a tel: link so the number can be tapped.
     */
    private void appendPhoneParagraph(String value, String key, StringBuilder htmlContent) {
        if (value != null) {
            htmlContent.append("<p ").append(paragraphStyle).append("><span ").append(keyStyle).append(">").append(key).append(":</span><br/>");
            htmlContent.append("<span ").append(valueStyle).append("><a href='tel:").append(escapeHtml(value)).append("'>").append(escapeHtml(value)).append("</a></span></p>");
        }
    }

    /**
     * The href is the escaped value, but the link text is always "im Browser öffnen" rather than
     * the address.
     */
    private void appendLinkParagraph(String value, String key, StringBuilder htmlContent) {
        if (value != null) {
            htmlContent.append("<p ").append(paragraphStyle).append("><span ").append(keyStyle).append(">").append(key).append(":</span><br/>");
            htmlContent.append("<span ").append(valueStyle).append("><a href='").append(escapeHtml(value)).append("'>im Browser öffnen</a></span></p>");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same "result" key that onCreate checks first, so a recreated fragment
        // shows the same entry.
        outState.putParcelable("result", mNearByResult);

        super.onSaveInstanceState(outState);
    }

}
