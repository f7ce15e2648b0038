/*
 * Abstract base for computed sort attributes that depend on a system's module records. The
 * constructor stores the module collection, and subclasses call getInterfaceModulesCount to derive
 * a value from it.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;
import com.obtaren.msms.db.IDBObject;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AModulesDependentSortAttr implements
	ComputedSortAttModifier.IComputedSortAtt {

    /**
     * Modules of a system.
     */
    private Collection<IDBObject> modules = null;

    protected AModulesDependentSortAttr(Collection<IDBObject> modules) {
	// A null collection becomes an empty list, so the loop below never meets null and simply
	// returns 0.
	if (modules == null) {
	    modules = new ArrayList<IDBObject>();
	}
	this.modules = modules;
    }

    /**
     * The number of modules with data interface available (iscsi or fc)
     */
    protected int getInterfaceModulesCount() {
	int intModules = 0;
	for (IDBObject module : this.modules) {
	    String ioAllowed = module.getFieldValue("io_allowed");
	    String fcPortCountStr = module.getFieldValue("fc_port_count");
	    String iscsiPortCountStr = module
		    .getFieldValue("ethernet_port_count");
	    // Counts that Util.isEmpty treats as empty count as zero; any other non-integer text makes
	    // Integer.parseInt throw NumberFormatException out of this method.
	    int fcPortCount = Util.isEmpty(fcPortCountStr) ? 0 : Integer
		    .parseInt(fcPortCountStr);
	    int iscsiPortCount = Util.isEmpty(iscsiPortCountStr) ? 0
		    : Integer.parseInt(iscsiPortCountStr);
	    // Example: io_allowed "YES", fc_port_count "0" and ethernet_port_count "2" counts the
	    // module, because the match ignores case and one port type is enough.
	    if ("yes".equalsIgnoreCase(ioAllowed)
		    && (fcPortCount > 0 || iscsiPortCount > 0)) {
		intModules++;
	    }
	}
	return intModules;
    }

}
