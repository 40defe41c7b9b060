package com.facebook;

/*
 * Stand-in for the Facebook SDK's Graph request (a sign-in service, not rebuilt here). Without an
 * access token a request answers an error with no JSON body. With one, a POST to /me/feed is kept
 * in this stand-in's feed and answered with the new post's id. The callback runs on the main thread.
 */

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

    private static final List<Bundle> sFeed = new ArrayList<>();

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /**
     * @return the posts made to /me/feed, oldest first
     */
    public static List<Bundle> getFeed() {
        return sFeed;
    }

    public void executeAsync() {
        // The request runs at once on the calling thread; the SDK runs it in the background.
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        if (mAccessToken == null) {
            return new GraphResponse(null, "{\"error\":{\"message\":\"An active access token must be used\"}}");
        }
        if (mHttpMethod != HttpMethod.POST || !"/me/feed".equals(mGraphPath)) {
            return new GraphResponse(null, "{\"error\":{\"message\":\"Unsupported request\"}}");
        }
        sFeed.add(mParameters);
        try {
            JSONObject post = new JSONObject().put("id", "me_" + sFeed.size());
            return new GraphResponse(post, post.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
