/*
 * Return-code marking operations, taking codes as text or integers, optionally with explicit
 * success.
 */
package com.duowan.sysop.hawk.metrics.client2.type;

public interface CodeOp {

    public void mark(String code);

    public void mark(int code);

    public void mark(String code, boolean isSuccessCode);

    public void mark(int code, boolean isSuccessCode);
}
