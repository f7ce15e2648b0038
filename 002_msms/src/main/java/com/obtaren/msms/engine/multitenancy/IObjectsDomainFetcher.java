/*
 * Contract for reading a system's domain mapping rows as column-to-value maps.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.state.SystemState;

import java.util.Collection;
import java.util.Map;

public interface IObjectsDomainFetcher
{

    public Collection<Map<String, String>> fetchDomainsTable(SystemState system);
}
