/*
 * Declares event handlers for getting an issue's price and purchasing an issue.
 */
package com.evdarix.plugin.stand;

import com.evdarix.plugin.core.Event;

public interface IssueBillingFeature {
    boolean onGetIssuePrice(Event event);
    boolean onPurchaseIssue(Event event);
}
