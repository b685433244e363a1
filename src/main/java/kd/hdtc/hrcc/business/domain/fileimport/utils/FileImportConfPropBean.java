/*
 * A serializable holder that the combo builders pass to their callbacks. It pairs a combo value
 * key with the metadata property behind it and, for entry fields, the enclosing entry. The
 * no-argument constructor and the setters let it be filled field by field.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 *  引入规则对应的属性实体
 */
public class FileImportConfPropBean  implements Serializable {

    private static final long serialVersionUID = -5346681562990517464L;

    private String valueKey;

    private IDataEntityProperty prop;

    /**
     * Null for top-level fields. Among the builders, only initComboFullFieldValInEntryPro sets it.
     */
    private IDataEntityProperty  entryProp;

    public FileImportConfPropBean() {

    }

    public FileImportConfPropBean(String valueKey, IDataEntityProperty prop, IDataEntityProperty entryProp) {
        this.valueKey = valueKey;
        this.prop = prop;
        this.entryProp = entryProp;
    }

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public void setEntryProp(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }
}
