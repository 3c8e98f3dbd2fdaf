/*
 * An immutable snapshot of one reply, with every field set once in the constructor.
 * RequestRuleWork's wrapper callback hands it on unchanged to the caller's
 * onAttachedRequestSuccess or onAttachedRequestFail.
 */
package com.transsion.jsonMapping.bean;

/** A source's reply: its text (null after a failure), HTTP code (200 ok, 0 no reply), scene. */
public class ResponseBean {
    private final String response;
    private final String requestSource;
    private final int code;
    private final String scene;
    private final String pkg;

    public ResponseBean(String response, String requestSource, int code, String scene, String pkg) {
        this.response = response;
        this.requestSource = requestSource;
        this.code = code;
        this.scene = scene;
        this.pkg = pkg;
    }

    public String getResponse() {
        return response;
    }

    public String getRequestSource() {
        return requestSource;
    }

    public int getCode() {
        return code;
    }

    public String getScene() {
        return scene;
    }

    public String getPkg() {
        return pkg;
    }

    @Override
    public String toString() {
        // Leaves out the reply text and pkg, so only the source, code and scene show in logs.
        return "ResponseBean{source=" + requestSource + " code=" + code + " scene=" + scene + "}";
    }
}
