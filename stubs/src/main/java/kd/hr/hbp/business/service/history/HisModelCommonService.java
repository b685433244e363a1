/*
 * Stand-in for the HR platform's common history-model service: the filter that selects the
 * effecting versions of a history entity, i.e. the rows whose "datastatus" is the effecting
 * status ("1").
 */
package kd.hr.hbp.business.service.history;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

public final class HisModelCommonService {

    private static final HisModelCommonService INSTANCE = new HisModelCommonService();

    private HisModelCommonService() {
    }

    public static HisModelCommonService getInstance() {
        return INSTANCE;
    }

    /** A new filter each call, since callers combine it with and/or, which change it. */
    public QFilter getEffectingVersionQFilter() {
        return new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
    }
}
