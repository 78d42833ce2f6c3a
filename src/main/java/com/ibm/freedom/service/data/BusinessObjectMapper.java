package com.ibm.freedom.service.data;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Basic implementation for the mapping object
 */
public class BusinessObjectMapper implements IBusinessObjectMapper {

	/** Log */
	protected static Log sLog = LogFactory.getLog(BusinessObjectMapper.class); // $NON-NLS-1$

	// the actual mapping data
	private Map<String, Map<MapKey, Object>> mMapData; // map from target name to
														// "Map<Key, Value>" value.

	/**
	 * Constructor for the business Object mapper
	 * @param pMapData
	 */
	public BusinessObjectMapper(Map<String, Map<MapKey, Object>> pMapData) {
		// Maps each target name to an entry holding KEY_TYPE plus either KEY_SOURCE or KEY_VALUE.
		mMapData = pMapData;
	}

	@Override
	public Map<String, Object> map(Map<String, Object> pSourceBusinessObject, Map<String, String> pSourceUidNameMap,
			Map<String, String> pTargetUidNameMap) {
		return map(mMapData, pSourceBusinessObject, pSourceUidNameMap, pTargetUidNameMap);
	}

	/**
	 * Recursively map the Business object using the mapping provided in the pMapping object
	 * @param pMapping
	 * @param pSourceBO
	 * @param pSourceUidNameMap
	 * @param pTargetUidNameMap
	 * @return result mapped BusinessObject
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(Map<String, Map<MapKey, Object>> pMapping, Map<String, Object> pSourceBO,
			Map<String, String> pSourceUidNameMap, Map<String, String> pTargetUidNameMap) {

		Map<String, Object> targetBO = new HashMap<String, Object>();

		// iterate over the mappings
		Iterator<Map.Entry<String, Map<MapKey, Object>>> mappingIterator = pMapping.entrySet().iterator();
		while (mappingIterator.hasNext()) {
			Map.Entry<String, Map<MapKey, Object>> mapEntry = mappingIterator.next();

			// key is the target, value is the mapping info object
			String target = mapEntry.getKey();
			Map<MapKey, Object> mapValue = mapEntry.getValue();

			// Every entry needs a type, because switching on a null enum throws
			// NullPointerException.
			MapType type = (MapType) mapValue.get(MapKey.KEY_TYPE);
			String source = (String) mapValue.get(MapKey.KEY_SOURCE);
			Object value = mapValue.get(MapKey.KEY_VALUE);

			// get the string representing the uid of the object
			String sourceName = pSourceUidNameMap.get(source);
			sourceName = sourceName != null ? sourceName : source;
			String targetName = pTargetUidNameMap.get(target);
			targetName = targetName != null ? targetName : target;

			switch (type) {
			case TYPE_VALUE:
				targetBO.put(targetName, value);
				break;

			// The source field must hold an ArrayList of maps, and the value must be a nested
			// mapping. Each element is mapped recursively, so the target gets a list of the same
			// length.
			case TYPE_COMPLEX:
				// Complex nested objects should be identified as sub groups
				// only. For this reason, the MapKey.KEY_SOURCE should pointing
				// to
				// a List object
				ArrayList<Map<String, Object>> targetBOInner = new ArrayList<Map<String, Object>>();
				ArrayList<Map<String, Object>> innerBOArray = (ArrayList<Map<String, Object>>) pSourceBO.get(sourceName);
				for (Map<String, Object> innerBo : innerBOArray) {
					Map<String, Map<MapKey, Object>> innerMap = (Map<String, Map<MapKey, Object>>) value;
					targetBOInner.add(map(innerMap, innerBo, pSourceUidNameMap, pTargetUidNameMap));
				}
				targetBO.put(targetName, targetBOInner);
				break;

			// Unknown types copy the value the same way as predefined ones. An absent source field
			// gives a null value.
			case TYPE_PREDEFINED:
			default:
				targetBO.put(targetName, pSourceBO.get(sourceName));
				break;
			}

		}

		return targetBO;
	}

	/**
	 * Create a basic mapping object, which includes all the predefined fields.
	 * 
	 * @param pPressedButton
	 * @return result Mapping object
	 */
	public static Map<String, Map<MapKey, Object>> getBasicMapping(String pPressedButton) {
		// Predefined fields are copied from source fields of the same name. The uid is generated
		// once when this mapping is built, so every object mapped with the same mapping gets the
		// same uid.
		Map<String, Map<MapKey, Object>> map = new HashMap<String, Map<MapKey, Object>>();
		map.put("title", getMapEntry(MapKey.KEY_SOURCE, "title", MapType.TYPE_PREDEFINED));
		map.put("creation_time",
				getMapEntry(MapKey.KEY_SOURCE, "creation_time", MapType.TYPE_PREDEFINED));
		map.put("updated", getMapEntry(MapKey.KEY_SOURCE, "updated", MapType.TYPE_PREDEFINED));
		map.put("ownerid", getMapEntry(MapKey.KEY_SOURCE, "ownerid", MapType.TYPE_PREDEFINED));
		map.put("draft_ownerid",
				getMapEntry(MapKey.KEY_SOURCE, "draft_ownerid", MapType.TYPE_PREDEFINED));
		map.put("updaterid",
				getMapEntry(MapKey.KEY_SOURCE, "updaterid", MapType.TYPE_PREDEFINED));

		map.put("uid", getMapEntry(MapKey.KEY_VALUE, UUID.randomUUID().toString(), MapType.TYPE_VALUE));
		map.put("pressed_button", getMapEntry(MapKey.KEY_VALUE, pPressedButton, MapType.TYPE_VALUE));
		// flow_state is always mapped to null and invitecode to an empty string.
		map.put("flow_state", getMapEntry(MapKey.KEY_VALUE, null, MapType.TYPE_VALUE));
		map.put("invitecode",
				getMapEntry(MapKey.KEY_VALUE, "", MapType.TYPE_VALUE));
		
		return map;
	}

	/**
	 * Return specific MAP entry for specific key
	 * @param pContentKey
	 * @param pContent
	 * @param pType
	 * @return result
	 */
	private final static HashMap<MapKey, Object> getMapEntry(MapKey pContentKey, Object pContent, MapType pType) {
		// Each entry holds one content key plus its type.
		HashMap<MapKey, Object> mapEntry = new HashMap<MapKey, Object>();
		mapEntry.put(pContentKey, pContent);
		mapEntry.put(MapKey.KEY_TYPE, pType);
		return mapEntry;
	}

}
