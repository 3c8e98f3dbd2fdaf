package callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * What a NetManager request reports. On success the body arrives as text through both
 * onSuccess forms (override either); on failure onError(Call, Response, Exception) runs, whose
 * default passes on to onError(String, Exception) and onFailure; onAfter always runs last.
 */
public abstract class RequestCallback {

    /** The body as an Object, as callers that handle any body type override it. */
    public void onSuccess(Object body, Call call, Response response) {
        onSuccess((String) body, call, response);
    }

    public void onSuccess(String body, Call call, Response response) {
    }

    /** response is null when no reply came; e describes the failure. */
    public void onError(Call call, Response response, Exception e) {
        onError(response == null ? String.valueOf(e) : "HTTP " + response.code(), e);
        onFailure(call, response, e);
    }

    public void onError(String message, Exception e) {
    }

    public void onFailure(Call call, Response response, Exception e) {
    }

    /** result is the body after a success, null after a failure. */
    public void onAfter(String result, Exception e) {
    }
}
