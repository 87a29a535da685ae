/*
 * Orders trigger wrappers first by the triggers' own compareTo and then by full trigger name. Two
 * different triggers therefore compare as 0 only when their full names match, so a sorted set
 * keeps both.
 */
package com.zentalin.glue.scheduling.store;

import java.util.Comparator;

/**
 * <p>Trigger-Inner Comparator</p>
 * <p>
 */
public class PosTriggerComparator implements Comparator {


    public int compare(Object obj1, Object obj2) {
        PosTriggerWrapper tw1 = (PosTriggerWrapper) obj1;
        PosTriggerWrapper tw2 = (PosTriggerWrapper) obj2;

        int comp = tw1.trigger.compareTo(tw2.trigger);

        if (comp == 0) { // break ties between equally ordered triggers by full name
        	comp = tw1.trigger.getFullName().compareTo(tw2.trigger.getFullName());
        }
        return comp;
    }

    /**
     * The comparator holds no state, so any two instances count as equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PosTriggerComparator) {
            return true;
        }
        return false;
    }
}
