/*
 * Holds pending timer starts in a ring of 50 reusable slots. push overwrites the slot at the
 * cursor, advances the cursor modulo 50 and returns the slot it wrote. pop copies a slot by index,
 * or returns null for an index outside 0..49.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.ArrayList;
import java.util.List;

class TimerStartContext {
    private List<TimerStartContextElement> loopList = new ArrayList<TimerStartContextElement>();
    private int index = 0;
    private final int MAX_SIZE = 50;


    TimerStartContext()
    {
        for (int i=0; i< MAX_SIZE; i++) {
            loopList.add(new TimerStartContextElement(-1, null, -1));
        }
    }

    //index is the list index for pop
    int push(long startTime, String concretePath, int childIndex)
    {
        TimerStartContextElement element = loopList.get(index);
        element.setStartTime(startTime);
        element.setConcretePath(concretePath);
        element.setChildIndex(childIndex);
        //update to next
        int lastIndex = index;
        // After slot 49 the cursor wraps to 0.
        index = ++index %(MAX_SIZE);
        return lastIndex;
    }


    public TimerStartContextElement pop(int index)
    {
        if (index >= MAX_SIZE || index < 0)
            return null;
        TimerStartContextElement element = loopList.get(index);
        // The copy keeps its values even after a later push overwrites this slot.
        return new TimerStartContextElement(element);
    }

}
