package com.obtaren.msms.consolidated.views.single_object;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.consolidated.requests.IModifierDescriptor;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.List;

import org.apache.log4j.Logger;

public class SingleObjectTypeProcessor extends AConsolidatedViewProcessor
{

	private static Logger								log					= Logger
																				.getLogger(SingleObjectTypeProcessor.class);

	protected CommonTypes.CONSOLIDATED_OBJECT_TYPE		objectType;

	protected ObjectDescriptor							objectDescriptor	= null;

	protected ObjectDescriptor[]						objectDescriptorAsArray	= null;
	

	public SingleObjectTypeProcessor(MsmsMonitor monitor)
	{
		super(monitor);
	}

	@Override
	protected boolean initProcessor(AConsolidatedRequest request)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Initializing processor for request " + request.getType() + ".");
		}

		// Guards the cast to SingleObjectTypeRequest below; a request of another type is rejected
		// before the cast can be reached.
		if (!getViewProcessorType().equals(request.getType()))
		{
			log.error("Cannot process " + request.getType() + " request using " + getViewProcessorType()
					+ " processor.");
			return false;
		}

		objectType = ((SingleObjectTypeRequest) request).getObjectType();

		if (log.isDebugEnabled())
		{
			log.debug("Processing single object request for object type: " + objectType + ")");
		}

		// One root descriptor for the requested type. The array wraps the same instance, so
		// organizeSystemObjects reuses it for every system instead of allocating per call.
		objectDescriptor = new ObjectDescriptor(objectType, 1, 0);

		objectDescriptorAsArray = new ObjectDescriptor[] { objectDescriptor };

		return super.initProcessor(request);
	}

	@Override
	protected void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param)
	{

		// The exception is not rethrown. A failure while organizing one system is recorded as an
		// error for that system only, and this method returns normally.
		try
		{
			organizeObjects(systemId, objectDescriptorAsArray);
		}
		catch (Exception e)
		{
			log.error("Failed to organize system " + systemId + " objects.", e);
			this.allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR",
					1, "Caught exception:" + e.getMessage()));
		}

	}

	@Override
	protected AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize)
	{
		// The counters map covers all object types. buildResponse fills the response before it is
		// returned.
		SingleObjectTypeResponse response = new SingleObjectTypeResponse(windowOffset, windowSize, objectType,
				this.allSystemsOrganizedObjects.getCounters());

		SingleObjectTypeResponseBuilder responseBuilder = new SingleObjectTypeResponseBuilder(
				this.allSystemsOrganizedObjects, this.processedRequest, objectDescriptor, response);

		responseBuilder.buildResponse();
		
		return response;
	}

	/**
	 * This function will return an actual modifier that can be used to modify the specified object type according to the
	 * request descriptors.<br>
	 * If the request has multiple descriptors in a single request, then an instance of
	 * <code>MultiObjectModifier</code> will be returned, performing modifications according to the request. Otherwise,
	 * an object reflecting the request modifier descriptor.
	 * 
	 * @param objectType
	 *            an inter-systems object type. Note, the current implementation does not check whether the provided
	 *            object type is the same object type requested in the request.
	 * @param systemId
	 *            the system for which the modifier is created.
	 * @return an actual implementation of <code>IObjectModifier</code>
	 * @throws Exception
	 *             upon failure to construct the actual modifier from the modifier descriptor.
	 */
	@Override
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId)
			throws Exception
	{
		// Stays null when the request holds no modifier descriptors for the type. An empty list
		// goes to the multi branch and yields a MultiObjectModifier with no modifiers.
		IObjectModifier res = null;

		List<IModifierDescriptor> modifierDescriptors = processedRequest.getModifierDescriptors(objectType);
		if (modifierDescriptors != null)
		{
			if (modifierDescriptors.size() == 1)
			{
				IModifierDescriptor modifierDescriptor = modifierDescriptors.iterator().next();

				// A single descriptor is used directly, without a MultiObjectModifier wrapper.
				res = modifierDescriptor.createModifier(systemId, this);
			}
			else
			{
				// need to build a multi-object modifier.
				MultiObjectModifier multiObjectModifier = new MultiObjectModifier();
				for (IModifierDescriptor modifierDescriptor : modifierDescriptors)
				{
					// Modifiers are added in descriptor list order. If createModifier throws, the
					// exception propagates and no partial modifier is returned.
					IObjectModifier modifier = modifierDescriptor.createModifier(systemId, this);
					multiObjectModifier.addModifier(modifier);
				}
				res = multiObjectModifier;
			}
		}
		return res;
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType()
	{
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.SINGLE_OBJECT_TYPE;
	}
	@Override
	protected ObjectDescriptor getRootObjectDescriptor()
	{
		return objectDescriptor;
	}

}
