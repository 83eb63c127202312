// Stand-in for billing.core.BillingConfig (the billing library over Play Billing, which no registry serves): what
// the app supplies to the billing client.
package billing.core;

import java.util.List;

public interface BillingConfig {
    List<String> getSubscriptionSkus();

    List<String> getLifetimeSkus();

    String getPublicKey();
}
