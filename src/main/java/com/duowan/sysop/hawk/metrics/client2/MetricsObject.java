/*
 * Empty abstract base type that MetricsValue extends.
 */
package com.duowan.sysop.hawk.metrics.client2;

public abstract class MetricsObject{
    
}
