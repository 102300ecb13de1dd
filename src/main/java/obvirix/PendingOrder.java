/*
 * Mutable record describing one order; only the owning strategy is set on construction, the rest
 * start at Java defaults.
 */
package obvirix;

import com.dukascopy.api.IEngine;
import com.dukascopy.api.Instrument;

class PendingOrder
{
    final TradeStrategy strategy;
    
    String label;
    String tag;
    Instrument instrument;
    IEngine.OrderCommand command;
    double price;
    double amount;
    long timestamp;
    
    PendingOrder( TradeStrategy app )
    {
        strategy = app;
    }
}
