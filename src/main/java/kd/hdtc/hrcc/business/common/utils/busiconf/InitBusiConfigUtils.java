/*
 * Turns an entity number into a platform show parameter that opens that entity's page. The page
 * opens either in a new main tab or embedded in the container named by targetKey.
 * showBusiView(String, String, String) reads the entity's model type from metadata and picks a
 * list, base form, report, dynamic form, mobile form or parameter show parameter; unknown types
 * fall back to a base form. The EntityOpenParam overload can redirect to another form id. For list
 * opening it attaches a default QFilter, built either from a JSON filter condition or from
 * comma-separated field value lists. Every builder applies the same open-style rule.
 */
package kd.hdtc.hrcc.business.common.utils.busiconf;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.hdtc.hrcc.common.model.EntityOpenParam;
import kd.hdtc.hrcc.common.model.SetItemFilterParam;
import kd.hdtc.hrdbs.common.enums.EntityModelTypeEum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 可配置组件 框架跳转 utils
 */
public class InitBusiConfigUtils {

    /**
     * These markers are compared with EntityOpenParam.getOpenType() and the openType argument.
     */
    private static final String LIST_VIEW_TYPE = "LIST";

    private static final String FORM_VIEW_TYPE = "FORM";

    /**
     * Delegates with no target key and the list open type.
     */
    public static void showBusiView(IFormView view, String entityNumber) {
        FormShowParameter showParameter = showBusiView(entityNumber, null, LIST_VIEW_TYPE);
        if (showParameter != null) {
            view.showForm(showParameter);
        }
    }

    /**
     * A null entityOpenParam means plain list opening. A non-empty showBillFormId replaces
     * entityNumber for all later steps. Only open type "LIST" takes the filtered list path; any
     * other value, including null, goes through model-type dispatch as a form.
     */
    public static FormShowParameter showBusiView(EntityOpenParam entityOpenParam, String entityNumber, String targetKey) {
        if (entityOpenParam != null) {
            entityNumber = StringUtils.isNotEmpty(entityOpenParam.getShowBillFormId()) ? entityOpenParam.getShowBillFormId() : entityNumber;
            if (LIST_VIEW_TYPE.equals(entityOpenParam.getOpenType())) {
                // This path skips the model-type lookup. entityNumber becomes the bill form id,
                // while setFormId takes the param's own form id, so the list page and the bill
                // form are set separately.
                ListShowParameter listShowParameter = getListShowParameter(entityNumber, targetKey);
                // 设置编码
                listShowParameter.setFormId(entityOpenParam.getFormId());
                // 设置默认过滤
                QFilter qFilter = buildFilters(entityOpenParam, entityNumber);
                // A non-null filter from buildFilters is added to the list's default QFilters before
                // the parameter is returned.
                if (qFilter != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                return listShowParameter;
            }
            //表单打开
            return showBusiView(entityNumber, targetKey, FORM_VIEW_TYPE);
        }else {
            return showBusiView(entityNumber, targetKey, LIST_VIEW_TYPE);
        }
    }

    /**
     * 构建过滤
     *
     * @param entityOpenParam
     * @param entityNumber
     * @return
     */
    private static QFilter buildFilters(EntityOpenParam entityOpenParam, String entityNumber) {
        // The first entry creates the filter and each later entry is passed to its and() call.
        // With no entries and no JSON config, the result is null.
        List<SetItemFilterParam> filterParamList = entityOpenParam.getFilterParamList();
        QFilter filter = null;
        if (CollectionUtils.isNotEmpty(filterParamList)) {
            for (SetItemFilterParam filterParam : filterParamList) {
                if (filter == null) {
                    filter = getQFilter(filterParam);
                } else {
                    filter.and(getQFilter(filterParam));
                }
            }
        }
        // 配置了过滤条件时以其为准
        FilterCondition filterCondition = null;
        // A non-empty JSON filter configuration takes precedence, and any filter built from the
        // entry list above is not returned.
        if (StringUtils.isNotEmpty(entityOpenParam.getFilterConfigJsonStr())) {
            filterCondition = SerializationUtils.fromJsonString(entityOpenParam.getFilterConfigJsonStr(), FilterCondition.class);
            return buildFilter(filterCondition, entityNumber);
        }

        return filter;
    }

    /**
     * 构建过滤器
     *
     * @param filterCondition
     * @param entityNumber
     * @return
     */
    private static QFilter buildFilter(FilterCondition filterCondition, String entityNumber) {
        // The condition is resolved against the metadata of entityNumber, which is already the
        // redirected form id when showBillFormId was set.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 构建过滤项 FilterParam
     *
     * @param filterParam
     * @return
     */
    private static QFilter getQFilter(SetItemFilterParam filterParam) {
        // filterValue must be non-null and is split on commas without trimming. Example: "1,2"
        // with type "Long" gives [1L, 2L]. "1, 2" would make Long.parseLong throw
        // NumberFormatException on " 2".
        List<String> values = Arrays.stream(filterParam.getFilterValue().split(",")).collect(Collectors.toList());
        QFilter filter;
        if ("Long".equals(filterParam.getFilterFieldType())) {
            List<Long> idValues = values.stream().map(Long::parseLong).collect(Collectors.toList());
            filter = new QFilter(filterParam.getFilterField(), "in", idValues);
        } else {
            filter = new QFilter(filterParam.getFilterField(), "in", values);
        }
        return filter;
    }


    /**
     * Returns null when no metadata exists for entityNumber. The model type read here selects the
     * show-parameter class.
     */
    public static FormShowParameter showBusiView(String entityNumber, String targetKey, String openType) {
        DynamicObject metaDataDy = MetadataUtils.queryMetaEntityInfo(entityNumber);
        if (metaDataDy == null) {
            return null;
        }
        String modelType = metaDataDy.getString("modeltype");
        // 基础资料, 单据 使用模板打开
        if (HRStringUtils.equals(modelType, EntityModelTypeEum.BillFormModel.name())
                || HRStringUtils.equals(modelType, EntityModelTypeEum.BaseFormModel.name())
                || HRStringUtils.equals(modelType, EntityModelTypeEum.QueryListModel.name())) {
            // Bill, base and query-list models open as a list only for "LIST"; otherwise they open
            // the base form template.
            if (HRStringUtils.equals(openType, LIST_VIEW_TYPE)) {
                //大模板列表
                return getListShowParameter(entityNumber, targetKey);
            }
            //大模板详情页
            return getBaseFormShowParameter(entityNumber, targetKey);
        }else if (HRStringUtils.equals(modelType, EntityModelTypeEum.ReportFormModel.name())
                || HRStringUtils.equals(modelType, EntityModelTypeEum.ReportQueryListModel.name())) {
            //报表打开界面
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            // Reports default to a new main tab; a target key below switches them into that
            // container.
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            reportShowParameter.setFormId(entityNumber);
            if (HRStringUtils.isNotEmpty(targetKey)) {
                reportShowParameter.getOpenStyle().setTargetKey(targetKey);
                reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            }
            return reportShowParameter;
        }else if(HRStringUtils.equals(modelType, EntityModelTypeEum.DynamicFormModel.name())){
            // Dynamic forms use a plain FormShowParameter.
            return getFormShowParameter(entityNumber, targetKey);
        }else if(HRStringUtils.equals(modelType,EntityModelTypeEum.MobileFormModel.name())) {
            // Mobile forms follow the same open-style rule with a MobileFormShowParameter.
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId(entityNumber);
            if (HRStringUtils.isNotEmpty(targetKey)) {
                formShowParameter.getOpenStyle().setTargetKey(targetKey);
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            }
            return formShowParameter;
        }else if(HRStringUtils.equals(modelType, EntityModelTypeEum.ParameterFormModel_public.name()) ||
                HRStringUtils.equals(modelType, EntityModelTypeEum.ParameterFormModel_option.name()) ||
                HRStringUtils.equals(modelType, EntityModelTypeEum.ParameterFormModel_application.name()) ||
                HRStringUtils.equals(modelType, EntityModelTypeEum.ParameterFormModel_listoption.name())){
            // All four parameter-form model types share a ParameterShowParameter.
            ParameterShowParameter formShowParameter = new ParameterShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId(entityNumber);
            if (HRStringUtils.isNotEmpty(targetKey)) {
                formShowParameter.getOpenStyle().setTargetKey(targetKey);
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            }
            return formShowParameter;
        }
        // Any other model type, including a null one, falls back to the base form template.
        return getBaseFormShowParameter(entityNumber, targetKey);
    }

    /**
     * 返回通用动态模型Form view参数
     *
     * @param entityNumber
     * @param targetKey
     * @return
     */
    public static FormShowParameter getFormShowParameter(String entityNumber, String targetKey) {
        // ShowType is set first and replaced by InContainer only when a target key is present, so
        // an empty key always yields a new main tab.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId(entityNumber);
        if (HRStringUtils.isNotEmpty(targetKey)) {
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        }
        return formShowParameter;
    }

    /**
     * 返回通用Form view参数
     *
     * @param entityNumber
     * @param targetKey
     * @return
     */
    public static BaseShowParameter getBaseFormShowParameter(String entityNumber, String targetKey) {
        // Base form parameter, used for the detail page of bill and base models and as the final
        // fallback.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId(entityNumber);
        if (HRStringUtils.isNotEmpty(targetKey)) {
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        }
        return formShowParameter;
    }

    /**
     * 返回通用List View参数
     *
     * @param entityNumber
     * @param targetKey
     * @return
     */
    public static ListShowParameter getListShowParameter(String entityNumber, String targetKey) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Only the bill form id is set here, which leaves setFormId free for the caller, as the
        // LIST path of showBusiView does.
        listShowParameter.setBillFormId(entityNumber);
        if (HRStringUtils.isNotEmpty(targetKey)) {
            listShowParameter.getOpenStyle().setTargetKey(targetKey);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        }
        return listShowParameter;
    }

}
