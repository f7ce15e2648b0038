/*
 * Builds a text sort key from peer names and system IDs and stores it in
 * msms_cg_and_3_way_mirroring_names_sort_value. Mirrored CGs use their local and remote columns,
 * and every other object is treated as a three-way mirroring and uses its volumes ordered by role.
 * A null or empty part becomes "!", which is below digits and letters in ASCII.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.core.common.util.Pair;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.ThreeWayMirroringManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CGAndThreeWayMirroringSortModifier implements IObjectModifier {

	private static final String separator = "~";


	@Override
	public void modifyObject(ConsolidatedObject object) {
		// decides per object which value to assign the new sort attribute
		String sortValue = (object.getType() == CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG) ? getCGValueForSort(object) : getThreeWayMirroringValueForSort(object);
		object.setAdditionalFieldValue("msms_cg_and_3_way_mirroring_names_sort_value", sortValue);
	}

	private String getCGValueForSort(ConsolidatedObject cg) {

		// Order is local peer name, local system, remote peer name, remote system; for example,
		// cg1 on system 5 with no remote gives "cg1~5~!~!".
		String masterCGName = cg.getFieldValue("MSMS_LOCAL_PEER_NAME");
		String masterSystemID = cg.getFieldValue("MSMS_LOCAL_SYSTEM_ID");
		String slaveCGName = cg.getFieldValue("MSMS_REMOTE_PEER_NAME");
		String slaveSystemID = cg.getFieldValue("MSMS_REMOTE_SYSTEM_ID");

		return emptyStringToLowValue(masterCGName) + separator + emptyStringToLowValue(masterSystemID) + separator + emptyStringToLowValue(slaveCGName) + separator + emptyStringToLowValue(slaveSystemID);
	}

	private String getThreeWayMirroringValueForSort(ConsolidatedObject threeWayMirroring) {
		
		String roleConflict = threeWayMirroring.getFieldValue("ROLE_CONFLICT");
		boolean isRoleConflict = ((roleConflict != null) && !roleConflict.isEmpty());
		
		// in case of a role conflict there is no real master/slave, so the volumes are taken in the order they are returned
		Pair<String, String> abscentVolume = new Pair<String, String>(null, null);
		List<Pair<String, String>> orderedVolumes = new ArrayList<>(3);
		// With a conflict every returned volume is appended, so more than three give a longer key,
		// while fewer are padded to three with an absent volume that adds "!~!~".
		if (isRoleConflict) {
			List<Pair<String, String>> volumeNamesAndSystemIDs = ThreeWayMirroringManager.getVolumeNameAndSystemIDs(threeWayMirroring);
			for (Pair<String, String> volumeNameAndSystemID : volumeNamesAndSystemIDs) {
				orderedVolumes.add(volumeNameAndSystemID);
			}
			// fill if needed
			while (orderedVolumes.size() < 3) {
				orderedVolumes.add(abscentVolume);
			}
		} else {
			
			Map<String, List<Pair<String, String>>> volumeNameAndSystemIDByRole = ThreeWayMirroringManager.getVolumeNameAndSystemIDsByRole(threeWayMirroring);

			// get masters
			List<Pair<String, String>> masters = volumeNameAndSystemIDByRole.get("Master");
			// Only the first volume of each role is used, in the fixed order Master, SMaster,
			// Slave, so keys of different mirrorings line up by role.
			Pair<String, String> master = ((masters != null) && !masters.isEmpty()) ? masters.get(0) : abscentVolume;

			// get second master
			List<Pair<String, String>> secondaryMasters = volumeNameAndSystemIDByRole.get("SMaster");
			Pair<String, String> secondaryMaster = ((secondaryMasters != null) && !secondaryMasters.isEmpty()) ? secondaryMasters.get(0) : abscentVolume;

			// get slave
			List<Pair<String, String>> slaves = volumeNameAndSystemIDByRole.get("Slave");
			Pair<String, String> slave = ((slaves != null) && !slaves.isEmpty()) ? slaves.get(0) : abscentVolume;

			// add to the ordered list
			orderedVolumes.add(master);
			orderedVolumes.add(secondaryMaster);
			orderedVolumes.add(slave);	
			
		}

		StringBuilder sortFieldValue = new StringBuilder();
		for (Pair<String, String> resVol : orderedVolumes) {
			// Each volume adds name, separator, system ID and separator, so the key ends with "~";
			// for example, a master v1 on 3 with the others absent gives "v1~3~!~!~!~!~".
			sortFieldValue.append(emptyStringToLowValue(resVol.left)).append(separator).append(emptyStringToLowValue(resVol.right)).append(separator);  
		}	
		
		return sortFieldValue.toString();
	}

	private String emptyStringToLowValue(final String str) {
		return (str != null && !str.isEmpty()) ? str : "!";
	}

}
