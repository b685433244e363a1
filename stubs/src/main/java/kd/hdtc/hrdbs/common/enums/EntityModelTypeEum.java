/*
 * Stand-in for the HR base library's entity model types. The constant names are the model type
 * texts of entity definitions ("modelType") and are compared by name().
 */
package kd.hdtc.hrdbs.common.enums;

public enum EntityModelTypeEum {

    BillFormModel,
    BaseFormModel,
    QueryListModel,
    ReportFormModel,
    ReportQueryListModel,
    DynamicFormModel,
    MobileFormModel,
    ParameterFormModel_public,
    ParameterFormModel_option,
    ParameterFormModel_application,
    ParameterFormModel_listoption
}
