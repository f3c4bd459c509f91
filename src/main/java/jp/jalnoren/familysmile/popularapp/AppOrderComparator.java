package jp.jalnoren.familysmile.popularapp;

import java.util.Comparator;

import app.filter.AppRule;

/**
 * Compares two objects (intended for instances of class AppRule) based on the value of the getOrder() method.
 *
 */
final class AppOrderComparator implements Comparator
{
    @Override
    public final int compare( Object lhs, Object rhs )
    {
        // Ascending by getOrder(), so lower order values sort first.
        return ((AppRule)lhs) .getOrder()  - ((AppRule)rhs) .getOrder();
    }
}
