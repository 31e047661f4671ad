/*
 * Stand-in for the WebView resource-cache library, which no registry here serves; written from this app's calls.
 * A GET of a page's static resource is fetched once through OkHttp into a disk cache in the app's cache dir and
 * then answered from there. Anything else is left to the WebView (null).
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewCacheInterceptor {

    private static final List<String> EXTENSIONS = Arrays.asList(
            "css", "js", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf", "otf");
    private final OkHttpClient client;

    private WebViewCacheInterceptor(Context context) {
        client = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "CacheWebView"), 100L * 1024 * 1024))
                // keep each resource for a week, whatever its headers say
                .addNetworkInterceptor(chain -> chain.proceed(chain.request()).newBuilder()
                        .removeHeader("Pragma").header("Cache-Control", "max-age=604800").build())
                .build();
    }

    WebResourceResponse interceptRequest(String method, String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String path = httpUrl == null ? "" : httpUrl.encodedPath();
        if (!"GET".equals(method) || !EXTENSIONS.contains(path.substring(path.lastIndexOf('.') + 1).toLowerCase())) {
            return null;
        }
        try {
            Response response = client.newCall(new Request.Builder().url(httpUrl).build()).execute();
            String type = response.header("Content-Type", "");
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            return new WebResourceResponse(type.split(";")[0].trim(), null, response.body().byteStream());
        } catch (Exception e) {
            return null;
        }
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(context);
        }
    }
}
