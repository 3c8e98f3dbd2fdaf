package com.transsion.jsonMapping.bean;

/** The source a reply belongs to, with its type and its rules (JSON text) from the config. */
public class SysConfigBean {
    private final String source;
    private final int sourceType;
    private final String rules;

    public SysConfigBean(String source, int sourceType, String rules) {
        this.source = source;
        this.sourceType = sourceType;
        this.rules = rules;
    }

    public String getSource() {
        return source;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return "SysConfigBean{source=" + source + " sourceType=" + sourceType + "}";
    }
}
