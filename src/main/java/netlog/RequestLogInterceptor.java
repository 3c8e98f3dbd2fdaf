/*
 * Logs each call that passes through the chain. For NONE it forwards the call untouched; otherwise
 * it logs "--> METHOD url" before the call and "<-- code url (n ms)" after it. Headers are added
 * from HEADERS up and bodies at BODY. A failure is logged and rethrown, so the call still fails.
 * Lines go to Logger at info or debug depending on the set level.
 */
package netlog;

import java.io.IOException;
import java.util.logging.Level;

import log.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/** Logs each call under its tag: the request line and status, with headers and bodies by detail. */
public class RequestLogInterceptor implements Interceptor {
    /**
     * Levels are compared by ordinal, so both HEADERS and BODY log headers.
     */
    public enum Detail { NONE, BASIC, HEADERS, BODY }

    /**
     * Caps only the logged response body, at 64 KiB; request bodies are logged in full.
     */
    private static final long MAX_BODY = 64 * 1024;
    private final String tag;
    private Detail detail = Detail.BASIC;
    private Level level = Level.INFO;

    public RequestLogInterceptor(String tag) {
        this.tag = tag;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public void setLogLevel(Level level) {
        this.level = level;
    }

    private void log(String msg) {
        // INFO, WARNING and SEVERE go to Logger.i, which ignores Logger's switch. FINE and lower
        // go to Logger.d and are dropped when Logger is off.
        if (level.intValue() >= Level.INFO.intValue()) {
            Logger.i(tag, msg);
        } else {
            Logger.d(tag, msg);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (detail == Detail.NONE) {
            return chain.proceed(request);
        }
        log("--> " + request.method() + " " + request.url());
        if (detail.ordinal() >= Detail.HEADERS.ordinal()) {
            log(request.headers().toString().trim());
        }
        if (detail == Detail.BODY && request.body() != null) {
            // The body is copied into a memory buffer and decoded as UTF-8, so binary bodies log
            // as garbled text.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            log(buffer.readUtf8());
        }
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- FAILED " + request.url() + " " + e);
            throw e;
        }
        // Integer division of nanoseconds truncates, so 1_499_999 ns logs as 1 ms.
        log("<-- " + response.code() + " " + request.url() + " (" + (System.nanoTime() - start) / 1_000_000 + " ms)");
        if (detail.ordinal() >= Detail.HEADERS.ordinal()) {
            log(response.headers().toString().trim());
        }
        if (detail == Detail.BODY) {
            // peekBody copies up to MAX_BODY bytes without consuming the body, so the caller can
            // still read it in full.
            ResponseBody peek = response.peekBody(MAX_BODY);
            log(peek.string());
        }
        return response;
    }
}
