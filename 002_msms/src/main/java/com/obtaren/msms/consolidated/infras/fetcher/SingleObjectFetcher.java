/*
 * A concrete AbstractObjectFetcher with no behaviour of its own. Its two constructors pair a
 * consolidated type with either a DbObjectTypeEnum or a PersistentDbObjectTypeEnum and pass both
 * to the base class.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

public class SingleObjectFetcher extends AbstractObjectFetcher
{
    public SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE consolidatedType,
            DbObjectTypeEnum dbObjectTypeEnum)
    {
        super(consolidatedType, dbObjectTypeEnum);
    }
    
    public SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE consolidatedType, PersistentDbObjectTypeEnum dbObjectTypeEnum)
    {
        super(consolidatedType, dbObjectTypeEnum);
    }
}
