/*
 * Gives map entry writes the scalar calls of PrimarySerialize, adding none.
 */
package com.duowan.sysop.hawk.metrics.client2.ser;

public interface MapSerialize extends PrimarySerialize {

}
