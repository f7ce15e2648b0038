/*
 * Builds a single-object-type request whose system list is fixed to the one name "CROSS_SYSTEM"
 * and which always reports non-system objects only.
 */
package com.obtaren.msms.consolidated.views.single_object;

import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.Arrays;
import java.util.Collection;

public class CrossSystemSingleObjectTypeRequest extends SingleObjectTypeRequest
{
	private static final long	serialVersionUID	= -3800133087359500854L;

	public CrossSystemSingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, int windowOffset,
			int windowSize)
	{
		super(objectType, Arrays.asList(new String[]
		{ "CROSS_SYSTEM" }), windowOffset, windowSize);
	}

	@Override
	public void setSystems(Collection<String> systems)
	{
		// Refused so the fixed system list set in the constructor is kept.
		throw new UnsupportedOperationException("Cannot set systems in  Cross System Object Type request.");
	}

	@Override
	public boolean isNonSystemObjectsOnly()
	{
		return true;
	}
}
