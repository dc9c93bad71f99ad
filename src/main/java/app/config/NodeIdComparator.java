/*
 * Orders GtmNode objects by ascending gtmId for ClusterConfig's in-place sort; the raw Comparator
 * casts, so any other element type throws ClassCastException.
 */
package app.config;

import java.util.Comparator;

final class NodeIdComparator implements Comparator {

    @Override
    public final int compare( final Object o1, final Object o2 ) {
        final GtmNode n1 = (GtmNode)o1;
        final GtmNode n2 = (GtmNode)o2;
        return n1.gtmId - n2.gtmId;
    }

    @Override
    public final boolean equals( final Object obj ) {
        return this == obj;
    }
}
