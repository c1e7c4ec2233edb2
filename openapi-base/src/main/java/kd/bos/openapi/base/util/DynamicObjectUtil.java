/*
 * Converts DynamicObject instances to and from plain maps through DcJsonSerializer. Every binder
 * here is set so that non-database properties are included. Each method returns null for null
 * input and an immutable empty list for empty input, so callers must not add to that result.
 * Methods differ in whether the type comes from each object or from a caller-supplied
 * DynamicObjectType, and in how default values are handled.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class DynamicObjectUtil {
	/**
	 * A new binder and serializer are built per object from that object's own type, so the array
	 * may mix types.
	 */
	public static List<Map<String,Object>> serializeToListMap(DynamicObject[] objects) {
		if (objects == null)
			return null;
		if (objects.length == 0) {
			// Collections.emptyList() is immutable, so add() on it throws
			// UnsupportedOperationException.
			return Collections.emptyList();
		}
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(objects.length);
		for (DynamicObject object : objects) {
			DynamicObjectSerializationBinder binder = new
				DynamicObjectSerializationBinder(object.getDynamicObjectType());
			binder.setOnlyDbProperty(false);
			DcJsonSerializer jsr = new DcJsonSerializer(binder);
			Map<String,Object> map = jsr.serializeToMap(object, null);
			list.add(map);
		}

		return list;
	}

	public static Map<String,Object> serializeToMap(DynamicObject object) {
		// A single null object returns null rather than an empty map.
		if (object == null)
			return null;

		DynamicObjectSerializationBinder binder = new
			DynamicObjectSerializationBinder(object.getDynamicObjectType());
		binder.setOnlyDbProperty(false);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);
		return jsr.serializeToMap(object, null);
	}

	public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects,DynamicObjectType dt) {
		// Delegates with default values excluded.
		return serializeToMap(objects,dt,false);
	}
	/**
	 * 序列化为map
	 * @param objects 被序列化的对象集合
	 * @param dt 使用的对象类型
	 * @param isSerializeDefaultValue 是否序列化默认值
	 * @return List<Map<String,Object>>
	 */
	public static List<Map<String,Object>> serializeToMap(DynamicObject[] objects,DynamicObjectType dt,boolean isSerializeDefaultValue) {
		if (objects == null)
			return null;
		if (objects.length == 0) {
			return Collections.emptyList();
		}
		// One binder and serializer built from dt are reused for all objects, so every element is
		// serialized as type dt.
		DynamicObjectSerializationBinder binder = new
				DynamicObjectSerializationBinder(dt);
		binder.setOnlyDbProperty(false);
		binder.setSerializeDefaultValue(isSerializeDefaultValue);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);
		List<Map<String,Object>> list = new ArrayList<>(objects.length);
		for (DynamicObject object : objects) {
			Map<String,Object> map = jsr.serializeToMap(object, null);
			list.add(map);
		}
		return list;
	}

	/**
	 * Like serializeToMap with a given type, except setSerializeDefaultValue is never called, so
	 * the binder keeps its own default for default values.
	 */
	public static List<Map<String,Object>> serializeToMapWithOutDefaultValue(DynamicObject[] objects,DynamicObjectType dt) {
		if (objects == null)
			return null;
		if (objects.length == 0) {
			return Collections.emptyList();
		}
		DynamicObjectSerializationBinder binder = new
				DynamicObjectSerializationBinder(dt);
		binder.setOnlyDbProperty(false);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);

		List<Map<String,Object>> list = new ArrayList<>(objects.length);
		for (DynamicObject object : objects) {

			Map<String,Object> map = jsr.serializeToMap(object, null);
			list.add(map);
		}


		return list;
	}

	/**
	 * Inverse of the list serializers: each map is turned back into a DynamicObject of type dt.
	 */
	public static List<DynamicObject> deserializeFromMap(List<Map<String,Object>> objects,DynamicObjectType dt) {
		if (objects == null)
			return null;
		if (objects.isEmpty()) {
			return Collections.emptyList();
		}

		DynamicObjectSerializationBinder binder = new
				DynamicObjectSerializationBinder(dt);
		binder.setOnlyDbProperty(false);
		// Default values are enabled here, unlike the two-argument serializeToMap, which passes
		// false.
		binder.setSerializeDefaultValue(true);
		DcJsonSerializer jsr = new DcJsonSerializer(binder);

		List<DynamicObject> list = new ArrayList<>(objects.size());
		for (Map<String,Object> object : objects) {

			// Element order follows the input list.
			DynamicObject dynamicObject =(DynamicObject) jsr.deserializeFromMap(object, null);
			list.add(dynamicObject);
		}


		return list;
	}
}
