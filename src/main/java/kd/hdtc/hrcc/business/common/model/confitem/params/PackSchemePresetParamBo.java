/*
 * One preset pack scheme to publish to the transfer platform: its id, number, name and remarks,
 * and its entries. The entry list starts empty and callers add to the list they get back.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预置打包方案参数
 */
public class PackSchemePresetParamBo implements Serializable {

    private static final long serialVersionUID = 3317957339402520380L;

    private Long schemeId;

    private String schemeNumber;

    private String schemeName;

    /**
     * No caller sets it, so the scheme is published without remarks.
     */
    private String remarks;

    private List<PackSchemeEntryParamBo> schemeEntryParamBoList = new ArrayList<>(10);

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getRemarks() {
        return remarks;
    }

    public List<PackSchemeEntryParamBo> getSchemeEntryParamBoList() {
        return schemeEntryParamBoList;
    }
}
