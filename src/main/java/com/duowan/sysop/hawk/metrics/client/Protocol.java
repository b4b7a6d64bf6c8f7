/*
 * Wire protocols a service id can carry, each with a numeric code in e_ and a lowercase name from
 * toString; UNKNOWN prints as Unknown_Proto.
 */
package com.duowan.sysop.hawk.metrics.client;

enum Protocol {
    UNKNOWN(0),
    YY( 0x01),
    THRIFT( 0x02),
    HTTP(0x05);

    int e_ = 0x00;
    Protocol() { }

    Protocol(int e) {
        this.e_ = e;
    }

    public String toString() {
        switch (this) {
        case YY:
            return "yy";
        case THRIFT:
            return "thrift";
        case HTTP:
            return "http";
        default:
            return "Unknown_Proto";
        }
    }
}
