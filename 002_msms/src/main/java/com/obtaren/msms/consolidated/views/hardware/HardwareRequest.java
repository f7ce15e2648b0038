package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Request for the hardware view: modules, disks, ports and SSDs each have their own sort and
 * filter setters, and disks, ports and SSDs also have dummy set controls.
 */
public class HardwareRequest extends AConsolidatedRequest {

	
	
	private static final long serialVersionUID = -7248387608341385532L;

	/**
	 * SERVICE is read but, unlike the other types, is not among the returned objects. Both arrays
	 * are shared and returned as they are, so callers must not modify them.
	 */
	private static DbObjectTypeEnum [] ALL_USED_DB_OBJECTS = {DbObjectTypeEnum.MODULE, DbObjectTypeEnum.DISK, DbObjectTypeEnum.ETHERNET_PORT,
		DbObjectTypeEnum.SSD, DbObjectTypeEnum.SERVICE};
	private static DbObjectTypeEnum [] RETURNED_DB_OBJECTS = {DbObjectTypeEnum.MODULE, DbObjectTypeEnum.DISK, DbObjectTypeEnum.ETHERNET_PORT, DbObjectTypeEnum.SSD};
	
	public HardwareRequest() {
		
	}


	public HardwareRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.HARDWARE;
	}

	/**
	 * Set the sorting attributes for the 'hardware' view module objects.
	 * @param sortDescriptor 
	 */
	public void setModuleSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, sortDescriptor);
	}
	
	/**
	 * Set the sorting attributes for the 'hardware' view disk objects.
	 * @param sortDescriptor 
	 */
	public void setDiskSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK, sortDescriptor);
	}
	
	/**
	 * Set the sorting attributes for the 'hardware' view port objects.
	 * @param sortDescriptor 
	 */
	public void setPortSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT, sortDescriptor);
	}
		
	/**
	 * Set the sorting attributes for the 'hardware' view ssd objects.
	 * @param sortDescriptor 
	 */
	public void setSSDSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD, sortDescriptor);
	}
	
	/**
	 * The same filter is applied to modules, disks, ports and SSDs. Module children are not
	 * ignored, as with setModuleFilter(filterDescriptor).
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor){
		setModuleFilter(filterDescriptor);
		setDiskFilter(filterDescriptor);
		setPortFilter(filterDescriptor);
		setSSDFilter(filterDescriptor);
	}
	
	
	/**
	 * Set the filtering rules for the 'hardware' view module objects.
	 * @param filterDescriptor 
	 * @param ignoreChildren sub objects will be ignored, and reflected collapsed, as if did not passed the filter.
	 */
	public void setModuleFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, filterDescriptor, ignoreChildren);
	}
	
	/**
	 * Set the filtering rules for the 'hardware' view module objects. Subobjects will be shown according to the "sub round" rules.
	 * @param filterDescriptor 
	 */
	public void setModuleFilter(IFilterDescriptor filterDescriptor) {
		setModuleFilter(filterDescriptor, false);
	}
	
	/**
	 * Set the filtering rules for the 'hardware' view disk objects.
	 * @param filterDescriptor 
	 */
	public void setDiskFilter(IFilterDescriptor filterDescriptor) {
		// Disk, port and SSD filters always pass ignoreChildren as false; only modules offer the
		// choice.
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK, filterDescriptor, false);
	}
	
	/**
	 * Set the filtering rules for the 'hardware' view port objects.
	 * @param filterDescriptor 
	 */
	public void setPortFilter(IFilterDescriptor filterDescriptor) {
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT, filterDescriptor, false);
	}
	
	/**
	 * Set the filtering rules for the 'hardware' view ssd objects.
	 * @param filterDescriptor 
	 */
	public void setSSDFilter(IFilterDescriptor filterDescriptor) {
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD, filterDescriptor, false);
	}
	
	/**
	 * Each hide method applies to the dummy set type that groups that kind of object, not to the
	 * objects' own type.
	 */
	public void hideDisksSets(){
		hideDummySets(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET);
	}
	
	public void hidePortsSets(){
		hideDummySets(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET);
	}
	
	public void hideSSDsSets(){
		hideDummySets(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET);
	}
	
	
	/**
	 * Forced object IDs are registered per system under the dummy set type, not under
	 * HARDWARE_DISK, HARDWARE_PORT or HARDWARE_SSD.
	 */
	public void forcePassFilterDisks(String systemId, Set<String> objectIDs) {
		setForcePassFilterObjects(
				CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET, systemId, objectIDs);
	}
	

	public void forcePassFilterPorts(String systemId, Set<String> objectIDs) {
		setForcePassFilterObjects(
				CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET, systemId, objectIDs);
	}
	
	public void forcePassFilterSSDs(String systemId, Set<String> objectIDs) {
		setForcePassFilterObjects(
				CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET, systemId, objectIDs);
	}

	/**
	 * Collapse state is a default per object type plus per-system exceptions. Module collapse uses
	 * HARDWARE_MODULE, and set collapse uses the matching dummy set type.
	 */
	public void setModuleCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, isExpanded);
	}

	public void setModuleCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, system, exceptions);		
	}	
	
	public void setModuleDisksSetCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET, isExpanded);
	}
	
	
	public void setModuleDisksSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET, system, exceptions);		
	}
	public void setModulePortsSetCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET, isExpanded);
	}
	
	
	public void setModulePortsSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET, system, exceptions);		
	}
	
	public void setModuleSSDsSetCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET, isExpanded);
	}
	
	
	public void setModuleSSDsSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET, system, exceptions);		
	}
	
	
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() {
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}
	
	/**
	 * Only the parent's values are copied, so a field added to this class must also be copied
	 * here.
	 */
	@Override
	public HardwareRequest clone(){
		HardwareRequest clone = new HardwareRequest();
		super.cloneParentValues(clone);
		return clone;
	}
	
}
