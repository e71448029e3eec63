/*
 * Describes one row of test_item to the framework's JDBC component. It has plain fields with
 * getters and setters, plus annotations the component reads to check rows on insert and update and
 * to fill extra values after a query. The class-level key rejects a second row with the same code
 * in the same enterprise, and fills the message's {code} from the row.
 */
package com.product.storage.template;

import com.product.annotation.Max;
import com.product.annotation.ReferQuery;
import com.product.annotation.UniqueKey;
import com.product.service.OperationFlag;
import com.shiji.core.annotation.CreateTime;
import com.shiji.core.annotation.Creator;
import com.shiji.core.annotation.Editor;
import com.shiji.core.annotation.ModifyTime;

import java.util.Date;

/** The model of table test_item, as a caller of the framework writes it. */
@UniqueKey(table = "test_item", keys = { "code", "entId" }, primaryKey = "id", message = "code {code} exists", operationFlags = { OperationFlag.Insert, OperationFlag.Update })
public class Item {
    private Long id;
    // Callers in the tests never give this; inserts through a session for enterprise 7 store 7
    // here.
    private Long entId;
    private String code;
    private String name;
    // A qty of 500 is rejected with return code 50008 and this message, while 5 passes.
    @Max(value = "100", message = "qty too big", operationFlags = { OperationFlag.Insert, OperationFlag.Update })
    private Integer qty;
    private String typeCode;
    // test_item has no column for this; after a query it is looked up in test_type by this row's
    // typeCode, so T1 gives fruit.
    @ReferQuery(table = "test_type", query = "{'typeCode':'$typeCode'}", set = "{'typeName':'typeName'}", operationFlags = { OperationFlag.afterQuery })
    private String typeName;
    // Filled on insert: the tests find the session's user code u1 here and a createDate that is
    // set.
    @Creator
    private String creator;
    @CreateTime
    private Date createDate;
    // An update puts the session's user code u1 here.
    @Editor
    private String editor;
    @ModifyTime
    private Date modifyDate;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getEntId() { return entId; }
    public void setEntId(Long entId) { this.entId = entId; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
    public String getTypeCode() { return typeCode; }
    public void setTypeCode(String typeCode) { this.typeCode = typeCode; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public Date getCreateDate() { return createDate; }
    public void setCreateDate(Date createDate) { this.createDate = createDate; }
    public String getEditor() { return editor; }
    public void setEditor(String editor) { this.editor = editor; }
    public Date getModifyDate() { return modifyDate; }
    public void setModifyDate(Date modifyDate) { this.modifyDate = modifyDate; }
}
