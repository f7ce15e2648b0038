package com.obtaren.msms.consolidated.views.cscg_and_cssg;

import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP;
import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP;
import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP;
import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP;
import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.DummyConsolidatedObject;
import com.obtaren.msms.consolidated.infras.MoreConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.responses.AConsolidatedResponseBuilder;

import java.util.Collection;

/**
 * Builds the cross-system CG tree. Levels: 0 is a system or CSCG, 1 is a CG set or CSSG, 2 is a
 * CG, SG or a "more" object under a CSSG or CG set.
 */
public class CscgAndCssgResponseBuilder extends AConsolidatedResponseBuilder {

	final static int cscgWeight = 2;
	final static int cscgLevel = 0;
	final static int cssgWeight = 1;
	final static int cssgLevel = 1;
	
	final static int cgWeight = 1;
	final static int cgLevel = 2;
	final static int sgWeight = 1;
	final static int sgLevel = 2;
	
	final static int CGsSetWeight = 1;
	final static int CGsSetLevel = 1;
	
	final static int systemWeight = 2;
	final static int systemLevel = 0; 
	
	final static int CGsSetHasMoreChildrenWeight = 1;
	final static int CGsSetHasMoreChildrenLevel = 2;
	
	final static int cscgHasMoreChildrenWeight = 1;
	final static int cscgHasMoreChildrenLevel = 1;
	final static int cssgHasMoreChildrenWeight = 1;
	final static int cssgHasMoreChildrenLevel = 2;
	
	/**
	 * The relations are resolved once, when the class loads. The CG-by-CSCG relation serves both
	 * frames: frame one keys it by system id, frame two by the CSCG's parent attribute.
	 */
	private final static ObjectsRelationInfo CGsByCSCGObjectsRelation = 
			ObjectsRelations.instance().getObjectsRelationInfo(
								CONSISTENCY_GROUP, CS_CONS_GROUP);
	private final static ObjectsRelationInfo CSSGsByCSCGObjectsRelation =
			ObjectsRelations.instance().getObjectsRelationInfo(
								CS_SNAP_GROUP, CS_CONS_GROUP);
	private final static ObjectsRelationInfo SGsByCSSGObjectsRelation =
			ObjectsRelations.instance().getObjectsRelationInfo(
								SNAPSHOT_GROUP, CS_SNAP_GROUP);

	public CscgAndCssgResponseBuilder(OrganizedObjects allSystemsOrganizedObjects,
						ConsolidatedProcessedRequest processedRequest,
						AConsolidatedResponse response)
	{
		super( allSystemsOrganizedObjects, processedRequest, response );
	}

	/**
	 * Frame one runs first, so every system row is added to the view before any CSCG row.
	 */
	@Override
	public void buildResponse()
	{
		// add the systems having CGs without a CSCG, with their CG sets
		buildFrameOne();

		// add the CSCGs with their CG sets, the CSSGs under them and the
		// Snapshot Groups under the CSSGs
		buildFrameTwo();
	}

	private void buildFrameOne()
	{
		Collection<ConsolidatedObject> systems =
				allSystemsOrganizedObjects.getSharedObjects(SYSTEM_HAVING_CG_WITHOUT_CSCG);

		for (ConsolidatedObject system : systems)
		{
			AGroupOfObjects groupOfCGs = allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(CGsByCSCGObjectsRelation, system.getSystemId());

			// a system without a group of CGs is not presented
			if (groupOfCGs != null)
			{

				// get the system's filter descriptor
				IObjectFilter systemFilter =
						processedRequest.getObjectFilter(SYSTEM_HAVING_CG_WITHOUT_CSCG);

				boolean systemPassesFilter = (systemFilter == null || systemFilter.isPassedFilter( system ));

				boolean ignoreSystemChildrenForFiltering = processedRequest.getIgnoreChildren(SYSTEM_HAVING_CG_WITHOUT_CSCG);

				// checks if we need to present this system
				if ((systemPassesFilter && groupOfCGs.getTotalNumberOfObjects() > 0) ||
						(groupOfCGs.getNumberOfObjectsPassedFilter() > 0 && !ignoreSystemChildrenForFiltering))
				{

					// add the system to the response as a parent
					response.addObjectToView( system, systemWeight, systemLevel);

					// and it will have a total number of children of 1, the CG set
					system.setNumberChildsPassedFilter(1);
					system.setTotalNumberChilds(1);

					// add the CGs under the CG set (only in case the whole system is expanded)
					if (processedRequest.isExpanded(system))
					{
						addCGsToResponse(system, groupOfCGs, false);
					}
				}
			}
		}
	}

	private void buildFrameTwo()
	{
		Collection<ConsolidatedObject> CSCGs =
				allSystemsOrganizedObjects.getSharedObjects(CS_CONS_GROUP);

		for (ConsolidatedObject cscg : CSCGs)
		{
			// the cscg's id, used as the parent key of its children
			String cscgID =
					cscg.getFieldValue("id");

			// add the cscg to the response as a parent
			response.addObjectToView( cscg, cscgWeight , cscgLevel);

			// get the group of CGs of this cscg.
			AGroupOfObjects groupOfCGs =
					allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(
							CGsByCSCGObjectsRelation, cscg.getFieldValue(CGsByCSCGObjectsRelation.getParentAttrName()));

			// no cg set is shown for a cscg without a group of cgs.
			if (groupOfCGs != null)
			{
				// even with ignore children flag we will show this set
				// so we need to update the count fields.

				// update the cscg total number of children.
				cscg.increaseNumberChildsPassedFilter( 1 );
				cscg.increaseTotalNumberChilds( 1 );

				if (processedRequest.isExpanded(cscg))
				{
					// add the groups of the cgs to the view
					// this method is making the update of the cg set present under the relevant cscg.
					addCGsToResponse(cscg, groupOfCGs, true);
				}
			}


			// get the group of Snapshot Groups of this cscg
			AGroupOfObjects groupOfCSSGs =
					allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(
							CSSGsByCSCGObjectsRelation, cscg.getFieldValue(CSSGsByCSCGObjectsRelation.getParentAttrName()));

			if (groupOfCSSGs != null)
			{
				// update the cscg total number of children.
				cscg.increaseNumberChildsPassedFilter( groupOfCSSGs.getNumberOfObjectsPassedFilter() );
				cscg.increaseTotalNumberChilds( groupOfCSSGs.getTotalNumberOfObjects() );

				// only in case there are cssgs under this cscg
				if (groupOfCSSGs.getObjects() != null)
				{
					for (ConsolidatedObject cssg : groupOfCSSGs.getObjects())
					{
						String cssgID = cssg.getFieldValue("id");

						// link this cssg to its parent cscg
						cssg.setAdditionalFieldValue("PARENT_PRIMARY_KEY", cscgID);

						// add this cssg to the response
						response.addObjectToView( cssg, cssgWeight , cssgLevel);

						// get the group of snapshot groups of this cssg
						AGroupOfObjects groupOfSGs =
								allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(
										SGsByCSSGObjectsRelation, cssg.getFieldValue(SGsByCSSGObjectsRelation.getParentAttrName()));

						if (groupOfSGs != null)
						{
							// update the number of children
							cssg.setNumberChildsPassedFilter(groupOfSGs.getNumberOfObjectsPassedFilter());
							cssg.setTotalNumberChilds(groupOfSGs.getTotalNumberOfObjects());

							// if there are no sgs under the cssg we have no need to continue and add them.
							if (groupOfSGs.getObjects() == null)
							{
								continue;
							}

							for (ConsolidatedObject sg : groupOfSGs.getObjects())
							{
								// link this sg to its parent cssg
								sg.setAdditionalFieldValue("PARENT_PRIMARY_KEY", cssgID);

								// add this sg to the response
								response.addObjectToView( sg, sgWeight , sgLevel);
							}

							if (processedRequest.getShowMoreObject())
							{
								// check if we need to add a more object for this cssg
								int moreToShow = groupOfSGs.getTotalNumberOfObjects() - groupOfSGs.getNumberOfObjectsPassedFilter();
								if (moreToShow > 0)
								{

									MoreConsolidatedObject moreObject =
											new MoreConsolidatedObject( CS_SNAP_GROUP, cssgID , "CROSS_SYSTEM", moreToShow);
									// add the more object (to the cssg as its parent) to the response
									response.addObjectToView(moreObject, sgWeight, cssgLevel + 1);
								}
							}
						}
					}
				}
			}


			// in case this specific cscg expanded check if we need to add a more object for this cscg
			if (processedRequest.isExpanded(cscg) && processedRequest.getShowMoreObject())
			{
				int moreToShow = cscg.getTotalNumberChilds() - cscg.getNumberChildsPassedFilter();
				if (moreToShow > 0)
				{
					MoreConsolidatedObject moreObject =
							new MoreConsolidatedObject( CS_CONS_GROUP, cscgID, "CROSS_SYSTEM", moreToShow);

					// add the more object (to the cscg as its parent) to the response
					response.addObjectToView(moreObject, cscgHasMoreChildrenWeight, cscgHasMoreChildrenLevel);
				}
			}
		}
	}

	/**
	 * Adds nothing when the group has no CGs at all. The set is keyed by the parent's object id,
	 * and its type depends on whether the parent is a CSCG or a system. The CGs and their "more"
	 * object are added only when the set itself is expanded.
	 */
	private void addCGsToResponse( ConsolidatedObject parent, AGroupOfObjects groupOfCGs, boolean underCSCG)
	{
		String parentPrimaryKey = parent.getObjectId();

		if (groupOfCGs.getTotalNumberOfObjects() > 0)
		{
			CONSOLIDATED_OBJECT_TYPE dummyCGsSetType = (underCSCG) ?
					CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET :
						CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET;

			// create the CG set.
			ConsolidatedObject CGsSet =
					new DummyConsolidatedObject(parentPrimaryKey, parent.getSystemId(), dummyCGsSetType, "CG_SET");

			// check if the CG set need to be returned to the frontend
			IObjectFilter CGSetFilter =
					processedRequest.getObjectFilter(dummyCGsSetType);

			// the filter may be null
			boolean CGsSetPassedFilter =
					(CGSetFilter == null || CGSetFilter.isPassedFilter(CGsSet));

			boolean ignoreCGsSetChildren =
					processedRequest.getIgnoreChildren(dummyCGsSetType);

			// evaluate if we need to return the cg set.
			if (CGsSetPassedFilter || (!ignoreCGsSetChildren && groupOfCGs.getNumberOfObjectsPassedFilter() > 0))
			{
				// set the CG set children count.
				CGsSet.setNumberChildsPassedFilter( groupOfCGs.getNumberOfObjectsPassedFilter() );
				CGsSet.setTotalNumberChilds( groupOfCGs.getTotalNumberOfObjects() );

				// add the CG set to the view
				response.addObjectToView( CGsSet, CGsSetWeight, CGsSetLevel);

				Collection<ConsolidatedObject> CGs = groupOfCGs.getObjects();

				// only in case there are some CGs related to this CG set and the CG set is expanded
				if (CGs != null && processedRequest.isExpanded(CGsSet))
				{

					for (ConsolidatedObject cg : CGs)
					{
						// link this cg to its parent
						cg.setAdditionalFieldValue("PARENT_PRIMARY_KEY", parent.getObjectId());

						// add the CG to the response as a child of the CG set
						response.addObjectToView( cg, cgWeight, cgLevel);
					}

					// check if we need to add a more object for this CG set
					if (groupOfCGs != null)
					{
						// The parent's object id is passed for both id arguments.
						handleAddingHasMoreObject(cgWeight, cgLevel, dummyCGsSetType, parent.getObjectId(), parent.getObjectId(), groupOfCGs);
					}
				}
			}
		}
	}
}
