/*
 * Runs as a platform task that walks every order the engine returns, cancelling working orders and
 * zeroing filled ones, and always returns null.
 */
package obvirix;

import com.dukascopy.api.IOrder;
import com.dukascopy.api.JFException;

import java.util.concurrent.Callable;

class CancelAllTask implements Callable {

	final TradeStrategy strategy;
	
	public CancelAllTask(TradeStrategy s) {
		strategy = s;
	}
	
	@Override
	public Object call() {
		TradeStrategy.console.getOut().println("CreateCxlAllTask call");
		try {
			java.util.Iterator it = TradeStrategy.engine.getOrders().iterator();
			while (it.hasNext()) {
				try {
					IOrder order = (IOrder)it.next();
					// Filled orders get a requested amount of zero instead of close(); a
					// JFException on one order is swallowed so the remaining orders are still
					// processed.
					if (order.getState() == IOrder.State.FILLED) {
						order.setRequestedAmount(0);
					} else {
						order.close();
					}
				} catch (JFException e) {
					
				}
			}		
		} catch (Exception e) {
			
		}
		return null;
	}
}
