/*
 * Bean for the test_order_line columns, with getters and setters. MASTER_SLAVE_KEY names orderId
 * as the link field: it holds the header's id, and the master/slave test shows blank values filled
 * from the header.
 */
package com.product.component.masterslave;

/** Detail row of table test_order_line. */
public class OrderLine {
    public static final String MASTER_SLAVE_KEY = "orderId";
    private Long id;
    private Long entId;
    private Long orderId;
    private String sku;
    private Integer qty;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getEntId() { return entId; }
    public void setEntId(Long entId) { this.entId = entId; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public String getSku() { return sku; }
    public void setSku(String sku) { this.sku = sku; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
}
