/*
 * Exports the stored rows of a form's bill entity as SQL script text. getExpDataSetSqlWithIds
 * resolves the form number through getTableInfo, which gathers each physical table found for the
 * entity (entity tables with split suffixes, "_L" multilanguage tables, group tables and
 * multi-select basedata tables). For each table it keeps a pair: column name to marker, and
 * upper-case column name to database type. For every id, each table is then queried and its delete
 * and insert statements are accumulated in one shared context map under "sql", large-text tag
 * values under "exp" as JSON, and the form number under "number". getTableInfo assigns dbRoute,
 * which every later schema lookup and row query reads, so it must run first.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.baserecordset.exportandimport.BaseDataSetDao;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.designer.baserecordset.IDataSetOperater;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.common.util.Pair;

public class ApiDataSetOperater implements IDataSetOperater {

	/**
	 * Key under which each "exp" entry records the table its large-text tag value came from.
	 */
	public final static String MAP_TABLE_NAME = "table";
	/**
	 * Marker stored as the value in a table's column map to flag its primary key column;
	 * getOneTableSetSqlAndContextWithIds looks for it to choose the column used in the per-row
	 * delete.
	 */
	public final static String PRIVATE_KEY_FIELD = "PrivateKeyField";
	private static final String NUMBER = "number";
	private static final String LINE_SEPARATOR = "line.separator";
	// 表单编码
	private final String sNumber;
	/**
	 * Assigned by getTableInfo from the root entity's route key and null before that call; schema
	 * lookups and row queries use it.
	 */
	private DBRoute dbRoute;
	/**
	 * SimpleDateFormat is not thread-safe, so every format and parse on this shared instance runs
	 * inside a synchronized block.
	 */
	private final static DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Tables compared in lower case that get no whole-id delete by FID; their rows are only
	 * removed one by one by key.
	 */
	private final static List<String> tableNames = Arrays.asList("t_open_apiservice", "t_openapi_ext", "t_open_apiservice_l");

	public ApiDataSetOperater(String number)
	{
		this.sNumber = number;
	}

	@Override
	public JSONObject expBaseData(String sRelativePath) {
		return null;
	}

	@Override
	public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> lstIds) {
		// One context map per input id, in the same order as lstIds.
		List<Map<String, Object>> lstMapRet = new ArrayList<>(10);
		// Table and column information is read once and reused for every id.
		Map<String, Pair<Map<String, Object>, Map<String, String>>> tableFieldMap = getTableInfo(getNumber());
		for (String id : lstIds) {
			Map<String, Object> mapRet = new HashMap<>();
			List<String> lstQueryIds = new ArrayList<>();
			lstQueryIds.add(id);
			for (Map.Entry<String, Pair<Map<String, Object>, Map<String, String>>> tablename : tableFieldMap.entrySet()) {
				// All tables write into the same mapRet, each adding to the text left by the
				// tables before it; HashMap iteration decides the table order in the script.
				getOneTableSetSqlAndContextWithIds(tablename.getKey(), tablename.getValue(), mapRet, lstQueryIds, id);
			}
			lstMapRet.add(mapRet);
		}
		return lstMapRet;
	}

	/**
	 * Reads this table's rows for one id and merges delete and insert SQL, large-text tag data and
	 * the form number into mapContext, keeping what earlier tables already put there.
	 */
	private void getOneTableSetSqlAndContextWithIds(String tableName, Pair<Map<String, Object>, Map<String, String>> tableFields,
												  Map<String, Object> mapContext, List<String> lstIds, String id)
	{
		List<String> lstFields = new ArrayList<>(10);
		List<String> lstFileFields = new ArrayList<>(10);
		// Falls back to FID when no column carries the PRIVATE_KEY_FIELD marker.
		String sPKey = "FID";
		Map<String, Object> xmlMap = new HashMap<>();
		for (Map.Entry<String, Object> fieldEntry : tableFields.getKey().entrySet()) {
			if (fieldEntry.getValue().equals(PRIVATE_KEY_FIELD)) {
				sPKey = fieldEntry.getKey();
			}
			lstFields.add(fieldEntry.getKey());
			// 特殊字段增加附加字段
			if ("LargeTextField".equals(fieldEntry.getValue())) {
				// A LargeTextField column also reads its companion "_tag" column; that value is
				// routed to the exp data instead of the insert statement.
				lstFields.add(fieldEntry.getKey() + "_tag");
				lstFileFields.add(fieldEntry.getKey() + "_tag");
			}
		}
		List<Object> lstItems = BaseDataSetDao.getItemsByIds(dbRoute, tableName, lstFields, lstIds, "FID");

		// The number found for an earlier table is kept; only when none exists yet is it read from
		// the first row's number column, and it stays null if no table returns rows.
		Object obNumber = mapContext.get(NUMBER);
		if (obNumber == null && !lstItems.isEmpty()) {
			Map<String, Object> mapItem = (Map<String, Object>) (lstItems.get(0));
			obNumber = mapItem.get(getItemNumberField());
		}

		StringBuilder sbSql = new StringBuilder();
		// 特殊处理，tableNames中的表不按FID整体删除
		if (!lstItems.isEmpty() && !tableNames.contains(tableName.toLowerCase())) {
			sbSql.append(String.format("delete from %s where FID = %s", tableName, Long.parseLong(id))).append(';');
			sbSql.append(System.getProperty(LINE_SEPARATOR));
		}
		// Earlier tables' SQL is appended after this table's whole-id delete, so this delete runs
		// before those statements and this table's inserts come after them.
		Object obSql = mapContext.get("sql");
		if (obSql != null)
			sbSql.append(obSql.toString());
		List<Map<String, Object>> lstMapExpData = new ArrayList<>();
		// Exp entries from earlier tables are parsed back from JSON so the list grows across
		// tables.
		Object obExp = mapContext.get("exp");
		if (obExp != null) {
			lstMapExpData = SerializationUtils.fromJsonString(obExp.toString(), List.class);
		}

		for (Object item : lstItems) {
			Map<String, Object> mapItem = (Map<String, Object>) item;
			StringBuilder sqlFields = new StringBuilder();
			StringBuilder sqlFieldValues = new StringBuilder();
			// exp数据
			Map<String,Object> mapExpData = new HashMap<>();
			for (int i = 0; i < lstFields.size(); i++) {
				String lstField = lstFields.get(i);
				// 跳过blob字段以及t_bas_unittestdetail_A表的fid字段
				if ("fjmxcontext".equalsIgnoreCase(lstField) || "FDATASOURCECONTENT".equalsIgnoreCase(lstField)
						|| ("t_bas_unittestdetail_A".equals(tableName) && "fid".equalsIgnoreCase(lstField)))
					continue;

				// Columns in lstFileFields are the "_tag" companions added above.
				String sTempField = lstField;
				Object obItemValue = mapItem.get(sTempField);
				String sTempValue = obItemValue == null ? null : obItemValue.toString();
				String sFieldName = lstField;
				if (lstFileFields.contains(sTempField)) {
					// One mapExpData per row holds the key value, the table name and each tag
					// column of that row.
					mapExpData.put(sPKey, mapItem.get(sPKey));
					mapExpData.put(sTempField, mapItem.get(sTempField));
					mapExpData.put(MAP_TABLE_NAME, tableName);
					continue;
				}
				sqlFields.append(String.format(" %s,", sFieldName));
				// Type keys from getMapFields are upper case, hence the upper-casing before
				// lookup.
				String fieldType = tableFields.getValue().get(lstField.toUpperCase());
				if (sTempValue == null) {
					// Null values become SQL NULL, while an empty string is written as a
					// single-space literal ' '.
					sqlFieldValues.append(" NULL,");
				} else {
					if (sTempValue.isEmpty()) {
						sqlFieldValues.append(" ' ',");
					} else {
						// Example: "42" on a bigint column becomes Long 42 and is written unquoted
						// as " 42,"; the text O'Brien is written as 'O''Brien' with the quote
						// doubled.
						Object value = convertValue(sTempValue, fieldType);
						if (value instanceof String) {
							sqlFieldValues.append(String.format(" '%s',", ((String) value).replace("'", "''")));
						} else if (value instanceof Date) {
							synchronized (format) {
								// Dates are written as JDBC timestamp escapes, e.g. {ts'2020-01-31
								// 08:00:00'}.
								sqlFieldValues.append(String.format("{ts'%s'},", format.format(value)));
							}
						} else {
							sqlFieldValues.append(" ").append(value).append(",");
						}
					}
				}
			}
			// An exp entry is added for each row whenever the table has a large-text field.
			if (!lstFileFields.isEmpty()) {
				lstMapExpData.add(mapExpData);
			}
			// Strips the trailing comma from both lists; this expects at least one column to have
			// been appended for the row.
			sqlFields.deleteCharAt(sqlFields.length() - 1);
			sqlFieldValues.deleteCharAt(sqlFieldValues.length() - 1);
			// The cast requires the key value to come back as a String or null.
			String sPKeyValue = (String) mapItem.get(sPKey);
			String sPKeyFieldType = tableFields.getValue().get(sPKey.toUpperCase());
			Object value = convertValue(sPKeyValue, sPKeyFieldType);
			// Per-row delete by key followed by the insert, so running the script again replaces
			// the same rows instead of duplicating them.
			sbSql.append(String.format("delete from %s where %s = ", tableName, sPKey))
					.append(value instanceof String ? " '" + ((String) value).replace("'", "''") + "' " : value).append(';');
			sbSql.append(System.getProperty(LINE_SEPARATOR));
			sbSql.append(String.format("insert into %s (%s) values (%s);", tableName, sqlFields, sqlFieldValues));
			sbSql.append(System.getProperty(LINE_SEPARATOR));
		}

		// Overwrites the context entries with the merged results for all tables handled so far.
		mapContext.put("sql", sbSql.toString());
		mapContext.put("exp", SerializationUtils.toJsonString(lstMapExpData));
		mapContext.put(NUMBER, obNumber);
		mapContext.put("xml", xmlMap);

	}

	// 根据列类型转为可插入数据库类型
	private static Object convertValue(String fieldValue, String fieldType) {
		if (fieldType == null) {
			return fieldValue;
		}
		List<String> longTypes = Arrays.asList("tinyint", "smallint", "mediumint", "integer", "smallserial", "serial",
				"int", "bigint", "bigserial", "long", "int4", "int8", "int16", "number");
		List<String> doubleTypes = Arrays.asList("float", "double", "real", "double precision");
		List<String> dateTypes = Arrays.asList("timestamp", "date", "datetime");
		String lowerfieldType = fieldType.toLowerCase();
		if (longTypes.contains(lowerfieldType) || lowerfieldType.contains("int(") || lowerfieldType.contains("bigint(")
				|| lowerfieldType.contains("long(") || lowerfieldType.contains("number(")) {
			try {
				return Long.valueOf(fieldValue);
			} catch (NumberFormatException e) {
				return fieldValue;
			}
		} else if (doubleTypes.contains(lowerfieldType)) {
			try {
				return Double.valueOf(fieldValue);
			} catch (NumberFormatException e) {
				return fieldValue;
			}
		} else if (dateTypes.contains(lowerfieldType)) {
			try {
				synchronized (format) {
					return format.parse(fieldValue);
				}
			} catch (ParseException e) {
				return fieldValue;
			}
		}

		return fieldValue;
	}

	/**
	 * Builds the map from table name to its column markers and column types; it returns an empty
	 * map when no entity metadata exists, or when the root entity is not a BillEntity.
	 */
	private Map<String, Pair<Map<String, Object>, Map<String, String>>> getTableInfo(String number) {
		Map<String, Pair<Map<String, Object>, Map<String, String>>> tableFieldMap = new HashMap<>();

		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form),
				MetaCategory.Form);
		String entityid = formMeta.getEntityId();
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityid, MetaCategory.Entity);
		if (entityMetadata == null) {
			return tableFieldMap;
		}

		// 获取路由dbRoute
		String dbRoueKey = entityMetadata.getRootEntity().buildDataEntityType().getDBRouteKey();
		// dbRoute is set before the bill check, so it is assigned even when an empty map is
		// returned.
		dbRoute = new DBRoute(dbRoueKey);
		// 仅处理单据实体
		if (!(entityMetadata.getRootEntity() instanceof BillEntity)) {
			return tableFieldMap;
		}

		// 获取实体下所有表
		List<Entity<?,?>> entityList = entityMetadata.getEntitys();
		for (Entity<?,?> entity : entityList) {
			// 获取实体下所有表信息 包括分表
			toGetEntityTables(entityMetadata, entity,tableFieldMap);
			// Group-entry tables are collected only from fields of the main entity.
			if (entity instanceof MainEntity){
				for (EntityItem<?> item : entity.getItems()) {
					if (item instanceof GroupField){//分组录入
						toGetGroupTables(item,tableFieldMap);
					}
				}
			}
		}
		return tableFieldMap;
	}

	/**
	 * Adds the group table and its "_L" table when their schemas exist, marking FID as key; column
	 * names are kept as the schema returns them rather than upper-cased.
	 */
	private void toGetGroupTables(EntityItem<?> item, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
		String tableName = ((GroupField)item).getGroupTableName();
		DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
		if (tableSchema != null) {
			Map<String, Object> mapFields = new HashMap<>();
			mapTables.put(tableName, new Pair<>(mapFields,getMapFields(tableName)));
			DbMetadataColumnCollection cols = tableSchema.getColumns();
			for (DbMetadataColumn dbMetadataColumn : cols) {
				String sFieldName = dbMetadataColumn.getName();
				if (StringUtils.isNotBlank(sFieldName)) {
					if ("FID".equalsIgnoreCase(sFieldName)) {
						mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
					} else {
						mapFields.put(sFieldName, "");
					}
				}
			}
		}
		//分组表对应的多语言表
		tableName = tableName + "_L";
		tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
		if (tableSchema != null) {
			Map<String, Object> mapFields = new HashMap<>();
			mapTables.put(tableName, new Pair<>(mapFields,getMapFields(tableName)));
			DbMetadataColumnCollection cols = tableSchema.getColumns();
			for (DbMetadataColumn dbMetadataColumn : cols) {
				String sFieldName = dbMetadataColumn.getName();
				if (StringUtils.isNotBlank(sFieldName)) {
					if ("FID".equalsIgnoreCase(sFieldName)) {
						mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
					} else {
						mapFields.put(sFieldName, "");
					}
				}
			}
		}
	}

	// 保存表信息：表名、主键、字段
	private void toGetEntityTables(EntityMetadata entityMetadata, Entity<?,?> entity,
								   Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
		// 分表表名
		List<SplitTable> splitTables = entity.getSplitTables();
		// Entities with no split-table list or no table name contribute no tables.
		if (splitTables == null) {
			return;
		}

		if (StringUtils.isBlank(entity.getTableName())) {
			return;
		}

		// 获取实体下各类型字段信息 包括多语言字段、基础资料字段
		String pkFieldName = "FID";// 主键
		// A bill uses its own key field; a sub-entry starts from its parent entry's key. Any
		// non-main entity with its own non-empty entry key then uses that key instead.
		if (entity instanceof BillEntity) {
			pkFieldName = ((BillEntity)entity).getPkFieldName();
		} else if (entity instanceof SubEntryEntity) {
			// 获取父分录主键
			EntryEntity parentEntry = entityMetadata.getEntryById(((SubEntryEntity)entity).getParentId());
			pkFieldName = parentEntry.getEntryPkFieldName();
		}
		if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity)entity).getEntryPkFieldName())) {
			pkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
		}

		List<String> suffixList = new ArrayList<>();
		String suffix = null;
		for (SplitTable s : splitTables) {
			suffix = s.getSuffix();
			// Null or empty suffixes are skipped, so only real split tables are added.
			if (suffix == null || !StringUtils.isNotEmpty(suffix)) {
				continue;
			}
			suffixList.add(suffix);
		}
		List<String> tableNameSuffix = new ArrayList<>();
		// 原始表名
		tableNameSuffix.add("");
		// 分表表名列表
		tableNameSuffix.addAll(suffixList);

		for (String t_suffix : tableNameSuffix) {
			String tableName = entity.getTableName();
			if (StringUtils.isNotBlank(t_suffix)) {
				tableName = String.format("%s_%s", tableName, t_suffix);
			}

			DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
			if (tableSchema == null) {
				// Stops at the first table whose schema is missing, and no later suffix table is
				// examined.
				break;
			}
			Map<String, Object> mapFields = new HashMap<>();
			mapTables.put(tableName, new Pair<>(mapFields,getMapFields(tableName)));
			DbMetadataColumnCollection cols = tableSchema.getColumns();
			for (DbMetadataColumn dbMetadataColumn : cols) {
				String sFieldName = dbMetadataColumn.getName();
				if (StringUtils.isNotBlank(sFieldName)) {
					if (sFieldName.equalsIgnoreCase(pkFieldName)) {
						// Keys are upper-cased here, unlike the group and "_L" tables.
						mapFields.put(sFieldName.toUpperCase(), PRIVATE_KEY_FIELD);
					} else {
						mapFields.put(sFieldName.toUpperCase(), "");
					}
				}
			}
			//收集多语言字段和多选基础资料字段
			List<MuliLangTextField> mulLangFields = new ArrayList<>();
			List<MulBasedataField> mulBDFields = new ArrayList<>();


			List<EntityItem<?>> entityItem = entity.getItems();
			for (EntityItem<?> item : entityItem) {
				if (item instanceof Field<?>) {
					if (item instanceof MuliLangTextField){
						mulLangFields.add((MuliLangTextField)(item instanceof MuliLangTextField ? item : null));
						continue;
					}else if(item instanceof MulBasedataField){
						mulBDFields.add((MulBasedataField)(item instanceof MulBasedataField ? item : null));
						continue;
					}else{

					final Field<?> itemField = (Field<?>)item;
					// An entity field whose storage table is this table has its marker replaced
					// with its class simple name, e.g. "LargeTextField", which the export checks.
					if (itemField.getTableName(entity).equalsIgnoreCase(tableName)) {
						String sFieldName = itemField.getFieldName();
						if (StringUtils.isNotBlank(sFieldName)) {
							mapFields.put(itemField.getFieldName().toUpperCase(), item.getClass().getSimpleName());
						}
					}
				}
			}
		}

			// Multilanguage and multi-basedata tables are read only while on the base table, not
			// for split tables.
			if (!mulLangFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
				toGetMulLangTable(entity,mapTables);
			}
			if (!mulBDFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())){
				toGetMulBaseDateTable(entity,mulBDFields,mapTables);
			}

		}

	}

	/**
	 * Maps each upper-cased column name to its database type as reported on DBRoute.base. Entries
	 * repeating a field name are reduced to one through the TreeSet before the map is built.
	 */
	public Map<String, String> getMapFields(String tableName)
	{
		List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.base, tableName);
		List<FieldInfo> newList = fieldInfoList.stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(FieldInfo::getFieldName))),
						ArrayList::new));
		return newList.stream().collect(Collectors.toMap(it -> it.getFieldName().toUpperCase(), FieldInfo::getDataType));
	}

	//读取实体对应的多语言表信息
	private void toGetMulLangTable(Entity<?,?> entity, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables){
		// Multilanguage tables are keyed by FPKID rather than FID.
		String pkFieldName = "FPKID";// 主键
		if (StringUtils.isEmpty(entity.getTableName())) {
			return;
		}
		String tableName = entity.getTableName()+"_L";

		DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
		if (null != tableSchema){
			Map<String, Object> mapFields = new HashMap<>();
			mapTables.put(tableName, new Pair<>(mapFields,getMapFields(tableName)));
			DbMetadataColumnCollection cols = tableSchema.getColumns();
			for (DbMetadataColumn dbMetadataColumn : cols) {
				String sFieldName = dbMetadataColumn.getName();
				if (StringUtils.isNotBlank(sFieldName)) {
					if (sFieldName.equalsIgnoreCase(pkFieldName)) {
						mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
					} else {
						mapFields.put(sFieldName, "");
					}
				}
			}
		}
	}

	private void toGetMulBaseDateTable(Entity<?,?> entity,List<MulBasedataField> mulBasedataFields, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables){
		String pkFieldName = "FPKID";// 主键
		if (StringUtils.isEmpty(entity.getTableName())) {
			return;
		}
		// Each multi-select basedata field has its own table, added when its schema exists.
		for (MulBasedataField mulBsdfield : mulBasedataFields) {
			String tableName = mulBsdfield.getTableName();
			DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(dbRoute.getRouteKey(), tableName);
			if (null != tableSchema) {
				Map<String, Object> mapFields = new HashMap<>();
				mapTables.put(tableName, new Pair<>(mapFields, getMapFields(tableName)));
				DbMetadataColumnCollection cols = tableSchema.getColumns();
				for (DbMetadataColumn dbMetadataColumn : cols) {
					String sFieldName = dbMetadataColumn.getName();
					if (StringUtils.isNotBlank(sFieldName)) {
						if (sFieldName.equalsIgnoreCase(pkFieldName)) {
							mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
						} else {
							mapFields.put(sFieldName, "");
						}
					}
				}
			}
		}
	}



	/**
	 * These interface operations are not carried out here and return null.
	 */
	@Override
	public JSONObject commitBaseDataToSvn() {
		return null;
	}

	@Override
	public JSONObject impBaseData(String sRelativePath, String sVersion) {
		return null;
	}

	@Override
	public JSONObject expBaseDataWithIds(String sRelativePath, JSONArray lstIds) {
		return null;
	}

	@Override
	public JSONObject commitBaseDataToSvnWithIds(JSONArray arryIds) {
		return null;
	}

	@Override
	public JSONObject deleteBaseDataFromSvnWithIds() {
		return null;
	}

	@Override
	public String getNumber() {
		return sNumber;
	}

	/**
	 * Column read for the form number when none is in the context yet; subclasses can override it.
	 */
	protected String getItemNumberField() {
		return "FNUMBER";
	}

}
