/*
 * Extension point run after the files of a sub-scene have been imported. A sub-scene names the
 * implementing class in its "singleplugin"; the running task creates it with its public
 * no-argument constructor and calls executeEndTask by reflection, once per batch of at most the
 * configured batch size of sub-tasks. An exception stops the task.
 */
package kd.hdtc.hrcc.business.domain.fileimport.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;

/**
 * @desc: 子场景执行后置服务
 */
public interface IFileImportExecuteSubTaskEndSingleService {

    /**
     * @desc: 子任务执行后处理
     * @param subTaskList 本批子任务
     * @param resultList 与子任务按下标对应的执行结果；子任务没有结果时为null
     */
    void executeEndTask(List<DynamicObject> subTaskList, List<FileImportSubTaskResultBean> resultList);
}
