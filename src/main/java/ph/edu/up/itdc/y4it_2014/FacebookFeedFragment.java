/*
 * Loads the mobile Facebook page, whose URL comes from resources, into a WebView when the device
 * reports an active connection. Every link followed stays inside that same view. The WebViewClient
 * shows a modal progress dialog and disables the view when the start URL is fetched. It clears
 * both when any page finishes, and it also stops the host activity's spinner then; load errors
 * show a toast instead. The fragment casts its host to Y4iTTopLevelActivity to mark the social
 * button selected and to call openTwitter from the menu.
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
 * Shows the mobile Facebook page in a WebView.
 */
public class FacebookFeedFragment extends Fragment {

    private WebView facebookWebView;
    private ProgressDialog progressDialog;

    /**
     * setHasOptionsMenu only sets a flag, so calling it here and again in onCreate has the same
     * effect as calling it once.
     */
    public FacebookFeedFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_feed_facebook, container, false);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_activity_facebook);
        ((Y4iTTopLevelActivity)getActivity()).getSocialActionButton().setSelected(true);

        // With no active network, the WebView is left unconfigured and nothing is loaded, but the
        // inflated layout is still returned.
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            facebookWebView = (WebView) rootView.findViewById(R.id.webview_facebook);
            facebookWebView.getSettings().setJavaScriptEnabled(true);
            facebookWebView.getSettings().setDomStorageEnabled(true);
            facebookWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps navigation in this WebView
                    // rather than passing it to an external browser.
                    facebookWebView.loadUrl(url);
                    return true;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // The dialog appears only for a resource equal to the start URL and only while
                    // progressDialog is null, so repeated fetches never stack dialogs; isAdded
                    // guards getString and getActivity after the fragment is detached.
                    if (isAdded() && url.equals(getString(R.string.url_facebook_mobile)) && progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.message_social_progress));
                        progressDialog.show();
                        // The view stays disabled until onPageFinished re-enables it along with
                        // dismissing the dialog.
                        facebookWebView.setEnabled(false);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (isAdded()) {
                        // Any finished page ends the dialog, not just the start page; resetting
                        // the field to null lets a later fetch of the start URL show it again.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            facebookWebView.setEnabled(true);
                        }

                        ((Y4iTTopLevelActivity)getActivity()).setIndeterminateVisible(false);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The WebView's own error description is appended unchanged to the fixed
                    // prefix.
                    String errorText = "Your Internet connection may not be active or " + description;
                    if (isAdded()) {
                        Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();

                        ((Y4iTTopLevelActivity)getActivity()).setIndeterminateVisible(false);
                    }
                }
            });

            // This is the same resource string that onLoadResource compares against, so the first
            // load is what triggers the dialog.
            facebookWebView.loadUrl(getActivity().getString(R.string.url_facebook_mobile));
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
        inflater.inflate(R.menu.facebook, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_twitter is handled here; any other item id falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_twitter:
                ((Y4iTTopLevelActivity)getActivity()).openTwitter();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
