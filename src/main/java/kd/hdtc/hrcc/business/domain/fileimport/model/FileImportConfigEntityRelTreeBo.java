/*
 * One link in the chain that leads from a sub-scene's entity up to the configuration's main
 * entity. A node names its entity, the field on it that joins the parent (fieldNumber), the
 * parent's field it is joined to (relFieldNumber) and the logical relation; the main entity is the
 * root and has no parent. buildEntityRelList flattens a chain root first, so the records of a
 * parent can be read before the records of its children.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件导入配置实体关系树节点
 */
public class FileImportConfigEntityRelTreeBo implements Serializable {

    private static final long serialVersionUID = 7412880316532710494L;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 是否为根（主实体）
     */
    private boolean root;

    /**
     * 逻辑关系
     */
    private String logicalRel;

    /**
     * 本实体的关联字段
     */
    private String fieldNumber;

    /**
     * 上级实体被关联的字段
     */
    private String relFieldNumber;

    /**
     * 上级节点
     */
    private FileImportConfigEntityRelTreeBo parent;

    /**
     * Nodes from the root down to the given leaf, the leaf last. A chain that breaks off (a node
     * whose parent could not be linked) starts at its topmost node. Null gives an empty list.
     */
    public static List<FileImportConfigEntityRelTreeBo> buildEntityRelList(FileImportConfigEntityRelTreeBo leaf) {
        List<FileImportConfigEntityRelTreeBo> relList = new ArrayList<>(10);
        for (FileImportConfigEntityRelTreeBo node = leaf; node != null; node = node.getParent()) {
            relList.add(node);
        }
        Collections.reverse(relList);
        return relList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public String getLogicalRel() {
        return logicalRel;
    }

    public void setLogicalRel(String logicalRel) {
        this.logicalRel = logicalRel;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getRelFieldNumber() {
        return relFieldNumber;
    }

    public void setRelFieldNumber(String relFieldNumber) {
        this.relFieldNumber = relFieldNumber;
    }

    public FileImportConfigEntityRelTreeBo getParent() {
        return parent;
    }

    public void setParent(FileImportConfigEntityRelTreeBo parent) {
        this.parent = parent;
    }
}
