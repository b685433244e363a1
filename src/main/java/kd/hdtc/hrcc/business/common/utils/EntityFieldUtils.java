/*
 * Builds drop-down entries (ComboItem) that let a user pick an entity field path. Each entry pairs
 * a localized caption of dot-joined display names with a value of dot-joined property keys. For a
 * base-data reference property, the two buildBaseDataPropItemList overloads add up to three
 * entries: its id, its number field and its display-name field. buildOtherTypeComboItemList adds a
 * single entry for any other property. getPropDisplayName supplies caption segments. Every builder
 * only appends to the caller's list, so the order of calls sets the order of entries.
 */
package kd.hdtc.hrcc.business.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class EntityFieldUtils {

    /**
     * Prefixes are taken as given, with no separator added. The property's caption and key are
     * always added, after the entry's when entryPro is non-null. Example with null prefixes, entry
     * "Jobs"/"jobs" and property caption "Org", key "org": the base name is "Jobs.Org", and the id
     * entry gets value "jobs.org.id"; without the entry, "Org" and "org.id".
     */
    public static void buildBaseDataPropItemList( List<ComboItem> comboItems, BasedataProp prop, EntryProp entryPro,
                                                  String prefixDisplayName, String prefixValue){
        // Null or empty prefixes become "", so the concatenations below never produce the text
        // "null".
        String showName = "";
        String showValue = "";
        if (StringUtils.isNotEmpty(prefixDisplayName)) {
            showName = prefixDisplayName;
        }
        if (StringUtils.isNotEmpty(prefixValue)) {
            showValue = prefixValue;
        }
        String propShowName = getPropDisplayName(prop);
        String displayNumber = prop.getName();
        if(entryPro != null){
            showName += entryPro.getDisplayName() + ".";
            showValue += entryPro.getName() + ".";
        }
        showName += propShowName;
        showValue += displayNumber;

        // The id entry is always added, whatever number and display fields the property has.
        ComboItem comboItemId = new ComboItem();
        comboItemId.setCaption(new LocaleString(showName + "." + ResManager.loadKDString("主键id","EntityFieldUtils_0","hdtc-hrcc-business")));
        comboItemId.setValue(showValue + "." + "id");
        comboItems.add(comboItemId);

        //number
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            // Fresh builders per entry keep showName and showValue unchanged for the display-field
            // entry below. The caption prefers the localized display name of the number field's
            // property object and falls back to the raw field key.
            StringBuilder showNumber = new StringBuilder(showName).append(".");
            StringBuilder valueNumber = new StringBuilder(showValue).append(".");
            ComboItem comboItemNumber = new ComboItem();
            if (prop.getNumbProp() != null && prop.getNumbProp().getDisplayName() != null
                    && !StringUtils.isEmpty(prop.getNumbProp().getDisplayName().getLocaleValue())) {
                comboItemNumber.setCaption(new LocaleString(showNumber.append(prop.getNumbProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemNumber.setCaption(new LocaleString(showNumber.append(prop.getNumberProp()).toString()));
            }
            // The value always uses the configured number-field key, even when the caption came
            // from the property object.
            comboItemNumber.setValue(valueNumber.append(prop.getNumberProp()).toString());
            comboItems.add(comboItemNumber);
        }

        //name
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {
            // Same pattern as the number entry, driven by the property's display field.
            StringBuilder displayName = new StringBuilder(showName).append(".");
            StringBuilder valueName = new StringBuilder(showValue).append(".");
            ComboItem comboItemName = new ComboItem();
            if (prop.getDispProp() != null && prop.getDispProp().getDisplayName() != null
                    && !StringUtils.isEmpty(prop.getDispProp().getDisplayName().getLocaleValue())) {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDispProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDisplayProp()).toString()));
            }
            comboItemName.setValue(valueName.append(prop.getDisplayProp()).toString());
            comboItems.add(comboItemName);
        }
    }

    /**
     * Both prefixes must be non-null, because StringBuilder(String) throws on null. A "." is
     * always inserted after the prefix, and the property's own key is always part of the path.
     * Example: prefixes "Emp"/"emp", property caption "Org", key "org", number field "number"
     * gives values "emp.org.id" and "emp.org.number", with captions starting "Emp.Org.".
     */
    public static void buildBaseDataPropItemList( List<ComboItem> comboItems, BasedataProp prop,
                                                  String prefixDisplayName, String prefixDisplayValue){
        //基础资料内容
        StringBuilder propDisplayName = new StringBuilder(prefixDisplayName).append(".");
        StringBuilder propDisplayValue = new StringBuilder(prefixDisplayValue).append(".").append(prop.getName());
        // The caption segment falls back to the property key when there is no localized display
        // name.
        if (prop.getDisplayName() != null && !StringUtils.isEmpty(prop.getDisplayName().getLocaleValue())) {
            propDisplayName.append(prop.getDisplayName().getLocaleValue());
        } else {
            propDisplayName.append(prop.getName());
        }
        //id
        StringBuilder displayId = new StringBuilder(propDisplayName).append(".");
        StringBuilder valueId = new StringBuilder(propDisplayValue).append(".");
        ComboItem comboItemId = new ComboItem();
        comboItemId.setCaption(new LocaleString(displayId.append(ResManager.loadKDString("主键id","EntityFieldUtils_0","hdtc-hrcc-business")).toString()));
        comboItemId.setValue(valueId.append("id").toString());
        comboItems.add(comboItemId);
        //number
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            StringBuilder displayNumber = new StringBuilder(propDisplayName).append(".");
            StringBuilder valueNumber = new StringBuilder(propDisplayValue).append(".");
            ComboItem comboItemNumber = new ComboItem();
            if (prop.getNumbProp() != null && prop.getNumbProp().getDisplayName() != null
                    && !StringUtils.isEmpty(prop.getNumbProp().getDisplayName().getLocaleValue())) {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumbProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumberProp()).toString()));
            }
            // Unlike the first overload, the value prefers the name of the number field's property
            // object and uses the configured key only when that object is absent.
            comboItemNumber.setValue(valueNumber.append(prop.getNumbProp() == null ? prop.getNumberProp() : prop.getNumbProp().getName()).toString());
            comboItems.add(comboItemNumber);
        }

        // The display-field entry follows the same caption fallback as the number entry above.
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {
            StringBuilder displayName = new StringBuilder(propDisplayName).append(".");
            StringBuilder valueName = new StringBuilder(propDisplayValue).append(".");
            ComboItem comboItemName = new ComboItem();
            if (prop.getDispProp() != null && prop.getDispProp().getDisplayName() != null
                    && !StringUtils.isEmpty(prop.getDispProp().getDisplayName().getLocaleValue())) {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDispProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDisplayProp()).toString()));
            }
            comboItemName.setValue(valueName.append(prop.getDisplayProp()).toString());
            comboItems.add(comboItemName);
        }
    }


    /**
     * Adds exactly one entry. A "." separator is added only after a non-empty prefix. With empty
     * prefixes the caption is just the property's display name and the value is valueKey. Prefixes
     * "Emp"/"emp" with valueKey "age" give value "emp.age".
     */
    public static void buildOtherTypeComboItemList(List<ComboItem> comboItems,IDataEntityProperty pro, String valueKey, String prefixDisplayName, String prefixDisplayValue) {
        ComboItem comboItem = new ComboItem();
        StringBuilder displayName = new StringBuilder();
        StringBuilder displayValue = new StringBuilder();
        if (StringUtils.isNotEmpty(prefixDisplayName)) {
            displayName = new StringBuilder(prefixDisplayName).append(".");
        }
        if (StringUtils.isNotEmpty(prefixDisplayValue)) {
            displayValue = new StringBuilder(prefixDisplayValue).append(".");
        }
        displayName.append(getPropDisplayName(pro));
        displayValue.append(valueKey);
        comboItem.setCaption(new LocaleString(displayName.toString()));
        comboItem.setValue(displayValue.toString());
        comboItems.add(comboItem);
    }

    /**
     * Resolution order: with no display name and key "id", the localized primary-key caption is
     * returned. With no display name otherwise, the key is returned. Otherwise the locale value of
     * the display name is returned, and it is not checked for empty.
     */
    public static String getPropDisplayName(IDataEntityProperty pro) {
        if (pro.getDisplayName() == null && StringUtils.equals("id", pro.getName())) {
            return ResManager.loadKDString("主键id","EntityFieldUtils_0","hdtc-hrcc-business");
        } else if (pro.getDisplayName() == null) {
            return pro.getName();
        }
        return pro.getDisplayName().getLocaleValue();
    }

}
