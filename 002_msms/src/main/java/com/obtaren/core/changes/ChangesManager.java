/*
 * Builds the command that asks a system for its changes and the SAX handler that reads the reply,
 * using process-wide hooks that newChangesHandler reads at call time. The hooks must therefore be
 * set before handlers are made; a handler made earlier keeps the values it was given. The
 * handler's RequiredFieldsFilter runs after each element and trims the changes read so far.
 */
package com.obtaren.core.changes;

import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.IDBUtils;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the replies of a system's changes command ("changes_get"). The hooks are set once for
 * the process by the monitor when it attaches its DB: the key builder names the fields of a
 * change's object as the DB keeps them, the DB metadata tells which fields the DB keeps for a
 * change context, and the DB converter is the DB the changes are applied to.
 */
public class ChangesManager {

	/** The command that returns the changes of a system from a change index on. */
	public static final String CHANGES_COMMAND = "changes_get";

	/** Argument of CHANGES_COMMAND: the index of the first change wanted. */
	public static final String FIRST_INDEX_ARGUMENT = "start_index";

	/**
	 * volatile, so a hook set on one thread is seen by reader threads without locking; any hook
	 * may stay null.
	 */
	private static volatile SAXResponseHandler.IKeyBuilder keyBuilder = null;
	private static volatile SAXResponseHandler.IDBMetadata dbMetadata = null;
	private static volatile IDBUtils dbConverter = null;

	public static void setSAXBaseKeyBuilder(SAXResponseHandler.IKeyBuilder builder) {
		keyBuilder = builder;
	}

	public static void setDBMetadata(SAXResponseHandler.IDBMetadata metadata) {
		dbMetadata = metadata;
	}

	public static void setDBConverter(IDBUtils converter) {
		dbConverter = converter;
	}

	/**
	 * @return the DB the changes are applied to, or null when none was attached
	 */
	public static IDBUtils getDBConverter() {
		return dbConverter;
	}

	/**
	 * @return the command that asks a system for its changes from firstChangeIndex on
	 */
	public static String getChangesCommand(long firstChangeIndex) {
		// For index 42 this gives "changes_get start_index=42".
		return CHANGES_COMMAND + " " + FIRST_INDEX_ARGUMENT + "=" + firstChangeIndex;
	}

	/**
	 * A handler that reads a reply of the changes command into data: its change index and
	 * changes session id, and one ChangeObject per change. When DB metadata is set, a change of a
	 * simple context keeps only the fields the DB keeps for it (and the object's id), as a list
	 * reply does.
	 */
	public static SAXResponseHandler newChangesHandler(SystemResponseData data, boolean isCompress) {
		SAXResponseHandler handler = new SAXResponseHandler(keyBuilder, data, false, isCompress);
		// Read once into a local, so the null check and the call below see the same builder even
		// if the hook is replaced meanwhile.
		SAXResponseHandler.IKeyBuilder builder = keyBuilder;
		// With no key builder, the object id field is taken to be "id", and the filter never trims
		// that field.
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.CHANGES_GET, null, null,
				new RequiredFieldsFilter(data, dbMetadata, builder == null ? "id" : builder.getKeyForObjectId()));
		return handler;
	}

	/**
	 * Trims each change to the fields its context keeps, once the change was read. Nested values
	 * (keys "field\t...") go with their top field.
	 */
	private static class RequiredFieldsFilter implements ISAXEventHandler {

		private static final String NESTED_KEY_SEPARATOR = "\t";

		private final SystemResponseData data;
		private final SAXResponseHandler.IDBMetadata metadata;
		private final String idKey;
		/**
		 * Position of the first change in data not yet trimmed, so each change is trimmed only
		 * once however many elements end.
		 */
		private int changesDone = 0;

		RequiredFieldsFilter(SystemResponseData data, SAXResponseHandler.IDBMetadata metadata, String idKey) {
			this.data = data;
			this.metadata = metadata;
			this.idKey = idKey;
		}

		public boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> objectValues) {
			return true;
		}

		/**
		 * Runs at the end of every element, but the loop only reaches changes appended since the
		 * last call. With 3 changes done and 5 in the list, it trims the changes at positions 3
		 * and 4.
		 */
		public void endElement(IElementHandler elementHandler, int level, String elementName) {
			List<ChangeObject> changes = data.getChangeObjects();
			for (; changesDone < changes.size(); changesDone++) {
				trim(changes.get(changesDone));
			}
		}

		private void trim(ChangeObject change) {
			// The fields of a change inside another object (a complex context) are not the fields
			// of the context's own objects, so they are kept whole.
			if (metadata == null || change.getData() == null || change.getObjectType() == null || change.isComplexedContext())
				return;
			String[] required = metadata.getRequiredFields(change.getObjectType());
			if (required == null)
				return;
			// The field names go into a set, so the test for each key below is a hash lookup
			// rather than a scan of the array.
			Set<String> kept = new HashSet<String>();
			for (String field : required)
				kept.add(field);
			// Removing through the iterator is what allows the map to change while its keys are
			// walked.
			Iterator<String> keys = change.getData().keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				int separator = key.indexOf(NESTED_KEY_SEPARATOR);
				// For the key "size\tunit" the field is "size", so the nested value stays whenever
				// "size" is kept.
				String field = (separator < 0) ? key : key.substring(0, separator);
				if (!kept.contains(field) && !field.equals(idKey))
					keys.remove();
			}
		}
	}
}
