/*
 * Describes one configurable action: its mandatory and optional request parameters, per-field
 * validators and converters, rules that fill parameters from path values, exclusive parameter
 * pairs, and the static factory method that builds the operation. Configuration is fed in through
 * setFactory and the process* methods, then configurationLoadingFinished cross-checks all of it
 * and caches the reflective Method. It must run before getMcOperation, which reads that cached
 * method. At request time validateAndUpdateRequest merges path values into the request, checks
 * exclusive groups, and then checks and converts each parameter. getMcOperation then maps request
 * values onto the method's String arguments in signature order.
 */
package com.obtaren.msms.rest.common.configuration;

import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.Status;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.common.configuration.converters.ConvertersFactory;
import com.obtaren.msms.rest.common.configuration.converters.IStringConverter;
import com.obtaren.msms.rest.common.configuration.validators.ExclusiveParametersHandler;
import com.obtaren.msms.rest.common.configuration.validators.IStringValidator;
import com.obtaren.msms.rest.common.configuration.validators.ValidatorsFactory;
import com.obtaren.operationsManager.operations.McOperation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

/**
 * Filled once while configuration loads, then only read per request. Each rule field stays null
 * until its kind is first defined, and the lookup methods treat null as having no rules.
 */
public class ActionDescriptor {
    private static final Logger log = Logger.getLogger(ActionDescriptor.class);
    /**
     * Literal text used in error messages and also as the signature placeholder for an argument
     * that takes no request parameter.
     */
    private static final String NULL = "null";

    private String actionName = null;
    /**
     * Names that every request must carry; defined once, through processMandatoryParams.
     */
    private HashSet<String> mandatoryParams = null;
    private HashSet<String> optionalParams = null;

    private Class<?> factory = null;
    private String methodName = null;
    /**
     * Factory method argument names in signature order; a null entry means that argument is always
     * passed as null.
     */
    private String[] argsNames = null;
    /**
     * Set to String.class once per argument by configurationLoadingFinished. While it is still
     * null, getMethod refuses to run.
     */
    private Class<?>[] argsTypes = null;
    /**
     * Cached result of getMethod; getMcOperation invokes it directly, so it must be set before any
     * request is served.
     */
    private Method method = null;

    private HashMap<String, IStringValidator> validators = null;
    /**
     * Maps a request parameter name to the path parameter name whose value fills it.
     */
    private HashMap<String, String> namesResolvingMap = null;

    private HashMap<String, IStringConverter> converters = null;
    /**
     * Created on the first exclusive pair; null means there are no groups to check.
     */
    private ExclusiveParametersHandler xorHolder = null;

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return this.actionName;
    }

    public void processMandatoryParams(String params) {
        processParams(params, false);
    }

    public void processOptionalParams(String params) {
        processParams(params, true);
    }

    public void processValidator(String fieldName, String descriptor) {
        if (fieldName == null) {
            log.error("Illegal field name: " + NULL);
            throw new IllegalArgumentException("Illegal field name: " + NULL);
        }

        if (descriptor == null) {
            log.error("Illegal descriptor: " + NULL);
            throw new IllegalArgumentException("Illegal descriptor: " + NULL);
        }

        if (this.validators == null) {
            this.validators = new HashMap<String, IStringValidator>();
        }

        // here the validators created by the name must be held;
        // not allowed to have two rules for the same field
        if(this.validators.containsKey(fieldName)) {
            log.error("Validation rule duplication: " + fieldName);
            throw new IllegalArgumentException("Validation rule duplication: " + fieldName);
        }

        // The descriptor text selects the validator; a null result means the factory knows no such
        // rule.
        IStringValidator validator = ValidatorsFactory.getValidator(descriptor);

        if (validator == null) {
            log.error("No validators found for: " + descriptor);
            throw new IllegalArgumentException("No validators found for: " + descriptor);
        }

        this.validators.put(fieldName, validator);
    }

    public void processResolvingMapping(String fieldName, String value) {
        if (fieldName == null) {
            log.error("Illegal field name: " + NULL);
            throw new IllegalArgumentException("Illegal field name: " + NULL);
        }

        if (value == null) {
            log.error("Illegal value: " + NULL);
            throw new IllegalArgumentException("Illegal descriptor: " + NULL);
        }

        if (this.namesResolvingMap == null) {
            this.namesResolvingMap = new HashMap<String, String>();
        }

        if (this.namesResolvingMap.containsKey(fieldName)) {
            log.error("Resolving rule duplication: " + fieldName);
            throw new IllegalArgumentException("Resolving rule duplication: " + fieldName);
        }

        // Only the value is trimmed; the key is stored as given, so lookups must use the exact
        // field name.
        this.namesResolvingMap.put(fieldName, value.trim());
    }

    public String getResourceVariableName(String fieldName) {
        if(this.namesResolvingMap == null) {
            return null;
        }
        return this.namesResolvingMap.get(fieldName);
    }

    /**
     * Binds a converter, chosen by its rule text, to a field; a field may have only one converter.
     */
    public void processCoverter(String fieldName, String rule) {
        if (this.converters == null) {
            this.converters = new HashMap<String, IStringConverter>(5);
        }

        IStringConverter converter = ConvertersFactory.getConverter(rule);
        if (converter == null) {
            log.error("Converters: illegal rule: " + rule);
            throw new IllegalArgumentException("Illegal rule");
        }

        // put returns the earlier converter when the field was already bound, which is how a
        // duplicate is detected.
        if (this.converters.put(fieldName, converter) != null) {
            log.error("Converters duplication for field: " + fieldName);
            throw new IllegalArgumentException("Converters duplication for field: " + fieldName);
        }
    }

    public IStringConverter getConverter(String fieldName) {
        if (this.converters == null) {
            return null;
        }
        return this.converters.get(fieldName);
    }

    public boolean isMandatory(String name) {
        if (this.mandatoryParams == null) {
            return false;
        }
        return this.mandatoryParams.contains(name);
    }

    /**
     * A name is known if it is in either set. The same test rejects undeclared signature arguments
     * and unknown request parameters.
     */
    public boolean containsParam(String paramName) {
        if (this.mandatoryParams != null) {
            if (this.mandatoryParams.contains(paramName)) {
                return true;
            }
        }

        if (this.optionalParams != null) {
            if (this.optionalParams.contains(paramName)) {
                return true;
            }
        }

        return false;
    }

    public Class<?> getFactory() {
        return this.factory;
    }

    void setFactory(Class<?> factory) {
        this.factory = factory;
    }

    /**
     * Looks up a public method on the factory class named methodName whose parameters are all
     * String, and caches it. setFactory and configurationLoadingFinished must have run first, or
     * IllegalStateException is thrown.
     */
    public Method getMethod() throws NoSuchMethodException, SecurityException {
        if (this.argsTypes == null || this.factory == null) {
            String text = "ActionDescriptor is not initialized";
            log.error(text);
            throw new IllegalStateException(text);
        }

        if (this.method == null) {
            try {
                this.method = this.factory.getMethod(this.methodName, this.argsTypes);
            } catch (SecurityException se) {
                log.error("Cannot access method: " + this.methodName);
                throw se;
            } catch (NoSuchMethodException ne) {
                log.error("Method with defined signature not found: " + this.methodName);
                throw ne;
            }
        }
        return this.method;
    }

    /**
     * Parses a signature such as 'create(id, null, name)' into methodName 'create' and argsNames
     * ['id', null, 'name']. Types are not written in it; they are fixed to String later.
     */
    public void processMethod(String signature) {
        if (signature == null) {
            String text = "Illegal signature: " + NULL;
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        if (this.methodName != null) {
            String text = "Method signature: duplicated definition";
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        signature = signature.trim();
        if (signature.length() == 0) {
            String text = "Illegal signature: empty";
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        int argsStart = signature.indexOf('(');
        // -1 means there is no '(' and 0 means the name part is missing, as in '(id)'.
        if (argsStart < 1) {
            String text = "Illegal signature format";
            log.error(text);
            throw new IllegalConfigurationException(text);
        }
        this.methodName = signature.substring(0, argsStart).trim();
        if (this.methodName.length() == 0) {
            String text = "Illegal method name: empty";
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        // Taking the last ')' keeps everything between the first '(' and it as the argument list;
        // text after it is ignored.
        int argsEnd = signature.lastIndexOf(')');
        if (argsEnd == -1) {
            String text = "Illegal signature format: " + signature;
            log.error(text);
            throw new IllegalConfigurationException(text);
        }
        String argsString = signature.substring(argsStart + 1, argsEnd);
        argsString = argsString.trim();

        // Empty parentheses give no arguments, because split never returns an empty array for "".
        String[] args = (argsString.length() == 0) ? new String[0] : argsString.split(",");
        this.argsNames = new String[args.length];

        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            // An argument written literally as null keeps its slot but never receives a request
            // value.
            if (NULL.compareTo(arg) != 0) {
                this.argsNames[i] = arg;
            } else {
                this.argsNames[i] = null;
            }
        }
    }

    /**
     * Accepts pairs such as 'a:b, c:d', each added as a separate group to the exclusive handler.
     * Repeated calls add more groups rather than failing.
     */
    public void processExclusiveGroup(String value) {
        if (value == null) {
            String text = "Illegal value of exlusive parameters rule: " + NULL;
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        value = value.trim();
        if (value.length() == 0) {
            String text = "Illegal value of exlusive parameters rule: " + NULL;
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        String[] pairs = value.split(",");
        for (String pair : pairs) {
            String[] elements = pair.trim().split(":");
            // 'a:b:c' yields three elements and 'a:' only one, because split drops trailing empty
            // strings; both are rejected.
            if (elements.length != 2) {
                String text = "Illegal value of exlusive parameters rule: " + NULL;
                log.error(text);
                throw new IllegalConfigurationException(text);
            }

            elements[0] = elements[0].trim();
            elements[1] = elements[1].trim();

            if (this.xorHolder == null) {
                this.xorHolder = new ExclusiveParametersHandler();
            }
            this.xorHolder.addGroup(elements);
        }
    }

    /**
     * 'id, name' becomes {id, name}. An inner empty item, as in 'id,,name', or a repeated name is
     * rejected, while a trailing comma is dropped by split and passes.
     */
    private void processParams(String params, boolean isOptional) {
        // Used here only to detect that this kind of list was already defined; the newly built set
        // is assigned at the end.
        HashSet<String> paramsSet = (isOptional) ? optionalParams : mandatoryParams;

        if (params == null) {
            String text = "Illegal parameters: " + NULL;
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        params = params.trim();
        if (params.length() == 0) {
            String text = "Illegal parameters: empty";
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        if (paramsSet != null) {
            String text = "Definition duplication: " + params;
            log.error(text);
            throw new IllegalConfigurationException(text);
        }

        String[] paramsArray = params.split(",");
        paramsSet = new HashSet<String>(5);
        for (int i = 0; i < paramsArray.length; i++) {
            String param = paramsArray[i].trim();
            if (param.length() == 0) {
                String text = "Illegal parameter: empty";
                log.error(text);
                throw new IllegalConfigurationException(text);
            }

            if (!paramsSet.add(param)) {
                String text = "Paramater duplication. Parameter: " + param;
                log.error(text);
                throw new IllegalConfigurationException(text);
            }
        }

        if (isOptional) {
            optionalParams = paramsSet;
        } else {
            mandatoryParams = paramsSet;
        }
    }

    /**
     * Runs the checks that need every rule in place, in this order. No name may be both mandatory
     * and optional, every named argument must be declared, and every declared parameter must
     * appear as an argument. Then String types are fixed and the method is resolved, and finally
     * only mandatory names may have resolving rules.
     */
    public void configurationLoadingFinished() {
        String common = checkOverlapping(mandatoryParams, optionalParams);
        if (common != null) {
            String text = "Overlapping. Multiple definition of parameter ";
            log.error(text + common);
            throw new IllegalConfigurationException(text + common);
        }

        int mandatoryParamsCount = (mandatoryParams != null) ? mandatoryParams.size() : 0;
        int optionalParamsCount = (optionalParams != null) ? optionalParams.size() : 0;
        int argsCount = (argsNames != null) ? argsNames.length : 0;

        // With no arguments, no parameters may be declared, since their values could never reach
        // the method.
        if(argsCount == 0) {
            if(mandatoryParamsCount != 0 || optionalParamsCount != 0) {
                String text = "Illegal parameters definition.";
                log.error(text);
                throw new IllegalConfigurationException("Illegal arguments definition");
            }
        } else {
            // check if all parameters are declared
            String unknown = findUndeclared(argsNames);
            if(unknown != null) {
                String text = "Illegal arguments definition. Undeclared parameters found: " + unknown;
                log.error(text);
                throw new IllegalConfigurationException(text);
            }
        }

        String notInArgsList = null;
        String text = "Illegal method arguments definition. Absent parameter: ";

        // Example: mandatory {id}, optional {name} and signature create(id, null, name) pass both
        // checks; adding optional 'note' fails with 'Absent parameter: note'.
        if (mandatoryParamsCount != 0) {
            notInArgsList = checkUsage(mandatoryParams, argsNames);
            if (notInArgsList != null) {
                log.error(text + notInArgsList);
                throw new IllegalConfigurationException(text + notInArgsList);
            }
        }

        if (optionalParamsCount != 0) {
            notInArgsList = checkUsage(optionalParams, argsNames);
            if (notInArgsList != null) {
                log.error(text + notInArgsList);
                throw new IllegalConfigurationException(text + notInArgsList);
            }
        }

        // Example: three argument slots require create(String, String, String). Null slots still
        // count, so the method must take all three.
        if (argsNames != null) {
            argsTypes = new Class<?>[argsCount];
            Arrays.fill(argsTypes, String.class);
        }

        // NoSuchMethodException is turned into the unchecked configuration error, so loading stops
        // on a signature that matches no method on the factory.
        try {
            getMethod();
        } catch (SecurityException se) {
            log.error("Cannot access method: " + this.methodName);
            throw se;
        } catch (NoSuchMethodException ne) {
            log.error("Method with defined signature not found: " + this.methodName);
            throw new IllegalConfigurationException("Method with defined signature not found: " + this.methodName);
        }

        // check in mandatory arguments set - name resolving args
        if (this.namesResolvingMap != null) {
            // Any resolving key that is optional or undeclared aborts configuration loading.
            Iterator<String> keys = this.namesResolvingMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!isMandatory(key)) {
                    log.error("Illegal mapping. Only manadatory fields can be mapped: " + key);
                    throw new IllegalConfigurationException(
                            "Illegal mapping. Only manadatory fields can be mapped: " + key);
                }
            }
        }
    }

    /**
     * Builds the argument array from request values and invokes the cached method with a null
     * target, so the factory method must be static. Missing optional parameters and null
     * placeholder slots are passed as null.
     */
    public McOperation<?> getMcOperation(UpdateRequest request) {

        // A String[] typed as Object[] is handed to invoke as the whole argument array rather than
        // as a single argument.
        Object[] args = new String[this.argsNames.length];
        for (int i = 0; i < this.argsNames.length; i++) {
            String arg = this.argsNames[i];
            if (arg == null) {
                args[i] = null;
                continue;
            }

            String val = request.getParameter(arg);
            if (isMandatory(arg) && val == null) {
                String message = "The mandatory parameter was not found: " + arg;
                log.error(message);
                throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(message));
            }

            args[i] = val;
        }

        McOperation<?> result = null;

        try {
            // Any failure, including a result that is not an McOperation, reaches the client only
            // as a generic internal error; the cause is just logged.
            result = (McOperation<?>) this.method.invoke(null, args);
            return result;
        } catch (Exception e) {
            log.error("McOperation retrieval failed: " + e.getMessage());
            String reason = Status.ServerStatus.INTERNAL_ERROR.getMessage();
            throw new RESTfulWebException(ResponseJSON.updateOperationFailed(reason));
        }
    }

    /**
     * @param requestParamName name of the parameter as it is in the request body
     * @return value to be used to evaluate the request parameter
     */
    public String resolve(String requestParamName) {

        // Example: with mapping {userId -> uid} and path parameter uid=42, resolve('userId')
        // returns '42'. An unmapped name, or a path without uid, gives null.
        if (this.namesResolvingMap == null) {
            return null;
        }

        String urlParamName = this.namesResolvingMap.get(requestParamName);
        if (urlParamName != null) {
            MultivaluedMap<String, String> queryParamsMap = WebContextHolder.getPathParameters();
            // check if URL contains such parameter, if not - return null
            // (not null would be not resolved)
            List<String> queryParams = queryParamsMap.get(urlParamName);

            if (queryParams != null) {
                return queryParams.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the first argument name declared neither as mandatory nor as optional, or null when
     * all are declared.
     */
    public String findUndeclared(String[] arrayToCheck) {
        for(int i = 0; i < arrayToCheck.length; i ++) {
            // null entries are placeholders for arguments without a parameter
            if(arrayToCheck[i] != null && !containsParam(arrayToCheck[i])) {
                return arrayToCheck[i];
            }
        }
        return null;
    }

    /**
     * Path values are merged first so that they go through the same exclusive, validator and
     * converter checks as body values. Every failure becomes an invalid-request response naming
     * the parameter.
     */
    public UpdateRequest validateAndUpdateRequest(UpdateRequest request) throws RESTfulWebException {

        request = resolveAndUpdate(request);

        // check whether any of xor groups does not contain more
        // than one parameter
        validateExclusiveParams(request);

        IStringValidator validator = null;
        IStringConverter converter = null;

        Set<Map.Entry<String, String>> parameters = request.getParametersSet();
        String value = null;

        for (Map.Entry<String, String> parameter : parameters) {
            String paramName = parameter.getKey();
            // Trimming first means a value made only of spaces counts as having no value.
            value = parameter.getValue().trim();

            if (!containsParam(paramName)) {
                String text = "Unknown parameter in the request: " + paramName;
                log.error(text);
                throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(text));
            }

            if (value.length() == 0) {
                String text = "Parameter has no value: " + paramName;
                log.error(text);
                throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(text));
            }

            if (this.validators != null) {
                validator = this.validators.get(paramName);
                if (validator != null) {
                    if (!validator.isValid(value)) {
                        String text = "Illegal value of " + paramName + " parameter. " + validator.getRuleDescriptor();
                        log.error(text);
                        throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(text));
                    }
                }
            }

            // do we need here to store both the original and converted values???
            if (this.converters != null) {
                converter = this.converters.get(paramName);
                if (converter != null) {
                    try {
                        // The converted value is stored in the request under the same parameter
                        // name through addParameter.
                        request.addParameter(paramName, converter.evaluate(value));
                    } catch (IllegalArgumentException e) {
                        String text = "Illegal value of " + paramName + " parameter.";
                        log.error(text);
                        throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(text));
                    }
                }
            }
            // ensure that all mandatory parameters are present
            checkPresenceOfMandatory(request);
        }
        return request;
    }

    /**
     * A non-null result from the handler holds two names that both occur in the request, and the
     * two are reported together.
     */
    public void validateExclusiveParams(UpdateRequest request) throws RESTfulWebException {
        if (this.xorHolder == null) {
            return;
        }

        String[] result = this.xorHolder.validateExclusiveParams(request);
        if (result != null) {
            String text = "The parameters " + result[0] + " and " + result[1]
                          + " cannot be defined in the same request";
            log.error(text);
            throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(text));
        }
    }

    /**
     * Example: with mapping {userId -> uid} and path uid=42, the request gains userId=42. A body
     * that already carries userId is rejected, and a path without uid leaves the request
     * unchanged.
     */
    private UpdateRequest resolveAndUpdate(UpdateRequest request) throws RESTfulWebException {
        if (this.namesResolvingMap == null) {
            return request;
        }

        MultivaluedMap<String, String> queryParamsMap = WebContextHolder.getPathParameters();
        if (queryParamsMap == null) {
            return request;
        }

        Set<Map.Entry<String, String>> resolvingSet = this.namesResolvingMap.entrySet();
        for (Map.Entry<String, String> resolvingEntry : resolvingSet) {
            // resolved parameters are not removed from the query
            List<String> queryParams = queryParamsMap.get(resolvingEntry.getValue());
            String requestParam = resolvingEntry.getKey();

            if (queryParams != null) {
                if (request.contains(requestParam)) {
                    // if the parameter found in the query and in the request
                    // -> error
                    String message = "The parameter cannot be defined in the request body: " + requestParam;
                    log.error(message);
                    throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(message));
                }
                // only the first value is used
                request.addParameter(requestParam, queryParams.get(0));
            }
        }

        return request;
    }

    /**
     * Fails on the first mandatory name missing from the request; set iteration order decides
     * which one is reported when several are missing.
     */
    private void checkPresenceOfMandatory(UpdateRequest request) {
        if (this.mandatoryParams == null) {
            return;
        }

        for (String manadatoryParam : this.mandatoryParams) {
            if (!request.contains(manadatoryParam)) {
                String message = "The mandatory parameter was not found: " + manadatoryParam;
                log.error(message);
                throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(message));
            }
        }
    }

    /**
     * The purpose of this method is to check that there is no overlapping in the
     * parameters definition.
     */
    private static String checkOverlapping(HashSet<String> set1, HashSet<String> set2) {
        // If either set is undefined, no overlap is possible. When several names overlap, set
        // iteration order decides which one is returned.
        if (set1 == null || set2 == null) {
            return null;
        }

        Iterator<String> iterator = set1.iterator();
        while (iterator.hasNext()) {
            String entry = iterator.next();
            if (set2.contains(entry)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * The aim of this method is to ensure that all parameters declared in the
     * set are used as method arguments. This ensures that all the parameters
     * filled by users are really used in the internal logic
     */
    private static String checkUsage(HashSet<String> set, String[] array) {
        String param = null;
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            param = iterator.next();
            // Null placeholder slots in the array never match a parameter name.
            if (find(param, array) == -1) {
                return param;
            }
        }
        return null;
    }

    /**
     * compareTo returning 0 matches exactly as equals would; null slots are skipped.
     */
    private static int find(String s, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                if (array[i].compareTo(s) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

}
