/*
 * Reads and applies configuration-item transfer data and supports related maintenance tasks. It
 * loads an exported package from a temp-file URL, either a bare .json file or a zip holding one,
 * and parses it into a MainEntityBo. It caches key-field definitions per config item and related
 * entity, saves rows in batches of 200, and deletes control-table rows by id. It also expands
 * base-data ids to their descendants by longnumber prefix, builds the result dialog for a group
 * delete, and counts preset and extended config items. confItemKeyFieldMap is shared state:
 * initBeforeHandleConfItemData must run before initConfItemKeyField, because it creates the map
 * that the latter fills.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBo;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 配置项
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
	private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

	private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
	private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService = ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);
	/**
	 * Maps a config item number or related entity number to its keyfields string. It is null until
	 * initBeforeHandleConfItemData creates it, and it accumulates across initConfItemKeyField
	 * calls until the next reset.
	 */
	private Map<String, String> confItemKeyFieldMap;
	/**
	 * 基本数据实体黑名单
	 */
	private Set<String> entityBlackList;

	/**
	 * For each TransferCtrExtEnum value, deletes from the table named by the main table alias plus
	 * that value's suffix every row whose ext field holds one of the row pk ids that passed
	 * validation. No SQL runs when the alias is empty or no ids passed.
	 */
	private void delOldCtrTableData(DBRoute dbRoute, ConfigItemSyncEntityDataBo configItemSyncEntityDataBo) {
		MainEntityType mainEntityType = MetadataUtils.getMainEntityType(configItemSyncEntityDataBo.getEntityNumber());
		String mainTableName = mainEntityType.getAlias();
		Set<Object> allValidSuccessRowDataPkIdSet = configItemSyncEntityDataBo.getAllValidSuccessRowDataPkIdSet();
		if (StringUtils.isEmpty(mainTableName) || CollectionUtils.isEmpty(allValidSuccessRowDataPkIdSet)) {
			return;
		}
		for (TransferCtrExtEnum transferCtrExtEnum : TransferCtrExtEnum.values()) {
			List<Object> params = new ArrayList<>(allValidSuccessRowDataPkIdSet);
			// Builds one placeholder per id so that each id is bound rather than inlined. For ids
			// {5, 9} the clause becomes "IN (?,?)" with 5 and 9 bound in set order.
			String placeholders = params.stream()
				.map(p -> "?")
				.collect(Collectors.joining(","));
			String sql = "DELETE FROM " + mainTableName.toUpperCase(Locale.ROOT) + transferCtrExtEnum.getExtSuffix() +
				" WHERE " + transferCtrExtEnum.getExtFieldName() + " IN (" + placeholders + ")";
			SqlBuilder sqlBuilder = new SqlBuilder().append(sql, params.toArray());
			DB.execute(dbRoute, sqlBuilder);
		}
	}

	/**
	 * The outer key is a table name and the inner map goes from a field name to the ids to delete.
	 * One DELETE runs per table and field pair, with appendIn building the IN condition. An empty
	 * map returns without touching the database.
	 */
	public void delOldCtrData(DBRoute dbRoute, Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap) {
		if (ObjectUtils.isEmpty(ctrlTableVsDataIdMap)) {
			return;
		}
		for (Map.Entry<String, Map<String, List<Object>>> ctrEntry : ctrlTableVsDataIdMap.entrySet()) {
			String tableName = ctrEntry.getKey();
			Map<String, List<Object>> fieldVsIdListMap = ctrEntry.getValue();
			for (Map.Entry<String, List<Object>> fieldVsIdEntry : fieldVsIdListMap.entrySet()) {
				SqlBuilder sqlBuilder = new SqlBuilder();
				// Upper-casing uses Locale.ROOT so the table name does not change with the default
				// locale, for example the Turkish dotless i.
				sqlBuilder.append("DELETE FROM ", new Object[0]).append(tableName.toUpperCase(Locale.ROOT), new Object[0]).append(" WHERE ", new Object[0]);
				sqlBuilder.appendIn(fieldVsIdEntry.getKey(), fieldVsIdEntry.getValue());
				DB.execute(dbRoute, sqlBuilder);
			}
		}
	}

	/**
	 * Runs the text with no bound parameters, so any values must already be in the SQL string.
	 */
	private void executeSql(DBRoute dbRoute, StringBuilder sqlSb) {
		SqlBuilder sqlBuilder = new SqlBuilder().append(sqlSb.toString(), new Object[0]);
		DB.execute(dbRoute, sqlBuilder);
	}

	/**
	 * Replaces the key-field map with a fresh empty one, dropping entries from earlier runs on
	 * this instance. It also seeds the caller's result map with code 0 and empty msg and dev_msg.
	 */
	public void initBeforeHandleConfItemData(Map<String, Object> retMap) {
		this.confItemKeyFieldMap = new HashMap<>(16);
		retMap.put("code", 0);
		retMap.put("msg", "");
		retMap.put("dev_msg", "");
	}

	/**
	 * Returns null when the URL has no cached content. Any exception raised while reading or
	 * parsing is logged and rethrown as a KDBizException with the same message, and this includes
	 * the missing-dataJson error.
	 */
	private MainEntityBo getConfItemImportDataByUrl(String exportUrl) {
		MainEntityBo mainEntityBo = null;
		TempFileCacheDownloadable.Content cacheContentFromTempContent = FileUtils.getCacheContentFromTempUrl(exportUrl);
		if (null == cacheContentFromTempContent) {
			return mainEntityBo;
		}
		InputStream inputStream = null;
		InputStream dataJsonInputStream = null;
		String nowTimeStr = DateTimeUtils.format(DateTimeUtils.getNowDateTime(), "yyyyMMddHHmmSSS");
		try {
			long startTime = System.currentTimeMillis();
			inputStream = cacheContentFromTempContent.getInputStream();
			String filename = cacheContentFromTempContent.getFilename();
			// The extraction directory is the generated local path, then the time string, then the
			// file name without its last extension. For example, "conf.zip" gives
			// ".../<time>/conf". A name with no dot makes substring throw, and the catch below
			// turns that into a KDBizException.
			String localPath = FileUtils.generateLocalPath()+File.separator + nowTimeStr + File.separator + filename.substring(0, filename.lastIndexOf("."));
			String dataStr;
			if (filename.endsWith(".json")) {
				dataStr = FileUtils.inputStreamToString(inputStream);
			} else {
				File tempFile = this.getZipTempFile(inputStream);
				File tempFileDir = new File(localPath);
				tempFileDir.mkdirs();
				// getZipTempFile returns null only for a null stream. In that case the method
				// returns null instead of throwing, after the directory has already been created.
				if (null == tempFile) {
					return null;
				}
				FileUtils.dirUnzip(tempFile.getAbsolutePath(), localPath);
				File dataJsonFile = this.getDataJsonFile(localPath);
				if (dataJsonFile == null) {
					throw new KDBizException(ResManager.loadKDString("dataJson文件不存在", "ConfigItemDomainServiceImpl_8",
							"hdtc-hrcc-business", new Object[0]));
				}
				try (InputStream is = new FileInputStream(dataJsonFile)) {
					dataStr = FileUtils.inputStreamToString(is);
				}
			}
			mainEntityBo = JSON.parseObject(dataStr, MainEntityBo.class);
			// The directory path is recorded for both branches, so later steps can find files that
			// were unzipped next to the JSON.
			mainEntityBo.setConfItemZipFilePath(localPath);
			LOG.info("initBeforeHandleConfItemData,entityNumber={},cost={}ms", mainEntityBo.getEntityNumber(), System.currentTimeMillis() - startTime);
		} catch (Exception exception) {
			LOG.error(exception.getMessage(), exception);
			throw new KDBizException(exception.getMessage());
		} finally {
			// Closes the cached content stream on every outcome. The data-json stream opened above
			// is closed by its own try-with-resources.
			this.closeIoStream(inputStream, dataJsonInputStream);
		}
		return mainEntityBo;
	}

	/**
	 * Copies the stream to a new file in the system temp directory, named with a random UUID
	 * prefix and a .zip suffix. An IOException is logged and rethrown as an HDTCBizException.
	 */
	private File getZipTempFile(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
			File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
			org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, tempFile);
			return tempFile;
		} catch (IOException ioException) {
			LOG.error("getZipTempFile,is,exception.", ioException);
			throw new HDTCBizException(ioException.getMessage());
		}
	}

	/**
	 * Each close has its own try block, so a failure closing the first stream does not skip the
	 * second. Close failures are only logged.
	 */
	private void closeIoStream(InputStream inputStream, InputStream dataJsonInputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			LOG.error("inputStream.close is exception,handleConfItemImportData");
		}
		try {
			if (dataJsonInputStream != null) {
				dataJsonInputStream.close();
			}
		} catch (IOException e) {
			LOG.error("dataJsonInputStream,close,is,IOException");
		}
	}

	/**
	 * Searches only the top level and one directory level below it, in listFiles order. If the
	 * first top-level entry is a plain file, that entry alone decides the result: it is returned
	 * if it is a .json file and null otherwise. For a directory, the first .json file directly
	 * inside it is returned.
	 */
	private File getDataJsonFile(String localPath) {
		File dirFile = new File(localPath);
		if (!dirFile.exists() || dirFile.listFiles() == null) {
			return null;
		}
		for (File file : Objects.requireNonNull(dirFile.listFiles())) {
			if (!file.isDirectory()) {
				return this.getJsonFile(file);
			}
			for (File listFile : Objects.requireNonNull(file.listFiles())) {
				File jsonFile = this.getJsonFile(listFile);
				if (jsonFile != null) {
					return this.getJsonFile(listFile);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the argument only when it is a regular file whose name ends in ".json", compared
	 * case-sensitively. Otherwise it returns null.
	 */
	private File getJsonFile(File listFile) {
		if (listFile == null) {
			return null;
		}
		if (listFile.isFile() && listFile.getName().endsWith(".json")) {
			return listFile;
		}
		return null;
	}

	/**
	 * Looks up the config item by number together with ENABLE_FILTER and stores its keyfields
	 * under its number. It then adds the keyfields of every hrcc_relentityconf row that points to
	 * that item, keyed by the related entity number. If no item matches, the map is left
	 * unchanged. A related entity number equal to an existing key overwrites that key's entry.
	 */
	private void initConfItemKeyField(String confItemName) {
		CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
		DynamicObject confItemDyn = confItemService.queryOne("id, number,keyfields", new QFilter[]{new QFilter("number", "=", confItemName), ENABLE_FILTER});
		if (confItemDyn == null) {
			return;
		}
		long confItemPkId = confItemDyn.getLong("id");
		confItemKeyFieldMap.put(confItemDyn.getString("number"), confItemDyn.getString("keyfields"));
		CommonServiceImpl confItemRelEntityService = new CommonServiceImpl("hrcc_relentityconf");
		List<DynamicObject> configItemRelEntityDynList = confItemRelEntityService.queryOriginalList("id,relentity.number,keyfields", new QFilter[]{new QFilter("configitem", "=", confItemPkId)});
		if (!ObjectUtils.isEmpty(configItemRelEntityDynList)) {
			configItemRelEntityDynList.forEach(relDyn -> confItemKeyFieldMap.put(relDyn.getString("relentity.number"), relDyn.getString("keyfields")));
		}
		LOG.info("initConfItemKeyField,confItemKeyFieldMap={}", SerializationUtils.toJsonString(confItemKeyFieldMap));
	}

	/**
	 * 分批保存实体数据
	 *
	 * @param entityService 实体服务
	 * @param newDataDynList 新数据行对象列表
	 */
	private void batchSaveEntityData(IBaseEntityService entityService, List<DynamicObject> newDataDynList) {
		// Uses ceiling division by the page size of 200. For 450 rows this gives (450+199)/200 = 3
		// pages, covering index ranges 0-200, 200-400 and 400-450. An empty list gives 0 pages, so
		// nothing is saved. Each page is a separate save call.
		int totalPages = (newDataDynList.size() + 200 - 1) / 200;
				LOG.info("newDataDynList.size={},totalPages={}", newDataDynList.size(), totalPages);
		for (int i = 0; i < totalPages; i++) {
			int fromIndex = i * 200;
			int toIndex = Math.min(fromIndex + 200, newDataDynList.size());
			List<DynamicObject> subList = newDataDynList.subList(fromIndex, toIndex);
			entityService.save(subList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Null maps to 0L, an Integer is widened, and a String is parsed, so non-numeric text throws
	 * NumberFormatException. Any other type is cast to Long, so a value such as a BigDecimal
	 * throws ClassCastException.
	 */
	private Long idToLong(Object obj) {
		if (obj == null) {
			return 0L;
		}
		if (obj instanceof Integer) {
			return ((Integer) obj).longValue();
		}
		if (obj instanceof String) {
			return Long.parseLong(obj.toString());
		}
		return (Long) obj;
	}

	@Override
	public DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
		ORM orm = ORM.create();
		String number = entityType.getNumberProperty();
		if (entityType.getProperty("longnumber") == null) {
			return null;
		}
		String entityName = entityType.getName();
		String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
		String orderBy = "longnumber desc";
		final int dbType = entityType.getPrimaryKey().getDbType();
		// Converts the caller's array in place to the primary key's database type, so the caller
		// sees the converted values afterwards.
		for (int i = 0, len = ids.length; i < len; i++) {
			ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
		}
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
		DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
		List<String> list = new ArrayList<>(10);
		for (DynamicObject dynamicObject : collection) {
			if (dynamicObject.getString("longnumber") != null && !"".equals(dynamicObject.getString("longnumber").trim())) {
				list.add(dynamicObject.getString("longnumber"));
			}
		}
		selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
		ParentBasedataProp parentProp = null;
		DataEntityPropertyCollection props = entityType.getProperties();
		for (IDataEntityProperty prop : props) {
			// Only a parent-basedata property declared directly on the main entity supplies the
			// delimiter. Otherwise the default "." is used.
			if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
				parentProp = (ParentBasedataProp) prop;
				break;
			}
		}
		String longNumberDLM = ".";
		if (parentProp != null) {
			longNumberDLM = parentProp.getLongNumberDLM();
		}
		QFilter baseQfilter = new QFilter("id", "in", ids);
		// More than 1000 ids skips the descendant search and returns only the directly requested
		// rows.
		if (ids.length > 1000) {
			return collection;
		}
		for (int i = 0; i < list.size(); i++) {
			// The delimiter is appended before the wildcard so that only true children match. With
			// "01.02" and ".", the pattern matches "01.02.05" but not "01.020".
			baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%"));
		}
		return list.isEmpty() ? collection : orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
	}

	/**
	 * Merges platform validation failures with group-sync delete failures into a modal
	 * bos_operationresult dialog. The total is the bill count plus every sync failure whose
	 * errorCode is not notExistRecords. For example, a bill count of 5 with 3 successes and one
	 * such sync failure gives a total of 6 and 3 failures.
	 */
	@Override
	public FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> delDataMap, OperationResult curOperationResult,
															  String operateName, Map<Long, Object> syncDelSysGroupFailMap) {
		List<Object> successPkIds = curOperationResult.getSuccessPkIds();
		int totalBillCount = curOperationResult.getBillCount();
		Map<Long, OperateErrorInfo> curResultFailMap = new HashMap<>(16);
		if (curOperationResult.getValidateResult() != null && curOperationResult.getValidateResult().getValidateErrors() != null) {
			for (ValidateResult res : curOperationResult.getValidateResult().getValidateErrors()) {
				List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
				if (CollectionUtils.isNotEmpty(errorInfos)) {
					for (OperateErrorInfo info : errorInfos) {
						// Failures are keyed by pk parsed as a long, so a non-numeric pk throws. A
						// later error for the same pk replaces an earlier one.
						curResultFailMap.put(Long.parseLong(info.getPkValue().toString()), info);
					}
				}
			}
		}
		for (Map.Entry<Long, Object> sysGroupFailEntry : syncDelSysGroupFailMap.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, String> errMsgInfoMap = (Map<String, String>) sysGroupFailEntry.getValue();
			String errorCode = errMsgInfoMap.get("errorCode");
			if ("notExistRecords".equals(errorCode)) {
				continue;
			}
			totalBillCount++;
		}
		StringBuilder failMsgSb = new StringBuilder();
		for (Map.Entry<Long, Object> dataEntry : delDataMap.entrySet()) {
			Long pkId = dataEntry.getKey();
		Object sysDelSysGroupObj = syncDelSysGroupFailMap.get(pkId);
		OperateErrorInfo curOperateErrorInfo = curResultFailMap.get(pkId);
		// A sync message is used only when the operation itself raised no error for that pk.
		// notExistRecords is skipped because it is not counted as a failure. An operation error
		// takes precedence over a sync message for the same pk.
		if (sysDelSysGroupObj != null && curOperateErrorInfo == null) {
				@SuppressWarnings("unchecked")
				Map<String, String> sysSyncFailMsgMap = (Map<String, String>) sysDelSysGroupObj;
				String errorCode = sysSyncFailMsgMap.get("errorCode");
				if ("notExistRecords".equals(errorCode)) {
					continue;
				}
				String sysSyncErrorMsg = sysSyncFailMsgMap.get("errorMsg");
				failMsgSb.append(sysSyncErrorMsg).append("\r\n");
				continue;
			}
			if (curOperateErrorInfo != null) {
				String curOpErrMsg = curOperateErrorInfo.getMessage();
				failMsgSb.append(curOpErrMsg).append("\r\n");
			}
		}
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		parameters.setCustomParam("errorMsg", failMsgSb);
		int successCount = successPkIds.size();
		// The failure count is whatever part of the total did not succeed. This count selects
		// which title template is used.
		int validError = totalBillCount - successCount;
		String title;
		if (validError > 0) {
			title = String.format(ResManager.loadKDString("所选数据共%1$s条分组，%2$s成功%3$s条，失败%4$s条。", "ConfigItemDomainServiceImpl_4", "hdtc-hrcc-business", new Object[0]),
					totalBillCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount, validError);
		} else {
			title = String.format(ResManager.loadKDString("共%1$s条分组，%2$s成功%3$s条", "ConfigItemDomainServiceImpl_5", "hdtc-hrcc-business", new Object[0]),
					totalBillCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount);
		}
		parameters.setCustomParam("title", title);
		return parameters;
	}

	/**
	 * Counts non-preset items (issyspreset '0') in enabled groups with bizdatastate "1". It loads
	 * all matching rows and returns the array length.
	 */
	@Override
	public int queryExtendConfigNumber() {
		QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
		QFilter sysPresetsFilter = new QFilter("issyspreset", "=", '0');
		QFilter bizStateFilter = new QFilter("bizdatastate", "=", "1");
		DynamicObject[] configItemDynArr = configItemEntityService.query("id,number", new QFilter[]{sysPresetsFilter, groupEnableFilter, bizStateFilter});
		return configItemDynArr.length;
	}

	@Override
	public int queryPresetConfigNumber() {
		QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
		QFilter sysPresetsFilter = new QFilter("issyspreset", "=", '1');
		QFilter bizStateFilter = new QFilter("bizdatastate", "=", "1");
		DynamicObject[] configItemDynArr = configItemEntityService.query("id,number", new QFilter[]{sysPresetsFilter, groupEnableFilter, bizStateFilter});
		return configItemDynArr.length;
	}

	/**
	 * Loads the blacklist once per instance. If the service returns null, it is queried again on
	 * the next call.
	 */
	public Set<String> getEntityBlackList() {
		if (entityBlackList == null) {
			entityBlackList = ihrccBaseConfigEntityService.getRelBaseEntityBlackList();
		}
		return entityBlackList;
	}

	/**
	 * Delegates to a new EntityBo, so no state from this service is involved.
	 */
	@Override
	@Deprecated
	public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
		return new EntityBo().getKeyFieldFilterValueMap(entityRowBoList, keyFieldSet);
	}
}
