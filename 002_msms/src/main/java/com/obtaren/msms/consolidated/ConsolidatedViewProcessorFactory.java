/*
 * Maps each consolidated request type to a creator that builds the matching view processor for a
 * given monitor, and hands back a fresh processor per request. A single eagerly built instance,
 * reached through instance(), owns the map. Its private constructor fills the map once. After
 * that, this class only reads the map, inside create(). A request type with no registered creator
 * yields null rather than an exception, so callers must check the result before using it.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.views.consistency_groups.ConsistencyGroupsViewProcessor;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.CscgAndCssgViewProcessor;
import com.obtaren.msms.consolidated.views.cscg_and_cssg_rest.CscgAndCssgRestProcessor;
import com.obtaren.msms.consolidated.views.domains.DomainsViewProcessor;
import com.obtaren.msms.consolidated.views.hardware.HardwareViewProcessor;
import com.obtaren.msms.consolidated.views.hosts_and_clusters.HostsAndClustersViewProcessor;
import com.obtaren.msms.consolidated.views.hosts_connectivity.HostsConnectivityViewProcessor;
import com.obtaren.msms.consolidated.views.iscsi_connectivity.ISCSIConnectivityViewProcessor;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesProcessor;
import com.obtaren.msms.consolidated.views.migration.MigrationViewProcessor;
import com.obtaren.msms.consolidated.views.mirroring.MirroringViewProcessor;
import com.obtaren.msms.consolidated.views.multi_system.MultiSystemSingleObjectTypeProcessor;
import com.obtaren.msms.consolidated.views.olvm.OLVMViewProcessor;
import com.obtaren.msms.consolidated.views.push_notification_preference.PushNotificationPreferenceViewProcessor;
import com.obtaren.msms.consolidated.views.qos_performance_class.QoSPerformanceClassViewProcessor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeProcessor;
import com.obtaren.msms.consolidated.views.storage_pools.StoragePoolsViewProcessor;
import com.obtaren.msms.consolidated.views.users.UsersViewProcessor;
import com.obtaren.msms.consolidated.views.volumes_and_snapshots.VolumesAndSnapshotsViewProcessor;
import com.obtaren.msms.consolidated.views.volumes_by_hosts.VolumesByHostsViewProcessor;
import com.obtaren.msms.consolidated.views.volumes_by_pools.VolumesByPoolsViewProcessor;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.HashMap;
import java.util.Map;

public class ConsolidatedViewProcessorFactory {
	
	/**
	 * Built when the class loads, so instance() never returns null and the constructor's
	 * registrations are complete before any caller can reach create().
	 */
	private static ConsolidatedViewProcessorFactory instance = new ConsolidatedViewProcessorFactory(); 
	
	/**
	 * One implementation per request type; each call builds a new processor bound to the monitor
	 * passed in, so processors are not shared between requests.
	 */
	public interface IConsolidatedViewProcessorCreator {
		public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor);
	}
	
	/**
	 * Declared with an initializer, so it is assigned before the constructor body runs its put
	 * calls. Keys are unique: registering the same request type twice would leave only the later
	 * creator.
	 */
	private Map<CONSOLIDATED_REQUEST_TYPE, IConsolidatedViewProcessorCreator> creators = new HashMap<>();
	
	/**
	 * Looks up the creator for the type and delegates to it, passing the monitor through
	 * unchanged; for example STORAGE_POOLS yields a new StoragePoolsViewProcessor(monitor). A null
	 * type also ends in the null branch, because HashMap.get(null) finds no registered key.
	 */
	public AConsolidatedViewProcessor create(CONSOLIDATED_REQUEST_TYPE consolidatedRequestType, MsmsMonitor monitor) {
		IConsolidatedViewProcessorCreator icvpc = creators.get(consolidatedRequestType);
		if (icvpc != null) {
			return icvpc.createConsolidatedViewProcessor(monitor);
		} else {
			// Unregistered types are signalled by null, not by an exception, so adding a new
			// request type without a put below makes create() return null for it.
			return null;
		}
	}

	/**
	 * Every caller receives the same object, so all of them share one creator map.
	 */
	public static ConsolidatedViewProcessorFactory instance() {
		return instance;
	}
	
	/**
	 * Private, so the static field is the only instance. To support a new request type, add one
	 * put here whose creator returns the new processor.
	 */
	private ConsolidatedViewProcessorFactory() {
		creators.put(CONSOLIDATED_REQUEST_TYPE.STORAGE_POOLS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new StoragePoolsViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_POOLS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new VolumesByPoolsViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.VOLUME_AND_SNAPSHOTS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new VolumesAndSnapshotsViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.CONSISTENCY_GROUPS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new ConsistencyGroupsViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_HOSTS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new VolumesByHostsViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.HOSTS_AND_CLUSTERS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new HostsAndClustersViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.QOS_PERFORMANCE_CLASS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new QoSPerformanceClassViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.HOSTS_CONNECTIVITY, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new HostsConnectivityViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.MIRRORING, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new MirroringViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.MIGRATION, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new MigrationViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.OLVM, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new OLVMViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.ISCSI_CONNECTIVITY, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new ISCSIConnectivityViewProcessor(monitor);
			}
		});
		
		creators.put(CONSOLIDATED_REQUEST_TYPE.USERS, new IConsolidatedViewProcessorCreator() {
			@Override
			public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
				return new UsersViewProcessor(monitor);
			}
		});
		
			// The entries from here on follow the same pattern as those above; the deeper
			// indentation changes nothing.
			creators.put(CONSOLIDATED_REQUEST_TYPE.SINGLE_OBJECT_TYPE, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new SingleObjectTypeProcessor(monitor);
				}
			});
			
			creators.put(CONSOLIDATED_REQUEST_TYPE.MULTI_SYSTEM_SINGLE_OBJECT_TYPE, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new MultiSystemSingleObjectTypeProcessor(monitor);
				}
			});
			
			creators.put(CONSOLIDATED_REQUEST_TYPE.SINGLE_OBJECT_MAPPED_VOLUMES, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new MappedVolumesProcessor(monitor);
				}
			});
			
			creators.put(CONSOLIDATED_REQUEST_TYPE.PUSH_NOTIFICATION_PREFERENCE, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new PushNotificationPreferenceViewProcessor(monitor);
				}
			});
			
			creators.put(CONSOLIDATED_REQUEST_TYPE.DOMAINS, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new DomainsViewProcessor(monitor);
				}
			});
		
			// CROSS_SYSTEM_CGS and CROSS_SYSTEM_CGS_REST are separate keys with different
			// processor classes, so each request type gets its own processor.
			creators.put(CONSOLIDATED_REQUEST_TYPE.CROSS_SYSTEM_CGS, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new CscgAndCssgViewProcessor(monitor);
				}
			});
			creators.put(CONSOLIDATED_REQUEST_TYPE.CROSS_SYSTEM_CGS_REST, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new CscgAndCssgRestProcessor(monitor);
				}
			});
		
			// Last registration; the map is complete once the constructor returns.
			creators.put(CONSOLIDATED_REQUEST_TYPE.HARDWARE, new IConsolidatedViewProcessorCreator() {
				@Override
				public AConsolidatedViewProcessor createConsolidatedViewProcessor(MsmsMonitor monitor) {
					return new HardwareViewProcessor(monitor);
				}
			});
	}
}
