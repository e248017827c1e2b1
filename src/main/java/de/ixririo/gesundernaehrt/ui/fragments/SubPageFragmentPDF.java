/*
 * Shows a PDF page inside a WebView through a bundled HTML viewer, and exposes the same PDF as a
 * file URI for sharing. fillView first wires the back and next buttons to script functions of the
 * loaded page. It then builds the absolute PDF path from the subpage content and writes a copy of
 * the viewer template with that path filled in to the app's files directory. Finally it loads that
 * copy from a file URL. fileUriToShare derives the same path independently, so the two path rules
 * must stay in step.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.FileHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SubPageFragmentPDF extends SubPageFragment {

    WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_subpage_pdf;
    }

    @Override
    protected void fillView(final View fragmentView)  {
        // Kept in a field because the button listeners run later and call into whatever page is
        // loaded at that time.
        webView = (WebView) fragmentView.findViewById(R.id.detail_webview);
        Button btnBack = (Button) fragmentView.findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the page's global onPrevPage function; this only has an effect once the
                // viewer page has loaded.
                webView.loadUrl("javascript:onPrevPage()");
            }
        });
        Button btnNext = (Button) fragmentView.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:onNextPage()");
            }
        });

        // A null result means there is no PDF for this subpage, so the WebView is left
        // unconfigured and empty.
        String filePath = loadCompleteContentString("pdfs");
        if(filePath != null)  {
            webView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {}

            webView.getSettings().setDomStorageEnabled(true);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // These two setters only exist from API 16. They let the viewer page, loaded from a
            // file URL, read the PDF through another file URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
            }
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setDisplayZoomControls(false);
            webView.setWebChromeClient(new WebChromeClient());

            // replaceAll treats its first argument as a regex and replaces every match. For
            // example, "data/pdfs/a.pdf" becomes "/pdfs/a.pdf", which is then appended to the data
            // directory.
            final String tmpFilePath = filePath.replaceAll("data/", "/");
            Uri path ;
            String fullPath = FileHelper.getDataDirectory(getActivity()) + tmpFilePath;

            path = Uri.parse(fullPath);
            try {
                // put the PDF path into the viewer template and store it in the app's files dir
                InputStream input = getActivity().getAssets().open("pdfviewer/index.html");
                String output;
                output = getStringFromInputStream(input);

                // If the placeholder is absent, nothing is written, and the load below opens
                // whatever index.html was stored before, if any.
                if (output.contains("THE_FILE")) {
                    output = output.replace("THE_FILE", path.toString());
                    FileOutputStream outputStream;
                    outputStream = getActivity().openFileOutput("index.html", Context.MODE_PRIVATE);
                    outputStream.write(output.getBytes());
                    outputStream.close();
                }
                webView.loadUrl("file://" + getActivity().getFilesDir() + "/index.html");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The listener removes itself on its first call, so the initial scale is applied once,
            // after the first layout pass.
            fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    webView.setInitialScale(50);
                }
            });
        }

    }

    /**
     * Reads the stream line by line and joins the lines with no separators, so the result contains
     * no line breaks. On a read error it returns whatever was read so far. Closing the reader also
     * closes the given stream.
     */
    private static String getStringFromInputStream(InputStream inputStream) {
        String line;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    @Override
    protected String shareContent() {
        // The empty string means there is no text to share; the PDF is shared through
        // fileUriToShare instead.
        return "";
    }


    @Override
    protected Uri fileUriToShare() {

        // Stays null when the subpage has no PDF content, and that null is what the method
        // returns.
        Uri path = null;
        String filePath = loadCompleteContentString("pdfs");
        if (filePath != null) {
            final String tmpFilePath = filePath.replaceAll("data/", "/");
            String fullPath = "file:///" + FileHelper.getDataDirectory(getActivity()) + tmpFilePath;
            path = Uri.parse(fullPath);
        }
        return path;
    }
}
