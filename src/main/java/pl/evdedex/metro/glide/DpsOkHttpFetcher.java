/*
 * Serves Glide image loads over HTTP. loadData builds an OkHttp request from the URL and its
 * headers, runs it synchronously and returns a length-checked stream over the body. The call, the
 * body and the stream are kept in fields. This lets cancel abort the call from another thread, and
 * lets cleanup close whatever loadData opened.
 */
package pl.evdedex.metro.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * Downloads a Glide URL with the application's OkHttp client.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {
    @Inject HttpUtils _httpUtils;

    private final GlideUrl _url;
    /**
     * Volatile because cancel may run on a different thread than loadData.
     */
    private volatile Call _call;
    private ResponseBody _responseBody;
    private InputStream _stream;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        _call = _httpUtils.getHttpClient().newCall(builder.build());
        Response response = _call.execute();
        // Stored before the status check, so cleanup still closes the body of a failed response.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }
        // Wrapping with the declared length makes a body cut short show up as a read error instead
        // of as a shorter image.
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public String getId() {
        // Glide's cache key for the URL, so the same URL always maps to the same cache entry.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
