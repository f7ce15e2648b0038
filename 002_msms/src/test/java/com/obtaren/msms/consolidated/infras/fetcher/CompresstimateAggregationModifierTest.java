/*
 * Checks that CompresstimateAggregationModifier, given a pool, sums the compression saving of that
 * pool's volumes from their compresstimate rows and leaves out a volume whose used capacity is
 * empty. The rows live in an InMemoryViewData, and a dynamic proxy exposes them as the modifier's
 * database access, so the modifier reads exactly the rows added here.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import static org.junit.Assert.assertEquals;

import com.obtaren.msms.consolidated.InMemoryViewData;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The potential compression saving of a pool in the pools view, summed over its volumes.
 */
public class CompresstimateAggregationModifierTest {

	@Test
	public void volumeWithoutUsedCapacityIsSkipped() {
		// Pool 7 has two volumes with the same ratio 25; only volume 1 has a used capacity.
		final InMemoryViewData data = new InMemoryViewData()
				.add("s1", DbObjectTypeEnum.POOL, "id", "7")
				.add("s1", DbObjectTypeEnum.VOLUME, "id", "1", "pool", "7", "used_capacity_MiB", "2000")
				.add("s1", DbObjectTypeEnum.VOLUME, "id", "2", "pool", "7", "used_capacity_MiB", "")
				.add("s1", DbObjectTypeEnum.VOL_COMPRESSTIMATE, "id", "c1", "vol_uid", "1", "ratio", "25")
				.add("s1", DbObjectTypeEnum.VOL_COMPRESSTIMATE, "id", "c2", "vol_uid", "2", "ratio", "25");
		// The handler ignores which interface method is called and always answers
		// data.objects(args[0], args[1]), so every method the modifier uses must take the system
		// name and the object type as its first two arguments.
		AbstractObjectFetcher.IDBAccess db = (AbstractObjectFetcher.IDBAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AbstractObjectFetcher.IDBAccess.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return data.objects((String) args[0], (DbObjectTypeEnum) args[1]);
					}
				});
		ConsolidatedObject pool = new ConsolidatedObject(data.object("s1", DbObjectTypeEnum.POOL, "7"), "s1", CONSOLIDATED_OBJECT_TYPE.POOL);

		new CompresstimateAggregationModifier(db, "pool").modifyObject(pool);

		// Expected value: 25 percent of volume 1's 2000 MiB, i.e. 2000 * 25 / 100 = 500; volume 2
		// must add nothing, and the field is compared as the string "500".
		assertEquals("500", pool.getFieldValue("compresstimate_saving_MiB"));
	}
}
