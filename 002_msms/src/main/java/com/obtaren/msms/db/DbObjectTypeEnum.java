/*
 * Catalogues each kind of monitored system object as an enum constant, pairing a tag, a list
 * command and the comma-separated change-type names that map back to the constant. Every
 * constructor funnels into the seven-argument one, which registers the change-type names in
 * DBUtils' shared maps and reads the constant's own field annotations by reflection to fix its
 * supported version range, old-XML flag, actions kind and version-dependent command arguments.
 * Other annotations, such as the handler type, loading order and required fields, are read when
 * their getter is called. At run time callers ask a constant whether a system supports it, build
 * its list command for that system's version, get a SAX parser or XML handler for the response,
 * and create its object-actions helper. A static map, filled after all constants exist, lets
 * getObjectType find a constant by its enum name in any letter case.
 */
package com.obtaren.msms.db;

import static com.obtaren.core.state.VersionRange.VersionEnum.Version_10_1;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_10_2;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_10_2_2;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_10_2_4;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_0;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_1;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_2;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_3;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_4;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_4_1_a;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_5;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_5_1;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_11_6;
import static com.obtaren.core.state.VersionRange.VersionEnum.Version_Unknown;
import static com.obtaren.msms.db.DbHandlerType.MULTI_DOMAIN;
import static com.obtaren.msms.db.DbHandlerType.MULTI_TENANT_SECURITY_ADMIN;
import static com.obtaren.msms.db.DbHandlerType.SINGLE_DOMAIN;
import static com.obtaren.msms.db.DbObjectLoadingOrder.FIRST;

import com.obtaren.core.communication.PushNotificationPreferencesSAXResponseHandler;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.core.state.VersionRange.VersionEnum;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.db.actions.MultiTenancyTopLevelActions;
import com.obtaren.msms.db.actions.ObjectActionsFactory;
import com.obtaren.msms.db.actions.ObjectActionsFactory.ObjectActionsEnum;
import com.obtaren.msms.db.actions.SimpleObjectActions;
import com.obtaren.msms.db.annotations.Action;
import com.obtaren.msms.db.annotations.ArgumentVersion;
import com.obtaren.msms.db.annotations.ConfGetFetch;
import com.obtaren.msms.db.annotations.DbHandler;
import com.obtaren.msms.db.annotations.Experimental;
import com.obtaren.msms.db.annotations.LoadingOrder;
import com.obtaren.msms.db.annotations.MultipleArgumentVersion;
import com.obtaren.msms.db.annotations.ObjectByVersion;
import com.obtaren.msms.db.annotations.OldXml;
import com.obtaren.msms.db.annotations.RequiredFields;
import com.obtaren.msms.db.annotations.Version;
import com.obtaren.msms.db.annotations.Versions;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.FilterMethod;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

/*
 * This class represents an enum of all the the system objects that we support monitoring of
 */
public enum DbObjectTypeEnum {
	@Action(ObjectActionsEnum.IPINTERFACE)
    IPINTERFACE ("IPINTERFACE","ipinterface_list", "exported_ipinterfaces"),
	/**
	 * Uses the same actions kind as IPINTERFACE, but setVersionRange limits it to systems from
	 * Version_11_0 on.
	 */
	@Version(from= Version_11_0)
	@Action(ObjectActionsEnum.IPINTERFACE)IPINTERFACE_IPS("IPINTERFACE_ADDRESS", "ipinterface_list_ips", "exported_ipinterface_addresses"),
	@Version(from= Version_11_5)
    IP_ACCESS_GROUP ("IP_ACCESS_GROUP","ip_access_group_list", "exported_ip_access_groups"),
	/**
	 * getHandlerType returns MULTI_TENANT_SECURITY_ADMIN for this constant, and the constructor
	 * stores MULTI_TENANCY_TOP_LEVEL as its actions kind instead of the SIMPLE_OBJECT fallback.
	 */
	@Version(from= Version_11_5)@DbHandler(MULTI_TENANT_SECURITY_ADMIN) @Action(ObjectActionsEnum.MULTI_TENANCY_TOP_LEVEL)
	DOMAIN("DOMAIN","domain_list", "exported_domains"),
	/**
	 * A null change type skips the change-map registration, so no change-type name resolves to
	 * this constant and getChangeContext returns null.
	 */
	@Version(from= Version_11_5)
	GLOBAL_DOMAIN("GLOBAL_DOMAIN","domain_global_list", null),
	/**
	 * Both tuples become version-range arguments in parseVersionArguments; for a version that both
	 * ranges include, getListCommandName(version) returns "vol_list show_proxy=yes managed=all",
	 * with the arguments in annotation order.
	 */
	@MultipleArgumentVersion(argumentAndVersionTuples={
			@ArgumentVersion(from = Version_11_3, argument = "show_proxy=yes"),
			@ArgumentVersion(from = Version_11_5, inclusive = true, argument = "managed=all")
	})
	@Action(ObjectActionsEnum.VOLUME)
	@DbHandler(SINGLE_DOMAIN)
	VOLUME ("VOLUME","vol_list", "exported_volumes"),
	@ArgumentVersion(from = Version_11_5, inclusive = true, argument = "managed=all")
	@LoadingOrder(FIRST)
	@DbHandler(SINGLE_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_TENANCY_TOP_LEVEL)
	POOL ("POOL","pool_list", "exported_pools"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
	HOST ("HOST","host_list", "exported_hosts"),
	/**
	 * With a null tag, getDescriptiveName returns null, so hasSubTypes is true; with a null list
	 * command, getListCommandName also returns null.
	 */
	@Action(ObjectActionsEnum.DOMAIN_ASSOCIATION)
	DOMAIN_ASSOCIATION (null,null, "exported_domain_association"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
	CLUSTER ("CLUSTER","cluster_list", "exported_clusters"),
	@Action(ObjectActionsEnum.LUN_MAP_OBJECT_ACTIONS)
	MAP("MAP","all_mappings_list", "exported_maps"),
	/**
	 * The only constant here built with a FilterAttribute; it reaches the filter field through the
	 * four-argument constructor, and getFilter hands it out. Every other constant keeps a null
	 * filter.
	 */
	@DbHandler(MULTI_DOMAIN)
    PORT ("PORT","port_list", "exported_ports",
			new FilterAttribute("host", "xiv_internal_statistics_host", FilterMethod.STARTS_WITH, true)),
    /**
     * The constructor splits this string on commas and trims each part, so both "host_connections"
     * and "exported_host_connections" map to HOST_CONNECTIVITY, while getChangeContext returns the
     * whole string unsplit.
     */
    HOST_CONNECTIVITY ("HOST_CONNECTIVITY","host_connectivity_list", "host_connections, exported_host_connections"),
	@DbHandler(MULTI_TENANT_SECURITY_ADMIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
    USER ("USER","user_list", "exported_users"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
    USER_GROUP ("USER_GROUP","user_group_list", "exported_user_groups"),
    @ArgumentVersion(from = Version_11_5, inclusive = true, argument = "managed=all")
    @DbHandler(SINGLE_DOMAIN)
    @Action(ObjectActionsEnum.CONSISTENCY_GROUP)
    CONSISTENCY_GROUP ("CG","cg_list", "exported_cons_groups"),
	@DbHandler(SINGLE_DOMAIN)
	@Action(ObjectActionsEnum.XMIRROR_ACTIONS)
	@Version(from= Version_11_5)
	@Experimental
	XMIRROR ("XMIRROR","xmirror_list", "exported_xmirrors"),
    @Action(ObjectActionsEnum.MIRROR)@DbHandler(SINGLE_DOMAIN)
    REMOTE_MIRROR ("MIRROR","mirror_list", "exported_mirrors"),
	@DbHandler(MULTI_DOMAIN)
	@Version(from= Version_10_2)
	SCHEDULE ("SCHEDULE", "schedule_list", "exported_sync_schedules"),
	@Version(from= Version_10_2)
	INTERVAL ("INTERVAL", "schedule_interval_list", null),
	@DbHandler(SINGLE_DOMAIN)
	DATA_MIGRATION("DM", "dm_list","exported_dms"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
	TARGET ("TARGET","target_list", "exported_targets"),
    FC_PORT ("FC_PORT","fc_port_list", "exported_fc_local_ports"),
	ETHERNET_PORT("ETHERNET_PORT", "ipinterface_list_ports", "exported_ipinterface_ports"),
	@DbHandler(MULTI_DOMAIN)
    TARGET_PORT ("TARGET_PORT","target_port_list", "exported_target_ports"),
	@Experimental @Version(from= Version_11_1)IPSEC_CONNECTION ("IPSEC_CONNECTION","ipsec_connection_list", "exported_ipsec_connections"),
	CONNECTION ("target_connectivity","target_connectivity_list", "exported_connectivity"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
	RULE ("RULE","rule_list", "event_user_rules"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
	@Version(isSDS=true)INTERNAL_RULE ("RULE","rule_list internal=yes", null),
	SMSGW ("SMSGW","smsgw_list", "event_user_smsgws"),
    SMTPGW ("SMTPGW","smtpgw_list", "event_user_smtpgws"),
	@Version(isSDS=true) INTERNAL_SMTPGW ("SMTPGW","smtpgw_list internal=yes", null),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
    DEST ("DEST","dest_list","event_user_dests"),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
	@Version(isSDS=true)INTERNAL_DEST ("DEST","dest_list internal=yes", null),
	@DbHandler(MULTI_DOMAIN)
	@Action(ObjectActionsEnum.MULTI_DOMAIN_OBJECTS)
    DESTINATION_GROUP ("DESTGROUP", "destgroup_list", "event_user_destgroups"),
	@Action(ObjectActionsEnum.MODULE_HARDWARE)
	@ConfGetFetch(command="conf_get path=export.modules.*.normalized_temperature") MODULE ("MODULE","module_list", "exported_modules"),
	@Experimental @Version(from= Version_11_0)@Action(ObjectActionsEnum.ALERTING_OBJECT)
	MGMT_MODULE ("MM","mm_list", "exported_mms"),
    @Action(ObjectActionsEnum.ALERTING_OBJECT)
	SWITCH ("SWITCH","switch_list", "exported_switches"),
	/**
	 * The TagByVersion makes getDescriptiveNameByVersion return "ib_port" for Version_11_1 or
	 * higher and "port" for older versions. getDescriptiveName still returns the fixed "ib_port"
	 * from the second argument.
	 */
	@Version(from= Version_11_0)
	@Action(ObjectActionsEnum.ALERTING_OBJECT)
	IB_PORT (
			new TagByVersion() {
				@Override
				public String getTag(VersionEnum ver) {
					if (ver == null) {
						return null;
					}
					if (ver.isHigherOrEquals(Version_11_1)) {
						return "IB_PORT";
					}
					return "PORT";
				}
			},
			"IB_PORT","ib_port_list", "exported_ib_ports"),
	@Action(ObjectActionsEnum.ALERTING_OBJECT)
	PSU ("PSU","psu_list", "exported_psus"),
    @Action(ObjectActionsEnum.ALERTING_OBJECT)
    FAN ("FAN","fan_list", "exported_fans"),
	/**
	 * Because to is not Version_Unknown, makeVersionRange takes the annotation's own inclusive
	 * flag to decide whether Version_11_0 itself is covered.
	 */
	@Version(to=Version_11_0)@Action(ObjectActionsEnum.ALERTING_OBJECT)
    RPS ("RPS","rps_list", "exported_rpses"),
	@Action(ObjectActionsEnum.ALERTING_OBJECT)
    UPS_NMC ("UPS_NMC","ups_nmc_list", "exported_ups_nmcs"),
	@Action(ObjectActionsEnum.SERVICE_OBJECT_ACTIONS)SERVICE ("SERVICE","service_list", "exported_services"),
	@Action(ObjectActionsEnum.ALERTING_OBJECT)
	NODE ("NODE","node_list", "exported_nodes"),
	/**
	 * getRequiredFields returns these seven names, and getParser passes them to the SAX handler's
	 * init.
	 */
	@Action(ObjectActionsEnum.DISK_OBJECT_ACTIONS) @RequiredFields(fields={"component_id", "capacity", "target_status", "currently_functioning", "temperature", "status", "hypervisor_location" })
	@ConfGetFetch(command="conf_get path=export.disks.*.temperature") DISK ("DISK","disk_list", "exported_disks"),
	@Version(from= Version_11_0)
	@Action(ObjectActionsEnum.ALERTING_OBJECT)SSD ("SSD","ssd_list", "exported_ssds"),
	@Action(ObjectActionsEnum.ALERTING_OBJECT)
	UPS ("UPS","ups_list", "exported_upses"),
	@Version(from= Version_11_1)
	@Action(ObjectActionsEnum.ALERTING_OBJECT)UPS_NETWORK_LINK ("UPS_NETWORK_LINK","ups_network_link_list", "exported_ups_network_links"),
	@Version(from= Version_11_1)
	@Action(ObjectActionsEnum.ALERTING_OBJECT)UPS_SERIAL_LINK ("UPS_SERIAL_LINK","ups_serial_link_list", "exported_ups_serial_links"),
	@Version(from = Version_10_2)
	@Action(ObjectActionsEnum.ALERTING_OBJECT)
	ATS ("ATS","ats_list", "exported_atss"),
	@Version(from = Version_10_2_2)
	@Action(ObjectActionsEnum.SUPPORT_CENTER_OBJECT_ACTIONS)
	SUPPORT_CENTER ("SUPPORT_CENTER","support_center_list", "support_centers"),
	@Version(from = Version_10_2_2)
	@Action(ObjectActionsEnum.SUPPORT_CENTER_OBJECT_ACTIONS)
	SUPPORT_CENTER_STATUS ("SUPPORT_CENTER_STATUS","support_center_status", "support_center_status"),
	@Version(from = Version_10_2_4)
	PERF_CLASS("PERFORMANCE_CLASS", "perf_class_list", "exported_performance_classes"),
	SYSTEM_STATUS("SYSTEM_STATUS", "system_status_get", "machine_status"),
	@Action(ObjectActionsEnum.ALERTING_EVENTS_OBJECT_ACTIONS) @DbHandler(MULTI_DOMAIN)
	ALERTING_EVENTS ("ALERTING_EVENTS","event_list_uncleared", "event_user_alerts"),
	@Action(ObjectActionsEnum.LDAP_OBJECT_ACTIONS)
	LDAP_FULL_CONFIG(null, null, "ldap_config,ldap_servers,ldap_mode", AuthenticationCenter.instance()),
	//the single CONFIG below is the generic place to store stuff. Partial configs (like vpd_info) are not part of the general CONFIG db objects.
	@OldXml
	@Action(ObjectActionsEnum.CONFIG)
	CONFIG ("CONFIG","config_get", "config_get"),
	@Version(from = Version_10_1)
	VPD_CONFIG("CONFIG", "vpd_config_get", "vpd_info"),
	/**
	 * With a null list command, getListCommandName() returns null; a version argument changes that
	 * only if a commandGetter or version arguments exist, and here neither does.
	 */
	TIMEZONE("TIMEZONE", null, null),
	@OldXml
	SYSTEM_STATE("SYSTEM_STATE", null, null),
	//This is part of the SYSTEM_STATE object
	EVENT("EVENT", null, null),
	//This is part of the SYSTEM_STATE object
	SYSTEMS_SUMMARY(null, null, null),
	//This is part of the SYSTEM_STATE object
	SYSTEM_PARAMETERS(null, null, null),
	EVENT_DEF ("EVENT_DEF","event_list_def code=USAGE_INCREASED", "events_definition"),
	@RequiredFields(fields={"code", "internal"})
	@ObjectByVersion
	EVENT_CODE_DEF ("EVENT_DEF","event_list_def", null),
	@RequiredFields(fields={"system_temp"})
	@Version(from = Version_11_0)
	SYSTEM_TEMPERATURE("system_temp", "system_temperature_get", null),
	EVENT_OBJECT_TYPE ("OBJECT_TYPE","event_object_type_list", null),
	EVENT_SEVERITY ("SEVERITY","event_severity_list", null),
	//Without action, wrapper which hold status and appended message, and can not be reflected as an object with properties
	GENERAL_MSMS_RESULT("MSMS_RESULT", null, null),
	@Action(ObjectActionsEnum.IOPS)
	IOPS ("IOPS", null, "nodes"),
	PORT_MACHINE_MAP ("PORT_MACHINE_MAP", null, null),
	REDIST_MONITOR("REDIST", "monitor_redist", "redist_status"),
	@Version(from = Version_11_0)
	ELICENSE_STATUS("elicense_config", "elicense_status_get", "elicense"),
	@Action(ObjectActionsEnum.STATE_ACTIONS)
	STATE ("SYSTEM_STATE", "state_list", "system_state"),
	@Action(ObjectActionsEnum.TIME_ACTIONS)
	TIME ("TIME", "time_list", "timezone"),
	DEFS("SYS_DEFS", "defs_get", null),
	@ArgumentVersion(from = Version_11_5_1, inclusive = true, argument = "managed=all")
	@DbHandler(SINGLE_DOMAIN)
	SNAPSHOT_GROUP ("SNAP_GROUP","snap_group_list", null),
	ALERT(null, null, null),
	@Version(from = Version_11_2)
	PKI("PKI", "pki_list", "exported_certificate_configuration"),
	@Version(from= Version_11_3)
	@DbHandler(SINGLE_DOMAIN)
	OLVM ("OLVM","olvm_list", "exported_olvms"),
	@Version(from=Version_11_4)
	KEY_SERVER("keyserver", "keyserver_list", "exported_keyservers"),
	/**
	 * Supplies both getters. getListCommandName(version) yields "gui_data_list" from Version_11_5
	 * on and "metadata_list object_type=user" before that. getParser always returns the
	 * push-notification SAX handler whenever the version is known.
	 */
	PUSH_NOTIFICATION_PREFERENCE("name", null, null, new ICommandGetter() {

		@Override
		public String getListCommand(VersionEnum version) {
			if (version.isHigherOrEquals(Version_11_5)) {
				return "gui_data_list";
			}
			return "metadata_list object_type=user";
		}
	}, new ISAXResponseHandlerGetter() {
		
		@Override
		public SAXResponseHandler getParser(VersionEnum version, SystemResponseData data, boolean isCompressed) {
			return new PushNotificationPreferencesSAXResponseHandler(data, isCompressed);
		}
	}),
	THREE_WAY_MIRROR("_3WAY", null, "exported_3way"),
	//Don't monitor - fields currently eventually deployed by CSInfo Queries
	CS_CONS_GROUP(null, null, null),
	CS_SNAP_GROUP(null, null, null),
	@DbHandler(SINGLE_DOMAIN) @Version(from = Version_11_5)
	GROUP_POOL("gp", "gp_list", "exported_grouped_pool"),
	@Version(from = Version_11_5)
	@Action(ObjectActionsEnum.DOMAIN_POLICY)
	DOMAIN_POLICY ("CONFIG", "domain_policy_get", "domain_policy"),
	@Version(from = Version_11_4_1_a)
	APPADMIN_CAPABILITIES("APPADMIN_CAPABILITIES", "appadmin_capabilities_get", null),
	@Version(from = Version_11_6)
	VOLUME_TRANSFORM("VOL_TRANSFORM", "vol_transform_list", "exported_volume_transforms"),
	@Version(from = Version_11_6)
	POOL_COMPRESS_AGGREGATION("POOL_COMPRESSION_SAVING", "pool_compression_saving_list", "exported_pools_saving"),
	@Version(from = Version_11_6)
	VOL_COMPRESSTIMATE("VOL_COMPRESTIMATE", "vol_comprestimate_list", "exported_vol_comprestimate");
	/**
	 * Stored as declared and not unique: "CONFIG" is shared by CONFIG, VPD_CONFIG and
	 * DOMAIN_POLICY, and "RULE" by RULE and INTERNAL_RULE.
	 */
	private String objectTypeDescriptiveName;
	private TagByVersion tagByVer;
	private String listCommandName;
	/**
	 * Every constructor path in this enum passes true, so every constant shown reports true from
	 * shouldCleanAtMachineMonitoringStart.
	 */
	private boolean cleanAtMachineMonitorStart = true;
	private ObjectActionsEnum objectActions;
	/**
	 * Assigned once during construction by setVersionRange, either from annotations or from the
	 * default range covering Version_10_0 to Version_Unknown.
	 */
	private VersionRange supportVersionRange;
	private boolean isSDS = false;
	/**
	 * While null, getRetries and getRetryDelay return the defaults the caller supplies.
	 */
	private FailureQuirk quirk;
	private boolean useOldXmlHandlerWhenApplicable = false;
	/**
	 * Only the constructor taking a boolean zeroResultsIsNormal sets this to true; every other
	 * path leaves it false.
	 */
	private boolean zeroResultsIsNormal = false;
	private FilterAttribute filter;
	/**
	 * Filled lazily by getRequiredFields: an empty array records that the annotation is absent, so
	 * reflection runs only on the first call.
	 */
	private String[] requiredAttributes = null;
	/**
	 * These static fields are initialized after all constants are constructed, so only run-time
	 * methods use them, never the constructors.
	 */
	private static final XmlResponseHandler genericXmlResponseHandler = new GenericXmlResponseHandler();
	private static final XmlResponseHandler oldXmlResponseHandler = new OldXmlResponseHandler();
	/**
	 * When set, this takes precedence over versionsArguments in getListCommandName(version).
	 */
	private transient ICommandGetter commandGetter = null;
	private ISAXResponseHandlerGetter responseHandlerGetter = null;
	private static final Logger log = Logger.getLogger(DbObjectTypeEnum.class);

	/*
	 * An object of this class describes an optional list of the arguments for the conf list of query,
	 * depending on the version of the system one monitors (supplied in the constructor)
	 */
	public static class VersionRangeArgument {
		/**
		 * Wraps the single given range in a composite range of one element rather than storing it
		 * directly.
		 */
		public VersionRangeArgument(VersionRange range, String argument) {
			this.range = new VersionRange(new VersionRange[] {range});
			this.argument = argument;
		}
		/**
		 * Converts both enum bounds to versions; inclusive is passed to VersionRange with the two
		 * bounds.
		 */
		public VersionRangeArgument(VersionEnum startVersion, VersionEnum endVersion, String argument, boolean inclusive) {
			this.range = new VersionRange(startVersion.asVersion(), endVersion.asVersion(), inclusive);
			this.argument = argument;
		}

		private VersionRange range;
		private String argument;

		public VersionRange getRange() {
			return range;
		}
		public String getArgument (){
			return argument;
		}
		public void setRange(VersionRange range) {
			this.range = range;
		}
		public void setArgument(String argument) {
			this.argument = argument;
		}
	}

	private VersionRangeArgument[] versionsArguments = null;

	public interface ICommandGetter {
		String getListCommand(VersionEnum version);
	}

	public interface ISAXResponseHandlerGetter {
		SAXResponseHandler getParser(VersionEnum version, SystemResponseData data, boolean isCompressed);
	}

	/**
	 * Used by PORT; fills in cleaning as true and no command getter.
	 */
	DbObjectTypeEnum(String dbObjectTypeStr, String listCommandName, String changeObjectType, FilterAttribute filter) {
		this(dbObjectTypeStr, listCommandName, changeObjectType, true, null, filter);
	}

	/**
	 * The common three-string form, with no version tag, getter or filter.
	 */
	DbObjectTypeEnum (String dbObjectTypeStr, String listCommandName, String changeObjectType) {
		this(null, dbObjectTypeStr, listCommandName, changeObjectType, true , null , null);
	}

	DbObjectTypeEnum(TagByVersion tagByVer, String dbObjectTypeStr, String listCommandName, String changeObjectType) {
		this(tagByVer, dbObjectTypeStr, listCommandName, changeObjectType, true , null , null);
    }

	/**
	 * Routes a version-dependent command getter into the main constructor.
	 */
	DbObjectTypeEnum (String dbObjectTypeStr, String listCommandName, String changeObjectType, ICommandGetter cmdGetter) {
		this(dbObjectTypeStr, listCommandName, changeObjectType, true , cmdGetter , null);
    }

	/**
	 * The handler getter is set after the chained constructor returns, since the main constructor
	 * has no parameter for it.
	 */
	DbObjectTypeEnum (String dbObjectTypeStr, String listCommandName, String changeObjectType,
			ICommandGetter cmdGetter, ISAXResponseHandlerGetter responseHandlerGetter) {
		this(dbObjectTypeStr, listCommandName, changeObjectType, true , cmdGetter , null);
		this.responseHandlerGetter = responseHandlerGetter;
    }

	/**
	 * Chains to the three-string constructor with a null change type, so nothing is registered in
	 * the change maps, then overrides zeroResultsIsNormal.
	 */
	DbObjectTypeEnum (String dbObjectTypeStr, String listCommandName, boolean zeroResultsIsNormal) {
		this(dbObjectTypeStr, listCommandName, null);
		this.zeroResultsIsNormal = zeroResultsIsNormal;
	}

	/**
	 * Holds a retry count and a delay that, when present, override the defaults in getRetries and
	 * getRetryDelay.
	 */
	private static class FailureQuirk {
		int nRetries;
		long delay;

		private FailureQuirk(int n, long d) {
			nRetries = n;
			delay = d;
		}
	}

	DbObjectTypeEnum (String dbObjectTypeStr, String listCommandName, String changeObjectType,
			boolean cleanAtMachineMonitorStart, ICommandGetter cmdGetter, FilterAttribute filter) {
		this(null, dbObjectTypeStr, listCommandName, changeObjectType, cleanAtMachineMonitorStart , cmdGetter , filter);
	}

	/**
	 * Constructor
	 * @param cleanAtMachineMonitorStart	 should the object table be cleared on each start of the machine monitor.
	 * 										Typically used for objects for which we cannot rely on change tracking only
	 */
	DbObjectTypeEnum (TagByVersion tagByVer, String dbObjectTypeStr, String listCommandName, String changeObjectType,
			boolean cleanAtMachineMonitorStart,
			ICommandGetter cmdGetter, FilterAttribute filter) {
		// The steps that follow read annotations with name(), which already works here because the
		// enum constant's name is fixed before its constructor body runs.
		this.tagByVer = tagByVer;
		this.objectTypeDescriptiveName = dbObjectTypeStr;
		this.listCommandName = listCommandName;
		// Registers each trimmed comma-separated name in DBUtils' shared map; if two constants
		// list the same name, the later-declared one replaces the earlier entry.
		if (changeObjectType != null) {
			final String[] types = changeObjectType.split(",");
			for(int i =0; i < types.length; i++) {
				DBUtils.changeTypeObjectTypeMapping.put(types[i].trim(), this);
			}
			DBUtils.objectTypeToChangeContext.put(this, changeObjectType);
		}
		// This range is used only when the constant carries neither @Versions nor @Version.
		final VersionRange DEFAULT_RANGE = new VersionRange(VersionEnum.Version_10_0.asVersion(), VersionEnum.Version_Unknown.asVersion(), true);
		setVersionRange(DEFAULT_RANGE);
		determineIfUsingQuirkyXML();
		// Passing null keeps either the @Action value or, with no annotation, SIMPLE_OBJECT.
		objectActions = getObjectActionForThisType(null);
		this.cleanAtMachineMonitorStart = cleanAtMachineMonitorStart;
		commandGetter = cmdGetter;
		this.filter = filter;
		parseVersionArguments();
	}
	/**
	 * Returns the unsplit change-type string given to the constructor, or null when it was null.
	 */
	public String getChangeContext() {
		return DBUtils.objectTypeToChangeContext.get(this);
	}

	/**
	 * Looks the annotation up again on every call; any reflection exception is swallowed and
	 * DEFAULT is returned.
	 */
	public DbObjectLoadingOrder getLoadingOrder() {
		try {
			if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(LoadingOrder.class)) {
				final LoadingOrder order = DbObjectTypeEnum.class.getField(name()).getAnnotation(LoadingOrder.class);
				return order.value();
			}
		} catch (Exception e) {
		}
		return DbObjectLoadingOrder.DEFAULT;
	}

	public DbHandlerType getHandlerType() {
		try {
			if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(DbHandler.class)) {
				final DbHandler dbHandler = DbObjectTypeEnum.class.getField(name()).getAnnotation(DbHandler.class);
				return dbHandler.value();
			}
		} catch (Exception e) {
		}
		return DbHandlerType.DEFAULT;
	}

	public void parseVersionArguments () {
		try	{ // Single argument
			if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(ArgumentVersion.class)) {
				final ArgumentVersion av = DbObjectTypeEnum.class.getField(name()).getAnnotation(ArgumentVersion.class);
				versionsArguments = new VersionRangeArgument[1];
				versionsArguments[0] = new VersionRangeArgument (av.from(), av.to(), av.argument(), av.inclusive());
			}
			// Multiple arguments?
			if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(MultipleArgumentVersion.class))	{
				final MultipleArgumentVersion multipleArgumentVersion = DbObjectTypeEnum.class.getField(name()).getAnnotation(MultipleArgumentVersion.class);
				ArgumentVersion[] avs = multipleArgumentVersion.argumentAndVersionTuples();
				final int argVersionCount = avs.length;
				versionsArguments = new VersionRangeArgument[argVersionCount];
				for (int i = 0; i < argVersionCount; i++) {
					final ArgumentVersion currentArgVersion = avs[i];
					versionsArguments[i] = new VersionRangeArgument (currentArgVersion.from(), currentArgVersion.to(), currentArgVersion.argument(), currentArgVersion.inclusive());
				}
			}
		} catch (SecurityException e) {
			log.error ("Failed to get annotation (ArgumentVersion) - security", e);
			throw e;
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation (ArgumentVersion) - no such field", e);
		}
	}

	/**
	 * Returns null instead of an empty array when no fields are required, so callers must
	 * null-check; for DISK it returns seven names.
	 */
	public String[] getRequiredFields () {
		try {
			if (requiredAttributes == null) {
				if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(RequiredFields.class)) {
					requiredAttributes = DbObjectTypeEnum.class.getField(name()).getAnnotation(RequiredFields.class).fields();
				} else {
					requiredAttributes = new String[0];
				}
			}
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
			throw e;
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
		return requiredAttributes.length > 0 ? requiredAttributes : null;
	}

	public String getConfGetFetchCommand (){
		try {
			if (!DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(ConfGetFetch.class)) {
				return null;
			}
			return DbObjectTypeEnum.class.getField(name()).getAnnotation(ConfGetFetch.class).command();
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
			throw e;
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
		return null;
	}
	/**
	 * Returns false both when the annotation is absent and when the lookup fails.
	 */
	public boolean isKeyedByVersion () {
		try {
			return DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(ObjectByVersion.class);
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
		return false;
	}

	/**
	 * Runs once in the constructor; the flag it sets drives both isOld and getXmlResponseHandler.
	 */
	private void determineIfUsingQuirkyXML () {
		try {
			useOldXmlHandlerWhenApplicable = DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(OldXml.class);
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
	}

	private ObjectActionsEnum getObjectActionForThisType (ObjectActionsEnum objectActionsType) {
		try {
			if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(Action.class)) {
				final ObjectActionsEnum o = DbObjectTypeEnum.class.getField(name()).getAnnotation(Action.class).value();
				if (o != objectActionsType) {
					System.out.println(this + " : " + o);
				}
				return o;
			}
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
		if (objectActionsType != null) {
			System.out.println(this + " : " + objectActionsType);
		}
		return ObjectActionsEnum.SIMPLE_OBJECT;
	}

	private void setVersionRange (VersionRange defaultRange) {
		Versions vrs = null;
		try {
			if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(Versions.class)) {
				vrs = DbObjectTypeEnum.class.getField(name()).getAnnotation(Versions.class);
				VersionRange range = new VersionRange(new VersionRange[0]);
				for (final Version v:vrs.value()) {
					range = new VersionRange (new VersionRange[] {range, makeVersionRange(v)});
				}
				supportVersionRange = range;

			}
			else if (DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(Version.class))	{
				final Version v =DbObjectTypeEnum.class.getField(name()).getAnnotation(Version.class);
				supportVersionRange = makeVersionRange(v);
				isSDS = v.isSDS();
			} else {
				supportVersionRange = defaultRange;
			}
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
	}

	/**
	 * Forces an inclusive upper bound when to is Version_Unknown, so an open-ended range also
	 * covers unknown versions; otherwise the annotation's inclusive flag applies.
	 */
	private VersionRange makeVersionRange(Version v) {
		return new VersionRange (v.from().asVersion().toString(), v.to().asVersion().toString(), v.to() == Version_Unknown ? true : v.inclusive());
	}

	/**
	 * Lower-cases the declared tag, e.g. "IPINTERFACE_ADDRESS" becomes "ipinterface_address"; a
	 * null tag stays null.
	 */
	public String getDescriptiveName() {
		if (objectTypeDescriptiveName == null) {
			return null;
		}
		return objectTypeDescriptiveName.toLowerCase();
	}

	/**
	 * Returns the descriptive name as declared (not lower-cased), for comparison purposes when looking up an object.
	 */
	public String getDescriptiveNameForCompare() {
		return objectTypeDescriptiveName;
	}

	/**
	 * Without a TagByVersion this is the plain lower-cased tag; only IB_PORT supplies one.
	 */
	public String getDescriptiveNameByVersion(final VersionEnum ver) {
		if (tagByVer == null) {
			return getDescriptiveName();
		}
		return tagByVer.getTag(ver).toLowerCase();
	}

	/**
	 * Returns the enum constant name, which can differ from the tag: REMOTE_MIRROR versus
	 * "MIRROR".
	 */
	public String getDBName() {
		return name();
	}

	public String getListCommandName() {
		return listCommandName;
	}

	/**
	 * Priority order: a null version gives the bare command, then the command getter, then
	 * matching version arguments, then the bare command. For example, POOL on a version inside its
	 * range yields "pool_list managed=all".
	 */
	public String getListCommandName(final VersionEnum version) {
		if (version == null) {
			return getListCommandName();
		}
		if (commandGetter != null) {
			return commandGetter.getListCommand(version);
		}
		if (versionsArguments != null) {
			// TODO - when getListCommandName() will return ArrayList of all the arguments - remove this cumbersome code:
			final String[] additionalArguments = versionArguments(version.asVersion());
			if (additionalArguments != null) {
				final StringBuffer resultCommand = new StringBuffer(getListCommandName());
				for (final String arg:additionalArguments) {
					resultCommand.append(" ").append(arg);
				}
				return resultCommand.toString();
			}
		}
		return getListCommandName();
	}
	/**
	 * The custom handler getter applies only when the system version is known; otherwise a generic
	 * SAX handler is initialized with the OLD or MULTI type, the version-specific tag and the
	 * required fields, which may be null.
	 */
	public SAXResponseHandler getParser(final DBUtils db, final SystemState systemState, final SystemResponseData data, final boolean isCompressed) {
		final VersionEnum version = systemState.getSystemVersionEnum();
		if (version != null && responseHandlerGetter != null) {
			return responseHandlerGetter.getParser(version, data, isCompressed);
		}
		final SAXResponseHandler h = new SAXResponseHandler (db, data, false, isCompressed);
		final boolean isOld = isOld(version);
		final String[] requiredFields = getRequiredFields();
		h.init(isOld ? SAXFlatClient.OBJECT_HANDLER_TYPE.OLD : SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, getDescriptiveNameByVersion(systemState.getSystemVersionEnum()), requiredFields);
		return h;
	}

	//TODO: We need to fix this so that all these map ins and outs of this Enum are defined as part of the Enum itself. No
	//real reason to make them dependent on other objects.
	private static final Map<String,DbObjectTypeEnum> mapValues = new HashMap<String, DbObjectTypeEnum>();
	
	/**
	 * Matches on the lower-cased enum name, not on the tag, so "Ipinterface" finds IPINTERFACE; an
	 * unknown name returns null.
	 */
	public static DbObjectTypeEnum getObjectType(final String objectTypeStr) {
		return mapValues.get(objectTypeStr.toLowerCase());
	}
	
	static {
 		for (final DbObjectTypeEnum dbObjectType : EnumSet.allOf(DbObjectTypeEnum.class)) {
 			mapValues.put(dbObjectType.name().toLowerCase(), dbObjectType);
 		}
	}

	/**
	 * A null state is unsupported. SDS-only constants also require systemState.isSDS(), while
	 * other constants ignore it.
	 */
	public boolean supports(final SystemState systemState) {
		if (systemState == null) {
			return false;
		}
		return supports(systemState.getSystemVersion()) && (!isSDS || systemState.isSDS());
	}

	/**
	 * Parses the version string and checks it against the range fixed at construction.
	 */
	public boolean supports(final String ver) {
		return supportVersionRange.includes(new VersionRange.Version(ver));
	}


	/**
	 * Returns only the arguments whose ranges include the version, in annotation order, and null
	 * rather than an empty array when none match.
	 */
	public String[] versionArguments (final String ver) {
		if (versionsArguments == null) {
			return null;
		}
		final VersionRange.Version versionToChecks = new VersionRange.Version(ver);
		if (versionsArguments.length == 1) {
				if (versionsArguments[0].getRange().includes(versionToChecks)) {
					return new String[] {versionsArguments[0].getArgument()};
				}
				return null;
		} else if (versionsArguments.length == 0) {
			return null;
		} else {
			final ArrayList<String> resArgs = new ArrayList<String>(versionsArguments.length);
			for (final VersionRangeArgument arg: versionsArguments) {
				if (arg.getRange().includes(versionToChecks)) {
					resArgs.add(arg.getArgument());
				}
			}
			if (resArgs.size() > 0) {
				return resArgs.toArray(new String[resArgs.size()]);
			}
		}
		return null;
	}
	/**
	 * Delegates to the factory with the actions kind chosen at construction, this constant and the
	 * changes-get flag.
	 */
	public SimpleObjectActions getObjectActions(final boolean isDuringChangesGet) {
		return ObjectActionsFactory.createObjectActions(objectActions, this, isDuringChangesGet);
	}

	public boolean shouldCleanAtMachineMonitoringStart() {
		return cleanAtMachineMonitorStart;
	}
	/**
	 * True exactly when the tag is null, as for DOMAIN_ASSOCIATION, LDAP_FULL_CONFIG and ALERT.
	 */
	public boolean hasSubTypes() {
		return getDescriptiveName() == null;
	}

	public int getRetries(final int defaultRetries) {
		if (quirk != null) {
			return quirk.nRetries;
		}
		return defaultRetries;
	}

	public long getRetryDelay(final long defaultDelay) {
		if (quirk != null) {
			return quirk.delay;
		}
		return defaultDelay;
	}

	private XmlResponseHandler getXmlResponseHandler(final VersionEnum ver) {
		if (ver != null && useOldXmlHandlerWhenApplicable && Version_10_1.compareTo(ver) >= 0) {
			return oldXmlResponseHandler;
		}
		return genericXmlResponseHandler;
	}

	/**
	 * Uses the same test as getXmlResponseHandler, so the SAX path and the DOM path agree on what
	 * counts as old.
	 */
	public boolean isOld(final VersionEnum ver) {
		return ver != null && useOldXmlHandlerWhenApplicable && Version_10_1.compareTo(ver) >= 0;
	}

	/**
	 * The handler is chosen per call from the version, so one constant may be parsed differently
	 * on different systems.
	 */
	public List<Element> getObjectsFromXmlResponse (final Element contentElement, final VersionEnum ver) {
		return getXmlResponseHandler(ver).getObjectsFromXmlResponse(contentElement, this, ver);
	}

	/**
	 * Uses the same version-based handler choice as getObjectsFromXmlResponse.
	 */
	public void extractValuesFromResponseIntoPropertiesMap(final Element objectElement,
			final Map<String, String> objectPropertiesMap, final DBUtils.ElementHandler handler, final VersionEnum ver) {
		getXmlResponseHandler(ver).extractValuesFromResponseIntoPropertiesMap(objectElement, objectPropertiesMap, handler);
	}

	public boolean isZeroResultsNormal() {
		return zeroResultsIsNormal;
	}
	public boolean isExperimental() {
		try {
			return DbObjectTypeEnum.class.getField(name()).isAnnotationPresent(Experimental.class);
		} catch (SecurityException e) {
			log.error ("Failed to get annotation - security", e);
		} catch (NoSuchFieldException e) {
			log.error ("Failed to get annotation - no such field", e);
		}
		return false;
	}
	
	public static void main (final String args[]) {
		for (final DbObjectTypeEnum o:DbObjectTypeEnum.values()) {
			if (o.isExperimental()) {
				System.out.println(o);
			}
		}
	}
	
	public FilterAttribute getFilter() {
		return filter;
	}

	/**
	 * Lets a constant's tag depend on the system version; getDescriptiveNameByVersion uses it when
	 * present.
	 */
	private interface TagByVersion {
		String getTag(VersionEnum ver);
	}

	public boolean isMultiTenant() {
		return getHandlerType() != null && getHandlerType().isMultiTenant();
	}

	/**
	 * Builds an actions helper with isDuringChangesGet false and tests only its runtime class.
	 */
	public boolean isTopLevel() {
		return this.getObjectActions(false) instanceof MultiTenancyTopLevelActions;
	}
}
