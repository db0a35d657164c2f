package fr.quamedex.patv_mobile.http_requests;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the app's request queue. Every URL, image fetches included, goes through its
 * UrlRewriter first.
 */
public class CustomHurlStack extends HurlStack {

    public CustomHurlStack(UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    /**
     * Leaves every URL as it is.
     */
    public static class UrlRewriter implements HurlStack.UrlRewriter {

        public UrlRewriter() {
        }

        @Override
        public String rewriteUrl(String originalUrl) {
            return originalUrl;
        }
    }
}
