/*
 * Callbacks for a newly accepted connection and for its errors.
 */
package com.duowan.sysop.hawk.metrics.client2;

interface NIOAcceptAction{
    void onAccept(NIOConnection conn);
    
    void onException(NIOConnection conn, Exception ex);
}
