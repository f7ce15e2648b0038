package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.io.Serializable;
import java.util.Collection;

/**
 * An interface for descriptors that will be sent form the client to the server.
 * The descriptors will contain lightweight information that the server will translate
 * to a modifier.
 */
public interface IModifierDescriptor extends Serializable
{
  /**
   * Creates a modifier (done on the server side).
   * @param systemID the system ID
   * @param dbAccessor an interface that allows access to the DB in a specific connection (accessed via the interface).
   * @return a modifier
   */
  IObjectModifier createModifier(String systemID, AbstractObjectFetcher.IDBAccess dbAccessor);

  /**
   * Gets data base types that the descriptor use (needed for determining which connection to use).
   * @return list of db types
   */
  Collection<DbObjectTypeEnum> getUsedDbTypes();
}
