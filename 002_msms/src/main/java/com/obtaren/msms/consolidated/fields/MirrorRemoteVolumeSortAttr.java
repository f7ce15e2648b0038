package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

public class MirrorRemoteVolumeSortAttr implements ComputedSortAttModifier.IComputedSortAtt{	

	@Override
	public String computeValue(ConsolidatedObject object) {
		String remoteName = null;
		//prefer the remote peer name, fall back to the remote volume name
		remoteName = object.getFieldValue("remote_peer_name");
		// Only null triggers the fallback. An empty peer name is kept, and null is returned when
		// both fields are missing.
		if(remoteName == null){
			remoteName = object.getFieldValue("remote_volume_name");
		}
		return remoteName;
	}
}
