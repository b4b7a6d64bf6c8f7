/*
 * Records one traced event: its code, message, source location, scheme bits and occurrence count.
 * merge() takes the other trace's location and content, ORs in its scheme bits and adds its count.
 */
package com.duowan.sysop.hawk.metrics.client2;

class Trace {
    int code;
    String content = "";
    // file and line, scheme
    int lineno;
    String method = "";
    String clazz = "";
    int scheme;

    int count;

    void merge(Trace t) {
        lineno = t.lineno;
        method = t.method;
        clazz = t.clazz;
        content = t.content;
        scheme |= t.scheme;
        count += t.count;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public boolean isWarn() {
        return TrCode.isWarn(code);
    }

    /**
     * class, code, content, lineno, method
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields start as empty strings, so hashing needs no null checks as long as they are never
        // set to null.
        result = prime * result + clazz.hashCode();
        result = prime * result + code;
        result = prime * result + content.hashCode();
        result = prime * result + lineno;
        result = prime * result + method.hashCode();
        return result;
    }

    public int hashCode2() {
        // Same as hashCode() with prime 37 and without content, so traces from one place with
        // different messages share this value.
        final int prime = 37;
        int result = 1;
        result = prime * result + clazz.hashCode();
        result = prime * result + code;
        result = prime * result + lineno;
        result = prime * result + method.hashCode();
        return result;
    }

}
