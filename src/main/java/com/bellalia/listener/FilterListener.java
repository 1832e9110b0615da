package com.bellalia.listener;

import com.bellalia.model.Filters;

/**
 * A tab of the filter screen: writes its choice into the filters, or resets it.
 */
public interface FilterListener {

    void applyFilter(Filters filters);

    void clearFilter(Filters filters);
}
