/*
 * Loads the mobile Twitter page, whose URL comes from resources, into a WebView, but only when the
 * device reports an active connection. Every link followed stays inside the view. A progress
 * dialog appears and the view is disabled when the start URL is fetched. Both are cleared when any
 * page finishes, and the host's spinner stops then as well; a load error shows a toast and also
 * stops the spinner. The host is cast to Y4iTTopLevelActivity to select the social button, and the
 * menu's Facebook item switches back through openFacebook.
 */
package ph.edu.up.itdc.y4it_2014;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the mobile Twitter page in a WebView.
 */
public class TwitterFeedFragment extends Fragment {

    private WebView twitterWebView;
    private ProgressDialog progressDialog;

    public TwitterFeedFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called; unlike the Facebook fragment, the
        // constructor does not set it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_feed_twitter, container, false);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_activity_twitter);

        ((Y4iTTopLevelActivity)getActivity()).getSocialActionButton().setSelected(true);

        // If no network is active, nothing is loaded and the empty layout is returned.
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            twitterWebView = (WebView) rootView.findViewById(R.id.webview_twitter);
            twitterWebView.getSettings().setJavaScriptEnabled(true);
            twitterWebView.getSettings().setDomStorageEnabled(true);
            twitterWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true after loading the URL here stops the system from opening
                    // links in another app.
                    twitterWebView.loadUrl(url);
                    return true;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // Matching the exact start URL with a null progressDialog shows at most one
                    // dialog at a time; isAdded prevents getString and getActivity from running
                    // after detachment.
                    if (isAdded() && url.equals(getString(R.string.url_twitter_mobile)) && progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.message_social_progress));
                        progressDialog.show();
                        twitterWebView.setEnabled(false);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (isAdded()) {
                        // The dialog closes on whichever page finishes first; setting the field to
                        // null lets the next fetch of the start URL show it again.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            twitterWebView.setEnabled(true);
                        }

                        ((Y4iTTopLevelActivity)getActivity()).setIndeterminateVisible(false);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The WebView's description is appended unchanged to the fixed prefix.
                    String errorText = "Your Internet connection may not be active or " + description;
                    if (isAdded()) {
                        Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();

                        ((Y4iTTopLevelActivity)getActivity()).setIndeterminateVisible(false);
                    }
                }
            });

            // This uses the same string that onLoadResource matches, so the initial load raises
            // the dialog.
            twitterWebView.loadUrl(getActivity().getString(R.string.url_twitter_mobile));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A dialog left open by an unfinished start page would outlive the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.twitter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_facebook is handled; other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_facebook:
                ((Y4iTTopLevelActivity)getActivity()).openFacebook();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
