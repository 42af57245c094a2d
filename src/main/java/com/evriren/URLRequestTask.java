package com.evriren;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

class URLRequestTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... pUrls) {
        try {
            if (pUrls != null && pUrls.length != 0) {
                AMTActivity amtActivity;
                amtActivity = AMTActivity.get();
                
                if (pUrls != null && pUrls.length != 0 && amtActivity != null) {
                    String url = pUrls[0];
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Uri uri = Uri.parse(url);
                    amtActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the task always returns null.
            AMTActivity.log("URLRequestTask", "URLRequestTask exception '" + e.toString());
        }
        return null;
    }
}
