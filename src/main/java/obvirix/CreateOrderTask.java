/*
 * Carries out one pending order request as a platform task and reports failures back through the
 * strategy's sender. A leading '*' on the label marks shadow mode and is stripped before the order
 * is looked up, first by id and then by label. A zero amount cancels an existing order, and a
 * nonzero amount moves an existing order's open price. Outside shadow mode, a nonzero amount with
 * no existing order submits a new order. Each case where the order can't be acted on, and each
 * JFException, becomes a "%REJ" record.
 */
package obvirix;

import com.dukascopy.api.IOrder;
import com.dukascopy.api.JFException;

import java.util.concurrent.Callable;

class CreateOrderTask implements Callable {

	PendingOrder request;
	final TradeStrategy strategy;
	
	public CreateOrderTask(TradeStrategy s, PendingOrder r) {
		strategy = s;
		request = r;
	}
	
	@Override
	public Object call() {
		TradeStrategy.console.getOut().println("CreateOrderTask call "+this.request.label);
		// Set to 1 when the label begins with '*', so a missing order is rejected instead of being
		// submitted.
		int isShadow = 0;
		
		// Shadow
		if (this.request.label.charAt(0) == '*') {
			isShadow = 1;
			// The '*' is dropped so both lookups and any submitted label use the plain label.
			this.request.label = this.request.label.substring(1);
		}
		
		// The label is tried as an engine order id first; when that finds nothing, it is retried
		// as an order label.
		IOrder order = TradeStrategy.engine.getOrderById(this.request.label);
		try {
			// Fall back to a lookup by label
			if (order == null) {
				order = TradeStrategy.engine.getOrder(this.request.label);
			}
			
			// Cancel
			if (Double.compare(this.request.amount, 0) == 0) {
				if (order != null) {
					if (order.getState() == IOrder.State.FILLED) {
						// A filled order whose requested amount equals its amount is reported as
						// already dead, but its requested amount is still set to zero below.
						if (Double.compare(order.getRequestedAmount(), order.getAmount()) == 0) {
							strategy.sender.enqueue("%"+"REJ"+",1=ORDERDEAD"+",51="+order.getId()+",99="+this.request.label+",30="+"ORDER_ALREADY_DEAD");
						}
		    			order.setRequestedAmount(0);
					} else { 
						order.close();
					}
				} else {
					strategy.sender.enqueue("%"+"REJ"+",1=ORDERDEAD"+",51="+this.request.label+",99="+this.request.label+",30="+"ORDER_ALREADY_DEAD");
				}
			} else {
				if (order != null) {
					if (order.getState() == IOrder.State.OPENED || order.getState() == IOrder.State.FILLED) {
						// An order with a fill time whose amount differs from its requested amount
						// is rejected; otherwise only its open price is changed.
						if (order.getFillTime() != 0 && 
							(order.getFillTime() != 0 && Double.compare(order.getRequestedAmount(), order.getAmount()) != 0)) {
							strategy.sender.enqueue("%"+"REJ"+",1=ORDERDEAD"+",51="+order.getId()+",99="+this.request.label+",30="+"ORDER_ALREADY_DEAD");
						} else {
				    		order.setOpenPrice(this.request.price);
						}
					} else {
						strategy.sender.enqueue("%"+"REJ"+",1=ORDERDEAD"+",51="+order.getId()+",99="+this.request.label+",30="+"ORDER_ALREADY_DEAD");
					}
				} else if (isShadow == 0) {
					// Place a new order
					TradeStrategy.engine.submitOrder(this.request.label, this.request.instrument, this.request.command, this.request.amount, this.request.price, 0, 0, 0, 0);
				} else {
					// Missing order in shadow mode
					strategy.sender.enqueue("%"+"REJ"+",1=ORDERDEAD"+",51="+this.request.label+",99="+this.request.label+",30="+"ORDER_ALREADY_DEAD");
				}
			}
		} catch (JFException e) {
			
			TradeStrategy.console.getErr().println(e.getMessage());
			// The REJ id falls back to the label when no engine order was found.
			String orderId = this.request.label;
			if (order != null) {
				orderId = order.getId();
			}

			// The request tag, which submitOrder sets to the instrument text, is appended in
			// brackets after the exception message.
			strategy.sender.enqueue("%"+"REJ"+",1=REJECTED"+",51="+orderId+",99="+this.request.label+",30="+e.getMessage()+" ["+this.request.tag+"]");
		}
		return null;
	}
}
