package com.product.component.masterslave;

import com.product.component.MasterSlaveComponentServiceImpl;

/** The header/detail service: header component OrderHeadServiceImpl, detail component OrderLineServiceImpl. */
public class OrderServiceImpl extends MasterSlaveComponentServiceImpl<OrderHeadServiceImpl> {

    public OrderServiceImpl() {
        // The detail component is named by its simple class name. The header component is the type
        // argument.
        super(new String[] { "OrderLineServiceImpl" });
    }
}
