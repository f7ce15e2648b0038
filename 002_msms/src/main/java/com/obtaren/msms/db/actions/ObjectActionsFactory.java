/*
 * Maps each actions kind to a factory that builds a new actions object for a given database object
 * type. createObjectActions picks the factory for the requested kind, or plain SimpleObjectActions
 * when the kind is null. It then records on the new instance whether it is made while changes are
 * being fetched. SIMPLE_OBJECT and SYSTEMS_CONNECTION_OBJECT_ACTIONS both build
 * SimpleObjectActions, and SUPPORT_CENTER_OBJECT_ACTIONS, LUN_MAP_OBJECT_ACTIONS and STATE_ACTIONS
 * all build RegetFullListOnChangeAction.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.msms.db.DbObjectTypeEnum;

public class ObjectActionsFactory {
	
	/**
	 * Each constant wraps an anonymous factory whose create builds a new object on every call, so
	 * no actions instance is shared between callers.
	 */
	public enum ObjectActionsEnum{
		/**
		 * Builds actions that may overwrite the address with the configured alternative system
		 * name.
		 */
		IPINTERFACE(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new IPInterfaceObjectActions(dbObjectType);
			}}),
			
		CONFIG(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new ConfigObjectActions(dbObjectType);
			}}),
			
		SIMPLE_OBJECT(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new SimpleObjectActions(dbObjectType);
			}}),
			
		VOLUME(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new VolumeActions(dbObjectType);
			}}),
			
		CONSISTENCY_GROUP(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new ConsistencyGroupActions(dbObjectType);
			}}),
			
		MIRROR(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new MirrorActions(dbObjectType);
			}}),
		
		ALERTING_OBJECT(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new AlertingObjectActions(dbObjectType);
			}}),
		
		MODULE_HARDWARE(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new ModuleObjectActions(dbObjectType);
			}}),
		
		DISK_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new DiskObjectActions(dbObjectType);
			}}),

		SYSTEMS_CONNECTION_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new SimpleObjectActions(dbObjectType);
			}}),
		
		/**
		 * Builds actions where only change events write rows, while adds and removes are logged
		 * and ignored.
		 */
		IOPS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new IopsObjectActions(dbObjectType);
			}}),
			
		ALERTING_EVENTS_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new UnclearedEventsActions(dbObjectType);
			}}),
		
		LDAP_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new LDAPActionHandler(dbObjectType);
			}}),
		
		SERVICE_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new ServiceActions(dbObjectType);
			}}),
		
		/**
		 * This and the next two constants build the same class, whose event methods return false
		 * while isDuringChangesGet() is true.
		 */
		SUPPORT_CENTER_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new RegetFullListOnChangeAction(dbObjectType);
			}}),
		
		LUN_MAP_OBJECT_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new RegetFullListOnChangeAction(dbObjectType);
			}}),

		STATE_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new RegetFullListOnChangeAction(dbObjectType);
			}}),

		TIME_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new TimezoneActions(dbObjectType);
			}}),
		
		XMIRROR_ACTIONS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new XMirrowActions(dbObjectType);
			}}),
		
		DOMAIN_ASSOCIATION(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new DomainAssociationActions(dbObjectType);
			}}),
		
		/**
		 * Adds domain mappings on any add or domain change, while MULTI_DOMAIN_OBJECTS below adds
		 * them only for new, unmapped objects.
		 */
		MULTI_TENANCY_TOP_LEVEL (new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new MultiTenancyTopLevelActions(dbObjectType);
			}}),
		
		MULTI_DOMAIN_OBJECTS(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new MultiDomainObjectsActions(dbObjectType);
			}}),
			
		DOMAIN_POLICY(new IObjectActionFactory(){
			@Override
			public IObjectActions create(DbObjectTypeEnum dbObjectType) {
				return new DomainPolicyActions(dbObjectType);
			}});
		
		/**
		 * Set once from the constant's definition and read only by createObjectActions.
		 */
		private IObjectActionFactory factory;
		private ObjectActionsEnum(IObjectActionFactory factory){
			this.factory = factory;
		}
	}
	
	public interface IObjectActionFactory{
		IObjectActions create(DbObjectTypeEnum dbObjectType);
	}
	
	/**
	 * Passes isDuringChangesGet to setIsProcessingChangesGet on the new instance before returning
	 * it.
	 */
	public static SimpleObjectActions createObjectActions(ObjectActionsEnum objectActionsType, DbObjectTypeEnum dbObjectType, boolean isDuringChangesGet){
		IObjectActions action;
		if(objectActionsType == null){
			action = ObjectActionsEnum.SIMPLE_OBJECT.factory.create(dbObjectType);
		} else {
			action = objectActionsType.factory.create(dbObjectType);
		}
		((SimpleObjectActions) action).setIsProcessingChangesGet(isDuringChangesGet);
		// The cast requires each factory used here to produce a SimpleObjectActions; any other
		// IObjectActions fails with a ClassCastException.
		return (SimpleObjectActions) action;
	}
}
