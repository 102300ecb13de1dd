/*
 * Merges each instrument's filled orders into one position through the engine, with
 * Main.ordersBusy set for the whole pass. Only instruments with two or more filled orders are
 * merged, each after a console report giving label, requested and current amount per order.
 */
package obvirix;

import com.dukascopy.api.IOrder;
import com.dukascopy.api.JFException;

import java.util.Collection;
import java.util.concurrent.Callable;

class MergeAllTask implements Callable
{
    final TradeStrategy strategy;
    
    public MergeAllTask( TradeStrategy app ) 
    { 
        super();
        strategy = app;
    }
 
    @Override
    public Object call() 
    {
        strategy.console.getOut().println("MergeAllTask call");
        Main.ordersBusy = true;
        
        for( InstrumentState instrumentState: (Collection<InstrumentState>) Main.instrumentStates.values() )
        {
            try
            {
                String ts = instrumentState.alias.substring(1);
                // The merge label is the alias minus its first character plus a millisecond stamp,
                // e.g. alias xABC at 1000 ms gives ABC_tym_global_1000.
                ts += "_tym_global_" + Long.toString(System.currentTimeMillis());

                if ( instrumentState.filledOrders.size() >= 2 )
                {
                    String report = "MergingOrders [" + ts + "]:";
                    for ( IOrder order : (Collection<IOrder>) instrumentState.filledOrders)
                    {
                        report += order.getLabel() + "," + Double.toString(order.getRequestedAmount()) + "," + Double.toString(order.getAmount()) + " ";
                    }
                    strategy.console.getOut().println( report );

                    strategy.engine.mergeOrders( ts, instrumentState.filledOrders );
                }
            } 
            catch (JFException e) 
            {
                strategy.console.getOut().println( e.toString() );
                Main.lastErrorTime = System.currentTimeMillis();
            }
            
            // Cleared after every attempt, failed or skipped, so orders never carry over to the
            // next pass.
            instrumentState.filledOrders.clear();
        }

        Main.ordersBusy = false;
        return null;
    }
}
