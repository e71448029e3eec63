/*
 * Bean for the test_order columns id, entId, code and name, with getters and setters. lines is
 * marked @NotField, so it is not a column. viewWithBean fills it with the header's detail rows,
 * matched through id.
 */
package com.product.component.masterslave;

import com.product.annotation.NotField;

import java.util.List;

/** Header row of table test_order; its lines are linked by MASTER_SLAVE_KEY (id -> OrderLine.orderId). */
public class OrderHead {
    public static final String MASTER_SLAVE_KEY = "id";
    private Long id;
    private Long entId;
    private String code;
    private String name;
    @NotField
    private List<OrderLine> lines;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getEntId() { return entId; }
    public void setEntId(Long entId) { this.entId = entId; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<OrderLine> getLines() { return lines; }
    public void setLines(List<OrderLine> lines) { this.lines = lines; }
}
