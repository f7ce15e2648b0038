/*
 * Declares setting a request field's value from a resolving token and reading it back.
 */
package com.obtaren.msms.rest.common.configuration;

public interface IRequestFieldResolver {
   public String setValue(String fieldName, String resolvingToken);

   public String getValue(String fieldName);
}
